package jhg.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import jhg.TestRun;
import jhg.tiff.TiffReader;
import jhg.tiff.TiffWriter;

/**
 * The jhg.uc programs that need no input or one small one, each run from the run folder.
 */
public class UcProgramsTest
{
	/** Writes a 16-bit TIFF holding d as counts. */
	public static void tiff(String name, double[][] d)
	{
		// With the range set to 0 and 65535, a value is stored as that many counts. The assert
		// makes a failed write fail the test rather than pass unnoticed.
		assertTrue(TiffWriter.write(d, 0.0, 65535.0, name));
	}

	/**
	 * Reads a TIFF back as doubles. The reader is closed before the pixels are returned, so each
	 * call leaves no file open.
	 */
	public static double[][] tiff(String name)
	{
		TiffReader tr = TiffReader.open(name);
		double[][] d = tr.getImage();
		tr.close();
		return d;
	}

	/** An n² image of a + b cos(2π(kr r + kc c)/n), rounded to counts. */
	public static double[][] cosine(int n, double a, double b, int kr, int kc)
	{
		// Example: n = 8, a = 100, b = 50, kr = 1, kc = 0 gives 150 on row 0, 100 on row 2 and 50
		// on row 4. Keep a ± b inside 0 to 65535 if the result goes through tiff.
		double[][] d = new double[n][n];
		for (int r = 0; r < n; r++)
			for (int c = 0; c < n; c++)
				d[r][c] = Math.round(a + b*Math.cos(2*Math.PI*(kr*r + kc*c)/n));
		return d;
	}

	/** A Zemax PSF text (UTF-16) of an m² grid at spacing µm: a Gaussian of the given sigma (µm) centred on m/2. */
	public static void zemax(String name, int m, double spacing, double sigma) throws Exception
	{
		// A bare file name has no parent, and then no folder is made.
		if (Paths.get(name).getParent() != null) Files.createDirectories(Paths.get(name).getParent());
		// Java's "UTF-16" encoder writes a byte-order mark followed by big-endian text.
		try (PrintWriter w = new PrintWriter(name, "UTF-16"))
		{
			// Only the data spacing and the image grid size vary. The pupil grid line is always 64
			// by 64.
			w.print("Zemax\n\n\n\n\n\n\n\n\nData spacing is " + spacing + " \u00b5m\n\n\n\nPupil grid size: 64 by 64\nImage grid size: " + m + " by " + m + "\n\n\n\n");
			for (int r = 0; r < m; r++)
			{
				StringBuilder b = new StringBuilder();
				for (int c = 0; c < m; c++)
				{
					// The peak of 1.0 sits at row and column m/2. For m = 32 that is sample 16,
					// and x = (c − 16)·spacing.
					double x = (c - m/2)*spacing, y = (r - m/2)*spacing;
					b.append(c > 0 ? "\t" : "").append(Math.exp(-(x*x + y*y)/(2*sigma*sigma)));
				}
				w.print(b + "\n");
			}
		}
	}

	public static String[] lines(String text)
	{
		// \R matches \n and \r\n alike. split drops trailing empty strings, so a final newline
		// adds no element to the line counts.
		return text.split("\\R");
	}

	@Test
	public void apodisationFunctionPrintsTheFoldedTukeyTaper() throws Exception
	{
		String[] out = lines(TestRun.stdout(() -> ApodisationFunction.main(new String[0])));
		assertEquals(401, out.length);
		assertEquals("-2.00000\t1.00000", out[0]);
		// x=-0.45 folds to 0.45, 0.15 into the 0.2 roll-off: (1+cos(0.75π))/2
		assertEquals("-0.450000\t0.146447", out[155]);
		assertEquals("0.500000\t0.00000", out[250]);
	}

	@Test
	public void complexImageTestWritesARadialGaussian() throws Exception
	{
		String[] out = lines(TestRun.stdout(() -> ComplexImageTest.main(new String[0])));
		String[] v = out[0].split("\t");
		// exp(-5) at the corner, 1 at the origin, power near 1024²·π/20 less the cut tails
		assertEquals(Math.exp(-5), Double.parseDouble(v[0]), 1e-6);
		assertEquals(1.0, Double.parseDouble(v[1]), 1e-6);
		assertEquals(164195, Double.parseDouble(v[2]), 1);
		double[][] g = tiff("gaus.tif");
		assertEquals(Math.floor(65535/1.414214), g[0][0], 0);
	}

