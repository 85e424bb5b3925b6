/*
 * Tests jhg.uc programs that turn TIFF images into others. Each test writes small inputs at the
 * fixed paths the program reads, runs its main, and checks printed lines and output files against
 * values worked out from the input. TIFFs go through UcProgramsTest.tiff as 0..65535 counts. The
 * asserts expect outputs stretched so their largest value becomes 65535 (255 in PNG), so an
 * expected sample is floor(65535*value/max).
 */
package jhg.uc;

import static jhg.uc.UcProgramsTest.cosine;
import static jhg.uc.UcProgramsTest.lines;
import static jhg.uc.UcProgramsTest.tiff;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import jhg.TestRun;

/**
 * The jhg.uc programs that turn TIFF images into others, each on a small image of known content.
 */
public class UcImagesTest
{
	@Test
	public void diagonalInterpolation2RestoresABandLimitedImageExactly() throws Exception
	{
		// A cosine at 16 cycles per 64 along the rows lies inside the quincunx band, so both the kept
		// (even) and the interpolated (odd) pixels come back
		String dir = "C:\\Users\\sample\\Documents\\Data\\Test12\\";
		// The rows run 1500, 1000, 500, 1000 (1000 + 500cos(πr/2)), so the maximum is 1500.
		tiff(dir + "6075_1395_G_500_200_0_gsn.tif", cosine(64, 1000, 500, 16, 0));
		String[] out = lines(TestRun.stdout(() -> DiagonalInterpolation2.main(new String[0])));
		assertEquals(2*11 + 3, out.length);
		// The regex strips labels, keeping digits, signs, points and tabs; every number left on
		// these two error lines must be zero within 1e-6.
		for (String evenOdd : new String[] {out[18], out[19]})
			for (String v : evenOdd.replaceAll("[^-.0-9\t]", "").trim().split("\t+"))
				assertEquals(0.0, Double.parseDouble(v), 1e-6);
		double[][] extended = tiff(dir + "extended.tif");
		double[][] decimated = tiff(dir + "decimated.tif");
		assertEquals(65535, extended[0][0], 1);
		// Row 2 holds 1000 + 500cos(π) = 500, so the extended image keeps floor(65535*500/1500) =
		// 21845 there.
		assertEquals(Math.floor(65535*500/1500.0), extended[2][5], 1);
		// Decimation keeps pixels where row + column is even: (2, 5) sums to 7 and reads 0, while
		// (1, 5) sums to 6 and keeps 1000, giving floor(65535*1000/1500) = 43690.
		assertEquals(0, decimated[2][5], 0);
		assertEquals(Math.floor(65535*1000/1500.0), decimated[1][5], 1);
	}

	@Test
	public void halfMetreGroundTruthTakesTheWrappedEightByEightMean() throws Exception
	{
		double[][] d = new double[16][16];
		for (int r = 0; r < 16; r++)
			for (int c = 0; c < 16; c++)
				d[r][c] = 100*c;
		tiff("C:\\Users\\analyst\\Documents\\Data\\Test8\\b6075_1395_green.tif", d);
		HalfMetreGroundTruth.main(new String[0]);
		// Windows over columns 12..15,0..3 (mean 7.5), 0..7, 4..11 and 8..15
		double[] mean = {750, 350, 750, 1150};
		double[][] out = tiff("OneMetre.tif");
		BufferedImage png = ImageIO.read(new File("OneMetre.png"));
		assertEquals(4, out.length);
		for (int c = 0; c < 4; c++)
		{
			assertEquals(Math.floor(65535*mean[c]/1150), out[3][c], 1);
			assertEquals(Math.floor(255*mean[c]/1150), png.getRaster().getSample(c, 3, 0), 1);
		}
	}

	@Test
	public void interpolationTestFiltersAndInterpolatesToAQuarter() throws Exception
	{
		// A column cosine at 4 cycles per 64: the detector sinc (zero at 8 cycles) passes sinc(0.5) = 2/π of it
		tiff("C:\\Users\\analyst\\Documents\\Data\\Test22\\b6075_1395_green.tif", cosine(64, 1000, 500, 0, 4));
		String[] out = lines(TestRun.stdout(() -> InterpolationTest.main(new String[0])));
		assertEquals(16, out.length);
		BufferedImage a0 = ImageIO.read(new File("a0.png"));
		BufferedImage a1 = ImageIO.read(new File("a1.png"));
		// The filtered amplitude is 500*2/π = 1000/π ≈ 318.3, so the picture is stretched by
		// 1318.3. Column 8 sits at cos(π) = -1, giving floor(255*681.7/1318.3) = 131.
		double max = 1000 + 1000/Math.PI;
		assertEquals(64, a0.getWidth());
		assertEquals(Math.floor(255*(1000 - 1000/Math.PI)/max), a0.getRaster().getSample(8, 30, 0), 1);
		assertEquals(16, a1.getWidth());
		// Every output row takes its samples at the same columns, so the rows agree
		for (int c = 0; c < 16; c++)
			assertEquals(a1.getRaster().getSample(c, 0, 0), a1.getRaster().getSample(c, 2, 0), 1);
	}

