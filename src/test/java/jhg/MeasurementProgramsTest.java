package jhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;

/**
 * The jhg programs A to H that read Faro CAM2 and CMM exports: each test writes exports of spheres, planes and
 * circles of known geometry (exact points) and checks that the program prints what they were made on.
 */

public class MeasurementProgramsTest
{
	private static final double DEG = Math.PI / 180;

	/** A Faro CAM2 export ("Feature,x,y,z" rows); points are given in imager coordinates and written through toFaro */

	private static final class Export
	{
		private final StringBuilder rows = new StringBuilder ("Feature,x,y,z\n");
		private final Transform3 toFaro;

		Export () {this (Transform3.IDENTITY);}
		Export (Transform3 toFaro) {this.toFaro = toFaro;}

		Export point (String name, Point3 p)
		{
			final Point3 q = toFaro.transform (p);
			// Locale.ROOT keeps the decimal point whatever the default locale.
			rows.append (String.format (Locale.ROOT, "%s,%.7f,%.7f,%.7f%n", name, q.x(), q.y(), q.z()));
			return this;
		}

		/** 20 points over the upper part of the ball, as a probe reaches it */
		Export sphere (String name, Point3 c, double r)
		{
			for (int i = 0; i < 20; i++)
			{
				// z runs from 0.9625 down to -0.4625 of the radius, from near the top to below the
				// equator. Each point turns a further 2.39996 rad, so no two fall on one meridian.
				final double z = 1 - 1.5 * (i + 0.5) / 20, s = Math.sqrt (1 - z * z), a = 2.39996 * i;
				point (name, c.plus (r * s * Math.cos (a), r * s * Math.sin (a), r * z));
			}
			return this;
		}

		/** The 3 x 3 grid p + i u + j v, i and j from -1 to 1 */
		Export plane (String name, Point3 p, Vector3 u, Vector3 v)
		{
			for (Point3 q : ProgramsIToRTest.grid (p, u, v)) point (name, q);
			return this;
		}

		/** 8 points on the circle of radius r about c in the plane of the unit vectors u and v, at c and at c + w */
		Export circles (String name, Point3 c, Vector3 u, Vector3 v, double r, Vector3 w)
		{
			for (int i = 0; i < 16; i++)
			{
				// The offset 0.1 keeps points off the u and v axes. i / 8 is integer division: 0
				// for the first circle and 1 for the second, shifted by w.
				final double a = Math.PI * i / 4 + 0.1;
				point (name, c.plus (u.multipliedBy (r * Math.cos (a))).plus (v.multipliedBy (r * Math.sin (a))).plus (w.multipliedBy (i / 8)));
			}
			return this;
		}

		void write (String path) throws Exception {TestRun.write (path, rows.toString());}
	}

	/** Writes a transform file (F3) */

	private static void writeTransform (String path, Transform3 t) throws Exception {TestRun.write (path, "! test\n" + t.toString());}

	/** s with the sign of each zero printed as "-0.000" (or with other decimals) dropped, and runs of spaces as one */

	private static String norm (String s) {return s.replaceAll ("-(0\\.0+)(?![0-9])", "$1").replaceAll (" +", " ");}

	/** The numbers in text (not the digits of names such as Plane3D) */

	private static double[] numbers (String text)
	{
		final List<Double> d = new ArrayList<>();
		// The lookbehind rejects digits inside a longer number. The lookahead rejects a run
		// followed by a letter, such as the 3 of "Plane3D".
		final Matcher m = Pattern.compile ("(?<![0-9.])-?\\d+(\\.\\d+)?(E-?\\d+)?(?![A-Za-z0-9.])").matcher (text);
		while (m.find()) d.add (Double.parseDouble (m.group()));
		return d.stream().mapToDouble (Double::doubleValue).toArray();
	}

	private static void assertNumbers (double[] expected, String text)
	{
		final double[] actual = numbers (text);
		// The count is checked first, so a missing or extra number is not reported as a wrong
		// value further on.
		assertEquals (text, expected.length, actual.length);
		for (int i = 0; i < expected.length; i++) assertEquals (text, expected[i], actual[i], 1e-5);
	}

