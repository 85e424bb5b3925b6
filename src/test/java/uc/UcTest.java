package uc;

import static jhg.uc.UcProgramsTest.cosine;
import static jhg.uc.UcProgramsTest.lines;
import static jhg.uc.UcProgramsTest.tiff;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import jhg.TestRun;

/**
 * The uc programs: the diffraction OTF table, the quincunx interpolation and the two UC3 simulations
 * on a 64² scene.
 */
public class UcTest
{
	/** The OTF of a clear circular pupil at rho of the cut-off. */
	static double otf(double rho)
	{
		// At or past the cut-off the OTF is 0, which also keeps the square root from a negative
		// argument.
		return rho >= 1 ? 0 : (Math.acos(rho) - rho*Math.sqrt(1 - rho*rho))*2/Math.PI;
	}

	@Test
	public void otfCheckPrintsTheDiffractionOtf() throws Exception
	{
		String[] out = lines(TestRun.stdout(() -> OtfCheck.main(new String[0])));
		// rho steps by 0.01 from 0 to 1.
		assertEquals(101, out.length);
		assertEquals("0.000000\t1.000000", out[0]);
		// acos 0.5 = 1.047198 and 0.5·√0.75 = 0.433013, so 0.614185·2/π = 0.391002.
		assertEquals("0.500000\t0.391002", out[50]);
		assertEquals("1.000000\t0.000000", out[100]);
	}

	@Test
	public void diagonalInterpolationRestoresTheOddPixels() throws Exception
	{
		String dir = "C:\\Users\\someuser\\Documents\\Data\\Test7\\";
		tiff(dir + "Test7_ssb.tif", cosine(64, 30000, 20000, 16, 0));
		String[] out = lines(TestRun.stdout(() -> DiagonalInterpolation.main(new String[0])));
		for (String evenOdd : new String[] {out[8], out[9]})
			for (String v : evenOdd.replaceAll("[^-.0-9\t]", "").trim().split("\t+"))
				assertEquals(0.0, Double.parseDouble(v), 1e-6);
		// Written from the amplitude range, 10000/65535 to 50000/65535
		assertEquals("    Image min: 0.152590\tImage max: 0.762951", out[7]);
		double[][] extended = tiff(dir + "extended.tif");
		assertEquals(65535, extended[0][3], 1);
		assertEquals(65535/2, extended[1][3], 1);
		assertEquals(0, extended[2][3], 1);
	}

	/** Writes the options file and a 64² column cosine of 12 cycles; the pupil of 0.77 m cuts off at 28 cycles. */
	private static void scene(String xml, String tif) throws Exception
	{
		TestRun.write(xml, "<options><option inputFileName=\"" + tif + "\" subSample=\"2\" opticsDiameter=\"0.77\""
			+ " obstructDiameter=\"0\" nodet=\"true\" comp=\"true\" rmsReadNoise=\"0\" rmsMaxShotNoise=\"0\"/></options>");
		tiff(tif, cosine(64, 30000, 20000, 0, 12));
	}

	private static void assertOtf(String file) throws Exception
	{
		List<String> slice = Files.readAllLines(Paths.get(file));
		// A header line and 32 frequencies, half the 64-wide scene.
		assertEquals(33, slice.size());
		for (int i = 0; i < 32; i++)
		{
			String[] v = slice.get(i + 1).split("\t");
			assertEquals(i*8/64.0/7e-3, Double.parseDouble(v[0]), 1e-3);
			// The pupil cuts off at 28 cycles, so bin i is at rho = i/28.
			assertEquals(otf(i/28.0), Double.parseDouble(v[1]), 0.006);
		}
	}

	@Test
	public void uc3JhgBlursSubSamplesAndRestores() throws Exception
	{
		String base = "C:\\Users\\Analyst\\Documents\\Data\\Test5\\Test5";
		scene(base + ".xml", "in5.tif");
		String out = TestRun.stdout(() -> Uc3Jhg.main(new String[0]));
		assertTrue(out.contains("Optical aperture scale is 0.0275000"));
		assertTrue(out.contains("Information: Applying MTF compensation filter"));
		assertOtf("opticlaMTF.txt");
		// The spectrum of the sub-sampled cosine sits at ±12 about its centre 16, padded into 64 at 32: the
		// taper keeps both sides alike
		double[][] padded = tiff(base + "_dbg_padded_spectrum.tif");
		// The zero-frequency term is the brightest and is scaled to full range.
		assertEquals(65535, padded[32][32], 0);
		assertTrue(padded[32][20] > 10000);
		// Columns 20 and 44 lie 12 either side of the centre, 32.
		assertEquals(padded[32][20], padded[32][44], 1);
		double[][] resized = tiff(base + "_rsz.tif");
		assertEquals(64, resized.length);
		// 59 = 64 - 5 and a cosine is even, so the two columns match.
		assertEquals(resized[0][5], resized[0][59], 1);
		for (String name : new String[] {"_log.txt", "_dbg_input.tif", "_otf.tif", "_blr.tif", "_psf.tif", "_ssb.tif", "_gsn.tif", "_smtf.tif"})
			assertTrue(name, Files.exists(Paths.get(base + name)));
	}

	@Test
	public void uc3Jhg2BlursSubSamplesAndRestores() throws Exception
	{
		String base = "C:\\Users\\user\\Documents\\Data\\Test6\\Test6";
		scene(base + ".xml", "in6.tif");
		String out = TestRun.stdout(() -> Uc3Jhg2.main(new String[0]));
		assertTrue(out.contains("Information: Applying MTF compensation filter"));
		assertOtf("opticlaMTF.txt");
		assertOtf("SystemMTF.txt");
		// The system MTF is normalised at its zero frequency, so it peaks at 1 there
		assertTrue(out.contains("Test6_smtf.tif" + System.lineSeparator() + "    Image max: 1.00000"));
		double[][] padded = tiff(base + "_dbg_padded.tif");
		assertEquals(65535, padded[32][32], 1);
		assertTrue(padded[32][20] > 10000);
		assertEquals(padded[32][20], padded[32][44], 1);
		// The optics pass 0.47 of the 12-cycle wave (0.65 once the sub-sampled PSF aliases), the
		// filter gives 1/0.65 of that back and keeps the mean: 30000 + 9430·1.55 cos
		double[][] resized = tiff(base + "_rsz.tif");
		// Column 16 holds 12·16/64 = 3 whole cycles, a crest. Column 2 is 0.375 of a cycle in,
		// where the cosine is -0.707.
		assertEquals(65535, resized[0][16], 1);
		assertEquals(65535*0.441, resized[0][2], 400);
		assertEquals(resized[0][5], resized[0][59], 1);
	}
}
