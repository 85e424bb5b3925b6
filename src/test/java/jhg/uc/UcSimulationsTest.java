package jhg.uc;

import static jhg.uc.UcProgramsTest.lines;
import static jhg.uc.UcProgramsTest.tiff;
import static jhg.uc.UcProgramsTest.zemax;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import jhg.TestRun;

/**
 * The jhg.uc PSF and UC3 simulations on Gaussian Zemax PSFs and flat 64² scenes. The PSF and
 * tolerance programs have a fixed 4096² grid.
 */
public class UcSimulationsTest
{
	static final double SIGMA = 2.0;

	/** MTF of the Gaussian PSF of SIGMA µm at f cycles/mm. */
	static double gaussMtf(double f)
	{
		// σ is in µm and f in cycles/mm, so σ² needs 1e-6 to become mm². Example: σ = 2 and f =
		// 100 give exp(−0.7896) ≈ 0.454.
		return Math.exp(-2*Math.PI*Math.PI*SIGMA*SIGMA*1e-6*f*f);
	}

	static double sinc(double x)
	{
		// This is the normalised sinc. x = 0 is caught, because sin(0)/0 would be NaN rather than
		// 1.
		return x == 0 ? 1 : Math.sin(Math.PI*x)/(Math.PI*x);
	}

	static double otf(double rho)
	{
		// This is the MTF of an unobstructed circular aperture with rho as a fraction of the
		// cut-off. It is 1 at rho = 0 and 0 from the cut-off on.
		return rho >= 1 ? 0 : (Math.acos(rho) - rho*Math.sqrt(1 - rho*rho))*2/Math.PI;
	}

	static int grey(BufferedImage bi, int x, int y)
	{
		// Reads band 0, the 0–255 grey level of the PNG.
		return bi.getRaster().getSample(x, y, 0);
	}

	@Test
	public void pointSpreadFunctionResamplesTheZemaxPsf() throws Exception
	{
		zemax("P:\\V3 TruColour\\Geosys\\Tolerance Analysis\\PSFs for MSC images\\psfGreenCentre.txt", 32, 0.5, SIGMA);
		PointSpreadFunction.main(new String[0]);
		BufferedImage psf = ImageIO.read(new File("psf2.png"));
		BufferedImage mtf = ImageIO.read(new File("mtf2.png"));
		assertEquals(255, grey(psf, 2048, 2048));
		// The output pixel is 0.4375 µm, so 5 pixels off centre is 2.1875 µm.
		assertEquals(255*Math.exp(-5*5*0.4375*0.4375/(2*SIGMA*SIGMA)), grey(psf, 2053, 2048), 2);
		assertEquals(0, grey(psf, 2100, 2048));
		// 100 bins of 1/(4096·0.4375 µm) from the centred DC
		assertEquals(255, grey(mtf, 2048, 2048));
		// Bin 100 is 100/(4096 × 0.4375e-3 mm) ≈ 55.8 cycles/mm, where the Gaussian MTF is ≈
		// 0.782, about grey 199.
		assertEquals(255*gaussMtf(100/(4096*0.4375e-3)), grey(mtf, 2148, 2048), 2);
	}

