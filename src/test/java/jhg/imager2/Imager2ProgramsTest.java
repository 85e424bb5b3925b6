package jhg.imager2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JButton;

import org.junit.Test;

import jhg.TestRun;
import jhg.alignment.task.RelayLensPosition;
import jhg.alignment.task.Transform3DIO;
import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.pi.HexapodPosition;

public class Imager2ProgramsTest
{
	// The design frames: reference (origin at the caliball), the 2013 and 2014 Faro frames, and the imager frame, the
	// reference turned 0.3 degrees about z
	private static final Transform3 toF13 = Transform3.of (Matrix33.xRotation (Math.toRadians (10)), Vector3.of (1000, 200, -50));
	/**
	 * The 2014 Faro frame is built the same way as the 2015 one in Imager1MetrologyTest.
	 */
	private static final Transform3 toF14 = Transform3.of (Matrix33.zRotation (Math.toRadians (3)), Vector3.of (-40, 25, 5)).multipliedBy (toF13);
	/**
	 * The imager frame turns -0.3 degrees here, so ReferenceToImager is expected to turn +0.3.
	 */
	private static final Transform3 toI14 = toF14.multipliedBy (Transform3.of (Matrix33.zRotation (Math.toRadians (-0.3)), Vector3.ZERO));
	private static final String mirror = ".\\testData\\20141218 - Faro measurements of mirror and Caliball\\/";
	private static final String tower = ".\\testData\\20141211 - Fisba measurements of tower\\/";

	/**
	 * The 2013 mirror, the 2014 mirror balls (with a fifth), mirror plane, caliball and tower balls. The programs take the
	 * 2014 mirror plane's fitted normal as the reference z; its points are listed from the first on, and the fit finds it
	 * as -z for the first 0 and as +z for 1.
	 */
	private static void mirrorAndTower (int first) throws Exception
	{
		Faro.mirror2013 (toF13);
		// The names swap: Sphere 3 is MTS11 and Sphere 4 is MTS10. mirrorDataCheck relies on this
		// order.
		Faro.export (toF14).ball ("Sphere 1", Faro.MTS[0], 7.5).ball ("Sphere 2", Faro.MTS[1], 7.5).ball ("Sphere 4", Faro.MTS[2], 7.5).ball ("Sphere 3", Faro.MTS[3], 7.5)
			.ball ("Sphere 5", Point3.of (0, 0, 320), 7.5).plane ("Plane 1", Point3.of (0, 0, 300), Vector3.Z, first).write (mirror + "Mirror.txt");
		Faro.export (toF14).ball ("Sphere 1", Point3.ORIGIN, 12.7).write (mirror + "Caliball.txt");
		final Faro f = Faro.export (toF14);
		for (int k=1; k<=17; ++k) f.ball ("Sphere " + k, tower (k), 7.5);
		f.write (tower + "Tower.txt");
	}

	private static Point3 tower (int k) {return Point3.of (200 * Math.cos (k * 0.37), 150 * Math.sin (k * 0.37), 100 + 10 * k);}

	@Test
	public void mirrorDataCheck() throws Exception
	{
		mirrorAndTower (0);
		// The centres come out in the Faro frame, Sphere 3 and 4 being MTS11 and MTS10
		final double[] c = Faro.after (TestRun.stdout (() -> MirrorDataCheck.main (new String[0])), "system", 15);
		final Point3[] balls = {Faro.MTS[0], Faro.MTS[1], Faro.MTS[3], Faro.MTS[2], Point3.of (0, 0, 320)};
		// The program prints Faro-frame centres, so the design balls are moved by toF14 before
		// comparing.
		for (int k=0; k<5; ++k) assertEquals (0, toF14.transform (balls[k]).distanceFrom (Point3.of (c[3 * k], c[3 * k + 1], c[3 * k + 2])), 1e-4);
	}

	@Test
	public void towerMetrology() throws Exception
	{
		// The same results for the mirror plane's points in both orders
		for (int first=0; first<2; ++first) towerMetrology (first);
	}

