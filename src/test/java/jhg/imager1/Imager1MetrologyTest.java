package jhg.imager1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import jhg.TestRun;
import jhg.imager2.Faro;
import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;

public class Imager1MetrologyTest
{
	/**
	 * Both orders flip the sign of the fitted normals of the cleat and fold mirror planes. The
	 * program's results must not depend on that sign.
	 */
	@Test
	public void chainFromFaroExports() throws Exception
	{
		// The same results for the barrel cleats' and the fold mirror's points in both orders
		for (int first=0; first<2; ++first) chainFromFaroExports (first);
	}

	@Test
	public void shimBringsATiltedBeamOffATiltedMirrorToTheFpa() throws Exception
	{
		// The chain's inputs, then the fold mirror turned 2 degrees about x and the relay lens 1 degree: the shifted mirror
		// still meets the beam at the FPA's z of 830
		chainFromFaroExports (0);
		// This must be built the same way as toI15 in chainFromFaroExports, or the overwritten
		// exports would sit in a different imager frame from the rest.
		final Transform3 toI15 = Transform3.of (Matrix33.zRotation (Math.toRadians (5)), Vector3.of (30, -20, 10))
			.multipliedBy (Transform3.of (Matrix33.xRotation (Math.toRadians (10)), Vector3.of (1000, 200, -50))).multipliedBy (Transform3.of (Matrix33.zRotation (Math.toRadians (-0.5)), Vector3.ZERO));
		final Vector3 mirror = Matrix33.xRotation (Math.toRadians (2)).multipliedBy (Vector3.of (0, 1, -1)).normalised();
		// This overwrites the chain's fold mirror export with the mirror turned 2 degrees about x,
		// with its back still 106.1 behind (0, 0, 832.893).
		Faro.export (toI15).plane ("Plane 1", Point3.of (0, 0, 832.893).minus (mirror.multipliedBy (106.1)), mirror).write ("testdata/20150130 - ALL faro measurements/fold mirror/fold mirror.txt");
		final Faro rla = Faro.export (toI15);
		// This overwrites the relay lens balls, turned 1 degree about x before the same shift.
		// Sphere 10 is still 100 off in y.
		for (int k=1; k<=10; ++k) rla.ball ("Sphere " + k, Matrix33.xRotation (Math.toRadians (1)).multipliedBy (Faro.rla (k)).plus (0.2, k < 10 ? 0 : 100, 10), 4);
		rla.write ("testdata/20150212 - Faro measurements of RLA/RLA.txt");

		final String out = TestRun.stdout (() -> Imager1Metrology.main (new String[0]));
		// read deletes the file that this second run wrote. Otherwise a later glob for
		// *_ImagerToHexapod.txt could find two files.
		Faro.read ("testdata", "*_ImagerToHexapod.txt");
		// Index 2 is the hit point's z.
		assertEquals (830, Faro.after (out, "New fold mirror hit point", 3)[2], 1e-4);
	}