	@Test
	public void edgeTestPrintsTheCentresAndRadiiOfTheSixOrientations() throws Exception
	{
		final double[][] c = {{0, 0, 0}, {0.03, 0, 0}, {0, -0.04, 0}, {0, 0, 0.05}, {-0.02, 0, 0}, {0, 0.01, 0}};
		final double[] r = {12.7, 12.702, 12.698, 12.701, 12.699, 12.703};
		// Sphere 1 and Plane 1 stand beside the six, and the expected output names only Spheres 17
		// to 22.
		final Export e = new Export().sphere ("Sphere 1", Point3.of (0, 0, 0), 3).plane ("Plane 1", Point3.ORIGIN, Vector3.X, Vector3.Y);
		for (int i = 0; i < 6; i++) e.sphere ("Sphere " + (17 + i), Point3.of (100 + c[i][0], 200 + c[i][1], 50 + c[i][2]), r[i]);
		e.write ("Z:\\543-S1\\Technical\\AIT\\Tower\\Imager 3\\20140529 - Faro Edge Measurements  calibration sphere at different orientations\\data\\6mm ball faro edge tooling balls table and calib sphere different orientations.txt");

		final String out = norm (TestRun.stdout (() -> EdgeTest20140529.main (new String[0])));

		// The farthest pair is Sphere 19 and Sphere 20: sqrt(0.04^2 + 0.05^2)
		assertTrue (out, out.startsWith ("Maximum difference in sphere centres: 0.064\n"));
		// The x offsets sum to 0.03 - 0.02 = 0.01, y to -0.04 + 0.01 = -0.03 and z to 0.05. The
		// centres are expected as offsets from this mean, so the shared (100, 200, 50) cancels.
		final double[] mean = {0.01 / 6, -0.03 / 6, 0.05 / 6};
		for (int i = 0; i < 6; i++)
			assertTrue (out, out.contains (norm (String.format ("Sphere %d\n%6.3f, %6.3f, %6.3f %6.3f Min 0.000 Max 0.000 SD 0.000 N 20\n",
				17 + i, c[i][0] - mean[0], c[i][1] - mean[1], c[i][2] - mean[2], r[i]))));
	}

	/**
	 * The bulkhead: the pad plane z = 0 and six cleat holes of radius 3.1 to 3.6 measured at two depths, their
	 * centres on the R224 pitch circle 60 degrees apart from +y, except hole 3 at R224.5, hole 5 turned 0.2 and
	 * hole 6 0.3 degrees on
	 */

	private static void writeBulkhead() throws Exception
	{
		final double[] angle = {90, 150, 210, 270, 330.2, 30.3}, radius = {224, 224, 224.5, 224, 224, 224};
		final Export e = new Export().plane ("Top of all pads plane", Point3.ORIGIN, Vector3.of (200, 0, 0), Vector3.of (0, 200, 0));
		for (int k = 0; k < 6; k++)
			e.circles ("Cleat Hole " + (k + 1), Point3.of (radius[k] * Math.cos (angle[k] * DEG), radius[k] * Math.sin (angle[k] * DEG), -2),
				Vector3.X, Vector3.Y, 3.1 + 0.1 * k, Vector3.of (0, 0, -4));
		e.write ("Z:\\543-S1\\Technical\\AIT\\Tower\\Imager 3\\20140528 - Faro Edge Measurements of Bulkhead 3\\Bulkhead 3 Cleat Hole Positions.txt");
	}

	@Test
	public void barrel3BulkheadPrintsTheHoleCirclesAndTheirOffsetsFromR224() throws Exception
	{
		writeBulkhead();
		final String out = norm (TestRun.stdout (() -> Barrel3Bulkhead.main (new String[0])));
		for (int k = 0; k < 6; k++) assertTrue (out, out.contains (String.format ("%.3f\t(", 3.1 + 0.1 * k)));
		// The pitch circle of holes 2, 4, 5 and 6; then per hole the radial offset and the arc offset from a whole
		// degree of its angle to the chord from hole 2 to hole 5 (at 330.1 degrees), 224 sin(0.1) = 0.391
		assertTrue (out, out.contains ("\n224.000\t("));
		assertTrue (out, out.endsWith ("\n\n1\t 0.000\t -0.391\n2\t 0.000\t -0.391\n3\t 0.500\t 0.391\n"
			+ "4\t 0.000\t 0.391\n5\t 0.000\t 0.391\n6\t 0.000\t 0.782\n"));
	}

	@Test
	public void cylinderTestPrintsTheHoleRadii() throws Exception
	{
		writeBulkhead();
		final String[] out = TestRun.stdout (() -> CylinderTest.main (new String[0])).split ("\n");
		// One line per hole, holding its radius.
		assertEquals (6, out.length);
		for (int k = 0; k < 6; k++) assertEquals (3.1 + 0.1 * k, Double.parseDouble (out[k]), 1e-6);
	}

