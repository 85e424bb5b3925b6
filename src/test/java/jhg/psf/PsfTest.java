package jhg.psf;

import static jhg.uc.UcProgramsTest.lines;
import static jhg.uc.UcProgramsTest.tiff;
import static jhg.uc.UcProgramsTest.zemax;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import jhg.TestRun;
import jhg.uc.ComplexImage;
import jhg.uc.PointSpreadFunction;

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
			// f is written in cycles/mm; perMm puts it in the units of width and alpha, so 1e3
			// pairs with widths in metres.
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
		// The fitted roll-off must give back the alpha the MTF was built with.
		assertEquals(2e-5, Double.parseDouble(out[0]), 1e-12);
		assertEquals("Done", out[1]);
		assertEquals(3e-5, Double.parseDouble(out[2]), 1e-12);
		for (String direction : new String[] {"ALT", "ACT"})
		{
			List<String> psf = Files.readAllLines(Paths.get(dir + direction + "_psf.csv"));
			assertEquals(30, psf.size());
			// Thirty samples, with a peak of 1 at index 14 and a step of 1/2048. Indexes 1 to 27
			// mirror about 14; index 0 has no partner.
			assertEquals("0.000000,1.000000", psf.get(14));
			assertEquals(-14/2048.0, Double.parseDouble(psf.get(0).split(",")[0]), 1e-6);
			for (int k = 1; k < 14; k++)
				assertEquals(psf.get(14 - k).split(",")[1], psf.get(14 + k).split(",")[1]);
		}
	}

	/**
	 * UrtheDaily1 runs twelve band and field cases on a fixed 2048² grid (two minutes). The steps of its Blue edge of swath
	 * case on 64², 31.25 cycles/mm a bin: boresight 2.75 µm both ways, direction error 6.774 µm ALT and 2.152 µm ACT,
	 * smear 5.5 µm ALT; optics a 1.5 µm Gaussian. ALT runs along the rows, ACT along the columns.
	 */
	@Test
	public void urtheDaily1MultipliesOpticsDetectorAndMotion() throws Exception
	{
		String base = "P:\\V3 TruColour\\Client\\Tolerance Analysis\\85mm 5m gsd\\85mm 5m gsd 5.5um\\CMV12000 PSFs\\";
		double altPixel = 3.27708171250356e-6, actPixel = 4.16395896675260e-6, a = 1e-11;
		SimulationParameters blueEdge = new SimulationParameters("BLUE Edge of Swath - CMV12000 detector", "Blue Edge of Swath",
			"Blue PSF Edge of Swath.txt", "Blue Detector_MTF_ALT.csv", "Blue Detector_MTF_ACT.csv",
			altPixel, actPixel, 5.5e-6, 6.774102e-6, 2.152191e-6, 2.75e-6, 2.75e-6);
		String dir = base + "/Blue Edge of Swath/";
		TestRun.write(dir + "Blue Detector_MTF_ALT.csv", mtf(altPixel, a, 1e3));
		TestRun.write(dir + "Blue Detector_MTF_ACT.csv", mtf(actPixel, a, 1e3));
		zemax(dir + "Blue PSF Edge of Swath.txt", 32, 0.5, 1.5);
		int n = 64;
		// One bin is 1 / (64 x 0.5e-6 m) = 31250 cycles/m, that is 31.25 cycles/mm.
		double step = 1/(n*0.5e-6);
		ComplexImage mtf = PointSpreadFunction.from(n, 0.5, dir + "Blue PSF Edge of Swath.txt").fourierTransform(true);
		mtf = mtf.multipliedBy(ComplexImage.of(Detector.load(n, step, new ImagerParameters(base, 600e3, 5.5e-6, 5, 0.66, 0.085), blueEdge)));
		mtf = mtf.multipliedBy(ComplexImage.of(Rectangular.load(n, step, blueEdge.actBoresightVibration(), blueEdge.altBoresightVibration())));
		mtf = mtf.multipliedBy(ComplexImage.of(Rectangular.load(n, step, blueEdge.actImageDirectionError(), blueEdge.altImageDirectionError())));
		mtf = mtf.multipliedBy(ComplexImage.of(AlongTrackSmear.load(n, step, blueEdge.pixelSmear())));
		// Scaled to a peak of 1 so only shapes are compared.
		mtf = mtf.scaledBy(1d/mtf.max());
		assertEquals(1, mtf.amplitude(0, 0), 1e-12);
		for (int i : new int[] {2, 3, 5})
		{
			double f = i*step;
			// A Gaussian PSF with sigma 1.5 µm has MTF exp(-2 pi² sigma² f²).
			double optics = Math.exp(-2*Math.PI*Math.PI*1.5e-6*1.5e-6*f*f), roll = Math.exp(-a*f*f);
			// ACT runs along the columns, so it is read at (0, i); the smear is applied to ALT
			// only.
			double act = optics*sinc(f*actPixel)*roll*sinc(f*2.75e-6)*sinc(f*2.152191e-6);
			double alt = optics*sinc(f*altPixel)*roll*sinc(f*2.75e-6)*sinc(f*6.774102e-6)*sinc(f*5.5e-6);
			assertEquals(Math.abs(act), mtf.amplitude(0, i), 2e-3);
			assertEquals(Math.abs(alt), mtf.amplitude(i, 0), 2e-3);
		}
		// The combined PSF peaks where the Zemax centre was put
		UrtheDaily1.writeImage(mtf.fourierTransform(false), dir + "psf.png");
		// The peak is at (32, 32), the centre of the 64² grid where the PSF file was centred.
		assertEquals(65535, tiff(dir + "psf.png")[32][32], 0);
	}
}