	@Test
	public void n2SapphirePsfKeepsTheLightThroughDetectorAndJitter() throws Exception
	{
		zemax("P:\\V3 TruColour\\N2Sapphire\\N2Sapphire PSF.txt", 32, 0.5, SIGMA);
		String[] out = lines(TestRun.stdout(() -> N2SapphirePsf.main(new String[0])));
		assertEquals("Sinc zero: 4.096000e+02", out[2]);
		// Title, sum of amplitudes, sum of squares for sInput, fInput, fDetector, sDetector, fJitter, sJitter, fOut, sOut
		double[][] v = new double[8][2];
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 2; j++)
				v[i][j] = Double.parseDouble(out[5 + 3*i + j].trim());
		// A Gaussian sampled at 0.64 µm sums to 2πσ²/0.64² ≈ 61.4 per unit peak.
		assertEquals(2*Math.PI*SIGMA*SIGMA/(0.64*0.64), v[0][0], 0.3);
		// The sums of squares match between the image and its transform, which is Parseval under
		// the program's normalisation.
		assertEquals(v[0][1], v[1][1], 1e-6*v[0][1]);
		assertEquals(v[2][1], v[3][1], 1e-6*v[2][1]);
		// Detector and jitter together keep the total light to within 2%.
		assertEquals(v[0][0], v[7][0], 0.02*v[0][0]);
		for (String name : new String[] {"sInput", "fInput", "fDetector", "sDetector", "fJitter", "sJitter", "fOut", "sOut"})
			assertTrue(name, Files.exists(Paths.get("P:\\V3 TruColour\\N2Sapphire\\" + name + ".png")));
	}

	@Test
	public void n2SapphireConvolveKeepsTheLightAndShiftsByTheKernelCentre() throws Exception
	{
		// The job's steps on a 256² PSF grid, the smallest power of 2 whose valid part still holds the
		// 64² kernel after one pass; main fixes 4096² and runs for a quarter of an hour
		zemax("P:\\V3 TruColour\\N2Sapphire\\N2Sapphire PSF.txt", 32, 0.5, SIGMA);
		double[][] psf = PointSpreadFunction.from(256, 0.32, "P:\\V3 TruColour\\N2Sapphire\\N2Sapphire PSF.txt").amplitudeArray();
		double[][] detector = N2SapphireConvolve.square(64, 20.0);
		double[][] jitter = N2SapphireConvolve.square(64, 15.3125);
		// Jitter is scaled to unit sum so it only moves light. The detector square sums to 20² =
		// 400, so it multiplies the light by 400.
		N2SapphireConvolve.scale(jitter, 1.0/N2SapphireConvolve.sum(jitter));
		assertEquals(400, N2SapphireConvolve.sum(detector), 0);
		assertEquals(1/(15.3125*15.3125), N2SapphireConvolve.max(jitter), 1e-12);
		double[][] pj = N2SapphireConvolve.convolve(psf, jitter);
		double[][] pd = N2SapphireConvolve.convolve(psf, detector);
		double[][] pjd = N2SapphireConvolve.convolve(pj, detector);
		// Each pass shrinks the grid by the 64-sample kernel: 256 to 192 to 128.
		assertEquals(128, pjd.length);
		double s = N2SapphireConvolve.sum(psf);
		assertEquals(2*Math.PI*SIGMA*SIGMA/(0.32*0.32), s, 0.3);
		assertEquals(s, N2SapphireConvolve.sum(pj), 1e-9*s);
		assertEquals(400*s, N2SapphireConvolve.sum(pd), 1e-9*s);
		assertEquals(400*s, N2SapphireConvolve.sum(pjd), 1e-9*s);
		// The kernel slides unflipped: the result moves up-left by the kernel centroid, 32 (jitter) or 31.5 (detector)
		assertEquals("(128.0, 128.0)", N2SapphireConvolve.centre(psf).toString());
		assertEquals("(96.0, 96.0)", N2SapphireConvolve.centre(pj).toString());
		double cx = N2SapphireConvolve.centroid(psf).x(), cy = N2SapphireConvolve.centroid(psf).y();
		assertEquals(128, cx, 0.01);
		assertEquals(cx - 32, N2SapphireConvolve.centroid(pj).x(), 1e-9);
		assertEquals(cy - 31.5, N2SapphireConvolve.centroid(pd).y(), 1e-9);
		assertEquals(cx - 63.5, N2SapphireConvolve.centroid(pjd).x(), 1e-9);
	}

	/** Detector MTF of a 5.5 µm pixel, unsigned as measured, rows 10 to 10·rows cycles/mm. */
	private static String detector(String header, int rows, double scale)
	{
		StringBuilder b = new StringBuilder(header);
		for (int i = 1; i <= rows; i++)
			b.append(10*i).append(',').append(scale*Math.abs(sinc(10*i*0.0055))).append('\n');
		return b.toString();
	}

	@Test
	public void trueColourDetectorTurnsTheMeasuredMtfNegativePastItsZero() throws Exception
	{
		// 29 rows and the prepended DC: an even count, with one trough at 180 cycles/mm
		TestRun.write("detector.csv", detector("Frequency,Green\ncycles/mm\n", 29, 1));
		TrueColour1.DalsaDetector d = TrueColour1.DalsaDetector.load("detector.csv");
		// 250 cycles/mm is past the zero, so the expected value is negative. 291 lies past the
		// last row at 290 and must read 0. −100 must read the same as +100.
		assertEquals(sinc(250*0.0055), d.mtf(0, 250), 1e-3);
		assertEquals(sinc(100*0.0055), d.mtf(0, -100), 1e-3);
		assertEquals(0, d.mtf(0, 291), 0);
		TestRun.write("detector2.csv", detector("Frequency,Blue\ncycles/mm\n", 29, 100));
		// The same data ×100, as percent, must load to the same fraction.
		assertEquals(sinc(250*0.0055), TrueColour2.DalsaDetector.load("detector2.csv").mtf(0, 250), 1e-3);
	}

	/** Checks the CSV cuts of one band and field at f = 100 and 200 cycles/mm (bins 205 and 410). */
	private static void assertCuts(String dir, String bandField, double sigma) throws Exception
	{
		List<String> sda = Files.readAllLines(Paths.get(dir, "f_sda" + bandField + ".csv"));
		List<String> o = Files.readAllLines(Paths.get(dir, "f_o" + bandField + ".csv"));
		List<String> sdao = Files.readAllLines(Paths.get(dir, "f_sdao" + bandField + ".csv"));
		// One header line and 586 bins of 0.48828125 cycles/mm, reaching about 286 cycles/mm.
		assertEquals(1 + 586, sda.size());
		for (int i : new int[] {205, 410})
		{
			// Bin 205 is 100.1 and bin 410 is 200.2 cycles/mm.
			double f = i*0.48828125;
			double d = sinc(f*0.0055);
			String[] a = sda.get(i + 1).split(","), b = o.get(i + 1).split(","), c = sdao.get(i + 1).split(",");
			assertEquals(f, Double.parseDouble(a[0]), 1e-6);
			// ALT is flat in the system file, ACT falls to 0.5 at 300 cycles/mm
			assertEquals(Math.abs(d), Double.parseDouble(a[2]), 2e-3);
			// ACT falls linearly from 1 at 0 to 0.5 at 300 cycles/mm, which is 1 − f/600.
			assertEquals(Math.abs(d*(1 - f/600)), Double.parseDouble(a[1]), 2e-3);
			double g = Math.exp(-2*Math.PI*Math.PI*sigma*sigma*1e-6*f*f);
			assertEquals(g, Double.parseDouble(b[1]), 2e-3);
			assertEquals(Math.abs(d)*g, Double.parseDouble(c[2]), 2e-3);
		}
		// The PSF is centred on the grid, and the inverse transform keeps it there
		assertEquals(65535, tiff(Paths.get(dir, "s_sdao" + bandField + ".tif").toString())[2048][2048], 2);
	}

	/** Drops a folder of 4096² outputs (some 200 MB a field). */
	private static void delete(String dir) throws Exception
	{
		// The stream is closed by try-with-resources. Only files are deleted: the folder stays,
		// and Files.delete fails on a non-empty subfolder.
		try (java.util.stream.Stream<java.nio.file.Path> files = Files.list(Paths.get(dir)))
		{
			for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator)
				Files.delete(f);
		}
	}

	@Test
	public void trueColour1CombinesDetectorSystemAndOptics() throws Exception
	{
		String dir = "P:\\V3 TruColour\\ClientCo\\Tolerance Analysis\\PSFs for MSC images\\";
		TestRun.write(dir + "/Mission_Dalsa_Detector_MTF.csv", detector("Frequency,Green\ncycles/mm\n", 30, 1));
		// Field 1 is checked against the centre PSF (σ 2) and field 5 against the edge PSF (σ
		// 1.5).
		for (int field = 1; field <= 5; field++)
			TestRun.write(dir + "/SystemGreen" + field + ".csv", "Frequency,ALT,ACT\n300,1,0.5\n");
		zemax(dir + "/psfGreenCentre.txt", 32, 0.5, SIGMA);
		zemax(dir + "/psfGreenEdge.txt", 32, 0.5, 1.5);
		String out = TestRun.stdout(() -> TrueColour1.main(new String[0]));
		assertEquals("Done", out.trim());
		assertCuts(dir, "Green1", SIGMA);
		assertCuts(dir, "Green5", 1.5);
		delete(dir);
	}

	@Test
	public void trueColour2CombinesDetectorSystemAndOptics() throws Exception
	{
		String dir = "P:\\V3 TruColour\\Customer\\Tolerance Analysis\\PSFs for SSC images2\\";
		TestRun.write(dir + "/Mission SSC detector MTFs.csv", detector("Frequency,Blue\nFrequency (per mm)\n", 30, 100));
		for (String field : new String[] {"Centre", "Edge"})
			TestRun.write(dir + "/SystemBlue" + field + ".csv", "Frequency,ALT,ACT\n300,1,0.5\n");
		zemax(dir + "/psfBlueCentre.txt", 32, 0.5, SIGMA);
		zemax(dir + "/psfBlueEdge.txt", 32, 0.5, 1.5);
		String out = TestRun.stdout(() -> TrueColour2.main(new String[0]));
		assertEquals("Done", out.trim());
		assertCuts(dir, "BlueCentre", SIGMA);
		assertCuts(dir, "BlueEdge", 1.5);
		delete(dir);
	}

	@Test
	public void uc3CoreLoadsTheShippedOptions() throws Exception
	{
		String[] out = lines(TestRun.stdout(() -> Uc3Core.main(new String[0])));
		assertEquals("global.inputFileName: testData/options.tif", out[0]);
		assertEquals("global.subSample: 4", out[2]);
		// yaw is in turns
		assertEquals("global.yaw: " + Math.PI/2, out[3]);
		assertEquals("global.inverseFilter:  0.10 0.30 1.00 3.00", out[4]);
		assertEquals("aperture.obstructDiameter: 0.131", out[8]);
		assertEquals("zemaxPsf.use: false", out[15]);
		assertEquals("decimatedNoise.signalMean: 13510.0", out[21]);
		assertEquals("Done", out[out.length - 1]);
		assertTrue(Files.exists(Paths.get("testData/options_log.txt")));
	}

	/** A flat 64² scene; with a 0.77 m pupil 0.0275 m a sample, the optics cut off at 28 of 64 cycles. */
	private static double[][] flat()
	{
		double[][] d = new double[64][64];
		for (double[] row : d)
			java.util.Arrays.fill(row, 1000);
		return d;
	}

	private static void assertMtf(String file, boolean detector) throws Exception
	{
		List<String> slice = Files.readAllLines(Paths.get(file));
		// A header line and 32 frequencies, half of the 64² grid.
		assertEquals(33, slice.size());
		for (int i = 0; i < 32; i++)
		{
			String[] v = slice.get(i + 1).split("\t");
			// Example: i = 8 gives 8/8/0.007 ≈ 142.86.
			assertEquals(i/(0.125*64)/7e-3, Double.parseDouble(v[0]), 1e-3);
			// The optics cut off at bin 28. The detector adds |sinc(i/8)|, which is zero at bin 8.
			assertEquals(otf(i/28.0)*(detector ? Math.abs(sinc(i/8.0)) : 1), Double.parseDouble(v[1]), 0.006);
		}
	}

	/** Noise SNR: signal over the root of shot, dark, read and digitisation variances. */
	static double snr(double signal, double dark, double read, double digitisation)
	{
		// Shot variance equals the signal, and read and digitisation are standard deviations, so
		// they are squared. Example: snr(27019, 180, 37, 5) = 27019/√28593 ≈ 159.8.
		return signal/Math.sqrt(signal + dark + read*read + digitisation*digitisation);
	}

	@Test
	public void uc3JhgComplexImageSimulatesAndRestores() throws Exception
	{
		String base = "C:\\Users\\user\\Documents\\Data\\Test31\\Test31";
		TestRun.write(base + ".xml", "<options><option inputFileName=\"in31.tif\" subSample=\"2\" inverseFilter=\"0.1\""
			+ " opticsDiameter=\"0.77\" obstructDiameter=\"0\"/></options>");
		tiff("in31.tif", flat());
		String[] out = lines(TestRun.stdout(() -> Uc3JhgComplexImage.main(new String[0])));
		assertEquals("Input image size: 64", out[4]);
		assertEquals("Done", out[out.length - 1]);
		assertMtf("opticlaMTF.txt", false);
		assertMtf("SystemMTF.txt", true);
		// Defaults: 27019 e- signal, 180 dark, 37 read, 5 digitisation
		double expected = snr(27019, 180, 37, 5);
		String predicted = null, measured = null;
		// The first SNR line is the predicted one and the second is measured from the noisy image.
		for (String line : out)
			if (line.startsWith("Signal to noise: "))
			{
				if (predicted == null) predicted = line;
				else measured = line;
			}
		assertEquals(String.format("Signal to noise: %g", expected), predicted);
		assertEquals(expected, Double.parseDouble(measured.substring(17)), 0.08*expected);
		BufferedImage canvas = ImageIO.read(new File(base + "_noisy_canvas_decimated_restored.png"));
		assertEquals(1920, canvas.getWidth());
		for (String name : new String[] {"_log.txt", "_otf.tif", "_psf.tif", "_smtf.tif", "_optical_large_decimated_restored.tif"})
			assertTrue(name, Files.exists(Paths.get(base + name)));
	}

	@Test
	public void uc3SimulationDrawsACanvasForEachFilter() throws Exception
	{
		String base = "C:\\Users\\someuser\\Documents\\Data\\Test107\\Test107";
		String noise = " darkCurrentMean=\"180\" readNoiseStandardDeviation=\"37\" digitisationNoiseStandardDeviation=\"5\" fullWellCapacity=\"65000\"/>";
		TestRun.write(base + ".xml", "<options>\n"
			+ "<global inputFileName=\"in107.tif\" sceneScale=\"0.125\" subSample=\"2\" yaw=\"0\" inverseFilter=\"0.1,0.3\"/>\n"
			+ "<aperture wavelength=\"0.55e-6\" orbitAltitude=\"400000\" opticsDiameter=\"0.77\" obstructDiameter=\"0\" peakDefocus=\"0\""
			+ " peakXDefocus=\"0\" peakYDefocus=\"0\" peakSphericalAberation=\"0\" peakXComa=\"0\" peakYComa=\"0\"/>\n"
			+ "<zemaxPsf use=\"false\"/>\n<noise signalMean=\"27019\"" + noise + "\n<decimatedNoise signalMean=\"13510\"" + noise + "\n</options>\n");
		tiff("in107.tif", flat());
		String[] out = lines(TestRun.stdout(() -> Uc3Simulation.main(new String[0])));
		// Letters n, n+5, n+10, n+15 for no filter and the two constants, each followed but the last by its SNR
		StringBuilder letters = new StringBuilder();
		for (String line : out)
			if (line.matches("[A-T]")) letters.append(line);
		assertEquals("AFKPBGLQCHMR", letters.toString());
		int a = java.util.Arrays.asList(out).indexOf("A");
		double expected = snr(27019, 180, 37, 5);
		assertEquals(expected, Double.parseDouble(out[a + 1]), 0.08*expected);
		// A flat image comes back exactly through the quincunx decimation
		assertTrue(Double.parseDouble(out[a + 3]) > 1e6);
		assertEquals("Done", out[out.length - 1]);
		assertMtf(base + "_OpticalMTF.txt", false);
		assertMtf(base + "_SystemMTF.txt", true);
		assertTrue(Files.exists(Paths.get(base + "_R.png")));
		assertFalse(Files.exists(Paths.get(base + "_S.png")));
		assertTrue(Files.exists(Paths.get(base + "_inverseFilter_0.30.txt")));
	}
}
