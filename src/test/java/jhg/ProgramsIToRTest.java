package jhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

import jhg.alignment.task.Transform3DIO;
import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.pi.HexapodPosition;

/**
 * The jhg programs ImageCrop to RlaHexapodPosition that run without a window, each on small inputs of known answer
 * written into the run folder at the names the program fixes.
 */

public class ProgramsIToRTest
{
	/**
	 * Rotations about two axes plus a shift, so that no axis or origin stays put and a mix-up of
	 * frames shows in the results.
	 */
	private static final Transform3 T = Transform3.of (Matrix33.zRotation (0.3).multipliedBy (Matrix33.xRotation (0.1)), Vector3.of (100, -50, 20));

	@Test public void imagerProbability() throws Exception
	{
		final String out = TestRun.stdout (() -> ImagerProbability.main (new String[0]));
		// With n = 12 all twelve trials must succeed: p^12
		assertTrue (out, out.contains ("12\t0.540360\t0.282430\t0.142242\t0.068719\t0.031676\t0.013841"));
		// With n = 13 at most one may fail
		assertTrue (out, out.contains (String.format ("13\t%f\t%f\t", Math.pow (0.95, 13) + 13 * Math.pow (0.95, 12) * 0.05, Math.pow (0.9, 13) + 13 * Math.pow (0.9, 12) * 0.1)));
	}

	@Test public void pathTest() throws Exception
	{
		final String[] out = TestRun.stdout (() -> PathTest.main (new String[0])).split ("\n");
		// The first line is the absolute, normalised form of the relative folder.
		assertEquals (Paths.get (".\\testdata").toAbsolutePath().normalize().toString(), out[0]);
		assertEquals ("  41", out[3]);
		assertEquals ("   A", out[9]);
	}

	@Test public void parseTest() throws Exception
	{
		assertTrue (TestRun.stdout (() -> ParseTest.main (new String[0])).endsWith ("Done\n"));
		// Both arcs describe one ellipse, so the green and the red path are the same
		final Matcher m = Pattern.compile ("<path d=\"\\s*(.*?)\\s*\" style=\"fill:none; stroke:(\\w+)").matcher (Files.readString (Paths.get ("out.svg")));
		final List<String> d = new ArrayList<>();
		while (m.find()) d.add (m.group (2) + " " + m.group (1));
		assertEquals (List.of ("lime M10,0 A60 180 20 0 0 20,40 L10,0 Z", "red M10,0 A60 180 20 0 0 20,40 L10,0 Z", "red M10,0 L20,40 L10,0"), d);
	}

	@Test public void match() throws Exception
	{
		final String out = TestRun.stdout (() -> Match.main (new String[0]));
		// Group 3 takes the rest of the output, newlines and all: one residual per line.
		final Matcher m = Pattern.compile ("Expected: (\\d+)\tFound: (\\d+)\n([\\s\\S]*)").matcher (out);
		assertTrue (out, m.find());
		assertEquals (out, m.group (1), m.group (2));
		// Residuals are of the order of the 0.2 noise
		for (String r : m.group (3).split ("\n")) assertTrue (out, Double.parseDouble (r) < 1.5);
	}

	@Test public void mtf20150207() throws Exception
	{
		// Run directly, because only the written image is checked.
		Mtf20150207.main (new String[0]);
		final BufferedImage bi = ImageIO.read (new File ("out.png"));
		assertEquals (3200, bi.getWidth());
		// Near 50/mm (x = 2893, 49.86/mm) the curves are at 0.1200 (blue) and 0.0240 (red), plotted at y = 2400 -
		// 2000 * value; the red curve is cut at 50/mm by interpolation (0.0229), not at the sample of 50.4/mm (0.0197)
		assertEquals (0xff0000ff, bi.getRGB (2870, 2154));
		// 2400 - 2000 × 0.0240 = 2352.
		assertEquals (0xffff0000, bi.getRGB (2893, 2352));
		// The interpolated end, 0.0229, is at y = 2354. The 50.4/mm sample would reach 2361, so y
		// = 2356 lies below the drawn curve and stays white.
		assertEquals (0xffffffff, bi.getRGB (2893, 2356));
	}

	@Test public void imageGridTest() throws Exception
	{
		Files.createDirectories (Paths.get ("./testdata/focus"));
		assertEquals ("ImageGrid\n", TestRun.stdout (() -> ImageGridTest.main (new String[0])));
		final BufferedImage bi = ImageIO.read (new File ("out.png"));
		assertEquals (600, bi.getWidth());
		assertEquals (500, bi.getHeight());
		// Frames 0, 1, 2, 3, 9 and 22 lie at these tiles of the spiral; each frame's squares give its index in bits
		final int[][] tiles = {{0, 2, 2}, {1, 3, 2}, {2, 3, 3}, {3, 2, 3}, {9, 4, 1}, {22, 2, 0}};
		final int[] bright = {170, 190, 210, 230, 250};
		for (int[] t : tiles)
			for (int bit = 0; bit < 5; bit++)
				assertEquals (((t[0] >> bit) & 1) == 1 ? bright[bit] : 128, bi.getRaster().getSample (t[1] * 120 + 100 - 20 * bit, t[2] * 100 + 50, 0));
	}

