package jhg.ucextended;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import jhg.TestRun;
import jhg.tiff.IntImage;

/**
 * Blur on 16² tiles: a bright column, delta optical PSFs, and detector PSFs of one pixel or, for
 * PA, a horizontal pair; shot noise only, at a million electrons.
 */
public class BlurTest
{
	private static void png(Path name, int background, int... pixels) throws Exception
	{
		int[][] d = new int[16][16];
		for (int[] row : d)
			java.util.Arrays.fill(row, background);
		for (int i = 0; i < pixels.length; i += 3)
			d[pixels[i]][pixels[i + 1]] = pixels[i + 2];
		if (name.getParent() != null) Files.createDirectories(name.getParent());
		assertTrue(new IntImage(d, 16).write(name.toString()));
	}

	private static void link(Path name, Path target) throws Exception
	{
		Files.createDirectories(name.getParent());
		// createLink fails if the name already exists, so any earlier link is dropped first. Hard
		// links need the target on the same file system.
		Files.deleteIfExists(name);
		Files.createLink(name, target);
	}

	@Test
	public void blurConvolvesEachTileAndAddsShotNoise() throws Exception
	{
		Path usgs = Paths.get("C:\\Users\\user1\\Documents\\Data").resolve("UsgsPNG");
		Path set = Paths.get("P:\\Examplecorp\\Technical\\Design\\Alex Doe\\SecondDataSet\\");
		Path psf = set.resolve("Psf");
		int[] column = new int[48];
		// This sets column 4 to 2000 on every row of a 1000 background. The tile mean is (15 ×
		// 1000 + 2000)/16 = 1062.5, the value written to Mean.txt.
		for (int r = 0; r < 16; r++)
			column[3*r] = r;
		for (int r = 0; r < 16; r++)
		{
			column[3*r + 1] = 4;
			column[3*r + 2] = 2000;
		}
		png(Paths.get("tile.png"), 1000, column);
		png(Paths.get("delta.png"), 0, 8, 8, 100);
		// PA's detector PSF is a horizontal pair of equal weight at columns 8 and 9.
		png(psf.resolve("PA500x1000-0.png"), 0, 8, 8, 100, 8, 9, 100);
		link(psf.resolve("V500x500-0.png"), Paths.get("delta.png"));
		link(psf.resolve("PC2000x2000-0.png"), Paths.get("delta.png"));
		StringBuilder mean = new StringBuilder();
		for (String p : new String[] {"PA", "PB", "PG", "YE", "PR", "RE", "IR", "VB", "VG", "VR"})
		{
			mean.append(p).append("\t1062.5\n");
			for (int i = 0; i < 36; i++)
				link(usgs.resolve(p + i/6 + i%6 + ".png"), Paths.get("tile.png"));
			for (int k = 1; k <= 5; k++)
				link(psf.resolve(p + k + "-0.png"), Paths.get("delta.png"));
			TestRun.write(set.resolve("Noise").resolve(p + "-0.xml").toString(), "<noise signalMean=\"1e6\" darkCurrentMean=\"0\""
				+ " readNoiseStandardDeviation=\"0\" digitisationNoiseStandardDeviation=\"0\" fullWellCapacity=\"4e6\"/>");
		}
		TestRun.write(usgs.resolve("Mean.txt").toString(), mean.toString());
		Files.createDirectories(set.resolve("Simulations"));

		String out = TestRun.stdout(() -> Blur.main(new String[0]));
		assertTrue(out.contains("In  1062.50"));
		String log = Files.readString(Paths.get("blur.txt"));
		// 10 bands × 36 tiles × 5 optical PSFs give 1800 simulations.
		assertEquals(1800, log.split("Signal to noise: ").length - 1);
		assertTrue(log.startsWith("VB00_VB1-0_V500x500-0_VB-0Noise in electrons"));
		double snr = Double.parseDouble(log.substring(log.indexOf("Signal to noise: ") + 17).split("\\R")[0]);
		// Estimated from one 16² tile of unseeded noise, so it varies by about 5% from run to run
		assertEquals(1000, snr, 250);
		// One electron in a thousand: noise of about one count on 1000
		int[][] vb = IntImage.read(set.resolve("Simulations").resolve("VB55_VB5-0_V500x500-0_VB-0.png").toString()).band(0);
		int[][] pa = IntImage.read(set.resolve("Simulations").resolve("PA23_PA3-0_PA500x1000-0_PA-0.png").toString()).band(0);
		for (int r = 0; r < 16; r++)
			for (int c = 0; c < 16; c++)
			{
				assertEquals(c == 4 ? 2000 : 1000, vb[r][c], 8);
				// The pair spreads the column over it and its neighbour
				assertEquals(c == 4 || c == 5 ? 1500 : 1000, pa[r][c], 8);
			}
	}
}