	private static void towerMetrology (int first) throws Exception
	{
		mirrorAndTower (first);
		Faro.hexapod (toF14, tower, new String[] {"Hexapod U-15.txt", "Hexapod U15.txt", "Hexapod V-15.txt", "Hexapod V15.txt", "Hexapod W-30.txt", "Hexapod W30.txt"},
			new double[] {-15, 15, -15, 15, -30, 30}, Point3.of (0, 524, 830), Vector3.Y, Vector3.X.negated(), Vector3.Z);
		final StringBuilder model = new StringBuilder();
		final Faro prism = Faro.export (toF14);
		for (int k=0; k<11; ++k)
		{
			// The model's x and y point the other way; its eleventh point is the origin, at (1, 2, 3)
			final Point3 b = k < 8 ? prism (k) : Point3.ORIGIN;
			// A model point is written as (-(x + 1), -(y + 2), z + 3). For example, prism(1) = (0,
			// -120, 1) is written as (-1, 118, 4).
			model.append (String.format ("Ball %d%nx,%.4f%ny,%.4f%nz,%.4f%n", k + 1, -(b.x() + 1), -(b.y() + 2), b.z() + 3));
			// Only the eight prism balls are measured, shifted by (-265, 744, 830). The origin
			// point is in the model alone.
			if (k < 8) prism.ball ("Sphere " + (k + 1), b.plus (-265, 744, 830), 6);
		}
		TestRun.write (tower + "FM03 Split Prism Assembly final model MOD.txt", model.toString());
		prism.write (tower + "SplitPrism.txt");
		final String out = TestRun.stdout (() -> TowerMetrology.main (new String[0]));
		assertArrayEquals (Faro.rows (toF14.inverse()), Faro.rows (Faro.read (tower, "Imager2_FaroToReference.txt")), 1e-3);
		// The leading newline and the tab pick the line of ball 17, not a 17 inside another
		// number.
		final double[] ball17 = Faro.after (out, "\n17\t", 3);
		assertEquals (0, tower (17).distanceFrom (Point3.of (ball17[0], ball17[1], ball17[2])), 1e-4);
		assertArrayEquals (new double[] {0, 524, 830}, Faro.after (out, "Hexapod centre of rotation", 3), 1e-3);
		// The model's balls about its origin, then the residuals of its fit to the Faro balls
		assertArrayEquals (new double[] {0, -120, 1}, Faro.after (out, "0.0000, 0.0000, 0.0000", 3), 1e-4);
		// The 24 numbers are three for each of the eight prism balls.
		for (double r : Faro.last (out, 24)) assertEquals (0, r, 1e-4);
	}

	@Test
	public void imager2Metrology() throws Exception
	{
		// The same results for the mirror plane's points in both orders
		for (int first=0; first<2; ++first) imager2Metrology (first);
	}

	private static void imager2Metrology (int first) throws Exception
	{
		mirrorAndTower (first);
		final String edge = ".\\testData\\20141230 - Faro Edge measurements post bonded split prism\\/";
		final String fpa = ".\\testData\\20150102 - Faro measurements of aperture FPA and back plane fold\\/";
		// In the imager frame: the relay lens hexapod turns about the imager axes through (5, 10, 700); the relay lens frame
		// sits at (0.2, 0, 10), and at (0.5, 0.1, 12) on 2015-01-07.
		Faro.hexapod (toI14, edge, new String[] {"U-15.txt", "U15.txt", "V-15.txt", "V15.txt", "W-30.txt", "W30.txt"},
			new double[] {-15, 15, -15, 15, -30, 30}, Point3.of (5, 10, 700), Vector3.X, Vector3.Y, Vector3.Z);
		final Faro balls = Faro.export (toF14);
		for (int k=1; k<=9; ++k) balls.ball ("Sphere " + k, tower (k), 7.5);
		balls.write (edge + "Tower Balls.txt");
		Faro.export (toI14).plane ("Plane 1", Point3.of (0, 400, 800), Vector3.Y).write (edge + "RLA cleats 3 - POST BARREL MOVE.txt");
		Faro.cmm (Transform3.of (Matrix33.yRotation (Math.PI / 2), Vector3.of (100, 200, 300)), 10, ".\\testData\\RLA\\/report FM01.txt");
		final Faro rla = Faro.export (toI14), rla2 = Faro.export (toI14);
		for (int k=1; k<=10; ++k)
		{
			rla.ball ("Sphere " + k, Faro.rla (k).plus (0.2, 0, 10), 4);
			rla2.ball ("Sphere " + k, Faro.rla (k).plus (0.5, 0.1, 12), 4);
		}
		rla.write (edge + "RLA.txt");
		rla2.write (".\\testData\\20150107 - Faro- RLA tooling balls\\/20150107 - RLA tooling balls.txt");
		final Vector3 fold = Vector3.of (0, 1, -1);
		Faro.export (toI14).plane ("Plane 1", Point3.of (0, 0, 900), fold).write (fpa + "fold mirror back plane.txt");
		Faro.export (toI14).plane ("Bottom of aperture", Point3.of (0, 524, 820), Vector3.Y).plane ("Top of aperture", Point3.of (0, 524, 840), Vector3.Y).write (fpa + "FPA aperture.txt");
		Faro.export (toI14).plane ("Plane 1", Point3.of (0, 400, 800), Vector3.Y).plane ("Plane 2", Point3.of (0, 524, 830), Vector3.Z).write ("testdata/20150112 - Faro measurements of barrel cleats/BarrelCleats20150112.txt");
		TestRun.write ("testData/transform/imager2_AreotechToImager 20150102.txt", "1,0,0,-230.144\n0,1,0,505.5\n0,0,1,802\n");
		Files.createDirectories (Paths.get ("testdata/transform"));

		final String out = TestRun.stdout (() -> Imager2Metrology.main (new String[0]));
		assertArrayEquals (Faro.rows (toF14.inverse()), Faro.rows (Faro.read ("testdata", "*_Imager2_FaroToReference.txt")), 1e-3);
		// This is the inverse of the -0.3-degree turn in toI14.
		assertArrayEquals (Faro.rows (Transform3.of (Matrix33.zRotation (Math.toRadians (0.3)), Vector3.ZERO)), Faro.rows (Faro.read ("testdata", "*_Imager2_ReferenceToImager.txt")), 1e-6);
		// Imager to relay lens frame, from the CMM report and the Faro balls, and the hexapod move it asks for
		assertArrayEquals (new double[] {1, 0, 0, -0.2, 0, 1, 0, 0, 0, 0, 1, -10}, Faro.rows (Faro.read ("testdata/transform", "20150102_RLA_transform.txt")), 1e-5);
		final Transform3 move = Transform3.translate (-5, -10, -700).multipliedBy (RelayLensPosition.of (0, 0, 0, 0, 0, 0).asTransform()).multipliedBy (Transform3.translate (-0.2, 0, -10)).multipliedBy (Transform3.translate (5, 10, 700));
		final HexapodPosition p = HexapodPosition.of (move);
		// then the FPA aperture's top, bottom and mean height, and the fold mirror's tilt, in the imager frame
		final double[] h = Faro.after (out.replaceAll ("[YZUVW](-?\\d)", "$1"), "\nX", 13);
		assertArrayEquals (new double[] {p.x(), p.y(), p.z(), p.u(), p.v(), p.w(), 840, 820, 830}, Arrays.copyOf (h, 9), 1e-4);
		// The fold normal (0, 1, -1) is 45 degrees from both y and z.
		assertEquals (-45, h[12], 1e-5);
		// These are the 2015-01-07 balls at (0.5, 0.1, 12).
		assertArrayEquals (new double[] {1, 0, 0, -0.5, 0, 1, 0, -0.1, 0, 0, 1, -12}, Faro.after (out, "RLA transform", 12), 1e-5);
		// The transform file written above is a pure shift, which is added to each coordinate.
		assertArrayEquals (new double[] {124.133 - 230.144, 18.685 + 505.5, 28.187 + 802}, Faro.after (out, "Focus point:", 3), 1e-3);
	}