	@Test public void imageMax() throws Exception
	{
		final String dir = "Z:/543-S1/Technical/Design/GSESoftware/S1GSE/Data/";
		Files.createDirectories (Paths.get (dir));
		// Frame i is dark with one spot of 100 + i at (5 + i, 10): the spots' centroid is (20, 10)
		for (int i = 0; i <= 30; i++) png (dir + String.format ("Set2_%05d.png", i), 40, 30, 5 + i, 10, 100 + i);
		assertTrue (TestRun.stdout (() -> ImageMax.main (new String[0])).endsWith ("Set2_00030.png\n"));
		final BufferedImage bi = ImageIO.read (new File (dir + "Set2__merged.png"));
		// The merged image keeps each pixel's maximum, except the centroid pixel (20, 10), frame
		// 15's spot, which is set to 255.
		for (int i = 0; i <= 30; i++) assertEquals (i == 15 ? 255 : 100 + i, bi.getRaster().getSample (5 + i, 10, 0));
		assertEquals (10, bi.getRaster().getSample (5, 11, 0));
	}

	@Test public void imageStrip1() throws Exception
	{
		final String dir = "Z:/543-S1/Technical/Design/Transfer/workspaceJhg/DMC3Alignment/testdata/camera/";
		Files.createDirectories (Paths.get (dir));
		// An A name gives w and the frame number, a B name z and the frame number. The list is
		// shuffled, so the program has to sort.
		final String[] names = ("A-0.1920 5,A-0.2420 20,A-0.2520 21,A-0.1820 6,A-0.3520 31,A-0.1320 11,A-0.2120 2,B-0.687 0,A-0.2220 0,A-0.1420 10,A-0.1020 15,"
				+ "A-0.2620 22,A-0.0920 16,A-0.2120 17,A-0.2720 23,A-0.1720 7,A-0.3220 28,A-0.1220 12,B-0.087 1,A-0.2120 1,A-0.3120 27,B-0.487 0,B-0.587 1,"
				+ "A-0.2920 25,A-0.2320 19,A-0.3820 34,A-0.3320 29,A-0.3020 26,A-0.2820 24,B-0.187 0,A-0.1120 14,B-0.187 2,B-0.387 1,A-0.2220 18,A-0.2020 4,"
				+ "A-0.1620 8,A-0.2120 3,A-0.1520 9,A-0.3720 33,A-0.1220 13,A-0.3620 32,A-0.3420 30").split (",");
		for (int k = 0; k < names.length; k++)
		{
			final String[] s = names[k].substring (1).split (" ");
			names[k] = String.format (names[k].charAt (0) == 'A' ? "x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w %s Spot%05d.png"
					: "x 34.906 y  1.632 z %s u -0.0070 v -2.0200 w -0.0920 Spot%05d.png", s[0], Integer.parseInt (s[1]));
			png (dir + names[k], 40, 40, 20, 20, 100 + k);
		}
		final String[] loaded = TestRun.stdout (() -> ImageStrip1.main (new String[0])).split ("\n");
		assertEquals (34, loaded.length);
		// names[25] is A-0.3820 34, the A image of lowest w.
		assertEquals (names[25], loaded[0]);
		final BufferedImage bi = ImageIO.read (new File ("imageStrip0.png"));
		// 34 tiles of 300 pixels.
		assertEquals (10200, bi.getWidth());
		// Each tile holds the image printed for it, centred on its spot; outside the 40x40 image it stays 128
		for (int i = 0; i < loaded.length; i++)
		{
			assertEquals (100 + List.of (names).indexOf (loaded[i]), bi.getRaster().getSample (300 * i + 150, 150, 0));
			// The spot at (20, 20) sits at the tile centre 150, so image pixel (1, 1) lands at
			// 131.
			assertEquals (10, bi.getRaster().getSample (300 * i + 131, 131, 0));
			// 129 is one pixel left of the image's edge at 130.
			assertEquals (128, bi.getRaster().getSample (300 * i + 129, 150, 0));
		}
	}

