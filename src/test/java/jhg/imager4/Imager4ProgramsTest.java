/*
 * Builds Faro measurement files from known frames, runs the Imager4 programs with their output
 * captured, and checks the printed numbers and the transform files they write against the frames
 * put in. toF carries reference points into the Faro frame, and toI adds a small turn about z for
 * the imager frame. Each test first calls transforms() so that the Faro-to-reference and
 * reference-to-imager files match those frames. keep() and putBack() wrap every test, so that
 * files the programs overwrite in the run folder end each test as they began.
 */
package jhg.imager4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jhg.TestRun;
import jhg.alignment.task.RelayLensPosition;
import jhg.alignment.task.Transform3DIO;
import jhg.imager2.Faro;
import jhg.imager2.Gui;
import jhg.imager2.Imager2ProgramsTest;
import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.pi.HexapodPosition;

public class Imager4ProgramsTest
{
	// The Faro frame sees the reference turned 20 degrees about z; the imager frame is the reference turned 0.4 degrees
	private static final Transform3 toF = Transform3.of (Matrix33.zRotation (Math.toRadians (20)), Vector3.of (500, -300, 100));
	/**
	 * The -0.4 degree turn here is undone by the 0.4 degree reference-to-imager transform that
	 * transforms() writes and that imager4Metrology expects back.
	 */
	private static final Transform3 toI = toF.multipliedBy (Transform3.of (Matrix33.zRotation (Math.toRadians (-0.4)), Vector3.ZERO));
	/**
	 * File names are appended straight to this folder, so it ends in a separator.
	 */
	private static final String pre = ".\\testData\\Imager4\\20151103 - Faro Measurements of hexapod balls - ensemble - barrel - pre RLA\\/";

	// The run folder ships these for the Task windows; the programs here write them too, so each test puts them back
	private static final String[] shipped = {"testdata/transform/20151019_142324_FaroToReference.txt", "testdata/transform/Imager4_RLA_ImagerToHexapod.txt",
		"testdata/transform/imager4_AreotechToImager.txt", "testdata/reference/SplitPrismReference.txt"};
	/**
	 * Holds the bytes of each shipped file that existed before the test; a path missing here means
	 * putBack deletes whatever the test left.
	 */
	private final Map<Path, byte[]> kept = new HashMap<>();

	@Before
	public void keep() throws Exception
	{
		// Only files that exist are recorded, so a file first made by the test is absent from
		// kept.
		for (String s : shipped) if (Files.exists (Paths.get (s))) kept.put (Paths.get (s), Files.readAllBytes (Paths.get (s)));
	}

	@After
	public void putBack() throws Exception
	{
		// JUnit 4 makes a new instance for each test, so kept only ever holds this test's
		// snapshot.
		for (String s : shipped) if (kept.containsKey (Paths.get (s))) Files.write (Paths.get (s), kept.get (Paths.get (s))); else Files.deleteIfExists (Paths.get (s));
	}

	/**
	 * toF maps reference to Faro, so its inverse is the Faro-to-reference transform; the
	 * reference-to-imager file is a plain 0.4 degree turn about z.
	 */
	private static void transforms() throws Exception
	{
		StringWriter w = new StringWriter();
		Transform3DIO.writeTo (toF.inverse(), w);
		TestRun.write ("testdata/transform/20151019_142324_FaroToReference.txt", w.toString());
		w = new StringWriter();
		Transform3DIO.writeTo (Transform3.of (Matrix33.zRotation (Math.toRadians (0.4)), Vector3.ZERO), w);
		TestRun.write ("testdata/transform/20151109_101856_Imager4_ReferenceToImager.txt", w.toString());
	}

	/** Four planes in one, its normal turned by the angle (degrees) from y about z, in the reference frame */
	private static Faro cleats (Faro f, int first, double angle, Point3 p)
	{
		final double a = Math.toRadians (angle);
		// The step (60k cos a, -60k sin a, 30k) is perpendicular to the normal (sin a, cos a, 0),
		// so all four points lie in one plane; at angle 0 they are p + (60k, 0, 30k) with normal
		// y.
		for (int k=0; k<4; ++k) f.plane ("Plane " + (first + k), p.plus (60 * k * Math.cos (a), -60 * k * Math.sin (a), 30 * k), Vector3.of (Math.sin (a), Math.cos (a), 0));
		return f;
	}

