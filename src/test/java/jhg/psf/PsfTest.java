package jhg.psf;

import static jhg.uc.UcProgramsTest.lines;
import static jhg.uc.UcProgramsTest.tiff;
import static jhg.uc.UcProgramsTest.zemax;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import jhg.TestRun;

/**
 * The CMV12000 MTF programs on detector MTFs made as a pixel sinc times a Gaussian roll-off.
 */
public class PsfTest
{
	static double sinc(double x)
	{
		return x == 0 ? 1 : Math.sin(Math.PI*x)/(Math.PI*x);
	}

	/** Rows "f,mtf" for f = 10..200 cycles/mm: sinc(f·width)·exp(-alpha·f²), f in the units of width and alpha. */
	static String mtf(double width, double alpha, double perMm)
	{
		StringBuilder b = new StringBuilder();
		for (int f = 10; f <= 200; f += 10)
		{
			double ff = f*perMm;
			b.append(f).append(',').append(sinc(ff*width)*Math.exp(-alpha*ff*ff)).append('\n');
		}
		return b.toString();
	}

	@Test
	public void urtheDailyCmosFitsTheRollOffAndWritesThePsf() throws Exception
	{
		String dir = "P:\\V3 TruColour\\Client\\Tolerance Analysis\\85mm 5m gsd\\85mm 5m gsd 5.5um\\CMV12000 PSFs\\Green On-Axis\\";
		TestRun.write(dir + "ALT.csv", mtf(0.00327708171250356, 2e-5, 1));
		TestRun.write(dir + "ACT.csv", mtf(0.0041639589667526, 3e-5, 1));
		String[] out = lines(TestRun.stdout(() -> UrtheDailyCmos.main(new String[0])));
		assertEquals(4, out.length);
		assertEquals(2e-5, Double.parseDouble(out[0]), 1e-12);
		assertEquals("Done", out[1]);
		assertEquals(3e-5, Double.parseDouble(out[2]), 1e-12);
		for (String direction : new String[] {"ALT", "ACT"})
		{
			List<String> psf = Files.readAllLines(Paths.get(dir + direction + "_psf.csv"));
			assertEquals(30, psf.size());
			assertEquals("0.000000,1.000000", psf.get(14));
			assertEquals(-14/2048.0, Double.parseDouble(psf.get(0).split(",")[0]), 1e-6);
			for (int k = 1; k < 14; k++)
				assertEquals(psf.get(14 - k).split(",")[1], psf.get(14 + k).split(",")[1]);
		}
	}

	@Test
	public void urtheDaily1MultipliesOpticsDetectorAndMotion() throws Exception
	{
		Path base = Paths.get("P:\\V3 TruColour\\Client\\Tolerance Analysis\\85mm 5m gsd\\85mm 5m gsd 5.5um\\CMV12000 PSFs\\");
		double altPixel = 3.27708171250356e-6, actPixel = 4.16395896675260e-6, a = 1e-11;
		TestRun.write("alt.csv", mtf(altPixel, a, 1e3));
		TestRun.write("act.csv", mtf(actPixel, a, 1e3));
		for (String band : new String[] {"Blue", "Green", "NIR", "RE1", "RE2", "Red"})
			for (String field : new String[] {"Edge of Swath", "On-Axis"})
			{
				Path dir = base.resolve(band + " " + field);
				zemax(dir.resolve(band + " PSF " + field + ".txt").toString(), 32, 0.5, 1.5);
				String csv = band + (band.equals("Green") ? " Detector MTF_" : " Detector_MTF_");
				for (String d : new String[] {"ALT", "ACT"})
				{
					Files.deleteIfExists(dir.resolve(csv + d + ".csv"));
					Files.createLink(dir.resolve(csv + d + ".csv"), Paths.get(d.toLowerCase() + ".csv"));
				}
			}
		String[] out = lines(TestRun.stdout(() -> UrtheDaily1.main(new String[0])));
		assertEquals(12, out.length);
		assertEquals("BLUE Edge of Swath - CMV12000 detector", out[0]);
		assertEquals("Red On-Axis - CMV12000 detector", out[11]);
		// Blue edge of swath: boresight 2.75 µm both ways, direction error 6.774 µm ALT and 2.152 µm ACT,
		// smear 5.5 µm ALT; optics a 1.5 µm Gaussian
		List<String> mtf = Files.readAllLines(base.resolve("Blue Edge of Swath").resolve("mtf.csv"));
		assertEquals(201, mtf.size());
		assertEquals("0.000000,1.000000,1.000000", mtf.get(1));
		for (int i : new int[] {50, 100, 150})
		{
			double f = i*976.5625;
			double optics = Math.exp(-2*Math.PI*Math.PI*1.5e-6*1.5e-6*f*f), roll = Math.exp(-a*f*f);
			double act = optics*sinc(f*actPixel)*roll*sinc(f*2.75e-6)*sinc(f*2.152191e-6);
			double alt = optics*sinc(f*altPixel)*roll*sinc(f*2.75e-6)*sinc(f*6.774102e-6)*sinc(f*5.5e-6);
			String[] v = mtf.get(i + 1).split(",");
			assertEquals(f/1000, Double.parseDouble(v[0]), 1e-6);
			assertEquals(Math.abs(act), Double.parseDouble(v[1]), 2e-3);
			assertEquals(Math.abs(alt), Double.parseDouble(v[2]), 2e-3);
		}
		// psf.png holds TIFF bytes: the combined PSF, its peak where the Zemax centre was put
		assertEquals(65535, tiff(base.resolve("Red On-Axis").resolve("psf.png").toString())[1024][1024], 0);
	}
}