	@Test
	public void barrelRotationPrintsTheAnglesOfThePlaneNormalsAboutZ() throws Exception
	{
		// Faro to imager turns 90 degrees about z; the four planes' imager normals lean 1 to 4 degrees from +y
		// towards +x, and Plane 2 has one point 1 off, which the fit with tolerance 0.1 leaves out
		final Transform3 faroToReference = Transform3.of (Matrix33.zRotation (90 * DEG), Vector3.of (5, 6, 7));
		writeTransform ("./testdata/transform/20140805_164553_FaroToReference.txt", faroToReference);
		writeTransform ("./testdata/transform/20140725_075622_ReferenceToImager.txt", Transform3.translate (0, 0, 100));
		TestRun.write ("./testdata/reference/SplitPrismReference.txt", "! balls\n" + "Sphere 8, 6, 8, 0, 0\nSphere 7, 6, 7, 0, 0\n"
			+ "Sphere 6, 6, 6, 0, 0\nSphere 5, 6, 5, 0, 0\nSphere 4, 6, 4, 0, 0\nSphere 3, 6, 3, 0, 0\nSphere 2, 6, 2, 0, 0\nSphere 1, 6, 1, -2.5, 3\n");
		// Export takes imager to export coordinates: the inverse of reference-to-imager after
		// export-to-reference.
		final Export e = new Export (Transform3.translate (0, 0, 100).multipliedBy (faroToReference).inverse());
		for (int k = 1; k <= 4; k++)
			e.plane ("Plane " + k, Point3.of (100 * k, 50, 0), Vector3.of (20 * Math.cos (k * DEG), -20 * Math.sin (k * DEG), 0), Vector3.of (0, 0, 20));
		// This point lies 1 along plane 2's normal. N 9 shows it was left out.
		e.point ("Plane 2", Point3.of (200 + Math.sin (2 * DEG), 50 + Math.cos (2 * DEG), 0));
		e.write ("Z:/543-S1/Technical/AIT/Tower/Imager 3/20140818 - faro edge measurements split prism balls (barrel in)/SP2/rla.txt");

		final String out = norm (TestRun.stdout (() -> BarrelRotation.main (new String[0])));

		assertTrue (out, out.startsWith ("Split prism reference:\nSphere 1\t 1.000, -2.500, 3.000\nSphere 2\t 2.000,"));
		assertTrue (out, out.contains ("Plane 2\tMin 0.000 Max 0.000 SD 0.000 N 9\n"));
		assertTrue (out, out.contains ("\n0.069756, 0.997564, 0.000000\n"));
		final String[] line = out.split ("\n");
		// The four angles are the 6th to 3rd lines from the end, and the last line is their mean:
		// (1 + 2 + 3 + 4) / 4 = 2.5.
		for (int k = 1; k <= 4; k++) assertEquals (k, Double.parseDouble (line[line.length - 7 + k]), 1e-6);
		assertEquals (2.5, Double.parseDouble (line[line.length - 1]), 1e-6);
	}

	@Test
	public void barrelRotationAveragesTheAnglesOfThePlanesMeasured() throws Exception
	{
		// Planes 1 to 3 only, their normals leaning 1 to 3 degrees from +y towards +x: the mean is 2
		writeTransform ("./testdata/transform/20140805_164553_FaroToReference.txt", Transform3.IDENTITY);
		writeTransform ("./testdata/transform/20140725_075622_ReferenceToImager.txt", Transform3.IDENTITY);
		TestRun.write ("./testdata/reference/SplitPrismReference.txt", "! balls\n" + "Sphere 8, 6, 8, 0, 0\nSphere 7, 6, 7, 0, 0\n"
			+ "Sphere 6, 6, 6, 0, 0\nSphere 5, 6, 5, 0, 0\nSphere 4, 6, 4, 0, 0\nSphere 3, 6, 3, 0, 0\nSphere 2, 6, 2, 0, 0\nSphere 1, 6, 1, -2.5, 3\n");
		final Export e = new Export();
		for (int k = 1; k <= 3; k++)
			e.plane ("Plane " + k, Point3.of (100 * k, 50, 0), Vector3.of (20 * Math.cos (k * DEG), -20 * Math.sin (k * DEG), 0), Vector3.of (0, 0, 20));
		e.write ("Z:/543-S1/Technical/AIT/Tower/Imager 3/20140818 - faro edge measurements split prism balls (barrel in)/SP2/rla.txt");

		final String[] line = norm (TestRun.stdout (() -> BarrelRotation.main (new String[0]))).split ("\n");

		assertEquals (2, Double.parseDouble (line[line.length - 1]), 1e-6);
	}