	private static void chainFromFaroExports (int first) throws Exception
	{
		// Design: the reference frame has its origin at the caliball; the 2013 Faro frame sees it turned 10 degrees about x
		// and the 2015 one is moved again; the imager frame is the reference turned 0.5 degrees about z.
		final Transform3 toF13 = Transform3.of (Matrix33.xRotation (Math.toRadians (10)), Vector3.of (1000, 200, -50));
		final Transform3 toF15 = Transform3.of (Matrix33.zRotation (Math.toRadians (5)), Vector3.of (30, -20, 10)).multipliedBy (toF13);
		final Transform3 toI15 = toF15.multipliedBy (Transform3.of (Matrix33.zRotation (Math.toRadians (-0.5)), Vector3.ZERO));
		Faro.mirror2013 (toF13);
		final Faro tower = Faro.export (toF15);
		// These are the same tower balls as Imager2ProgramsTest.tower: an ellipse of 200 by 150 in
		// x and y, rising 10 per ball.
		for (int k=0; k<17; ++k) tower.ball ("Sphere " + (k + 1), Point3.of (200 * Math.cos (k * 0.37), 150 * Math.sin (k * 0.37), 100 + 10 * k), 7.5);
		// Spheres 18 to 21 are the mirror tooling balls, which the 2013 mirror export also holds.
		for (int k=0; k<4; ++k) tower.ball ("Sphere " + (k + 18), Faro.MTS[k], 7.5);
		tower.write ("testdata/20150119 - Faro tower measurements/Tower2015-01-19.txt");
		// The two caliball spheres are at z = -15 and 15, about the reference origin.
		Faro.export (toF15).ball ("Sphere 1", Point3.of (0, 0, -15), 12.7).ball ("Sphere 2", Point3.of (0, 0, 15), 12.7).write ("testdata/20150120 - Caliball measurements/caliball.txt");
		Faro.hexapod (toF15, "testdata/20150121 - Faro measurement of hexapod and SPA/", new String[] {"HexapodU-15.txt", "HexapodU15.txt", "HexapodV-15.txt", "HexapodHome.txt", "HexapodW-30.txt", "HexapodW30.txt"},
			new double[] {-15, 15, -15, 0, -30, 30}, Point3.of (0, 524, 830), Vector3.Y, Vector3.X.negated(), Vector3.Z);
		Faro.export (toF15).plane ("Plane 1", Point3.of (0, 600, 800), Vector3.Y).write ("testdata/20150123 - Faro measurement of split prism/Barrel.txt");
		final String all = "testdata/20150130 - ALL faro measurements/";
		Faro.export (toI15).plane ("Plane 1", Point3.of (-100, 400, 800), Vector3.Y, first).plane ("Plane 2", Point3.of (100, 400, 800), Vector3.Y).write (all + "RLA/RLA and barrel cleats.txt");
		Faro.hexapod (toI15, all + "Hexapod/", new String[] {"u-15.txt", "u15.txt", "v-15.txt", "home.txt", "w-30.txt", "w30.txt"},
			new double[] {-15, 15, -15, 0, -30, 30}, Point3.of (5, 10, 700), Vector3.X, Vector3.Y, Vector3.Z);
		final Vector3 mirror = Vector3.of (0, 1, -1).normalised();
		// The fold mirror's back, 106.1 behind its face, which turns the beam from the relay lens across the barrel to +y
		Faro.export (toI15).plane ("Plane 1", Point3.of (0, 0, 832.893).minus (mirror.multipliedBy (106.1)), mirror, first).write (all + "fold mirror/fold mirror.txt");
		Faro.export (toI15).plane ("Plane 1", Point3.of (0, 524, 829), Vector3.Z).plane ("Plane 2", Point3.of (0, 524, 831), Vector3.Z).write (all + "FPA cutouts/fpa cutouts.txt");
		Faro.export (toI15).plane ("Plane 1", Point3.of (10, 20, 900), mirror).plane ("Plane 2", Point3.of (-10, 20, 905), mirror).write ("testdata/20150216 - Faro fold mirror top/fold mirror top.txt");
		// The relay lens: CMM report in a frame turned 90 degrees about x, its balls matched to the Faro balls in the imager
		// frame, where the relay lens frame sits at (0.2, 0, 10).
		Faro.cmm (Transform3.of (Matrix33.xRotation (Math.PI / 2), Vector3.of (100, 200, 300)), 9, "testdata/RLA/report FM03.txt");
		final Faro rla = Faro.export (toI15);
		for (int k=1; k<=10; ++k) rla.ball ("Sphere " + k, Faro.rla (k).plus (0.2, k < 10 ? 0 : 100, 10), 4);
		rla.write ("testdata/20150212 - Faro measurements of RLA/RLA.txt");

		final String out = TestRun.stdout (() -> Imager1Metrology.main (new String[0]));
		// Faro to reference is the inverse of the design's toF15.
		assertArrayEquals (Faro.rows (toF15.inverse()), Faro.after (out, "faroToReference", 12), 1e-3);
		// The columns are the hexapod axes Y, -X and Z, and the translation is its centre (0, 524,
		// 830).
		assertArrayEquals (new double[] {0, -1, 0, 0, 1, 0, 0, 524, 0, 0, 1, 830}, Faro.after (out, "splitPrismHexapodToReference", 12), 1e-3);
		// 0.5 is the imager frame's turn about z in toI15, seen through the barrel cleat planes.
		assertEquals (0.5, Faro.after (out, "Barrel rotation:", 1)[0], 1e-5);
		// 829 is the first cutout plane's z.
		assertEquals (829, Faro.after (out, "FPA cut out:", 1)[0], 1e-3);
		// The beam from the relay lens, up z, meets the fold mirror at z = 832.893; the shim takes the mirror 2.893 down the
		// lens axis to the FPA's 830, which shortens the path to the FPA by 2.412
		assertEquals (2.893, Faro.after (out, "Shim reduction:", 1)[0], 1e-4);
		assertArrayEquals (new double[] {0.2, 0, 830}, Faro.after (out, "New fold mirror hit point", 3), 1e-4);
		assertEquals (820 + Math.hypot (0.2, 524.451) - 822.893 - Math.hypot (1.534, 523.968), Faro.after (out, "delta:", 1)[0], 1e-3);
		assertEquals (Math.toDegrees (Math.atan (1.534 / 523.968)), Faro.after (out, "Horizontal shim angle:", 1)[0], 1e-5);
		// A mirror turned by a deflects the beam by 2a, hence the halving. The label is matched
		// character for character, double colon included.
		assertEquals (Math.toDegrees (Math.atan (2.893 / 523.968)) / 2, Faro.after (out, "Vertical shim angle::", 1)[0], 1e-5);
		// With first = 0, each plane's first point is its centre, as given.
		assertTrue (out.endsWith (String.format ("%n10.000, 20.000, 900.000%n-10.000, 20.000, 905.000%n")));
		// The relay lens hexapod written out: imager to hexapod, a shift back from its centre of rotation
		assertArrayEquals (new double[] {1, 0, 0, -5, 0, 1, 0, -10, 0, 0, 1, -700}, Faro.rows (Faro.read ("testdata", "*_ImagerToHexapod.txt")), 1e-3);
	}
}
