package jhg.orbit;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import jhg.TestRun;

public class OrbitTest
{
	@Test
	public void periodVelocityAndPixelSize() throws Exception
	{
		final String[] lines = TestRun.stdout (() -> Orbit.main (new String[0])).split ("\\R");
		final double[] got = new double [4];
		// Each of the first four lines reads "label: value".
		for (int i=0; i<4; ++i) got[i] = Double.parseDouble (lines[i].split (": ")[1]);
		// 95.64 minutes at 550 km; the ground track speed 2 pi R / T, plus the equator's 465.1 m/s times sin 7.245 degrees;
		// 4.5 um seen from 550 km through 2.475 m is 1 m
		final double period = 5738.6;
		// 5738.6 s is 95.64 minutes; the 0.5 tolerance covers all four values.
		assertArrayEquals (new double[] {period, 2 * Math.PI * 6378135 / period + 465.1 * Math.sin (Math.toRadians (7.245)), 1, 1}, got, 0.5);
	}
}
