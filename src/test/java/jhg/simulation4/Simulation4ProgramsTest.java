package jhg.simulation4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

import jhg.TestRun;
import jhg.simulation.UsgsTestData;

/**
 * The jhg.simulation4 programs on the USGS test data (UsgsTestData), and the smear kernel they rest on.
 */
public class Simulation4ProgramsTest
{
	/**
	 * A task file: simulation s1 (imager attributes and more elements as given) of bands Red = R, Green = ½G + ½B and
	 * Blue = B with noise, average and merge, all in and out of the given folder.
	 */
	public static String xml(String version, String imager, String runCount, String more, String folder) throws Exception
	{
		// The folder is made here because the task names it as both the input and the output
		// folder.
		Files.createDirectories(Paths.get(folder));
		String out = "<folders inputFolder=\"" + folder + "\" outputFolder=\"" + folder + "\"/>";
		// A ground centre at longitude and latitude 1 is the corner where all four tiles meet.
		return "<imageSimulations version=\"" + version + "\"><simulation name=\"s1\"><tiling size=\"128\" overlap=\"25%\"/>"
			+ "<groundCentre latitude=\"1.00000\" longitude=\"1.00000\"/><groundArea length=\"32\" width=\"32\"/>"
			+ "<imager orbitHeight=\"500000\" focalLength=\"1.375\" " + imager + "/>"
			+ "<detector altSpacing=\"5.5e-6\" actSpacing=\"5.5e-6\" altLength=\"5.5e-6\" actWidth=\"5.5e-6\"/>"
			+ "<noise name=\"n1\" fullWellCapacity=\"20000\" signalMean=\"10000\" darkCurrentMean=\"10\""
			+ " readNoiseStandardDeviation=\"5\" digitisationNoiseStandardDeviation=\"1\"/>"
			+ "<folders psfFolder=\"psf\" outputFolder=\"" + folder + "\"/><opticalPsf name=\"p\" zemaxPsfFile=\"p.txt\"/>"
			+ "<spectralComponent name=\"cR\" opticalPsf=\"p\" source=\"R\"/><spectralComponent name=\"cG\" opticalPsf=\"p\" source=\"G\"/>"
			+ "<spectralComponent name=\"cB\" opticalPsf=\"p\" source=\"B\"/>"
			+ "<spectralBand name=\"Red\" cR=\"1.0\"/><spectralBand name=\"Green\" cG=\"0.5\" cB=\"0.5\"/><spectralBand name=\"Blue\" noise=\"n1\" cB=\"1.0\"/>"
			+ "<repeat runCount=\"" + runCount + "\"/>" + more + "<prefix fileNamePrefix=\"C2\"/></simulation>"
			+ "<average name=\"a1\">" + out + "<prefix fileNamePrefix=\"C2\"/>"
			+ "<spectralBands names=\"Red,Green,Blue\"/><simulations names=\"s1\"/></average>"
			+ "<merge name=\"m1\">" + out + "<prefix fileNamePrefix=\"C2\" simulation=\"s1\"/>"
			+ "<rgb name=\"RGB\" R=\"Red\" G=\"Green\" B=\"Blue\" bits=\"8\" scale=\"1\"/><demosaic name=\"RGBd\" R=\"Red\" G=\"Green\" B=\"Blue\" bits=\"16\"/>"
			+ "</merge></imageSimulations>\n";
	}

	@Before
	public void data() throws Exception
	{
		// This runs before every test because theTilesAreCentredOnTheGroundArea overwrites three
		// red tiles, so each test starts from the full data set.
		UsgsTestData.write();
		// The listing is written in UTF-16, so the PSF reader always meets a wide-character file.
		UsgsTestData.psf("psf/p.txt", StandardCharsets.UTF_16);
	}

	@Test
	public void dataSetMeanPrintsTheRawPlaneMeans() throws Exception
	{
		assertEquals("OriTestBlue: 51.0\nGreen: 102.0\nRed: 204.0\nNIR: 138.75\n",
			TestRun.stdout(() -> DataSetMean.main(new String[0])).replace("\r", ""));
	}

	@Test
	public void simulateRunsSimulationAverageAndMerge() throws Exception
	{
		TestRun.write("sim.xml", xml("4.0", "integrationTime=\"3e-4\"", "2", "", "out"));
		String out = TestRun.stdout(() -> Simulate.main(new String[] {"sim.xml"}));
		// runCount 2 shows as "(2 of 2)" in the progress output.
		assertTrue(out, out.contains("(2 of 2)") && out.contains("File saved: C2_s1_RGBd.png\n") && out.endsWith("Done.\n"));
		// Flat planes: Red 0.8, Green ½0.4 + ½0.2, Blue 0.2 plus the dark current 10/50000 and shot noise of 1%
		Raster red = ImageIO.read(new File("out/C2_s1_Red[1].png")).getRaster();
		Raster green = ImageIO.read(new File("out/C2_s1_Green[2].png")).getRaster();
		Raster blue = ImageIO.read(new File("out/C2_s1_Blue.png")).getRaster();
		assertEquals(78, red.getWidth());
		double blueSum = 0;
		for (int x = 0; x < 78; x++)
			for (int y = 0; y < 78; y++)
			{
				assertEquals(52427, red.getSample(x, y, 0));
				// This is 0.3 of full scale: ½·102/255 + ½·51/255.
				assertEquals(19660, green.getSample(x, y, 0));
				// Blue carries noise, so each pixel may stray by 1% of full scale, while the mean
				// over all 78² pixels may stray by only 5 counts.
				assertEquals(0.2002*65535, blue.getSample(x, y, 0), 0.01*65535);
				blueSum += blue.getSample(x, y, 0);
			}
		assertEquals(0.2002*65535, blueSum/(78*78), 5);
		Raster rgb = ImageIO.read(new File("out/C2_s1_RGB.png")).getRaster();
		// The 8-bit RGB at scale 1 has red near 0.8·255 = 204 and green near 0.3·255 = 76.5.
		assertArrayEquals(new int[] {203, 76}, new int[] {rgb.getSample(5, 5, 0), rgb.getSample(5, 5, 1)});
		assertEquals(74, ImageIO.read(new File("out/C2_s1_RGBd.png")).getWidth());
	}

