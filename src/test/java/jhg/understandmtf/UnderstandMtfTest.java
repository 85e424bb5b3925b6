package jhg.understandmtf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import jhg.math.Complex;
import jhg.math.Fourier;
import jhg.png.PngImage;

/**
 * Bessel: the somb² PSF of a circular pupil and its MTF, the diffraction OTF. DmHrc: the log spectrum summed over
 * USGS tiles.
 */
public class UnderstandMtfTest
{
	/**
	 * Row 150 holds frequency 0, so x runs from -150 to 150 over the 301 rows.
	 */
	static double[] row(List<String> csv, int x)
	{
		String[] v = csv.get(150 + x).split(",");
		return new double[] {Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2])};
	}

	@Test
	public void besselGivesTheDiffractionOtfOfTheSombrero() throws Exception
	{
		Bessel.main(new String[0]);
		List<String> m = Files.readAllLines(Paths.get("m.csv"));
		List<String> m3 = Files.readAllLines(Paths.get("m3.csv"));
		assertEquals(301, m.size());
		assertEquals("0.000000, 1.000000, 1.000000", m.get(150));
		// somb(r/64)² transforms to the OTF of a pupil cut off at 64 bins of 4096
		for (int x : new int[] {16, 32, 48, -32})
		{
			// The cut-off is 64 bins; x = -32 checks that the curve is even.
			double rho = Math.abs(x)/64.0;
			double otf = (Math.acos(rho) - rho*Math.sqrt(1 - rho*rho))*2/Math.PI;
			assertEquals(x, row(m, x)[0], 0);
			assertEquals(otf, row(m, x)[2], 0.005);
			// The transform of the summed rows is the same slice of the 2-D transform
			assertEquals(row(m, x)[2], row(m3, x)[2], 1e-6);
		}
		// At 70 bins, past the 64-bin cut-off, the OTF is zero.
		assertEquals(0, row(m, 70)[2], 1e-4);
		// (2 J1(π/2)/(π/2))², J1(π/2) = 0.566824
		assertEquals(0.520855, row(m, 32)[1], 1e-6);
		assertEquals(301, Files.readAllLines(Paths.get("m2.csv")).size());
	}

	/**
	 * DmHrc sums log10 |transform| of a 4096² window of each of 216 USGS tiles, scales the sums by the largest and writes
	 * them as a 16-bit PNG; main fixes both numbers (a quarter of an hour, 2.5 GB). Its steps on two 4² windows: one
	 * pixel of 200, then that pixel with 100 beside it in the next column. The transform scaled 1/√4 is flat at 100,
	 * then 100|1 + e^(-iπv/2)/2| along the column frequency v: 150, √12500, 50, √12500.
	 */
	@Test
	public void dmHrcSumsTheLogSpectraAndScalesByTheLargest() throws Exception
	{
		double[][] m = new double[4][4];
		for (double beside : new double[] {0, 100})
		{
			double[][] f = new double[4][4];
			f[0][0] = 200;
			f[0][1] = beside;
			Complex[][] y = Fourier.transform(f, true);
			for (int i = 0; i < 4; i++)
				for (int j = 0; j < 4; j++)
					m[i][j] += Math.log10(y[i][j].abs());
		}
		// The first window gives log10 100 = 2 at every frequency, and the second peaks at 150
		// where v = 0, so column 0 holds the largest sum.
		double max = 2 + Math.log10(150);
		double[] scaled = {1, (2 + Math.log10(Math.sqrt(12500)))/max, (2 + Math.log10(50))/max, (2 + Math.log10(Math.sqrt(12500)))/max};
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				m[i][j] /= max;
		// The two windows differ only along the column frequency, so all four rows are the same.
		for (double[] row : m)
			assertArrayEquals(scaled, row, 1e-12);
		assertTrue(PngImage.save16(m, "out.png"));
		// The PNG is m transposed and flipped: pixel (x, 3 - y) holds m[x][y]
		BufferedImage out = ImageIO.read(new File("out.png"));
		assertEquals(BufferedImage.TYPE_USHORT_GRAY, out.getType());
		for (int x = 0; x < 4; x++)
			for (int y = 0; y < 4; y++)
				assertEquals((int) (scaled[y]*65535), out.getRaster().getSample(x, 3 - y, 0));
	}
}
