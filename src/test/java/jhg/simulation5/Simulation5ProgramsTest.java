package jhg.simulation5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.Raster;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;

import jhg.TestRun;
import jhg.simulation.UsgsTestData;
import jhg.simulation4.Simulation4ProgramsTest;

/**
 * The jhg.simulation5 programs on the USGS test data (UsgsTestData), and the smear kernel they rest on.
 */
public class Simulation5ProgramsTest
{
	@Test
	public void dataSetMeanPrintsTheRawPlaneMeans() throws Exception
	{
		// There is no @Before in this class, so each test writes the data it reads.
		UsgsTestData.write();
		assertEquals("OriTestBlue: 51.0\nGreen: 102.0\nRed: 204.0\nNIR: 138.75\n",
			TestRun.stdout(() -> DataSetMean.main(new String[0])).replace("\r", ""));
	}

	@Test
	public void simulateReadsZemaxListingsAndPutsTheTestTargetInTheFirstTile() throws Exception
	{
		UsgsTestData.write();
		UsgsTestData.psf("psf/p.txt", StandardCharsets.UTF_16);
		// This is a version 5.0 task with a test target; the rest of the task is the same as the
		// version 4 one.
		TestRun.write("sim5.xml", Simulation4ProgramsTest.xml("5.0", "integrationTime=\"3e-4\"", "1", "<test testTarget=\"mtf,5\"/>", "out5"));
		String out = TestRun.stdout(() -> Simulate.main(new String[] {"sim5.xml"}));
		// The absence of "wrong format" means the UTF-16 Zemax listing was parsed.
		assertTrue(out, !out.contains("wrong format") && out.endsWith("Done.\n"));
		// Red 0.8 but in the first tile (lower left, ground x and y below 25): quadrants of 0.25 and 0.75 about its centre (16, 16)
		Raster red = ImageIO.read(new File("out5/C2_s1_Red.png")).getRaster();
		// Each entry is x, y and the expected red level in percent of full scale.
		int[][] at = {{40, 10, 80}, {70, 70, 80}, {2, 56, 25}, {20, 56, 75}, {4, 72, 75}, {20, 72, 25}};
		for (int[] a : at) assertEquals(a[2]/100.0*65535, red.getSample(a[0], a[1], 0), 0.02*65535);
	}

	@Test
	public void mtfFunctionAveragesTheRotatedQuadrants()
	{
		// main's tile at 5°, on 64² instead of 4096²: corners lie deep in the quadrants
		double[][] t = new MtfFunction(64, 5*Math.PI/180).tile();
		// The compare is exact because the corners lie far from both boundaries.
		assertEquals(0.75, t[0][0], 0);
		assertEquals(0.25, t[63][0], 0);
		assertEquals(0.25, t[0][63], 0);
		assertEquals(0.75, t[63][63], 0);
		// The boundary y = x tan 5° through (32, 32) halves the pixel at x = 23, y = 2.01
		assertEquals(0.5, t[32 + 23][32 + 2], 0.05);
	}

	@Test
	public void aSmearAcrossTrackIsTheTransposeOfOneAlong() throws Exception
	{
		for (double[] xy : new double[][] {{4, 0}, {3, 2}, {0, 0}})
		{
			ComplexImage2 across = ComplexImage2.smear(16, xy[0], xy[1]);
			ComplexImage2 along = ComplexImage2.smear(16, xy[1], xy[0]);
			for (int x = 0; x < 16; x++)
				for (int y = 0; y < 16; y++)
					assertEquals(along.real(y, x), across.real(x, y), 1e-12);
		}
	}
}
