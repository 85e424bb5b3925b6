package jhg.fisba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import jhg.TestRun;

/**
 * FisbaStitcher as the README's example drives it: two FISBA exports taken 2 mm apart along x
 */
public class FisbaStitcherTest
{
	/**
	 * The right fragment is tilted and raised relative to the left one, so zero spread shows that
	 * the stitcher removed that plane before comparing the fragments.
	 */
	@Test
	public void stitchedFragmentsThatAgreeHaveNoSpread() throws Exception
	{
		// One surface in both exports (12 x 6 pixels of 0.5 mm, in units of 1e-4 um), the right one tilted and raised
		final FisbaExportFile[] f = {new FisbaExportFile(), new FisbaExportFile()};
		for (int k=0; k<2; ++k)
		{
			final StringBuilder s = new StringBuilder ("Measurement results - Surface Deviation\nPixelSize=0.5\n\nRow=6\tCol=12\nRow\\Col");
			for (int c=0; c<12; ++c) s.append ('\t').append (c);
			for (int r=0; r<6; ++r)
			{
				s.append ('\n').append (r);
				for (int c=0; c<12; ++c)
				{
					// Fragment k is centred at x = 2k - 1 mm. Columns 0..11 at 0.5 mm span -4 to
					// 1.5 mm for k = 0 and -2 to 3.5 mm for k = 1, so the two fragments share -2
					// to 1.5 mm.
					final double x = 2 * k - 1 + (c - 6) * 0.5, y = (r - 3) * 0.5;
					// Only the right fragment adds 500x + 300y + 1000, a pure tilt and piston. Any
					// spread left after stitching therefore comes from the stitcher, not from the
					// surface.
					s.append ('\t').append (Math.round (12345 + 3000 * x * x - 2000 * y * y + 700 * x * y + k * (500 * x + 300 * y + 1000)));
				}
			}
			TestRun.write ("fragment" + k + ".txt", s.toString());
			// The first argument, -1 or 1, is the same centre the surface's x uses above. If the
			// two disagreed, the fragments would no longer overlap where the surface matches.
			assertTrue (f[k].load (2 * k - 1, 0, 0, 0.5, "fragment" + k + ".txt"));
		}
		final FisbaStitcher stitcher = new FisbaStitcher();
		assertTrue (stitcher.stitch (List.of (f), 0.5));
		// Along y = 0, from x = -4 to 3 mm, where the fragments overlap as where one alone covers
		final double[] sd = stitcher.mirrorSD()[-stitcher.rpMin()];
		assertEquals (15, sd.length);
		for (int i=0; i<sd.length; ++i) assertEquals ("x " + (stitcher.cpMin() + i) * 0.5, 0, sd[i], 1e-6);
	}
}