	@Test public void imageStrip2() throws Exception
	{
		final String dir = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141114 - RLA Alignment/D/";
		Files.createDirectories (Paths.get (dir));
		// The frame numbers run against i, while z falls with i. Tile i must follow z, not the
		// frame number.
		final int[] index = {10, 9, 8, 7, 6, 0, 5, 4, 3, 2, 1};
		// The spot of image i is at (30 + i, 25); the strip places image i at tile i, its spot at the tile centre
		for (int i = 0; i < index.length; i++)
			png (dir + String.format (Locale.ROOT, "x 32.999 y  0.286 z %.3f u -0.0920 v -2.0200 w -0.4390 20141114_D_%05d.png", -0.502 - 0.1 * i, index[i]), 60, 50, 30 + i, 25, 200 + i);
		assertTrue (TestRun.stdout (() -> ImageStrip2.main (new String[0])).endsWith ("Done\n"));
		final BufferedImage bi = ImageIO.read (new File ("RLA20141114-D.png"));
		// 11 tiles of 300 pixels.
		assertEquals (3300, bi.getWidth());
		for (int i = 0; i < index.length; i++)
		{
			assertEquals (200 + i, bi.getRaster().getSample (300 * i + 150, 150, 0));
			// The image's corner (0, 0) lies at the tile centre minus the spot offset (30 + i,
			// 25).
			assertEquals (10, bi.getRaster().getSample (300 * i + 150 - 30 - i, 150 - 25, 0));
			assertEquals (128, bi.getRaster().getSample (300 * i + 150 - 31 - i, 150, 0));
		}
	}

	@Test public void imageTest() throws Exception
	{
		Files.createDirectories (Paths.get ("./testData/PNG"));
		// test1..5 hold a half transparent colour; test6 is missing, which is reported and skipped
		for (int i = 1; i <= 5; i++)
		{
			final BufferedImage bi = new BufferedImage (3, 2, BufferedImage.TYPE_INT_ARGB);
			// Alpha 0x80 is half transparent.
			bi.setRGB (1, 1, 0x80102030 + i);
			ImageIO.write (bi, "png", new File ("./testData/PNG/test" + i + ".png"));
		}
		Files.deleteIfExists (Paths.get ("./testData/PNG/test6.png"));
		assertTrue (TestRun.stdout (() -> ImageTest.main (new String[0])).contains ("test6.png"));
		for (int i = 1; i <= 5; i++)
		{
			final BufferedImage bi = ImageIO.read (new File ("./testData/PNG/Out_test" + i + ".png"));
			assertFalse (bi.getColorModel().hasAlpha());
			// The colour comes out unchanged and opaque; it is not blended with any background.
			assertEquals (0xff102030 + i, bi.getRGB (1, 1));
		}
		assertFalse (new File ("./testData/PNG/Out_test6.png").exists());
	}

	@Test public void imager2BarrelRotation() throws Exception
	{
		transform ("./testdata/20141211 - Fisba measurements of tower/Imager2_FaroToReference.txt", T);
		final List<Point3> plane = new ArrayList<>();
		for (int i = 0; i < 4; i++) plane.add (Point3.of (10 * i, 5 * i * i, 1));
		faro ("Z:/543-S1/Technical/Design/Transfer/Barrel.txt", "Plane 1", plane);
		final String out = TestRun.stdout (() -> Imager2BarrelRotation.main (new String[0]));
		final StringBuilder expected = new StringBuilder();
		// The program reads the points through the FaroToReference transform, so it should print T
		// of each point to three decimals.
		for (Point3 p : plane) expected.append (T.transform (p).toString ("%.3f")).append ("\n");
		assertEquals (expected.toString(), out);
	}

	@Test public void imager3ShimThickness() throws Exception
	{
		// The arm measures four balls and four pads in the plane z = 0 of its frame; the tracker measures the balls in
		// the frame T and the Caliball (Sphere 18) 40.25 above the pads
		final Object[] arm = new Object[16], tracker = new Object[10];
		final Point3[] balls = {Point3.of (60, 60, 20), Point3.of (-70, 50, 25), Point3.of (-40, -80, 15), Point3.of (90, -30, 30)};
		for (int i = 0; i < 4; i++)
		{
			arm[2 * i] = tracker[2 * i] = "Sphere " + (i + 1);
			arm[2 * i + 1] = sphere (balls[i], 7.5, 12);
			tracker[2 * i + 1] = T.transform (sphere (balls[i], 7.5, 12));
			arm[8 + 2 * i] = "Plane " + (i + 1);
			// Four 3 x 3 pads of 2 mm pitch, at radius 50 in 90 degree steps, all in z = 0.
			arm[9 + 2 * i] = grid (Point3.of (50 * Math.cos (i * Math.PI / 2), 50 * Math.sin (i * Math.PI / 2), 0), Vector3.of (2, 0, 0), Vector3.of (0, 2, 0));
		}
		tracker[8] = "Sphere 18";
		tracker[9] = sphere (T.transform (Point3.of (5, -8, 40.25)), 12.7, 30);
		faro ("./testData/faro/20140430 - Faro arm measurements of top of barrel/tower and barrel 3 30-4-14.csv", arm);
		faro ("./testData/faro/20140425 - Faro measurments of tower and Caliball/Tower and Caliball 2014-04-25.csv", tracker);
		final String out = TestRun.stdout (Imager3ShimThickness::barrelShimHeight);
		assertTrue (out, out.contains ("Pad:50.000, 0.000, 0.000\n"));
		assertTrue (out, out.contains (String.format ("All\t%s\t", T.transform (Point3.of (5, -8, 40.25)).toString ("%.3f"))));
		assertTrue (out, out.contains ("\n12.7"));
		// Either sign is accepted: the Caliball is 40.25 from the pad plane, and the sign depends
		// on which way the normal points.
		assertTrue (out, out.endsWith ("\n40.2500\n**** barrelShimHeight end ****\n") || out.endsWith ("\n-40.2500\n**** barrelShimHeight end ****\n"));
	}