	@Test
	public void barrelShimsPrintsTheCaliballDistancesFromThePadAndCleatPlanes() throws Exception
	{
		// Given in the frame of file 2; file 1 and file 4 are that frame moved by T^-1, file 3 has each tower ball
		// i moved 0.01 i in x. The caliball is measured as Sphere 13 and Sphere 14 (the same 20 points twice).
		final Transform3 t = Transform3.of (Matrix33.zRotation (30 * DEG), Vector3.of (100, -50, 20));
		final Point3 caliball = Point3.of (10, 20, 530);
		final Export e1 = new Export (t.inverse()), e2 = new Export(), e3 = new Export();
		for (int i = 0; i < 12; i++)
		{
			// Twelve balls on radius 200, 30 degrees apart, at heights 0, 10 and 20.
			final Point3 b = Point3.of (200 * Math.cos (i * 30 * DEG), 200 * Math.sin (i * 30 * DEG), 10 * (i % 3));
			e1.sphere ("Sphere " + (i + 1), b, 6.35);
			e2.sphere ("Sphere " + (i + 1), b, 6.35);
			e3.sphere ("Sphere " + (i + 1), b.plus (0.01 * i, 0, 0), 6.35);
		}
		// The same 20 points twice give the N 40 expected below.
		e1.sphere ("Sphere 13", caliball, 19.05).sphere ("Sphere 14", caliball, 19.05).write ("U:\\Faro\\Imager4\\20150619 Toer balls and caliball.txt");
		e2.plane ("Plane 1", Point3.of (0, 0, 500), Vector3.of (50, 0, 0), Vector3.of (0, 50, 0)).write ("U:\\Faro\\Imager4\\TowerBallsMirrorBallsBarrelPads.txt");
		for (int k = 1; k <= 4; k++) e3.plane ("Plane " + k, Point3.of (100 * k, 0, 480), Vector3.of (10, 0, 0), Vector3.of (0, 10, 0));
		e3.write ("U:\\Faro\\Imager4\\spa cleats and tower balls.txt");
		new Export (t.inverse()).sphere ("Sphere 1", Point3.of (12, 20, 540), 19.05).write ("U:\\Faro\\Imager4\\2015-07-08-caliball.txt");

		final String[] out = norm (TestRun.stdout (() -> BarrelShims20150703.main (new String[0]))).split ("\n");

		assertTrue (out[0], out[0].matches ("Plane3D P0.000, 0.000, 500.000 N0.000, 0.000, -?1.000"));
		assertEquals ("Min 0.000 Max 0.000 SD 0.000 N 9", out[1]);
		assertEquals (norm ("Sphere P" + t.inverse().transform (caliball).toString ("%.3f") + " R19.050"), out[2]);
		assertEquals ("Min 0.000 Max 0.000 SD 0.000 N 40", out[3]);
		// The caliball's z 530 less the pad plane's 500.
		assertEquals (30, Math.abs (Double.parseDouble (out[4])), 1e-5);
		for (int i = 0; i < 12; i++) assertEquals (String.format ("%d\t%.3f", i, 0.01 * i), out[5 + i]);
		// 530 less the cleat planes' 480, and then the second caliball's 540 less 480.
		assertEquals (50, Math.abs (Double.parseDouble (out[17])), 1e-5);
		assertEquals (60, Math.abs (Double.parseDouble (out[18])), 1e-5);
	}

	@Test
	public void ensembleAxesWritesTheStageToImagerMap() throws Exception
	{
		// The stage points map onto the ball centres (imager coordinates) by x -> x, y -> z, z -> -y and a shift
		// (400, 50, -100); the small ball (Sphere 9) is 10 above Sphere 8
		final Transform3 faroToReference = Transform3.of (Matrix33.zRotation (Math.PI), Vector3.of (-1000, 0, 0));
		writeTransform ("./testdata/transform/Imager1_FaroToReference.txt", faroToReference);
		writeTransform ("./testdata/transform/Imager1_ReferenceToImager.txt", Transform3.translate (0, 0, 5));
		// A 90 degree turn about x maps (x, y, z) to (x, -z, y). Stage (300.001, 0, 50) gives
		// (300.001, -50, 0) + (400, 50, -100) = (700.001, 0, -100).
		final Transform3 stage = Transform3.of (Matrix33.xRotation (90 * DEG), Vector3.of (400, 50, -100));
		final Export e = new Export (Transform3.translate (0, 0, 5).multipliedBy (faroToReference).inverse());
		final double[][] p = {{0, 0, 0}, {0, 50, 0}, {0, 50, 50}, {0, 0, 50}, {300.001, 0, 0}, {300.001, 50, 0}, {300.001, 50, 50}, {300.001, 0, 50}};
		for (int i = 0; i < 8; i++) e.sphere ("Sphere " + (i + 1), stage.transform (Point3.of (p[i])), 12.7);
		e.sphere ("Sphere 9", stage.transform (Point3.of (p[7])).plus (0, 0, 10), 4).write ("./testdata/20150130 - ALL faro measurements/Star generator/aerotech mapping.txt");

		final String[] out = norm (TestRun.stdout (() -> EnsembleAxes.main (new String[0]))).split ("\n");

		assertEquals ("0.000, 0.000, 0.000\t400.000, 50.000, -100.000", out[0]);
		assertEquals ("300.001, 0.000, 50.000\t700.001, 0.000, -100.000", out[7]);
		assertEquals (0, Double.parseDouble (out[8]), 1e-5);
		final String file = Files.readString (Paths.get ("./testdata/transform/imager1_AreotechToImager.txt"));
		assertTrue (file, file.startsWith ("! imager2_AreotechToImager.txt\n! Maximum error in transformed points: 0.000\n"));
		assertNumbers (new double[] {1, 0, 0, 400, 0, 0, -1, 50, 0, 1, 0, -90}, file.substring (file.indexOf ("0.000\n") + 6));
	}

