/*
 * Checks the jhg.simulation programs on the USGS test data, which is rewritten before each test,
 * by their printed text and the PNGs they write.
 */
package jhg.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.Raster;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

import jhg.TestRun;

/**
 * The jhg.simulation programs on the USGS test data (UsgsTestData).
 */
public class SimulationProgramsTest
{
	@Before
	public void data() throws Exception
	{
		UsgsTestData.write();
	}

	@Test
	public void complexImage2MakesTheBoxOfSixByEight() throws Exception
	{
		// 0.020833... is 1/48, one over the 6 x 8 box area.
		assertEquals("0.020833333333333332\nDone.\n", TestRun.stdout(() -> ComplexImage2.main(new String[0])).replace("\r", ""));
		// 1/48 everywhere in the 5 x 7 core around (0,0), half of it on the edges, a quarter at the corners
		Raster out = ImageIO.read(new File("out.png")).getRaster();
		// 1365 is 65535/48 rounded down, and 682 and 341 are a half and a quarter of that; points
		// such as (14, 13) fall in the core because the box wraps around the image edge to sit
		// about (0, 0).
		int[][] at = {{0, 0, 1365}, {14, 13, 1365}, {2, 3, 1365}, {3, 0, 682}, {0, 12, 682}, {3, 4, 341}, {13, 12, 341}, {4, 0, 0}, {0, 5, 0}};
		for (int[] a : at) assertEquals(a[2], out.getSample(a[0], a[1], 0));
	}

	@Test
	public void imageDataSetListsTheDataSets() throws Exception
	{
		assertEquals("OriTest\n", TestRun.stdout(() -> ImageDataSet.main(new String[0])).replace("\r", ""));
	}

	@Test
	public void simulation3PutsEachBandInItsColour() throws Exception
	{
		// A PSF file is written for each band, named as sim.xml refers to it.
		for (String band : new String[] {"r", "g", "b"}) UsgsTestData.psf(band + ".txt", StandardCharsets.ISO_8859_1);
		TestRun.write("sim.xml", "<imageSimulations><simulation><tiling size=\"128\" overlap=\"25%\"/>"
			+ "<groundArea length=\"32\" width=\"32\"/><groundCentre latitude=\"1.00000\" longitude=\"1.00000\"/>"
			+ "<imager orbitHeight=\"500000\" focalLength=\"1.375\" integrationTime=\"3e-4\"/>"
			+ "<detector altSpacing=\"5.5e-6\" actSpacing=\"5.5e-6\" altLength=\"5.5e-6\" actWidth=\"5.5e-6\"/>"
			+ "<band name=\"Red\" psf=\"r.txt\"/><band name=\"Green\" psf=\"g.txt\"/><band name=\"Blue\" psf=\"b.txt\"/>"
			+ "<output folder=\".\" name=\"sim1\"/></simulation></imageSimulations>\n");
		// Flat planes pass unchanged (less the truncation of 8 bits): R 204, G 102, B 51
		String out = TestRun.stdout(() -> Simulation3.main(new String[] {"sim.xml"}));
		// 500000 m x 5.5e-6 m / 1.375 m gives the 2.0 metre ground pixel.
		assertTrue(out, out.contains("  Ground pixel size: 2.0 metres\n") && out.contains("Tiles: 3 x 3\n") && out.endsWith("Done.\n"));
		Raster rgb = ImageIO.read(new File("sim1_RGB.png")).getRaster();
		assertEquals(78, rgb.getWidth());
		for (int[] xy : new int[][] {{0, 0}, {40, 40}, {77, 77}})
			for (int b = 0; b < 3; b++) assertEquals(new int[] {204, 102, 51}[b], rgb.getSample(xy[0], xy[1], b), 1);
		assertEquals(74, ImageIO.read(new File("sim1_RGB_Demosaic.png")).getWidth());
		// Red only in tile AA: the lower left; its edges (longitude and latitude 1 = ground pixel 64) in column 35 and row 77 - 35
		for (String id : new String[] {"AB", "BA", "BB"}) UsgsTestData.tile(id + "R", 0);
		// The rerun uses the same sim.xml, but three of the four red tiles now hold 0.
		TestRun.stdout(() -> Simulation3.main(new String[] {"sim.xml"}));
		rgb = ImageIO.read(new File("sim1_RGB.png")).getRaster();
		// Red is 204 left of column 35 and below row 42, and 0 elsewhere: (33, 70) and (10, 44)
		// are inside, (37, 70) and (10, 40) outside.
		int[][] at = {{10, 70, 204}, {70, 10, 0}, {10, 10, 0}, {70, 70, 0}, {33, 70, 204}, {37, 70, 0}, {10, 44, 204}, {10, 40, 0}};
		for (int[] a : at) assertEquals(a[2], rgb.getSample(a[0], a[1], 0), 1);
		// Pixels on the edge are blurred to about 0.375 of 204, near 76.5, with a wider tolerance
		// on the row edge.
		assertEquals(0.375*204, rgb.getSample(35, 70, 0), 10);
		assertEquals(0.375*204, rgb.getSample(10, 42, 0), 15);
	}
}