	@Test
	public void imager4Metrology() throws Exception
	{
		transforms();
		// Planes 1-8 at 0.6 degrees are the input behind the expected "Average angle:" of 0.6.
		cleats (cleats (Faro.export (toF), 1, 0.6, Point3.of (0, 400, 0)), 5, 0.6, Point3.of (0, 600, 0)).write (".\\testData\\Imager4\\20151027 - Barrel rotation\\/BarrelRotation.txt");
		final Faro barrel = cleats (cleats (cleats (Faro.export (toF), 1, 0.4, Point3.of (0, 400, 0)), 5, 0.4, Point3.of (0, 600, 0)), 9, 0.4, Point3.of (0, 800, 0));
		// Sphere 1 before the -0.4 degree turn is (-50, 300, 20), the point the "posiitons" check
		// expects.
		for (int k=1; k<=6; ++k) barrel.ball ("Sphere " + k, Point3.of (-50 * k, 300, 20 * k).transformedBy (Transform3.of (Matrix33.zRotation (Math.toRadians (-0.4)), Vector3.ZERO)), 6.35);
		barrel.write (pre + "Barrel.txt");
		// In the imager frame: the hexapod turns about its axes through (5, 10, 700), the Aerotech stage is an affine map
		// of the imager, and the relay lens frame sits at (0.2, 0, 10)
		Faro.hexapod (toI, pre, new String[] {"U-15.txt", "U+15.txt", "V-15.txt", "V+15.txt", "W-30.txt", "W+30.txt"}, new double[] {-15, 15, -15, 15, -30, 30}, Point3.of (5, 10, 700), Vector3.X, Vector3.Y, Vector3.Z);
		// Not a pure rotation (the 1.001 and 0.002 terms), so the written Aerotech-to-imager file
		// must hold this full matrix to match its rows.
		final Transform3 aerotech = Transform3.of (Matrix33.of (0, -1.001, 0, 1, 0, 0.002, 0, 0, 1), Vector3.of (100, 200, 300));
		final StringBuilder positions = new StringBuilder ("x y z\n");
		final Faro ensemble = Faro.export (toI);
		for (int k=0; k<8; ++k)
		{
			// The bits of k pick the corners of a 50 x 60 x 40 box; k = 5 (binary 101) gives (50,
			// 0, 40).
			final Point3 p = Point3.of (50 * (k & 1), 60 * (k >> 1 & 1), 40 * (k >> 2));
			positions.append (p.x() + " " + p.y() + " " + p.z() + "\n");
			ensemble.ball ("Sphere " + (k + 1), aerotech.transform (p), 4);
		}
		TestRun.write (pre + "20151103 - ensemble positions.txt", positions.toString());
		ensemble.write (pre + "Ensemble.txt");
		final StringBuilder reference = new StringBuilder ("! RLA tooling balls\n");
		final Faro rla = Faro.export (toI);
		for (int k=1; k<=10; ++k)
		{
			reference.append (Faro.rla (k).toString() + "\n");
			// Every measured RLA ball is its reference point shifted by (0.2, 0, 10), so the
			// expected RLA transform is the translation (-0.2, 0, -10).
			rla.ball ("Sphere " + k, Faro.rla (k).plus (0.2, 0, 10), 4);
		}
		TestRun.write (".\\testData\\reference\\/RlaToolingBalls.txt", reference.toString());
		rla.write ("testdata/Imager4/20151112 - RLA/20151112 - RLA.txt");

		final String out = TestRun.stdout (() -> Imager4Metrology.main (new String[0]));
		assertEquals (0.6, Faro.after (out, "Average angle:", 1)[0], 1e-3);
		assertArrayEquals (Faro.rows (Transform3.of (Matrix33.zRotation (Math.toRadians (0.4)), Vector3.ZERO)), Faro.rows (Faro.read ("testdata", "*_Imager4_ReferenceToImager.txt")), 1e-6);
		assertArrayEquals (new double[] {-50, 300, 20}, Faro.after (out, "posiitons", 3), 1e-3);
		// The imager-to-hexapod transform is a shift by minus the hexapod pivot (5, 10, 700) given
		// to Faro.hexapod, with no rotation.
		assertArrayEquals (new double[] {1, 0, 0, -5, 0, 1, 0, -10, 0, 0, 1, -700}, Faro.rows (Faro.read ("testdata/transform", "Imager4_RLA_ImagerToHexapod.txt")), 1e-3);
		assertArrayEquals (Faro.rows (aerotech), Faro.rows (Faro.read ("testdata/transform", "imager4_AreotechToImager.txt")), 1e-5);
		assertArrayEquals (new double[] {1, 0, 0, -0.2, 0, 1, 0, 0, 0, 0, 1, -10}, Faro.rows (Faro.read ("testdata/transform", "20151112_RLA_transform.txt")), 1e-5);
		// The relay lens move (from its zero position) in hexapod axes
		final HexapodPosition p = HexapodPosition.of (Transform3.translate (-5, -10, -700).multipliedBy (RelayLensPosition.of (0, 0, 0, 0, 0, 0).asTransform()).multipliedBy (Transform3.translate (-0.2, 0, -10)).multipliedBy (Transform3.translate (5, 10, 700)));
		// The regex strips a Y, Z, U, V or W just before a number, so "Y-0.5" becomes "-0.5" and
		// all six values can be read in a row after "\nX".
		assertArrayEquals (new double[] {p.x(), p.y(), p.z(), p.u(), p.v(), p.w()}, Faro.after (out.replaceAll ("[YZUVW](-?\\d)", "$1"), "\nX", 6), 1e-4);
	}