	@Test
	public void splitPrism2TiltButton() throws Exception
	{
		// The reference balls, and the Faro balls moved by a turn of 0.2 degrees about x, then 0.1 about z, and a shift
		final StringBuilder reference = new StringBuilder();
		final Faro faro = Faro.export (toF14);
		// The move turns 0.2 degrees about x, then 0.1 degrees about z, then shifts by (0.5, -0.3,
		// 0.2).
		final Transform3 move = Transform3.of (Matrix33.zRotation (Math.toRadians (0.1)).multipliedBy (Matrix33.xRotation (Math.toRadians (0.2))), Vector3.of (0.5, -0.3, 0.2));
		for (int k=0; k<8; ++k)
		{
			final Point3 b = prism (k).plus (-265, 744, 830);
			reference.append (String.format ("Sphere %d, 6.0, %.4f, %.4f, %.4f%n", k + 1, b.x(), b.y(), b.z()));
			faro.ball ("Sphere " + (k + 1), move.transform (b), 6);
		}
		TestRun.write ("testdata/reference/SplitPrismReferenceImager1FM02.txt", reference.toString());
		final StringWriter transform = new StringWriter();
		Transform3DIO.writeTo (toF14.inverse(), transform);
		TestRun.write ("testdata/Imager1_FaroToReference.txt", transform.toString());
		faro.write ("prism.txt");
		final String out = TestRun.stdout (() ->
		{
			SplitPrism2Tilt.main (new String[0]);
			Gui.click (Gui.await (JButton.class, b -> b.getText().equals ("Load Faro file")));
			Gui.choose (new File ("prism.txt"));
		});
		// Disposing the window keeps a later Gui.await from finding its buttons.
		for (Frame f : Frame.getFrames()) if (f instanceof SplitPrism2Tilt) f.dispose();
		// The hexapod takes the prism's turns about x, y and z as its V, U and -W, and its shift as (-y, x, -z)
		assertArrayEquals (new double[] {0, 0.2, -0.1}, new double[] {Faro.after (out, "\nU", 1)[0], Faro.after (out, "\nV", 1)[0], Faro.after (out, "\nW", 1)[0]}, 1e-3);
		assertArrayEquals (new double[] {0.3, 0.5, -0.2}, Faro.after (out, "Translation:", 3), 1e-3);
	}

	/** The eight split prism balls */
	public static Point3 prism (int k) {return Point3.of (k < 4 ? 0 : 530, -new int[] {0, 120, 320, 440, 440, 320, 120, 0}[k], k % 3);}
}