	/** The RLA: its transform to imager coordinates turns 10 degrees about y and moves it to (50, 60, 700) */

	private static final Transform3 RLA = Transform3.of (Matrix33.yRotation (10 * DEG), Vector3.of (50, 60, 700));
	private static final double[][] RLA_BALLS = {{30, 10, -40}, {-25, 15, -35}, {-20, -30, -45}, {35, -20, -38}, {28, 12, 40}, {-30, 18, 45}, {-22, -25, 38}, {33, -15, 42}};

	/**
	 * Writes the transforms of BarrelCutOut and GluePotAnalysis20141124 and the RLA's ideal ball centres (whose fifth
	 * line is not read), and returns Faro to imager
	 */

	private static Transform3 writeRlaReference() throws Exception
	{
		final Transform3 faroToReference = Transform3.of (Matrix33.zRotation (90 * DEG), Vector3.of (-100, -200, -300));
		writeTransform ("./testdata/transform/20141020_114116_FaroToReference.txt", faroToReference);
		writeTransform ("./testdata/transform/20141021_100254_ReferenceToImager.txt", Transform3.translate (0, 0, 50));
		final StringBuilder csv = new StringBuilder();
		// A dummy line goes in as the fifth, so ball i still lands on its own line once that line
		// is skipped. Each centre is written as "30.0,10.0,-40.0".
		for (int i = 0; i < 8; i++) csv.append (i == 4 ? "0,0,0\n" : "").append (Point3.of (RLA_BALLS[i]).toString ("%.1f").replace (" ", "")).append ('\n');
		TestRun.write ("./testdata/rla2_imager_new.csv", csv.toString());
		return Transform3.translate (0, 0, 50).multipliedBy (faroToReference);
	}

	@Test
	public void gluePotAnalysisPrintsTheRlaTransformAndWhereItsAxisMeetsTheCrossBeam() throws Exception
	{
		// Seven of the eight balls measured, in another order, and one ball that is not the RLA's
		final Export e = new Export (writeRlaReference().inverse());
		// Ball 4 is left out, and the rest are numbered in a scrambled order.
		final int[] order = {3, 0, 7, 1, 5, 2, 6};
		for (int k = 0; k < 7; k++) e.sphere ("Sphere " + (k + 1), RLA.transform (Point3.of (RLA_BALLS[order[k]])), 4);
		e.sphere ("Sphere 8", Point3.of (0, 0, 0), 4).write ("Z:/543-S1/Technical/AIT/Tower/Imager 3/20141121 - Faro Edge Measurements/20141121 - RLA alignment.txt");

		final String out = TestRun.stdout (() -> GluePotAnalysis20141124.main (new String[0]));

		final double c = Math.cos (10 * DEG), s = Math.sin (10 * DEG);
		// The rows of the 10 degree turn about y with its shift, the origin, the axis (s, 0, c),
		// and where the axis meets z 824.676: 124.676 above z 700, so x moves by 124.676 tan 10.
		assertNumbers (new double[] {c, 0, s, 50, 0, 1, 0, 60, -s, 0, c, 700, 50, 60, 700, s, 0, c, 50 + 124.676 * s / c, 60, 824.676}, out);
	}

