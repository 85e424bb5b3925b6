package jhg.urthecast;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jhg.TestRun;

public class LightSourcesTest
{
	@Test
	public void lightBudget() throws Exception
	{
		// Flat spectra of 1 from 400 to 1000 nm
		final StringBuilder flat = new StringBuilder();
		// Seven points, at 400, 500 and so on up to 1000 nm.
		for (int w=400; w<=1000; w+=100) flat.append (w + ",1\n");
		TestRun.write ("U:\\Urthecast\\LEDs\\Photopic2.csv", flat.toString());
		TestRun.write ("U:/Urthecast/LEDs/Strobe.csv", flat.toString());
		for (String led : new String[] {"B202 Blue", "G102 Green", "A102 Amber", "R102 Red", "R202 Deep Red", "R302 Far Red", "R402 NIR"})
			TestRun.write ("U:\\Urthecast\\LEDs\\LZ1-00" + led + ".csv", flat.toString());
		final String out = TestRun.stdout (() -> LightSources.main (new String[0]));
		// The PAN band (450-800 nm): earth radiance 0.035 x 350 nm; the strobe's 10 mW at 126 Hz from a 1.5 mm arc seen at
		// 0.5 m, times its 0.0025 scale, over 351 nm; each LED's power spread over its 601 nm (weighted by 683 lm/W, or 1000
		// for mW to W) and over its 3.2 mm lens and 50 degree half-angle cone, half of it, over 351 nm
		final double strobe = 0.01 / (Math.PI * 1.5e-3 * 1.5e-3 / 4 / 0.25 * 126) * 0.0025 * 351;
		final double led = 351 * 0.5 / (Math.PI * 1.6e-3 * 1.6e-3 * 2 * Math.PI * (1 - Math.cos (Math.toRadians (50)))) / 601;
		// The earth radiance: 0.035 x 350 = 12.25, printed as 12.3.
		assertTrue (out.contains ("\n\"Push-broom PAN     \",12.3\n"));
		assertTrue (out.contains (String.format ("\n\"Push-broom PAN     \",%.3g\n", strobe)));
		// Every LED reads the same flat spectrum, so the seven values differ only by their power
		// and the 683.002 or 1000 divisor.
		assertTrue (out.contains (String.format ("\n\"Push-broom PAN     \",%.1f,%.1f,%.1f,%.1f,%.1f,%.1f,%.1f\n", 50 * led / 683.002, 200 * led / 683.002, 115 * led / 683.002, 160 * led / 683.002, 800 * led / 1000, 705 * led / 1000, 1000 * led / 1000)));
	}
}