	@Test public void imager4BarrelRotation() throws Exception
	{
		// In the reference frame the first four pads face 10 degrees about z, the last four -5 degrees
		transform ("./testdata/transform/20151019_142324_FaroToReference.txt", T);
		final List<Object> pads = new ArrayList<>();
		for (int i = 0; i < 8; i++)
		{
			final double a = Math.toRadians (i < 4 ? 10 : -5);
			final Vector3 u = Vector3.of (Math.cos (a), -Math.sin (a), 0), v = Vector3.of (0, 0, 1);
			pads.add ("Plane " + (i + 1));
			// The file is read through T, so each pad is stored as T⁻¹ of its reference position.
			// Each pad spans u and z, so its normal is horizontal at angle a.
			pads.add (T.inverse().transform (grid (Point3.ORIGIN.plus (u.multipliedBy (20 * i)), u, v)));
		}
		faro ("Z:/543-S1/Technical/AIT/Tower/Imager 4/20151027 - Barrel rotation/BarrelRotation.txt", pads.toArray());
		final String[] out = TestRun.stdout (() -> Imager4BarrelRotation.main (new String[0])).split ("\n");
		assertEquals (12, out.length);
		assertEquals (10, Double.parseDouble (out[10]), 1e-6);
		assertEquals (-5, Double.parseDouble (out[11]), 1e-6);
	}

	@Test public void imager4FaroMeasurements() throws Exception
	{
		// On 2013-10-14 the mirror (normal y) turns about the z axis between the five sets of its four balls; the
		// mirror frame has x = -x, y = -z, z = -y about the balls' centroid
		final Point3[] mts = {Point3.of (100, 10, 40), Point3.of (-80, 10, 50), Point3.of (-60, 10, -70), Point3.of (90, 10, -30)};
		final String[] suffix = {"", " - 0", " - 14.38 - 1", " - 25", " - 14.38 - 2"};
		final double[] angle = {5, 0, 14.38, 25, 14.30};
		final List<Object> set1 = new ArrayList<>(List.of ("Mirror", grid (Point3.of (0, 30, 0), Vector3.of (10, 0, 0), Vector3.of (0, 0, 10))));
		final Point3 centroid = Point3.centroid (List.of (mts));
		for (int j = 0; j < 5; j++)
		{
			final Transform3 r = Transform3.of (Matrix33.zRotation (Math.toRadians (angle[j])), Vector3.of (3, 2, 0));
			for (int i = 0; i < 4; i++)
			{
				set1.add (new String[] {"MTS6", "MTS7", "MTS10", "MTS11"}[i] + suffix[j]);
				set1.add (sphere (r.transform (mts[i]), 7.5, 12));
			}
		}
		faro ("U:/workspaceJhg/DMC3Alignment/testdata/Imager4/20131014/Tower+Mirror 30-09-2013 - mirror positions modified.txt", set1.toArray());
		// On 2015-10-12 the arm sees the mirror balls (17..20) in the frame T, the Caliball (21, 22) at K and the tower
		// balls at K + T(v) for the reference positions v
		final Matrix33 m = Matrix33.ofRows (Vector3.of (-1, 0, 0), Vector3.of (0, 0, -1), Vector3.of (0, -1, 0));
		final Transform3 r0 = Transform3.of (Matrix33.zRotation (Math.toRadians (5)), Vector3.of (3, 2, 0));
		final List<Object> set2 = new ArrayList<>();
		final Point3 k = Point3.of (500, 400, 300);
		final List<Point3> expected = new ArrayList<>();
		for (int i = 0; i < 16; i++)
		{
			expected.add (Point3.of (10 * i, 100 - i * i, 7 * i - 50));
			set2.add ("Sphere " + (i + 1));
			// The tower balls are written at K + T(v); the program must recover each reference
			// position v, which is checked below to 1e-5.
			set2.add (sphere (k.plus (T.transform (expected.get (i).minus (Point3.ORIGIN))), 7.5, 12));
		}
		for (int i = 0; i < 4; i++)
		{
			set2.add ("Sphere " + (17 + i));
			// The mirror balls sit about their centroid, first in the 5 degree position r0 of the
			// first set, then turned by the mirror axes m and moved by T.
			set2.add (sphere (T.transform (Point3.ORIGIN.plus (m.multipliedBy (r0.transform (mts[i]).minus (r0.transform (centroid))))), 7.5, 12));
		}
		// Two Caliball fits at the same centre K, from 20 and 16 points.
		set2.addAll (List.of ("Sphere 21", sphere (k, 12.7, 20), "Sphere 22", sphere (k, 12.7, 16)));
		faro ("U:/workspaceJhg/DMC3Alignment/testdata/Imager4/20151012 - Faro Measurements - Tower/20151012.txt", set2.toArray());
		final String out = TestRun.stdout (() -> Imager4FaroMeasurements.main (new String[0]));
		final String[] lines = out.split ("Reference positions\n")[1].split ("\n");
		assertEquals (16, lines.length);
		for (int i = 0; i < 16; i++)
			for (int j = 0; j < 3; j++) assertEquals (expected.get (i).minus (Point3.ORIGIN).element (j), Double.parseDouble (lines[i].split (", ")[j]), 1e-5);
	}