	@Test
	public void barrelCutOutPrintsTheBarrelAperturesDowelsAndRlaMirrorPoint() throws Exception
	{
		final Transform3 faroToImager = writeRlaReference();
		final Vector3 x = Vector3.of (5, 0, 0), y = Vector3.of (0, 5, 0), z = Vector3.of (0, 0, 5);
		new Export (faroToImager.inverse()).plane ("Plane 1", Point3.of (0, 0, 100), x, y).plane ("Plane 2", Point3.of (0, 0, 104), x, y)
			.write ("Z:/543-S1/Technical/AIT/Tower/Imager 3/20141028 - Faro measurements of barrel aperture/Barrel cutout.txt");
		// Cleat planes y = 300 (1 to 4), 310 (5 to 8) and 50 (9 to 12); 24 dowels of radius 2 along y (the last of
		// radius 3) through (10 (k % 8) - 35, z = 400 + 20 (k / 8)); aperture planes z = 200 (9 points) and 206 (12)
		final Export e = new Export (faroToImager.inverse()).plane ("Plane 13", Point3.of (0, 0, 200), x, y).plane ("Plane 14", Point3.of (0, 0, 206), x, y)
			.point ("Plane 14", Point3.of (1, 2, 206)).point ("Plane 14", Point3.of (3, 1, 206)).point ("Plane 14", Point3.of (2, 3, 206));
		for (int k = 0; k < 12; k++) e.plane ("Plane " + (k + 1), Point3.of (20 * (k % 4) - 30, k < 4 ? 300 : k < 8 ? 310 : 50, 400), x, z);
		for (int k = 0; k < 24; k++)
			e.circles ("Cylinder " + (k + 1), Point3.of (10 * (k % 8) - 35, 45, 400 + 20 * (k / 8)), Vector3.X, Vector3.Z, k < 23 ? 2 : 3, Vector3.of (0, 10, 0));
		e.write ("Z:/543-S1/Technical/AIT/Tower/Imager 3/20141105 - Barrel measurements/20141105.txt");
		final Export rla = new Export (faroToImager.inverse()).sphere ("Sphere 4", Point3.ORIGIN, 4);
		// RLA ball i is measured as Sphere sphere[i]. Sphere 4, at the origin, is not one of the
		// RLA's balls.
		final int[] sphere = {5, 3, 2, 1, 6, 8, 9, 10};
		for (int i = 0; i < 8; i++) rla.sphere ("Sphere " + sphere[i], RLA.transform (Point3.of (RLA_BALLS[i])), 4);
		rla.write ("Z:/543-S1/Technical/AIT/Tower/Imager 3/20141030/RLA.txt");
		// The RLA's long axis meets z = 824.676 at the mirror point, 70 before the back of the fold mirror (normal n, away
		// from the RLA); so the front face, 106.1 before the back, is 36.1 before the mirror point. The back's points are
		// given in two orders, for which the fit finds its normal with the two signs.
		final double mirrorX = 50 + 124.676 * Math.tan (10 * DEG);
		final Point3 mirror = Point3.of (mirrorX, 58.6, 824.676);
		final Vector3 n = Vector3.of (1, 0, 1).normalised();
		final List<Point3> back = ProgramsIToRTest.grid (mirror.plus (n.multipliedBy (70)), Vector3.of (5, 0, -5), y);
		for (int order = 0; order < 2; order++)
		{
			final Export fold = new Export (faroToImager.inverse());
			// The second pass reverses the points. The same asserts in both passes require output
			// that does not depend on the normal's sign.
			for (int i = 0; i < 9; i++) fold.point ("Plane 1", back.get (order == 0 ? i : 8 - i));
			fold.plane ("Plane 2", Point3.of (0, 0, 900), x, y).write ("Z:/543-S1/Technical/AIT/Tower/Imager 3/20141030/Fold and FPA cleats.txt");

			final String out = norm (TestRun.stdout (() -> BarrelCutOut.main (new String[0])));

			assertTrue (out, out.contains ("\nFPA barrel aperture 105.000\n"));
			assertTrue (out, out.contains ("\nRLA barrel aperture 206.429\n"));
			assertTrue (out, out.contains ("\n23\t3.000\t35.000, 0.000, 440.000\nTop RLA cleat dowel postions\n -35.000, 300.000, 400.000\n"
				+ " -25.000, 300.000, 400.000\n -15.000, 300.000, 400.000\n 5.000, 300.000, 400.000\n"));
			assertTrue (out, out.contains ("\nBottom RLA cleat dowel postions\n -35.000, 310.000, 420.000\n"));
			assertTrue (out, out.contains (" 35.000, 50.000, 440.000\nFold mirror cleat centre: "));
			final String rlaOut = out.substring (out.indexOf ("RLA transform"));
			final double c = Math.cos (10 * DEG), s = Math.sin (10 * DEG);
			final Point3 front = mirror.minus (n.multipliedBy (36.1));
			assertNumbers (new double[] {c, 0, s, 50, 0, 1, 0, 60, -s, 0, c, 700, 50, 58.6, 700, mirrorX, 58.6, 824.676,
				front.x(), front.y(), front.z(), -n.x(), 0, -n.z(), -36.1 / Math.cos (44 * DEG)}, rlaOut);
		}
	}