	@Test
	public void fourierExploreSumsOneMetreOfEachSine() throws Exception
	{
		FourierExplore.main(new String[0]);
		List<String> csv = Files.readAllLines(Paths.get("graph.csv"));
		assertEquals(1200, csv.size());
		String[] v = csv.get(0).split(",");
		// The sum of sin over half a period of 120 samples is cot(π/120); over 1.5 periods of 40, cot(π/40)
		assertEquals(1/Math.tan(Math.PI/120), Double.parseDouble(v[2]), 1e-4);
		assertEquals(1/Math.tan(Math.PI/40), Double.parseDouble(v[4]), 1e-4);
		assertEquals(1.0, Double.parseDouble(csv.get(60).split(",")[0]), 1e-9);
	}

	@Test
	public void noiseTestDrawsPoissonOfMeanRootThousand() throws Exception
	{
		String[] out = lines(TestRun.stdout(() -> NoiseTest.main(new String[0])));
		// There are 1000 histogram rows followed by one mean and variance line.
		assertEquals(1001, out.length);
		String[] mv = out[1000].split("\t");
		// For Poisson counts the mean and the variance both equal λ = √1000 ≈ 31.62. The variance
		// estimate scatters more, so it gets ten times the tolerance.
		assertEquals(Math.sqrt(1000), Double.parseDouble(mv[0]), 0.02);
		assertEquals(Math.sqrt(1000), Double.parseDouble(mv[1]), 0.2);
		// P(31)/P(30) = λ/31 > 1, so the histogram is higher at 31 than at 30 and 40
		double h30 = Double.parseDouble(out[30].split("\t")[1]), h31 = Double.parseDouble(out[31].split("\t")[1]);
		assertTrue(h31 > h30 && h31 > 3*Double.parseDouble(out[40].split("\t")[1]));
	}

	@Test
	public void presentationGeneratorDrawsTheDotGrid() throws Exception
	{
		PresentationGenerator.main(new String[0]);
		BufferedImage bi = ImageIO.read(new File("grid4.png"));
		assertEquals(480, bi.getWidth());
		// The image is 480 wide, which is three 160-pixel cells. Each cell is checked at two black
		// points and one white one.
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
			{
				assertEquals(0, bi.getRGB(40 + 160*i, 40 + 160*j) & 0xffffff);
				assertEquals(0, bi.getRGB(80 + 160*i, 90 + 160*j) & 0xffffff);
				assertEquals(0xffffff, bi.getRGB(120 + 160*i, 40 + 160*j) & 0xffffff);
			}
	}

	@Test
	public void sineGeneratorWritesTheSineProductInTheBlueByte() throws Exception
	{
		SineGenerator.main(new String[0]);
		BufferedImage bi = ImageIO.read(new File("out2.png"));
		// Masking with 0xffffff and expecting 255, 0 or 127 shows that red and green stay zero and
		// only blue carries the value.
		assertEquals(255, bi.getRGB(32, 32) & 0xffffff);
		assertEquals(0, bi.getRGB(32, 96) & 0xffffff);
		assertEquals(127, bi.getRGB(0, 50) & 0xffffff);
	}

	@Test
	public void svdCheckCountsTheZeroSingularValuesOfTheBoxMean() throws Exception
	{
		// SvdCheck ends with System.exit, so it runs in its own JVM as users run it. The 2x2 wrapped mean
		// on a 16x16 torus has the response cos(πk/16)cos(πl/16): zero on row or column 8, 31 of 256.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), SvdCheck.class.getName()).redirectErrorStream(true).start();
		// The output is drained before waitFor, so a full pipe cannot stall the child. Stderr is
		// merged in, so a stack trace would show up in the failed comparison.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		assertEquals("Zeros: 31 of 256", out.trim());
	}

	@Test
	public void detectorMtfSynthesisPrintsTheSpreadOfA7MicronPixel() throws Exception
	{
		// The shipped testData/Sample_detector_MTF2.csv runs 0 to 300 cycles/mm in steps of 10, so the
		// grid is 256 samples at 2.5 cycles/mm and the output step 1/640 mm
		String[] out = lines(TestRun.stdout(() -> DetectorMtfSynthesis.main(new String[0])));
		assertEquals(256, out.length);
		String[] v = out[0].split("\t");
		assertEquals(0.0, Double.parseDouble(v[0]), 0);
		// The sum of the sinc (zeros every 142.86 cycles/mm) sampled to 285 cycles/mm, over √256
		assertEquals(51.5896/16, Double.parseDouble(v[1]), 1e-4);
		v = out[8].split("\t");
		assertEquals(0.0125, Double.parseDouble(v[0]), 1e-6);
		assertEquals(-0.4575/16, Double.parseDouble(v[1]), 1e-4);
	}