	private static final double[] LED_POWER = {50, 200, 115, 160, 800, 705, 1000};

	/**
	 * Writes the seven LED spectra, LED k flat from 460 + 40 k to 489 + 40 k nm (30 samples, inside PAN), and a flat
	 * photopic curve
	 */
	private static void ledFiles (String path, String photopic) throws IOException
	{
		final String[] name = {"LZ1-00B202 Blue", "LZ1-00G102 Green", "LZ1-00A102 Amber", "LZ1-00R102 Red", "LZ1-00R202 Deep Red", "LZ1-00R302 Far Red", "LZ1-00R402 NIR"};
		for (int k = 0; k < 7; k++)
		{
			final StringBuilder s = new StringBuilder();
			// 601 rows from 400 to 1000 nm. LED k is 1 on the 30 samples from 460 + 40 k nm; e.g.
			// the NIR LED covers 700 to 729 nm.
			for (int w = 400; w <= 1000; w++) s.append (w).append (',').append ((w >= 460 + 40 * k) && (w < 490 + 40 * k) ? 1 : 0).append ('\n');
			TestRun.write (path + name[k] + ".csv", s.toString());
		}
		// A flat photopic curve makes the lumens equal to the spectrum's plain sum.
		TestRun.write (photopic, "400,1\n700,1\n1000,1\n");
	}

	@Test public void ledEngin() throws Exception
	{
		ledFiles ("U:\\Skyward\\LEDs\\", "U:/Skyward/LEDs/Photopic2.csv");
		final String out = TestRun.stdout (() -> LedEngin.main (new String[0]));
		// PAN holds every LED's whole spectrum: lm / 683.002 lm/W for the four photopic LEDs (mW), the rated mW for the rest
		assertTrue (out, out.contains (String.format ("\"Push-broom PAN     \",%g,%g,%g,%g,%g,%g,%g\n", 50000 / 683.002, 200000 / 683.002, 115000 / 683.002, 160000 / 683.002, 800.0, 705.0, 1000.0)));
		// The 460 nm row holds only the blue LED's power, 50000 / 683.002 spread over its 30
		// samples. %<g repeats the 0 for the other six.
		assertTrue (Files.readAllLines (Paths.get ("U:\\Skyward\\LEDs\\out.csv")).contains (String.format ("%g,%g,%g,%<g,%<g,%<g,%<g,%<g", 460.0, 50000 / 683.002 / 30, 0.0)));
	}

	@Test public void ledCalibrationSource() throws Exception
	{
		ledFiles ("U:\\Urthecast\\LEDs\\", "U:/Urthecast/LEDs/Photopic2.csv");
		final String out = TestRun.stdout (() -> LedCalibrationSource.main (new String[0]));
		// area is π/4 × 0.5625² = 0.2485.
		final double area = Math.PI / 4 * 0.5625 * 0.5625, pan = 0.035 * 350 * 0.524355259 * area * 0.5 * Math.pow (7e-6 / 3.15, 2);
		assertTrue (out, out.contains (String.format ("Push-broom PAN      %g W\n", pan)));
		assertTrue (out, out.contains (String.format ("\"Push-broom PAN     \",%g,%g,%g,%g,%g,%g,%g\n", 50 / 683.002, 200 / 683.002, 115 / 683.002, 160 / 683.002, 0.8, 0.705, 1.0)));
		// A pixel gets the fraction (pixel solid angle) / 2 pi of an LED's power
		final double f = 0.5 * Math.pow (7e-6 / 0.9, 2) / (2 * Math.PI);
		assertTrue (out, out.contains (String.format ("\"Push-broom PAN     \",%g,", 50 / 683.002 * f)));
		// The third table divides each pixel power by the PAN power above it.
		assertTrue (out, out.contains (String.format ("desired power.\n\" %18s\",\"Blue\",\"Green\",\"Amber\",\"Red\",\"Deep red\",\"Far red\",\"NIR\"\n\"Push-broom PAN     \",%g,", "", 50 / 683.002 * f / pan)));
	}