	@Test
	public void hexapodFaroPositionFindsTheHexapodAxesAndCentre() throws Exception
	{
		// The hexapod's frame in imager coordinates: axes turned 0.3 rad about (1, 2, 3), centre (-10, 20, 300); each
		// pair of files has the six balls turned about one hexapod axis (u, v, w) through the centre by -a and +a
		final Transform3 faroToReference = Transform3.of (Matrix33.zRotation (90 * DEG), Vector3.of (5, 6, 7));
		writeTransform ("./testdata/transform/20140805_164553_FaroToReference.txt", faroToReference);
		writeTransform ("./testdata/transform/20141109_162657_ReferenceToImager.txt", Transform3.translate (0, 0, -20));
		final Matrix33 r = Matrix33.axisRotation (Vector3.of (1, 2, 3), 0.3);
		final Point3 centre = Point3.of (-10, 20, 300);
		final String[] name = {"X", "Y", "W"};
		final Vector3[] axis = {r.column (0), r.column (1), r.column (2)};
		for (int k = 0; k < 3; k++) for (int sign = -1; sign <= 1; sign += 2)
		{
			// 15 degrees about the first two axes and 30 about the third, each taken both ways.
			final int a = (k < 2 ? 15 : 30) * sign;
			final Transform3 pose = Transform3.rotate (centre, axis[k], a * DEG);
			final Export e = new Export (Transform3.translate (0, 0, -20).multipliedBy (faroToReference).inverse());
			// The six balls sit at radius 40 about the centre at angles of j radians, alternately
			// 50 and 40 below it.
			for (int j = 0; j < 6; j++) e.sphere ("Sphere " + (j + 1), pose.transform (centre.plus (40 * Math.cos (j), 40 * Math.sin (j), 10 * (j % 2) - 50)), 5.5);
			e.write ("./testdata/Faro20141003/Hexapod2" + name[k] + a + ".txt");
		}

		final String out = TestRun.stdout (() -> HexapodFaroPosition.main (new String[0]));

		final Transform3 toImager = Transform3.of (r, centre.minus (Point3.ORIGIN)), toHexapod = toImager.inverse();
		assertTrue (out, out.startsWith ("----Faro20141110----\nhexapodToImager\n"));
		// substring (20) skips the 20-character "----Faro20141110----"; the label after it holds
		// no digits.
		assertNumbers (numbers (toImager.matrix() + "\n" + toImager.translation() + "\n" + toHexapod.matrix() + "\n" + toHexapod.translation()), out.substring (20));
		final String file = Files.readString (Paths.get ("./testdata/transform/20141110_imager3_RLA_imagerToHexapod.txt"));
		assertTrue (file, file.startsWith ("! 20141110_imager3_RLA_imagerToHexapod.txt\n! Transform from imager to hexapod co-ordinates\n"));
		assertNumbers (numbers (toHexapod.toString()), file.substring (file.indexOf ("co-ordinates")));
	}

	@Test
	public void generateSplitPrismTransformTestDataEstimatesTheHexapodBaseItWasMadeOn() throws Exception
	{
		Files.createDirectories (Paths.get ("./testdata"));

		final double[] n = numbers (TestRun.stdout (() -> GenerateSplitPrismTransformTestData.main (new String[0])));

		// The base transform it chose, then the estimate inverted, then the estimate, which is the base transform
		final Transform3 t = Transform3.of (Matrix33.axisRotation (Vector3.of (0.1, -0.05, 1), -1.6022122533307945), Vector3.of (7, -500, -199));
		final Transform3 i = t.inverse();
		assertNumbers (numbers (t.matrix() + "\n" + t.translation() + "\n" + i.matrix() + "\n" + i.translation() + "\n" + t.matrix() + "\n" + t.translation()), Arrays.toString (n));
		assertEquals (8, Files.readAllLines (Paths.get ("./testdata/SplitPrismReference.txt")).size());
		for (String pose : new String[] {"X0_Y0_Z0_U0_V0_W0", "X-20_Y0_Z0_U5_V0_W0", "X-20_Y0_Z0_U-5_V0_W0", "X-20_Y-10_Z0_U0_V10_W0", "X-20_Y10_Z0_U0_V-10_W0"})
			assertEquals (1 + 8 * 20, Files.readAllLines (Paths.get ("E_" + pose + ".txt")).size());
	}

	/** A CMM feature: its name line, X Y Z and I J K (if d is not null) or D (if it is) lines, and no point table */

	private static String cmm (String name, Point3 p, Vector3 d)
	{
		// Spheres get a D line in place of I, J, K, and "_" closes each feature.
		return String.format (Locale.ROOT, "%s%nX %.9f%nY %.9f%nZ %.9f%n", name, p.x(), p.y(), p.z())
			+ (d == null ? "D 12.700 0.000\n" : String.format (Locale.ROOT, "I %.9f%nJ %.9f%nK %.9f%n", d.x(), d.y(), d.z())) + "_\n";
	}