	@Test
	public void imager4FpaBarrelAperture() throws Exception
	{
		transforms();
		// Both planes go through the toI frame, so the program's imager-frame centroids come back
		// as the points written.
		Faro.export (toI).plane ("Plane 1", Point3.of (0, 524, 829), Vector3.Y).plane ("Plane 2", Point3.of (0, 524, 831), Vector3.Z).write ("Z:\\543-S1\\Technical\\AIT\\Tower\\Imager 4\\20151117 - faro aperture of barrel\\/20151117.txt");
		// The centroids of the two planes' points, in the imager frame
		assertArrayEquals (new double[] {0, 524, 829, 0, 524, 831}, Faro.after (TestRun.stdout (() -> Imager4FpaBarrelAperture.main (new String[0])), "", 6), 1e-4);
	}

	@Test
	public void splitPrism4TiltButton() throws Exception
	{
		transforms();
		// The reference balls, and the Faro balls turned 0.3 degrees about y and shifted
		final StringBuilder reference = new StringBuilder();
		final Faro faro = Faro.export (toF);
		// The Faro balls are the reference balls moved by a 0.3 degree turn about y and the shift
		// (-0.4, 0.1, 0.6).
		final Transform3 move = Transform3.of (Matrix33.yRotation (Math.toRadians (0.3)), Vector3.of (-0.4, 0.1, 0.6));
		for (int k=0; k<8; ++k)
		{
			final Point3 b = Imager2ProgramsTest.prism (k).plus (-265, 744, 830);
			reference.append (String.format ("Sphere %d, 6.0, %.4f, %.4f, %.4f%n", k + 1, b.x(), b.y(), b.z()));
			faro.ball ("Sphere " + (k + 1), move.transform (b), 6);
		}
		// SplitPrismReference.txt is among the shipped files, so putBack restores it after this
		// test.
		TestRun.write ("testdata/reference/SplitPrismReference.txt", reference.toString());
		faro.write ("prism4.txt");
		final String out = TestRun.stdout (() ->
		{
			SplitPrism4Tilt.main (new String[0]);
			// The program opens a window; the test waits for the "Load Faro file" button, clicks
			// it, and answers the file chooser with prism4.txt.
			Gui.click (Gui.await (JButton.class, b -> b.getText().equals ("Load Faro file")));
			Gui.choose (new File ("prism4.txt"));
		});
		// The window is closed here so that it does not linger into later tests.
		for (Frame f : Frame.getFrames()) if (f instanceof SplitPrism4Tilt) f.dispose();
		// A turn about y is the 4-axis hexapod's U, with its sign reversed; the shift goes as (-y, x, -z)
		assertArrayEquals (new double[] {-0.3, 0, 0}, new double[] {Faro.after (out, "\nU", 1)[0], Faro.after (out, "\nV", 1)[0], Faro.after (out, "\nW", 1)[0]}, 1e-3);
		// The shift (-0.4, 0.1, 0.6) taken as (-y, x, -z) gives (-0.1, -0.4, -0.6).
		assertArrayEquals (new double[] {-0.1, -0.4, -0.6}, Faro.after (out, "Translation:", 3), 1e-3);
	}
}