	@Test public void ledCalibrationSource2() throws Exception
	{
		ledFiles ("U:\\Project\\LEDs\\", "U://Project//LEDs//Photopic2.csv");
		final String out = TestRun.stdout (() -> LedCalibrationSource2.main (new String[0]));
		assertTrue (out, out.contains (String.format ("\"Push-broom PAN     \",%g,%g,%g,%g,%g,%g,%g\n", 50 / 683.002, 200 / 683.002, 115 / 683.002, 160 / 683.002, 0.8, 0.705, 1.0)));
		// Here a pixel gets 0.9 (pixel solid angle) / pi, a video pixel a quarter of a push-broom one
		final double f = 0.9 * 0.5 * Math.pow (7e-6 / 0.9, 2) / Math.PI;
		assertTrue (out, out.contains (String.format ("\"Push-broom PAN     \",%g,", 50 / 683.002 * f)));
		assertTrue (out, out.contains (String.format ("\"Video blue         \",%g,", 50 / 683.002 * 0.9 * 0.25 * Math.pow (7e-6 / 0.9, 2) / Math.PI)));
	}

	@Test public void nichitaLed() throws Exception
	{
		TestRun.write ("U:/Project/LEDs/Strobe.csv", "400,1\n650,1\n900,1\n");
		TestRun.write ("U:/Project/LEDs/Photopic2.csv", "400,1\n650,1\n900,1\n");
		TestRun.write ("U:/Project/LEDs/Nichia.csv", "400,2\n650,2\n900,2\n");
		final String out = TestRun.stdout (() -> NichitaLed.main (new String[0]));
		// A flat strobe of 1 is scaled by 0.0025 and 0.01 and spread over its solid angle, the same at every wavelength
		final double radiance = 2.5e-5 / (Math.PI * 0.0015 * 0.0015 / 4 / 0.25);
		final List<String> csv = Files.readAllLines (Paths.get ("U:/Project/LEDs/StrobestrobeSpectralRadiance.csv"));
		// One row per nm from 400 to 900.
		assertEquals (501, csv.size());
		for (String s : csv) assertEquals (s, String.format ("%g", radiance), s.split (",")[1]);
		// Band radiance sums 1 nm samples, times the line (7200 / 126) or video (30 / 126) rate ratio
		assertTrue (out, out.contains (String.format ("Strobe radiance\nPush-broom PAN      %g W sr-1 m-2\n", 350 * radiance * 7200 / 126)));
		assertTrue (out, out.contains (String.format ("Video red           %g W sr-1 m-2\nPixel power", 80 * radiance * 30 / 126)));
		// The LED is scaled to 22 lm: 22 / 683.002 W over 501 samples, times half the 10 degree cone's solid angle
		final double led = 22 / 683.002 / 501 * 0.5 * Math.PI * Math.pow (Math.tan (Math.toRadians (10)), 2);
		assertTrue (out, out.contains (String.format ("LED radiant intensity\nPush-broom PAN      %g W sr-1\n", 350 * led)));
	}

