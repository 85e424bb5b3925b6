/*
 * Writes one Faro file with two copies of a ball set, one moved by a known rotation and shift, and
 * checks that Imager3ReferenceGeneration prints the twelve numbers of that move.
 */
package jhg.reference;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import jhg.TestRun;
import jhg.imager2.Faro;
import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;

public class Imager3ReferenceGenerationTest
{
	@Test
	public void matchesTheTwoBallSets() throws Exception
	{
		// Balls 22..39 are balls 1..17 moved by the transform, with one more ball that matches none
		final Transform3 move = Transform3.of (Matrix33.axisRotation (Vector3.of (1, 2, 3), Math.toRadians (30)), Vector3.of (10, -20, 5));
		final Faro f = Faro.export();
		for (int k=1; k<=17; ++k)
		{
			// The spread of cosines, sines and the k % 4 term keeps the 17 balls off any one line
			// or plane.
			final Point3 b = Point3.of (150 * Math.cos (1.9 * k), 125 * Math.sin (1.3 * k), 60 * k + 35 * (k % 4));
			f.ball ("Sphere " + k, b, 7.5).ball ("Sphere " + (k + 21), move.transform (b), 7.5);
		}
		// Sphere 39 has no partner in balls 1..17.
		f.ball ("Sphere 39", Point3.of (400, 400, 400), 7.5).write (".\\testData\\2014-07-09 Tower.txt");
		assertArrayEquals (Faro.rows (move), Faro.after (TestRun.stdout (() -> Imager3ReferenceGeneration.main (new String[0])), "", 12), 1e-6);
	}
}