	@Test
	public void cmmFeatureTestPrintsTheRotationsOfTheLoadStates() throws Exception
	{
		// State 0 (PL3, LN3, SP37-44) turned 0.5 degrees about (1, 2, 2) for state 12 (PL1, LN1, SP21-28) and 1 degree
		// about (0, 3, 4) for state 24 (PL2, LN2, SP29-36)
		final Transform3[] state = {Transform3.IDENTITY, Transform3.rotate (Point3.of (1, 2, 3), Vector3.of (1, 2, 2), 0.5 * DEG),
			Transform3.rotate (Point3.of (-4, 0, 2), Vector3.of (0, 3, 4), DEG)};
		final int[] plane = {3, 1, 2}, sphere = {37, 21, 29};
		final StringBuilder f = new StringBuilder ("Split prism deflection tests\n");
		final StringBuilder centres = new StringBuilder();
		for (int k = 0; k < 3; k++)
		{
			final Transform3 t = state[k];
			f.append (cmm ("PLANE PL" + plane[k], t.transform (Point3.of (5, 0, 0)), t.transform (Vector3.X)));
			f.append (cmm ("LINE LN" + plane[k], t.transform (Point3.of (5, 1, 2)), t.transform (Vector3.Y)));
			centres.append ('\n');
			for (int j = 0; j < 8; j++)
			{
				// The bits of j pick x 0 or 50, y 0 or 30 and z 0 or 20. Adding j to z keeps the
				// eight centres off the corners of a box.
				final Point3 c = t.transform (Point3.of (50 * (j % 2), 30 * (j / 2 % 2), 20 * (j / 4) + j));
				f.append (cmm ("SPHERE SP" + (sphere[k] + j), c, null));
				centres.append (String.format ("%.6f, %.6f, %.6f%n", c.x(), c.y(), c.z()));
			}
		}
		TestRun.write ("Z:\\543-S1\\Technical\\AIT\\Split Prism\\20140729 - Split Prism 1 CMM tests\\Split prism deflection tests.txt", f.toString());

		final String out = TestRun.stdout (() -> CmmFeatureTest.main (new String[0]));

		// The angles, then the axes (the relative rotation is the transpose of the turn), then the three lists of centres
		assertNumbers (new double[] {0.5, 1, -1 / 3.0, -2 / 3.0, -2 / 3.0, 0, -0.6, -0.8}, out.substring (0, out.indexOf ("\n\n")));
		assertTrue (out, out.contains (centres + "\n"));
	}

	@Test
	public void cleatMeasurementPrintsTheChordDifferencesOfEachCleat() throws Exception
	{
		// Two cleats of 18 points in their own frame (base z = 0, back x = 0, y reference -19), the second turned 30
		// degrees about z and moved; chord pairs on radii 200 and 200 + s about x = 216.5, the third pair's second
		// point 10 higher on the 0.8 degree cone; then 3 points too few for a cleat
		final double[][] s = {{0.01, 0.02, -0.03, 0.04, 0, 0.05}, {-0.01, 0, 0.03, 0.02, -0.02, 0.01}};
		final Transform3[] place = {Transform3.IDENTITY, Transform3.of (Matrix33.zRotation (30 * DEG), Vector3.of (100, 200, 50))};
		final StringBuilder f = new StringBuilder ("CMM points\n");
		for (int c = 0; c < 3; c++)
		{
			final List<Point3> p = new ArrayList<> (List.of (Point3.of (0, 0, 0), Point3.of (10, 0, 0), Point3.of (0, 10, 0), Point3.of (0, 0, 5), Point3.of (0, 10, 5), Point3.of (5, -19, 3)));
			// The third cleat gets no chord points, only its six frame points.
			for (int j = 0; c < 2 && j < 6; j++)
			{
				// Chord angles run from -10 to 10 degrees in steps of 4. The raised point's radius
				// gains 10 tan 0.8, so it stays on the cone and its difference stays s.
				final double a = (4 * j - 10) * DEG, dz = j == 2 ? 10 : 0, r = 200 + s[c][j] + dz * Math.tan (0.8 * DEG);
				p.add (Point3.of (216.5 + 200 * Math.cos (a), 200 * Math.sin (a), 8));
				p.add (Point3.of (216.5 + r * Math.cos (a + 0.01), r * Math.sin (a + 0.01), 8 + dz));
			}
			// Only 3 points for the third cleat, too few for one, so the expected output ends
			// after two cleats.
			for (Point3 q : c < 2 ? p : p.subList (0, 3))
			{
				// c % 2 places the third cleat like the first.
				q = place[c % 2].transform (q);
				f.append (String.format (Locale.ROOT, "________%nX   %.9f%nY   %.9f%nZ   %.9f%n", q.x(), q.y(), q.z()));
			}
		}
		TestRun.write ("U:/workspaceJhg/DMC3Alignment/TestData/BarrelCleats/20150616 cleat points.txt", f.toString());

		final String out = norm (TestRun.stdout (() -> CleatMeasurement20140425.main (new String[0])));

		// Cleat 1's differences sum to 0.09, so the mean is 0.09 / 6 = 0.015 and the range 0.05 -
		// (-0.03) = 0.08.
		assertEquals ("0.010\n0.020\n-0.030\n0.040\n0.000\n0.050\nMin\t-0.030\nMax\t0.050\nMean\t0.015\nRange\t0.080\n\n"
			+ "-0.010\n0.000\n0.030\n0.020\n-0.020\n0.010\nMin\t-0.020\nMax\t0.030\nMean\t0.005\nRange\t0.050\n\n", out);
	}
}