	@Test public void rlaCmm() throws Exception
	{
		// The RLA frame has its z axis through CY1..CY3 and CY4 on its y axis; the report is in the frame T of it
		final Point3[] cy = {Point3.of (0, 0, -40), Point3.of (0, 0, 10), Point3.of (0, 0, 60), Point3.of (0, 25, 0)};
		final Vector3[] axis = {Vector3.of (0, 0, 1), Vector3.of (0, 0, 1), Vector3.of (0, 0, 1), Vector3.of (1, 0, 0)};
		final Point3[] sp = {Point3.of (30, 5, -50), Point3.of (-25, 12, -45), Point3.of (3, -33, -38), Point3.of (41, 2, 20), Point3.of (-36, 18, 25),
				Point3.of (8, -44, 31), Point3.of (27, 29, 70), Point3.of (-15, -26, 82), Point3.of (-48, 7, 66)};
		final StringBuilder s = new StringBuilder ("CMM report\n");
		for (int i = 0; i < 4; i++)
		{
			final Point3 p = T.transform (cy[i]);
			final Vector3 d = T.transform (axis[i]);
			// Locale.ROOT keeps '.' as the decimal point whatever the default locale.
			s.append (String.format (Locale.ROOT, "CYLNDR CY%d\nX  0.0 %.6f\nY  0.0 %.6f\nZ  0.0 %.6f\nI  0.0 %.6f\nJ  0.0 %.6f\nK  0.0 %.6f\nD  0.0 10.000\n____\n", i + 1, p.x(), p.y(), p.z(), d.x(), d.y(), d.z()));
		}
		for (int i = 0; i < 9; i++)
		{
			final Point3 p = T.transform (sp[i]);
			s.append (String.format (Locale.ROOT, "  SPHERE SP%d\nX  0.0 %.6f\nY  0.0 %.6f\nZ  0.0 %.6f\nD  0.0 8.000\n____\n", i + 1, p.x(), p.y(), p.z()));
		}
		TestRun.write ("./testdata/RLA/report FM03.txt", s.toString());
		// The Faro sees the balls in the frame U of the imager, which is the RLA frame moved by H
		final Transform3 u = Transform3.of (Matrix33.yRotation (0.2), Vector3.of (-5, 7, 300)), h = Transform3.of (Matrix33.xRotation (0.01), Vector3.of (0.5, -0.2, 1));
		transform ("./testdata/transform/Imager1_FaroToReference.txt", u);
		transform ("./testdata/transform/Imager1_ReferenceToImager.txt", Transform3.IDENTITY);
		transform ("./testdata/transform/Imager1_RLA_ImagerToHexapod.txt", T);
		final Object[] faro = new Object[18];
		for (int i = 0; i < 9; i++)
		{
			faro[2 * i] = "Sphere " + (i + 1);
			// The Faro sees ball i at U⁻¹(H(sp_i)). Only the sphere fits link the two frames.
			faro[2 * i + 1] = sphere (u.inverse().transform (h.transform (sp[i])), 4.0, 12);
		}
		faro ("./testdata/20150130 - ALL faro measurements/RLA/RLA and barrel cleats.txt", faro);
		final String out = TestRun.stdout (() -> RlaCmm.main (new String[0]));
		assertTrue (out, out.startsWith ("\nLong axis cyliner centre\n"));
		final String[] lines = out.split ("\n");
		for (int i = 0; i < 4; i++)
		{
			final String[] c = lines[i < 3 ? 2 + i : 7].split (", ");
			final Point3 expected = cy[i].minus (Vector3.of (0, 0, cy[3].z()));
			for (int j = 0; j < 3; j++) assertEquals (expected.minus (Point3.ORIGIN).element (j), Double.parseDouble (c[j]), 1e-5);
		}
		final List<String> csv = Files.readAllLines (Paths.get ("./testdata/rla1_imager_new.csv"));
		// The report gives diameter 8.000, and the file holds the radius 4.0000 in the RLA frame.
		for (int i = 0; i < 9; i++) assertEquals (String.format ("%.4f, %.4f, %.4f, 4.0000", sp[i].x(), sp[i].y(), sp[i].z()), csv.get (i));
		// t2 takes the imager frame to the RLA frame: the inverse of H
		assertNumbers ("t2\n" + h.inverse() + "\nt2.inverse()\n" + h + "\nimagerToHexapod\n" + T + "\nimagerToHexapod.inverse()\n" + T.inverse(), out.substring (out.indexOf ("t2\n")));
	}

	@Test public void rlaHexapodPosition() throws Exception
	{
		// Ideal balls in the RLA (imager) frame; the actual ones are where the hexapod position H put them in the
		// hexapod frame T of the imager, and the Faro sees them in the frame U of the imager
		final HexapodPosition h = HexapodPosition.of (0.5, -0.3, 1.2, 0.1, -0.2, 0.3);
		final Transform3 u = Transform3.of (Matrix33.yRotation (0.2), Vector3.of (-5, 7, 300));
		transform ("./testdata/transform/20141017_FaroToReference.txt", u);
		transform ("./testdata/transform/20141109_162657_ReferenceToImager.txt", Transform3.IDENTITY);
		final Matrix33 r = T.matrix();
		// Three rows of a 3 x 4 matrix: a rotation row followed by that row's translation.
		TestRun.write ("./testData/transform/20141110_imager3_RLA_imagerToHexapod.txt", String.format (Locale.ROOT, "%s, %s, %s, %s\n%s, %s, %s, %s\n%s, %s, %s, %s\n",
				r.m00(), r.m01(), r.m02(), T.translation().x(), r.m10(), r.m11(), r.m12(), T.translation().y(), r.m20(), r.m21(), r.m22(), T.translation().z()));
		final Point3[] sp = {Point3.of (30, 5, -50), Point3.of (-25, 12, -45), Point3.of (3, -33, -38), Point3.of (41, 2, 20), Point3.of (-36, 18, 25),
				Point3.of (8, -44, 31), Point3.of (27, 29, 70), Point3.of (-15, -26, 82), Point3.of (-48, 7, 66)};
		final StringBuilder csv = new StringBuilder ("x, y, z, r\n");
		final Object[] faro = new Object[18];
		for (int i = 0; i < 9; i++)
		{
			csv.append (String.format (Locale.ROOT, "%.6f, %.6f, %.6f, 4.0\n", sp[i].x(), sp[i].y(), sp[i].z()));
			faro[2 * i] = "Sphere " + (i + 1);
			// Each ball is moved by H in the hexapod frame and then seen by the Faro through U.
			faro[2 * i + 1] = sphere (u.inverse().transform (T.inverse().transform (h.asTransform().transform (T.transform (sp[i])))), 4.0, 12);
		}
		TestRun.write ("./testdata/rla2_imager_new.csv", csv.toString());
		faro ("./testdata/Faro20141003/RLA tooling balls.txt", faro);
		final String out = TestRun.stdout (() -> RlaHexapodPosition.main (new String[0]));
		final String[] lines = out.split ("\n");
		// The header row is skipped; nine ideal and nine actual centres, nine residuals of zero, then H
		assertEquals (out, 9 + 9 + 9 + 6, lines.length);
		assertEquals ("1\t" + T.transform (sp[0]).toString ("%.3f"), lines[0]);
		for (int i = 18; i < 27; i++) assertEquals (0, Double.parseDouble (lines[i]), 1e-6);
		final double[] xyzuvw = {h.x(), h.y(), h.z(), h.u(), h.v(), h.w()};
		for (int i = 0; i < 6; i++) assertEquals (xyzuvw[i], Double.parseDouble (lines[27 + i].split ("\t")[1]), 1e-6);
	}