	@Test
	public void theTilesAreCentredOnTheGroundArea() throws Exception
	{
		// Red only in tile AA, the lower left: its edges (longitude and latitude 1 = ground pixel 64) in column 35 and row 77 - 35
		for (String id : new String[] {"AB", "BA", "BB"}) UsgsTestData.tile(id + "R", 0);
		TestRun.write("edge.xml", xml("4.0", "integrationTime=\"3e-4\"", "1", "", "edge"));
		TestRun.stdout(() -> Simulate.main(new String[] {"edge.xml"}));
		Raster red = ImageIO.read(new File("edge/C2_s1_Red.png")).getRaster();
		assertEquals(0.375*52427, red.getSample(35, 70, 0), 0.05*65535);
		assertEquals(0.375*52427, red.getSample(10, 42, 0), 0.05*65535);
	}

	@Test
	public void demosaicTakesGreenFromTheFourNeighbours() throws Exception
	{
		// A Bayer mosaic of red 200, green 100 and blue 50 (x%2 + y%2: 0 red, 1 green, 2 blue; y up from the bottom row, as
		// PngImage loads it), zero where a colour has no sample
		String[] band = {"Red", "Green", "Blue"};
		for (int b = 0; b < 3; b++)
		{
			BufferedImage bi = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY);
			for (int x = 0; x < 8; x++)
				for (int y = 0; y < 8; y++)
					bi.getRaster().setSample(x, 7 - y, 0, x%2 + y%2 == b ? new int[] {200, 100, 50}[b] : 0);
			Files.createDirectories(Paths.get("bayer"));
			ImageIO.write(bi, "png", new File("bayer/C2_s1_" + band[b] + ".png"));
		}
		TestRun.write("bayer.xml", "<imageSimulations version=\"4.0\"><merge name=\"m1\"><folders inputFolder=\"bayer\" outputFolder=\"bayer\"/>"
			+ "<prefix fileNamePrefix=\"C2\" simulation=\"s1\"/><demosaic name=\"RGBd\" R=\"Red\" G=\"Green\" B=\"Blue\"/></merge></imageSimulations>\n");
		TestRun.stdout(() -> Simulate.main(new String[] {"bayer.xml"}));
		Raster rgb = ImageIO.read(new File("bayer/C2_s1_RGBd.png")).getRaster();
		// Green at a red site (0, 0) and at a blue site (1, 1) of the 4 x 4 output: image rows 3 and 2
		assertArrayEquals(new int[] {100, 100}, new int[] {rgb.getSample(0, 3, 1), rgb.getSample(1, 2, 1)});
	}

	@Test
	public void pointAndStareWithoutDriftHasNoSmear() throws Exception
	{
		TestRun.write("stare.xml", xml("4.0", "pointAndStare=\"true\"", "1", "", "stare"));
		String out = TestRun.stdout(() -> Simulate.main(new String[] {"stare.xml"}));
		// Point and stare must take a path that never prints "Pushbroom".
		assertTrue(out, !out.contains("Pushbroom") && out.endsWith("Done.\n"));
		// Without drift, the flat red plane keeps the same value as in the pushbroom run.
		assertEquals(52427, ImageIO.read(new File("stare/C2_s1_Red.png")).getRaster().getSample(40, 40, 0));
	}

	@Test
	public void aSmearAcrossTrackIsTheTransposeOfOneAlong() throws Exception
	{
		// {0, 0} includes the zero-length smear, which must equal its own transpose.
		for (double[] xy : new double[][] {{4, 0}, {3, 2}, {0, 0}})
		{
			ComplexImage2 across = ComplexImage2.smear(16, xy[0], xy[1]);
			ComplexImage2 along = ComplexImage2.smear(16, xy[1], xy[0]);
			for (int x = 0; x < 16; x++)
				for (int y = 0; y < 16; y++)
					assertEquals(along.real(y, x), across.real(x, y), 1e-12);
		}
		// 4 pixels along y: a box of 4 plus half pixels at ±2
		ComplexImage2 along = ComplexImage2.smear(16, 0, 4);
		assertArrayEquals(new double[] {0.25, 0.25, 0.125, 0, 0}, new double[] {along.real(0, 0), along.real(0, 1),
			along.real(0, 2), along.real(0, 3), along.real(1, 0)}, 1e-12);
		// No smear is a unit impulse at the origin.
		assertEquals(1.0, ComplexImage2.smear(16, 0, 0).real(0, 0), 1e-12);
	}
}