	@Test
	public void n2SapphireSliceSweepsTheWindowPastTheSpot() throws Exception
	{
		BufferedImage bi = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		// A single pixel with 200 in the low (blue) byte is reported as the total light per tick.
		bi.setRGB(100, 90, 200);
		// main reads this fixed path, so the input must be written there before it runs.
		ImageIO.write(bi, "png", new File("P:\\V3 TruColour\\N2Sapphire\\pj.png"));
		String[] out = lines(TestRun.stdout(() -> N2SapphireSlice.main(new String[0])));
		assertEquals("Total light in spot for one integration tick: 200.0", out[1]);
		// A lone spot gives g = 10 + 16 = 26: 53 ticks, of which the 20 with the spot inside the window
		// add 200 each
		assertEquals(4 + 53, out.length);
		assertEquals("-10\t0.0\t0.0\t0.0\t0.0", out[4 + 16]);
		assertEquals("-9\t200.0\t200.0\t200.0\t200.0", out[4 + 17]);
		assertEquals("26\t4000.0\t4000.0\t4000.0\t4000.0", out[out.length - 1]);
	}

	@Test
	public void testPatternGeneratorWritesTheCoveredFractionsUpToTheirMax() throws Exception
	{
		// main fixes a 4096² star of 16² samples a pixel (minutes); its steps from the fractions to the TIFF, on 2²
		ComplexImage image = ComplexImage.of(new double[][] {{0, 0.25}, {0.5, 0.75}});
		double max = image.max();
		assertEquals(0.75, max, 0);
		assertTrue(image.write("testPattern.tif", 0.0, max));
		double[][] t = tiff("testPattern.tif");
		assertEquals(0, t[0][0], 0);
		// Writing with max 0.75 maps 0.25 to 65535/3 = 21845 and 0.5 to 43690.
		assertEquals(21845, t[0][1], 0);
		assertEquals(43690, t[1][0], 0);
		assertEquals(65535, t[1][1], 0);
	}

	@Test
	public void greyScaleImageLabelsTheCanvas() throws Exception
	{
		// This is an all-black canvas at the path main reads. Any non-zero pixel in text.png must
		// then come from the label.
		ImageIO.write(new BufferedImage(1920, 1080, BufferedImage.TYPE_BYTE_GRAY), "png",
			new File("C:\\Users\\analyst\\Documents\\Data\\Test18\\Test18_optical_canvas_canvas.png"));
		GreyScaleImage.main(new String[0]);
		BufferedImage bi = ImageIO.read(new File("text.png"));
		int inside = 0, outside = 0;
		for (int y = 0; y < 1080; y++)
			for (int x = 0; x < 1920; x++)
				if ((bi.getRGB(x, y) & 0xff) != 0)
				{
					// The label is allowed only in the top-right 320 × 170 corner.
					if (x >= 1600 && y < 170) inside++;
					else outside++;
				}
		assertTrue(inside > 1000);
		assertEquals(0, outside);
	}

	@Test
	public void colourImageStretchesTheTiffToGrey() throws Exception
	{
		double[][] d = new double[256][256];
		for (int r = 0; r < 256; r++)
			for (int c = 0; c < 256; c++)
				d[r][c] = 256*c;
		tiff("C:\\Users\\Alex\\Documents\\Data\\Test7\\Test7_ssb.tif", d);
		ColourImage.main(new String[0]);
		BufferedImage out = ImageIO.read(new File("out.png"));
		BufferedImage labelled = ImageIO.read(new File("test.png"));
		for (int c = 0; c < 256; c += 17)
			assertEquals(c*0x010101, out.getRGB(c, 200) & 0xffffff);
		assertEquals(0, out.getRGB(0, 0) & 0xffffff);
		int yellow = 0;
		for (int y = 0; y < 170; y++)
			for (int x = 100; x < 256; x++)
				if ((labelled.getRGB(x, y) & 0xffff00) == 0xffff00 && (labelled.getRGB(x, y) & 0xff) < 64) yellow++;
		assertTrue(yellow > 100);
	}
}