	/** Asserts that two texts hold the same numbers, to 1e-5 */
	static void assertNumbers (String expected, String actual)
	{
		// A sign, digits, an optional fraction and an optional exponent. Digits inside labels such
		// as t2 count as numbers too, and pair up because both texts hold the same labels.
		final Pattern number = Pattern.compile ("-?\\d+(\\.\\d*)?(E-?\\d+)?");
		final Matcher e = number.matcher (expected), a = number.matcher (actual);
		while (e.find())
		{
			assertTrue (actual, a.find());
			assertEquals (actual, Double.parseDouble (e.group()), Double.parseDouble (a.group()), 1e-5);
		}
		// The actual text may hold no number beyond those expected.
		assertFalse (actual, a.find());
	}

	// ---- inputs ----

	/** Writes a grey PNG, 10 everywhere but value at (x, y) */
	static void png (String name, int width, int height, int x, int y, int value) throws IOException
	{
		final BufferedImage bi = new BufferedImage (width, height, BufferedImage.TYPE_BYTE_GRAY);
		// The sample is the 0 to 255 grey level.
		for (int i = 0; i < width; i++) for (int j = 0; j < height; j++) bi.getRaster().setSample (i, j, 0, (i == x) && (j == y) ? value : 10);
		ImageIO.write (bi, "png", new File (name));
	}

	/** Returns n points spread evenly over a sphere */
	static List<Point3> sphere (Point3 centre, double radius, int n)
	{
		final List<Point3> points = new ArrayList<>(n);
		for (int k = 0; k < n; k++)
		{
			// z takes the midpoints of n equal steps from 1 to -1 (for n = 12, from 0.9167 to
			// -0.9167), so no two points share a height. phi turns 2.399963 rad per point.
			final double z = 1 - 2 * (k + 0.5) / n, r = Math.sqrt (1 - z * z), phi = 2.399963 * k;
			points.add (centre.plus (Vector3.of (r * Math.cos (phi), r * Math.sin (phi), z).multipliedBy (radius)));
		}
		return points;
	}

	/** Returns a 3 x 3 grid of points about a centre */
	static List<Point3> grid (Point3 centre, Vector3 u, Vector3 v)
	{
		final List<Point3> points = new ArrayList<>(9);
		// The nine points are the centre plus -1, 0 or 1 times u and v, so they lie in the plane
		// spanned by u and v.
		for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) points.add (centre.plus (u.multipliedBy (i)).plus (v.multipliedBy (j)));
		return points;
	}

	/** Writes a Faro CAM2 export: pairs of feature name and point list */
	@SuppressWarnings("unchecked")
	static void faro (String name, Object... features) throws Exception
	{
		final StringBuilder s = new StringBuilder();
		// features must alternate String name and List<Point3>; an odd count fails on features[i +
		// 1].
		for (int i = 0; i < features.length; i += 2)
			for (Point3 p : (List<Point3>) features[i + 1]) s.append (ProgramsRToZTest.row ((String) features[i], p));
		ProgramsRToZTest.faro (name, s.toString());
	}

	static void transform (String name, Transform3 t) throws IOException
	{
		// name must include a folder; for a bare file name getParent is null and this call fails.
		Files.createDirectories (Paths.get (name).getParent());
		try (FileWriter w = new FileWriter (name)) {Transform3DIO.writeTo (t, w);}
	}
}
