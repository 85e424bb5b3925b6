/*
 * Tests each jhg program from RlaMatch to TriangleCentre by writing its inputs at the fixed paths
 * it reads, running its main, and checking what it prints or writes. Inputs are built from known
 * geometry. Faro-style CSV exports come from sphere and plane, which give exact points around
 * chosen centres, and grey PNGs come from image. Outputs are captured through TestRun.stdout and
 * parsed with lines, numbers and after. Several tests write the same paths, such as
 * rla2_imager_new.csv, Spot2.png, FaroToReference and TOWER_0425, so each test writes every input
 * it needs before running its program rather than relying on an earlier test.
 */
package jhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

import org.junit.Test;

import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;

/**
 * The jhg programs RlaMatch to TriangleCentre, each run on inputs of known answer written here at the names the
 * program fixes. (TestEldeTra needs the native EldeTra library and is not run; the split prism windows are in
 * SplitPrismWindowsTest.)
 */
public class ProgramsRToZTest
{
	// Eight directions, so that a tolerant sphere fit finds the more than 5 points it needs
	private static final double[][] DIRECTIONS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}, {.6, .8, 0}, {0, .6, -.8}};

	// Nine RLA balls with distinct distances, in the RLA (imager) frame
	static final List<Point3> RLA = List.of (Point3.of (0, 0, 0), Point3.of (120, 5, -3), Point3.of (250, -8, 4), Point3.of (10, 140, 2),
		Point3.of (130, 150, -6), Point3.of (260, 135, 5), Point3.of (-5, 290, 1), Point3.of (125, 280, -2), Point3.of (255, 300, 7));

	// A rotation and a shift chosen for the tests
	static final Transform3 MOVE = Transform3.of (Matrix33.axisRotation (Vector3.of (1, 2, 3), 0.4), Vector3.of (5, -7, 11));

	/**
	 * Locale.ROOT keeps the decimal point a '.', whatever the default locale, so the programs can
	 * parse the six-decimal values; with an empty name the row starts with a comma, which callers
	 * strip with substring(1).
	 */
	static String row (String name, Point3 p) {return String.format (Locale.ROOT, "%s,%.6f,%.6f,%.6f%n", name, p.x(), p.y(), p.z());}

	/** Faro export rows of eight points on a sphere */
	static String sphere (String name, double r, Point3 c)
	{
		// Every DIRECTIONS entry has length 1 (for example 0.36 + 0.64 for (.6, .8, 0)), so each
		// point lies exactly r from c.
		final StringBuilder b = new StringBuilder();
		for (double[] d : DIRECTIONS) b.append (row (name, c.plus (Vector3.of (d).multipliedBy (r))));
		return b.toString();
	}

	/** Faro export rows of eight points on the plane through p spanned by u and v */
	static String plane (String name, Point3 p, Vector3 u, Vector3 v)
	{
		final StringBuilder b = new StringBuilder();
		// i % 3 and i / 3 walk a 3 by 3 grid with steps of 10, and i < 8 leaves out the (20, 20)
		// corner; the u and v offsets each sum to 70, so the centroid is p + 8.75u + 8.75v, for
		// example (6.25, 10.75, 10.0) for the plane in sphereTest.
		for (int i = 0; i < 8; i++) b.append (row (name, p.plus (u.multipliedBy (i % 3 * 10)).plus (v.multipliedBy (i / 3 * 10))));
		return b.toString();
	}

	/**
	 * Prepends the header line the exports start with, then writes through TestRun.write.
	 */
	static void faro (String path, String rows) throws Exception {TestRun.write (path, "Feature,x,y,z\n" + rows);}

	/**
	 * \R matches \n, \r\n and \r alike, and trimming first avoids an empty last element when the
	 * text ends in a line break.
	 */
	static String[] lines (String text) {return text.trim().split ("\\R");}

	static double[] numbers (String text)
	{
		// Commas, spaces, tabs and line breaks all separate numbers; the trim stops a leading
		// separator from giving an empty first token that parseDouble would reject.
		final String[] s = text.trim().split ("[,\\s]+");
		final double[] d = new double [s.length];
		for (int i = 0; i < s.length; i++) d[i] = Double.parseDouble (s[i]);
		return d;
	}

	/** The rest of the line after the first occurrence of prefix */
	static String after (String text, String prefix)
	{
		// i is the first character after the prefix, and e is the next line break; with no later
		// line break, the substring runs to the end of the text.
		final int i = text.indexOf (prefix) + prefix.length(), e = text.indexOf ('\n', i);
		return text.substring (i, e < 0 ? text.length() : e);
	}

	/**
	 * Reads the first three numbers of text as x, y and z; any numbers after them are ignored.
	 */
	static void assertPoint (Point3 expected, String text, double tolerance)
	{
		final double[] d = numbers (text);
		assertEquals (expected.x(), d[0], tolerance);
		assertEquals (expected.y(), d[1], tolerance);
		assertEquals (expected.z(), d[2], tolerance);
	}

	/** Writes a grey image as RGB, so that its blue channel holds the value */
	static void image (String path, int width, int height, IntBinaryOperator value) throws Exception
	{
		final BufferedImage image = new BufferedImage (width, height, BufferedImage.TYPE_INT_RGB);
		// Multiplying by 0x10101 copies the value into the red, green and blue bytes, for example
		// 100 into 0x646464, so the value must stay in 0 to 255 or it carries into the next
		// channel.
		for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB (x, y, 0x10101 * value.applyAsInt (x, y));
		// ImageIO.write does not create missing directories, so the parent folder is made first.
		Files.createDirectories (Paths.get (path).getParent());
		ImageIO.write (image, "png", new File (path));
	}

	/**
	 * MOVE is a rigid move, and the Faro centres are exactly the moved CSV points, so every
	 * distance the program prints should be zero; the test expects eight such lines for the nine
	 * balls.
	 */
	@Test
	public void rlaMatchMatchesEightBallsDroppingTheFifthLine() throws Exception
	{
		final StringBuilder csv = new StringBuilder(), faro = new StringBuilder();
		for (int i = 0; i < 9; i++)
		{
			// substring(1) drops the comma that the empty name leaves, giving a plain x,y,z row.
			csv.append (row ("", RLA.get (i)).substring (1));
			faro.append (sphere ("Sphere " + (i + 1), 4.0, MOVE.transform (RLA.get (i))));
		}
		TestRun.write ("./testdata/rla2_imager_new.csv", csv.toString());
		faro ("./testdata/20141030/RLA.txt", faro.toString());
		final String[] out = lines (TestRun.stdout (() -> RlaMatch.main (new String[0])));
		assertEquals (8, out.length);
		for (String d : out) assertEquals (0, Double.parseDouble (d), 1e-6);
	}

	@Test
	public void s1HotBoxSupportHoles() throws Exception
	{
		final String[] out = lines (TestRun.stdout (() -> S1HotBoxSupport.main (new String[0])));
		// pinhole - 11.515 (cos 7, -sin 7), then - 96.995 (sin 7, cos 7), the first hole - 4 up + 12.8 right
		assertEquals ("(-199.132, 251.403)", out[1]);
		assertEquals ("(-210.953, 155.131)", out[2]);
		assertEquals ("(-198.736, 149.601)", out[4]);
	}

	/**
	 * 289 distinct rows is 17 × 17, and with every coordinate within ±8 the rows must cover the
	 * whole grid from -8 to 8 once each; row 1 is the step after the start.
	 */
	@Test
	public void searchTestWritesASpiralOverA17By17Grid() throws Exception
	{
		SearchTest.main (new String[0]);
		final List<String> rows = Files.readAllLines (Paths.get ("search.csv"));
		assertEquals (289, new HashSet<> (rows).size());
		for (String r : rows) for (double d : numbers (r)) assertTrue (Math.abs (d) <= 8);
		assertEquals ("1, 0", rows.get (1));
	}

	@Test
	public void segmentTestIntersectsTheShape() throws Exception
	{
		final String out = TestRun.stdout (() -> SegmentTest.main (new String[0]));
		// The ray x + y = 130 enters the outer arc (centre (60, 80), radii 40 and 20), crosses the inner cubic and the
		// line x = 80, and leaves through the arc of centre (80, 40), radius 20
		assertTrue (out.contains ("\n0\t    4.5644   28.1110   50.0000   68.2288\n"));
		// x + y = 182 cuts the quadratic corner (100 - 20t², 80 + 40t - 20t²) at t = (1 ± √0.8)/2
		assertTrue (out.contains ("\n26\t   26.0557   43.9443\n"));
		// The program also writes t12.svg, and a segment of its path is checked there.
		assertTrue (Files.readString (Paths.get ("t12.svg")).contains ("M20,42 L42,20"));
	}

	@Test
	public void sincTestSumsToOneAtTheEdge() throws Exception
	{
		final String[] out = lines (TestRun.stdout (() -> SincTest.main (new String[0])));
		assertEquals (131, out.length);
		assertEquals ("7.00000000\t1.00000000", out[70]);
	}

	static final String TOWER_0425 = "./testData/faro/20140425 - Faro measurments of tower and Caliball\\Tower and Caliball 2014-04-25.csv";

	/**
	 * x steps by 37 and y by 13, with y and z bent by i² mod 7 and i mod 3 so that no three
	 * centres line up; for example, i = 3 gives (-189, 133, 0).
	 */
	static Point3 tower (int i) {return Point3.of (-300 + 37 * i, 100 + 13 * i - 3 * (i * i % 7), 20 * (i % 3));}

	@Test
	public void sphereTestAlignsTheTowerAndFitsThePlanes() throws Exception
	{
		// s0 is the tower in place and s1 the same balls moved by MOVE, so each ball's fitted
		// residual prints as 0.000; s1 also carries the plane.
		final StringBuilder s0 = new StringBuilder(), s1 = new StringBuilder();
		for (int i = 1; i <= 17; i++)
		{
			s0.append (sphere ("Sphere " + i, 7.5, tower (i)));
			s1.append (sphere ("Sphere " + i, 7.5, MOVE.transform (tower (i))));
		}
		s1.append (plane ("Plane 1", Point3.of (1, 2, 3), Vector3.of (0.6, 0, 0.8), Vector3.of (0, 1, 0)));
		faro (TOWER_0425, s0.toString());
		faro ("./testData/faro/20140430 - Faro arm measurements of top of barrel\\tower and barrel 3 30-4-14.csv", s1.toString());
		final String out = TestRun.stdout (() -> SphereTest.main (new String[0]));
		for (int i = 1; i <= 17; i++) assertTrue (out.contains ("Sphere " + i + "\t0.000\t"));
		assertTrue (out.contains ("Plane 1\nPoints: 8 "));
		// The plane's centroid, and (printed right after it) its normal ±(0.8, 0, -0.6)
		final double[] n = numbers (after (out, "\n6.250, 10.750, 10.000"));
		assertEquals (0.64, n[0] * n[0], 1e-9);
		assertEquals (-0.48, n[0] * n[2], 1e-9);
	}

	@Test
	public void splitPrismMeasurementsFitsFaroToCmm() throws Exception
	{
		// The Faro balls at the first CMM set, pre cal moved
		final double[][] cmm1 = {{63.789487, 563.609245, 239.197291}, {183.805836, 562.372478, 239.127472}, {383.755045, 560.290948, 239.059800},
			{503.777089, 559.049030, 238.969694}, {498.152381, 28.195112, 239.775853}, {378.140364, 29.610129, 239.713645},
			{178.179664, 31.981321, 239.652555}, {58.170292, 33.404704, 239.541644}};
		// The post-cal file holds the CMM centres as they are, and the pre-cal file holds them
		// moved by MOVE, so all three rigid fits between them should leave zero residual.
		final StringBuilder post = new StringBuilder(), pre = new StringBuilder();
		for (int i = 0; i < 8; i++)
		{
			post.append (sphere ("Sphere " + (i + 1), 6.0, Point3.of (cmm1[i])));
			pre.append (sphere ("Sphere " + (i + 1), 6.0, MOVE.transform (Point3.of (cmm1[i]))));
		}
		faro ("./testData/2014-07-28 - split prism1 - post cal.txt", post.toString());
		faro ("./testData/2014-07-28 - split prism1 - pre cal.txt", pre.toString());
		final String out = TestRun.stdout (() -> SplitPrismMeasurements.main (new String[0]));
		assertTrue (out.contains ("faro1\tfaro2\t0.000\n"));
		assertTrue (out.contains ("faro1\tcmm1\t0.000\n"));
		assertTrue (out.contains ("faro2\tcmm1\t0.000\n"));
		// Each label once: the repeat of cmm3 against cmm2 is labelled as such
		assertEquals (out.indexOf ("faro2\tcmm2"), out.lastIndexOf ("faro2\tcmm2"));
	}

	@Test
	public void splitPrismRotationTestRecoversTps() throws Exception
	{
		// Needs no input files; after picks the line that follows each heading.
		final String out = TestRun.stdout (() -> SplitPrismRotationTest.main (new String[0]));
		// Tps = Tsi(0)⁻¹ Tbi: translation (0, -500, -2229 + 2030), rotation 90° about z
		assertPoint (Point3.of (0, -500, -199), after (out, "Calculated Tps translation\n"), 1e-9);
		assertPoint (Point3.of (0, -500, -199), after (out, "Estimated Tps translation\n"), 1e-9);
		assertPoint (Point3.of (0, -1, 0), after (out, "Estimated Tps rotation\n"), 1e-9);
	}

	@Test
	public void splitPrismTestRecoversThePrismToPlateTransform() throws Exception
	{
		// The lines compared are expected to match character for character, so the recovered
		// values must round to the same printed digits.
		final String[] out = TestRun.stdout (() -> SplitPrismTest.main (new String[0])).split ("\\R");
		for (int i = 0; i < 3; i++) assertEquals (out[i + 4], out[i]);
		assertEquals (out[10], out[8]);
	}

	@Test
	public void spotCentreFitsTheSpot() throws Exception
	{
		// A Gaussian spot of height 200 and width 6 centred at (30.4, 25.6) on a level of 10
		Files.deleteIfExists (Paths.get ("./testdata/camera/spot.bmp"));
		// The divisor 36 is the width 6 squared; the peak is 210, so every value fits in a byte.
		image ("./testdata/camera/Spot2.png", 64, 64, (x, y) ->
			(int) Math.round (10 + 200 * Math.exp (-((x - 30.4) * (x - 30.4) + (y - 25.6) * (y - 25.6)) / 36)));
		final String out = TestRun.stdout (() -> SpotCentre.main (new String[0]));
		assertTrue (out.contains ("Failed to load ./testdata/camera/spot.bmp"));
		// The coarse centre rounds 30.4 and 25.6 to the nearest pixel, and 17 is that line's
		// length with its line break, so fit[0] is the next line, the fitted centre.
		final String[] fit = out.substring (out.indexOf ("(30.000, 26.000)\n") + 17).split ("\\R");
		// Brackets are stripped and a zero z is appended so the pair parses as a point.
		assertPoint (Point3.of (30.4, 25.6, 0), fit[0].replaceAll ("[()]", "") + ", 0", 0.01);
		// The difference file has one line per pixel, 64 × 64.
		assertEquals (64 * 64, Files.readAllLines (Paths.get ("./testdata/camera/Spot2_difference.csv")).size());
	}

	@Test
	public void spotInImageTestMarksSpots() throws Exception
	{
		// Frame 0 has one bright pixel, frame 1 is flat, and frame 2 is removed, so the expected
		// output is one mark for each of the two frames, then the load failure that ends the run.
		image ("./testdata/FocusSet/F00000.png", 32, 32, (x, y) -> x == 9 && y == 20 ? 255 : 0);
		image ("./testdata/FocusSet/F00001.png", 32, 32, (x, y) -> 100);
		Files.deleteIfExists (Paths.get ("./testdata/FocusSet/F00002.png"));
		final String out = TestRun.stdout (() -> SpotInImageTest.main (new String[0]));
		assertEquals ("*.Failed to load ./testdata/FocusSet/F00002.png", out.trim());
	}

	@Test
	public void spotMtfOfAPointSpot() throws Exception
	{
		// The spot is a point 100 above its level: its transform has |F|² = (100/16)² everywhere
		image ("./testdata/camera/Spot2.png", 256, 256, (x, y) -> x == 128 && y == 128 ? 110 : 10);
		// This image, at the name the program fixes, is dark to the right of column 100.
		image ("./testdata/camera/x 33.806 y  0.932 z -0.787 u -0.0070 v -2.0200 w -0.2420 FrontEdge00002.png", 256, 256, (x, y) -> x < 100 ? 200 : 20);
		assertEquals (39.0625, Double.parseDouble (TestRun.stdout (() -> SpotMtf.main (new String[0]))), 1e-9);
		final BufferedImage out0 = ImageIO.read (new File ("out0.png"));
		assertEquals (255, out0.getRaster().getSample (17, 200, 0));
		assertTrue (new File ("out2-2e3.png").isFile());
	}

	/**
	 * Writes the identity in Transform3's own text form, which the programs read back.
	 */
	static void identity (String path) throws Exception {TestRun.write (path, Transform3.IDENTITY.toString());}

	@Test
	public void starGeneratorCaliballInTheImagerFrame() throws Exception
	{
		faro ("Z:/543-S1/Technical/AIT/Tower/Imager 3/20141103 - Star generator caliball/Star generator caliball 2014-11-03.txt",
			sphere ("Sphere 1", 12.7, Point3.of (100, 200, 300)));
		// Applied first, this takes the centre to (101, 202, 303) before the 90° turn about z.
		TestRun.write ("./testdata/transform/20141020_114116_FaroToReference.txt", Transform3.translate (1, 2, 3).toString());
		TestRun.write ("./testdata/transform/20141021_100254_ReferenceToImager.txt", Transform3.of (Matrix33.zRotation (Math.PI / 2), Vector3.ZERO).toString());
		// (101, 202, 303) turned 90° about z
		assertEquals ("-202.000, 101.000, 303.000", TestRun.stdout (() -> StarGeneratorCaliball.main (new String[0])).trim());
	}

	@Test
	public void testDataGeneratorGivesTheTowerInTheImagerFrame() throws Exception
	{
		// Imager axes in the Faro frame: z the mirror normal, x = axis × z for the mirror axis (1, 0, 0), y = z × x
		final Matrix33 faroToImager = Matrix33.ofRows (Vector3.of (0, -0.8, -0.6), Vector3.of (1, 0, 0), Vector3.of (0, -0.6, 0.8));
		final Transform3 imagerToFaro = Transform3.of (faroToImager.transpose(), Vector3.ZERO);
		final Transform3 move2 = Transform3.of (Matrix33.xRotation (0.3), Vector3.of (-40, 50, 60));
		final StringBuilder f0 = new StringBuilder(), f1 = new StringBuilder(), f2 = new StringBuilder();
		for (int i = 1; i <= 17; i++)
		{
			// Each tower ball in the first Faro frame is written three times: as TS in f0, moved
			// by MOVE in f1, and moved by move2 in f2.
			final Point3 c = imagerToFaro.transform (tower (i));
			f0.append (sphere ("TS" + i, 7.5, c));
			f1.append (sphere ("Sphere " + i, 7.5, MOVE.transform (c)));
			f2.append (sphere ("Sphere " + i, 7.5, move2.transform (c)));
		}
		// The caliball is measured only in the move2 session; the test expects (10, 20, 30) back,
		// so the program must undo move2.
		f2.append (sphere ("Caliball", 12.7, move2.transform (Point3.of (10, 20, 30))));
		// This plane's normal, (1, 0, 0) × (0, 0.8, 0.6) = (0, -0.6, 0.8), is the imager z row
		// above.
		f0.append (plane ("Mirror", Point3.of (0, 0, 0), Vector3.of (1, 0, 0), Vector3.of (0, 0.8, 0.6)));
		// The MTS balls turned 25° about the mirror axis through (0, 5, 5)
		final Transform3 turn = Transform3.rotate (Point3.of (0, 5, 5), Vector3.of (1, 0, 0), Math.toRadians (25));
		final int[] mts = {6, 7, 10, 11};
		for (int k = 0; k < 4; k++)
		{
			final Point3 c = Point3.of (40 * k, 100 + 30 * (k % 2), -50 + 7 * k);
			f0.append (sphere ("MTS" + mts[k] + " - 0", 7.5, c));
			f0.append (sphere ("MTS" + mts[k] + " - 25", 7.5, turn.transform (c)));
		}
		faro (".\\testdata\\Tower+Mirror 30-09-2013 - mirror positions modified.txt", f0.toString());
		faro (".\\testdata\\tower and barrel 3 30-4-14.txt", f1.toString());
		faro (".\\testdata\\Tower and Caliball 2014-04-25.txt", f2.toString());
		final String out = TestRun.stdout (() -> TestDataGenerator.main (new String[0]));
		assertTrue (out.contains ("       0.000       0.000       0.000\n"));
		// 17 is the length of "Caliball centre: ", and the centre text ends where the mirror
		// normal line starts.
		assertPoint (Point3.of (10, 20, 30), out.substring (out.indexOf ("Caliball centre: ") + 17, out.indexOf ("\nMirror normal")), 1e-6);
		assertPoint (Point3.of (1, 0, 0), after (out, "Mirror rotation axis: "), 1e-4);
		// Only balls 1 to 16 are compared, each to 1e-3 of its tower position.
		for (int i = 1; i <= 16; i++) assertPoint (tower (i), after (out, "Sphere " + i + ",\t"), 1e-3);
	}

	@Test
	public void testReferenceGeneratorTurnsAndShiftsTheTower() throws Exception
	{
		faro (TOWER_0425, sphere ("Sphere 2", 7.5, Point3.of (100, 0, 0)) + sphere ("Sphere 5", 7.5, Point3.of (0, 0, 0)));
		// 1° about y takes (100, 0, 0) to (100 cos 1°, 0, -100 sin 1°), then + (100, 200, 300)
		assertEquals ("Sphere 2,\t199.985,\t200.000,\t298.255\nSphere 5,\t100.000,\t200.000,\t300.000",
			TestRun.stdout (() -> TestReferenceGenerator.main (new String[0])).trim());
	}

	@Test
	public void throughFocusInvertsTheImages() throws Exception
	{
		final String dir = "Z:/543-S1/Technical/AIT/Tower/Imager 1/20150206 - Imager investigation/Through focus at centre field - candidate RLA alignment position/";
		for (int i = 0; i <= 26; i++)
		{
			// v is copied into a final local because the lambda cannot capture the loop variable
			// i; values reach 9 × 26 + 2 = 236, within a byte.
			final int v = 9 * i;
			image (dir + String.format ("Image%05d.png", i), 3, 2, (x, y) -> v + x);
		}
		ThroughFocus.main (new String[0]);
		// Image00026 becomes 100.png, Image00000 104.png
		assertEquals (255 - 9 * 26 - 2, ImageIO.read (new File (dir + "100.png")).getRaster().getSample (2, 1, 0));
		assertEquals (255 - 1, ImageIO.read (new File (dir + "104.png")).getRaster().getSample (1, 0, 0));
	}

	@Test
	public void timeCheckCountsThePeriod() throws Exception
	{
		// Needs no input; the whole trimmed output is compared.
		assertEquals ("1 years, 8 months, and 8 days. (616 days total)", TestRun.stdout (() -> TimeCheck.main (new String[0])).trim());
	}

	@Test
	public void toolingBallCentresPrintsTheFittedCentres() throws Exception
	{
		// Sphere 3 has a stray point 2.5 off the ball, which the fit leaves out; only spheres 1 to 9 are looked up
		faro ("./testData/export/20140804/20140805 - Tower balls.txt", sphere ("Sphere 3", 7.5, Point3.of (1.5, -2, 30))
			+ row ("Sphere 3", Point3.of (1.5, -2, 40)) + sphere ("Sphere 12", 7.5, Point3.ORIGIN));
		assertEquals ("Sphere 3\t1.500, -2.000, 30.000", TestRun.stdout (() -> ToolingBallCentres.main (new String[0])).trim());
	}

	@Test
	public void toolingBallCentresReadsAnExportEndingInABlankLine() throws Exception
	{
		// Because row ends each line, the extra "\n" leaves an empty last line in the file.
		faro ("./testData/export/20140804/20140805 - Tower balls.txt", sphere ("Sphere 3", 7.5, Point3.of (1.5, -2, 30)) + "\n");
		assertEquals ("Sphere 3\t1.500, -2.000, 30.000", TestRun.stdout (() -> ToolingBallCentres.main (new String[0])).trim());
	}

	@Test
	public void tower20140709PrintsThePairsThatAgree() throws Exception
	{
		// Faro frame: the metrology frame turned 30° about x and moved; the mirror normal is the metrology z axis
		final Transform3 toFaro = Transform3.of (Matrix33.xRotation (Math.toRadians (30)), Vector3.of (400, 20, 1300));
		// Sphere i and sphere pair[i - 1] are two measurements of the same tower centre.
		final int[] pair = {39, 38, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28, 27, 25, 26, 23, 24};
		final StringBuilder f = new StringBuilder();
		for (int i = 1; i <= 17; i++)
		{
			f.append (sphere ("Sphere " + i, 7.5, toFaro.transform (tower (i))));
			// Pair 2 disagrees by 0.1
			f.append (sphere ("Sphere " + pair[i - 1], 7.5, toFaro.transform (tower (i).plus (Vector3.of (i == 2 ? 0.1 : 0, 0, 0)))));
		}
		// Balls 18 to 22 and Plane 1 follow the pairs, all mapped by toFaro like the tower.
		f.append (sphere ("Sphere 18", 12.7, toFaro.transform (Point3.of (-400, -200, -1300))));
		final double[][] mts = {{-272.034, -30.135, -1347.951}, {-271.317, -410.286, -1348.034}, {-651.849, -410.852, -1347.652}, {-652.259, -30.485, -1348.104}};
		for (int k = 0; k < 4; k++) f.append (sphere ("Sphere " + (19 + k), 7.5, toFaro.transform (Point3.of (mts[k]))));
		f.append (plane ("Plane 1", toFaro.transform (Point3.of (0, 0, -1400)), toFaro.transform (Vector3.X), toFaro.transform (Vector3.Y)));
		faro (".\\testData\\Faro\\20140709 - Faro tower measurements\\2014-07-09 Tower.txt", f.toString());
		final String out = TestRun.stdout (() -> Tower20140709.main (new String[0]));
		// Pair 2 disagrees by 0.1, so it must be missing from the output, while the other sixteen
		// pairs print their centre back in the metrology frame.
		assertFalse (out.contains ("Sphere 2, 7.5"));
		for (int i = 1; i <= 17; i++) if (i != 2) assertPoint (tower (i), after (out, "Sphere " + i + ", 7.5, "), 1e-3);
	}

	@Test
	public void towerModelAlignsTheRlaBalls() throws Exception
	{
		// Aerotech to imager: a shift of -200 in x; Faro to imager: a shift (1, 2, 3)
		TestRun.write ("./testData/transform/imager3_AreotechToImager 20141020.txt", Transform3.translate (-200, 0, 0).toString());
		identity ("./testData/transform/20141110_imager3_RLA_imagerToHexapod.txt");
		identity ("./testdata/transform/20141110_RLA_transform.txt");
		TestRun.write ("./testdata/transform/20141020_114116_FaroToReference.txt", Transform3.translate (1, 2, 3).toString());
		identity ("./testdata/transform/20141109_162657_ReferenceToImager.txt");
		// order gives the Faro sphere number of each CSV ball in turn, so the matching has to go
		// by geometry, not by name; number 4 is unused.
		final int[] order = {5, 3, 2, 1, 7, 6, 8, 9, 10};
		final StringBuilder csv = new StringBuilder(), faro = new StringBuilder();
		for (int i = 0; i < 9; i++)
		{
			csv.append (row ("", RLA.get (i)).substring (1));
			// Subtracting (1, 2, 3) undoes the FaroToReference shift, so in the reference frame
			// each ball sits at MOVE applied to its CSV point.
			faro.append (sphere ("Sphere " + order[i], 4.0, MOVE.transform (RLA.get (i)).minus (Vector3.of (1, 2, 3))));
		}
		TestRun.write ("./testdata/rla2_imager_new.csv", csv.toString());
		faro ("./testdata/20141030/RLA.txt", faro.toString());
		final String out = TestRun.stdout (() -> TowerModel.main (new String[0]));
		assertTrue (out.startsWith ("-73.016, 1.125, 33.246\n36.616, 1.725, 34.329\n146.473, 1.626, 34.228\n"));
		// The ideal to actual fit is the move the balls were given
		final String[] fit = out.split ("\\R\\R");
		final double[] t = numbers (fit[1]), m = numbers (MOVE.toString());
		for (int i = 0; i < 12; i++) assertEquals (m[i], t[i], 1e-6);
	}

	@Test
	public void triangleCentreIsEquidistant() throws Exception
	{
		final String[] out = lines (TestRun.stdout (() -> TriangleCentre.main (new String[0])));
		// The circumcentre of (1, 3), (10, 7), (15, -8) is (2645, -565)/310
		assertEquals (Math.hypot (1 - 2645 / 310.0, 3 + 565 / 310.0), Double.parseDouble (out[2]), 1e-9);
		assertEquals ("(8.532, -1.823)", out[3]);
	}
}
