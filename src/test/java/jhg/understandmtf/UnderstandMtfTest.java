package jhg.understandmtf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import jhg.TestRun;

/**
 * Bessel: the somb² PSF of a circular pupil and its MTF, the diffraction OTF. DmHrc: the log spectrum summed over
 * 216 USGS tiles.
 */
public class UnderstandMtfTest
{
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
			double rho = Math.abs(x)/64.0;
			double otf = (Math.acos(rho) - rho*Math.sqrt(1 - rho*rho))*2/Math.PI;
			assertEquals(x, row(m, x)[0], 0);
			assertEquals(otf, row(m, x)[2], 0.005);
			// The transform of the summed rows is the same slice of the 2-D transform
			assertEquals(row(m, x)[2], row(m3, x)[2], 1e-6);
		}
		assertEquals(0, row(m, 70)[2], 1e-4);
		// (2 J1(π/2)/(π/2))², J1(π/2) = 0.566824
		assertEquals(0.520855, row(m, 32)[1], 1e-6);
		assertEquals(301, Files.readAllLines(Paths.get("m2.csv")).size());
	}

	/**
	 * DmHrc reads the 4096² window at row 1592, column 1904 of 216 PNGs exactly 12000 wide; 5688 rows is the least it
	 * takes. One such file (about 4 s per name, 2.5 GB heap) holds 200 at the window's first pixel and 100 just outside its
	 * top corners, so a shifted window takes in a 100, loses the 200 or overruns. Hard links give it every name of the
	 * form W[F-I][A-U][BGNR].png, which covers the 216 in the code. The transform (scaled 1/64) of one pixel of 200/256
	 * is flat at 200/256/64, so every cell sums 216 log10 of that, and all scale to 1.
	 */
	@Test
	public void dmHrcSumsTheFlatLogSpectrumOfOnePixel() throws Exception
	{
		BufferedImage in = new BufferedImage(12000, 5688, BufferedImage.TYPE_BYTE_GRAY);
		in.getRaster().setSample(1904, 1592, 0, 200);
		for (int[] xy : new int[][] {{1903, 1592}, {1904, 1591}, {6000, 1592}, {5999, 1591}})
			in.getRaster().setSample(xy[0], xy[1], 0, 100);
		Path png = Paths.get("DmHrc.png");
		List<Path> links = new ArrayList<>();
		try
		{
			ImageIO.write(in, "png", png.toFile());
			in = null;
			for (char a : "FGHI".toCharArray())
				for (char b = 'A'; b <= 'U'; b++)
					for (char c : "BGNR".toCharArray())
						links.add(Files.createLink(Paths.get("P:\\USGS\\PNG\\WalnutCreek\\W" + a + b + c + ".png"), png));
			String[] line = TestRun.stdout(() -> DmHrc.main(new String[0])).split("\\R");
			assertEquals(1 + 216 + 6 + 2048, line.length);
			assertEquals("216", line[0]);
			assertEquals("215", line[216]);
			double max = Double.parseDouble(line[217].substring(5));
			assertEquals(216*Math.log10(200/256.0/64), max, 1e-9);
			assertEquals(List.of("rmax: 0", "cmax: 0", "min:  " + max, "rmin: 0", "cmin: 0"),
				List.of(line).subList(218, 223));
			String[] ones = new String[2048];
			Arrays.fill(ones, "1.0");
			assertArrayEquals(ones, Arrays.copyOfRange(line, 223, line.length));
			BufferedImage out = ImageIO.read(new File("out.png"));
			assertEquals(BufferedImage.TYPE_USHORT_GRAY, out.getType());
			int[] white = new int[4096*4096];
			Arrays.fill(white, 65535);
			assertArrayEquals(white, out.getRaster().getSamples(0, 0, 4096, 4096, 0, (int[])null));
		}
		finally
		{
			for (Path link : links)
				Files.delete(link);
			Files.deleteIfExists(png);
		}
	}
}