	@Test
	public void resizeImageUpsamplesEightTimes() throws Exception
	{
		String dir = "C:\\Users\\analyst\\Documents\\Data\\Test12\\";
		tiff(dir + "6075_1395_G_500_200_0_gsn.tif", cosine(16, 1000, 500, 0, 4));
		// A flat 7 (b = 0) has its maximum everywhere, so every X4 sample should read 65535.
		tiff(dir + "extended.tif", cosine(16, 7, 0, 0, 0));
		ResizeImage.main(new String[0]);
		double[][] x4 = tiff(dir + "6075_1395_G_500_200_0_gsn_X4.tif");
		assertEquals(128, x4.length);
		// Column 4 of the 8x grid is column 0.5 of the input, where the cosine is cos(π/4)
		assertEquals(65535, x4[5][0], 1);
		assertEquals(Math.floor(65535*(1000 + 500*Math.cos(Math.PI/4))/1500), x4[5][4], 1);
		// Column 16 of the grid is input column 2, where cos(π) = -1 leaves 500, giving
		// floor(65535*500/1500) = 21845.
		assertEquals(Math.floor(65535*500/1500.0), x4[5][16], 1);
		assertEquals(65535, tiff(dir + "extended_X4.tif")[100][3], 1);
		BufferedImage canvas = ImageIO.read(new File(dir + "6075_1395_G_500_200_0_gsn_canvas.png"));
		assertEquals(1920, canvas.getWidth());
		assertEquals(255, canvas.getRaster().getSample(28, 28, 0));
		assertEquals(170, canvas.getRaster().getSample(29, 28, 0));
		assertTrue(Files.exists(Paths.get(dir + "extended_X4_plane.png")));
	}

	/** A 2304² image of a Gaussian peak 60000 at (2048, 2048), sigma 50, linked under each name. */
	private static double[][] peak(String... names) throws Exception
	{
		// Only the 512² block from 1792 to 2303 is filled; the rest stays 0. The exponent r²/5000
		// is r²/(2·50²), so the sigma is 50.
		double[][] d = new double[2304][2304];
		for (int r = 1792; r < 2304; r++)
			for (int c = 1792; c < 2304; c++)
				d[r][c] = Math.round(60000*Math.exp(-((r - 2048)*(r - 2048) + (c - 2048)*(c - 2048))/5000.0));
		// One TIFF is written and each other name is a hard link to it. deleteIfExists keeps
		// createLink from failing on a link left by an earlier run.
		tiff(names[0], d);
		for (int i = 1; i < names.length; i++)
		{
			Files.deleteIfExists(Paths.get(names[i]));
			Files.createLink(Paths.get(names[i]), Paths.get(names[0]));
		}
		return d;
	}

	private static void assertCrop(double[][] in, String name)
	{
		double[][] out = tiff(name);
		assertEquals(512, out.length);
		assertEquals(65535, out[256][256], 0);
		// A crop starting at 1792 puts the peak at 2048 - 1792 = 256. Fifty rows below it the
		// input holds round(60000·e^-0.5) ≈ 36392, which is scaled by 65535/60000.
		assertEquals(Math.floor(65535*in[2048 + 50][2048]/60000), out[256 + 50][256], 0);
		assertEquals(0, out[0][0], 0);
	}

	@Test
	public void trueColourExtractsCropTheCentreOfEachPsf() throws Exception
	{
		String msc = "P:\\V3 TruColour\\ClientCo\\Tolerance Analysis\\PSFs for MSC images\\";
		String ssc = "P:\\V3 TruColour\\Customer\\Tolerance Analysis\\PSFs for SSC images2\\";
		String msc2 = "P:\\V3 TruColour\\Customer\\Tolerance Analysis\\PSFs for MSC images\\";
		String nw = "P:\\V3 TruColour\\Northwind\\Tolerance Analysis\\PSFs for MSC images\\";
		List<String> names = new ArrayList<>();
		// Three bands of five focus positions under two folders give 30 names, and four bands at
		// centre and edge under two prefixes give 16 more; the last name makes 47.
		for (String band : new String[] {"Green", "Red", "NIR"})
			for (int f = 1; f <= 5; f++)
			{
				names.add(msc + "s_sdao" + band + f + ".tif");
				names.add(msc2 + "s_o" + band + f + ".tif");
			}
		for (String band : new String[] {"Blue", "Red1", "red2", "Red2"})
			for (String f : new String[] {"Centre", "Edge"})
			{
				names.add(ssc + "s_sdao" + band + f + ".tif");
				names.add(ssc + "s_o" + band + f + ".tif");
			}
		names.add(nw + "s_oGreen1.tif");
		double[][] in = peak(names.toArray(new String[0]));

		String[] out = lines(TestRun.stdout(() -> TrueColour1Extract.main(new String[0])));
		assertEquals(30, out.length);
		assertEquals("60000.0", out[28]);
		assertEquals("Success", out[29]);
		assertCrop(in, msc + "Extract\\NIR5.tif");
		out = lines(TestRun.stdout(() -> TrueColour2Extract.main(new String[0])));
		assertEquals(12, out.length);
		assertCrop(in, ssc + "Extract\\red2Edge.tif");
		out = lines(TestRun.stdout(() -> TrueColourOptical.main(new String[0])));
		assertEquals(2*21 + 1, out.length);
		assertEquals("Success", out[42]);
		assertCrop(in, ssc + "Optical\\s_oRed2Edge.tif");
		assertCrop(in, msc2 + "Optical\\s_oNIR5.tif");
		out = lines(TestRun.stdout(() -> TrueColourPsfExtract.main(new String[0])));
		assertEquals("Success", out[1]);
		assertCrop(in, nw + "Extract\\s_oGreen1.tif");
	}
}
