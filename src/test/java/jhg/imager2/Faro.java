package jhg.imager2;

import java.io.FileReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import jhg.TestRun;
import jhg.alignment.task.Transform3DIO;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;

/**
 * Writes a CAM2 (Faro) export in the run folder: exact points on balls and planes laid out in a design frame and
 * moved into the Faro frame by the transform given. Also the other inputs the imager tests share, and readers of what the
 * programs print and write.
 */
public final class Faro
{
	/**
	 * Each line ends in \r\n. Every point goes under this one header.
	 */
	private final StringBuilder text = new StringBuilder ("Feature\tx\ty\tz\r\n");
	private final Transform3 toFaro;

	private Faro (Transform3 toFaro) {this.toFaro = toFaro;}

	public static Faro export() {return new Faro (Transform3.IDENTITY);}
	public static Faro export (Transform3 toFaro) {return new Faro (toFaro);}

	/** Eight points on the ball: the ends of its three axes and two diagonals */
	public Faro ball (String name, Point3 centre, double radius)
	{
		// With d = r / sqrt(3), (d, d, d) lies on the sphere because 3d² = r². For r = 7.5, d ≈
		// 4.330.
		final double d = radius / Math.sqrt (3);
		final double[][] v = {{radius, 0, 0}, {-radius, 0, 0}, {0, radius, 0}, {0, -radius, 0}, {0, 0, radius}, {0, 0, -radius}, {d, d, d}, {-d, d, -d}};
		for (double[] a : v) point (name, centre.plus (a[0], a[1], a[2]));
		return this;
	}

	/** Six points of the plane with the normal, centred on the point */
	public Faro plane (String name, Point3 point, Vector3 normal) {return plane (name, point, normal, 0);}

	/**
	 * The same six points of the plane, listed from the first (0 to 5) on. The sign of the normal that a fit to them finds
	 * follows the order.
	 */
	public Faro plane (String name, Point3 point, Vector3 normal, int first)
	{
		// Crossing with X, or with Y when n is within about 25 degrees of x, keeps u well away
		// from zero. u and v are then unit vectors spanning the plane.
		final Vector3 n = normal.normalised(), u = n.cross (Math.abs (n.x()) < 0.9 ? Vector3.X : Vector3.Y).normalised(), v = n.cross (u);
		// These in-plane offsets are not all on one line, so every ordering still defines the
		// plane.
		final int[][] ab = {{0, 0}, {20, 0}, {0, 20}, {-20, 10}, {15, -20}, {-15, -10}};
		// (first + k) % 6 starts the list at entry first and wraps round. For first = 1, entry 0
		// comes last.
		for (int k=0; k<6; ++k) point (name, point.plus (u.multipliedBy (ab[(first + k) % 6][0])).plus (v.multipliedBy (ab[(first + k) % 6][1])));
		return this;
	}

	public Faro point (String name, Point3 p)
	{
		// Points are laid out in the design frame and moved into the Faro frame here, written with
		// six decimals.
		final Point3 q = toFaro.transform (p);
		text.append (String.format ("%s\t%.6f\t%.6f\t%.6f\r\n", name, q.x(), q.y(), q.z()));
		return this;
	}

	public void write (String path) throws Exception {TestRun.write (path, text.toString());}

	/** The mirror tooling balls MTS6, MTS7, MTS10, MTS11, in the reference frame */
	public static final Point3[] MTS = {Point3.of (100, 80, 290), Point3.of (-100, 80, 300), Point3.of (-100, -80, 310), Point3.of (100, -80, 295)};

	/**
	 * Writes the 2013 export of the mirror (plane z = 300) and its balls, also at the mirror's 0 and 25 degree positions
	 * about the reference y axis
	 */
	public static void mirror2013 (Transform3 toFaro) throws Exception
	{
		final Faro f = export (toFaro).plane ("Mirror", Point3.of (0, 0, 300), Vector3.Z);
		// The turn is about the reference y axis through the mirror plane's point (0, 0, 300).
		final Transform3 turn = Transform3.rotate (Point3.of (0, 0, 300), Vector3.Y, Math.toRadians (25));
		final String[] names = {"MTS6", "MTS7", "MTS10", "MTS11"};
		// Each ball is written three times: under its own name, as "- 0" at the same place, and as
		// "- 25" turned.
		for (int i=0; i<4; ++i) f.ball (names[i], MTS[i], 7.5).ball (names[i] + " - 0", MTS[i], 7.5).ball (names[i] + " - 25", turn.transform (MTS[i]), 7.5);
		f.write (".\\testData\\/Tower+Mirror 30-09-2013 - mirror positions modified.txt");
	}

	/**
	 * Writes six exports of the hexapod's six balls (Sphere 1..6, radius 5.5) turned by the angles (degrees) about its U, U,
	 * V, V, W, W axes, which run through the origin
	 */
	public static void hexapod (Transform3 toFaro, String folder, String[] names, double[] angles, Point3 origin, Vector3 u, Vector3 v, Vector3 w) throws Exception
	{
		// Export k turns by angles[k] about axes[k], so names and angles need six entries each.
		final Vector3[] axes = {u, u, v, v, w, w};
		for (int k=0; k<6; ++k)
		{
			final Transform3 turn = Transform3.rotate (origin, axes[k], Math.toRadians (angles[k]));
			final Faro f = export (toFaro);
			for (int i=0; i<6; ++i)
			{
				final double a = Math.toRadians (60 * i);
				// The balls lie on a circle of radius 60 at 60-degree steps in the u-v plane,
				// alternating at w = -10 and +10. They are placed first and turned afterwards.
				f.ball ("Sphere " + (i + 1), turn.transform (origin.plus (u.multipliedBy (60 * Math.cos (a))).plus (v.multipliedBy (60 * Math.sin (a))).plus (w.multipliedBy (i % 2 * 20 - 10))), 5.5);
			}
			f.write (folder + names[k]);
		}
	}

	/** A relay lens ball (k = 1..10) in the relay lens frame, whose z axis is the lens axis */
	public static Point3 rla (int k) {return Point3.of (30 * Math.cos (1.9 * k), 25 * Math.sin (1.3 * k), 12 * k + 7 * (k % 4));}

	/**
	 * Writes a CMM report of the relay lens moved by the transform: cylinders CY1..3 on its axis at z 50, 150, 250, CY4 at y
	 * 40 beside its origin, and its balls SP1..n
	 */
	public static void cmm (Transform3 toCmm, int n, String path) throws Exception
	{
		final StringBuilder s = new StringBuilder();
		final Vector3 d = toCmm.transform (Vector3.Z);
		for (int k=1; k<=4; ++k)
		{
			// For k = 1..3 the cylinders are at z = 100k - 50, that is 50, 150 and 250.
			final Point3 c = toCmm.transform (k < 4 ? Point3.of (0, 0, 100 * k - 50) : Point3.of (0, 40, 0));
			s.append (String.format ("CYLNDR CY%d%nX 0 %.6f 0%nY 0 %.6f 0%nZ 0 %.6f 0%nI 0 %.6f 0%nJ 0 %.6f 0%nK 0 %.6f 0%nD 20 20%n_%n", k, c.x(), c.y(), c.z(), d.x(), d.y(), d.z()));
		}
		for (int k=1; k<=n; ++k)
		{
			final Point3 c = toCmm.transform (rla (k));
			s.append (String.format ("SPHERE SP%d%nX 0 %.6f 0%nY 0 %.6f 0%nZ 0 %.6f 0%nD 8 8%n_%n", k, c.x(), c.y(), c.z()));
		}
		TestRun.write (path, s.toString());
	}

	/** The n numbers printed after the first occurrence of the label */
	public static double[] after (String text, String label, int n)
	{
		// The limit n + 1 leaves the rest of the text in the last piece. Numbers may be split by
		// whitespace or commas, so "X 1, 2" after "X" gives 1 and 2.
		final String[] s = text.substring (text.indexOf (label) + label.length()).trim().split ("[\\s,]+", n + 1);
		final double[] d = new double [n];
		for (int i=0; i<n; ++i) d[i] = Double.parseDouble (s[i]);
		return d;
	}

	/** The last n numbers of the text */
	public static double[] last (String text, int n)
	{
		final String[] s = text.trim().split ("[\\s,]+");
		final double[] d = new double [n];
		// This takes the last n tokens in order. Fewer than n tokens makes the index negative.
		for (int i=0; i<n; ++i) d[i] = Double.parseDouble (s[s.length - n + i]);
		return d;
	}

	/** The rows of the transform's matrix, each followed by its translation */
	public static double[] rows (Transform3 t)
	{
		final double[] d = new double [12];
		for (int i=0; i<3; ++i)
		{
			// The layout is row-major 3 by 4, so the translation sits at indices 3, 7 and 11.
			for (int j=0; j<3; ++j) d[4 * i + j] = t.matrix().element (i, j);
			d[4 * i + 3] = t.translation().element (i);
		}
		return d;
	}

	/** Reads the transform from the file of the folder whose name the glob matches, and deletes the file */
	public static Transform3 read (String folder, String glob) throws Exception
	{
		try (DirectoryStream<Path> files = Files.newDirectoryStream (Paths.get (folder), glob))
		{
			// Only the first match is read. With no match, next() throws NoSuchElementException.
			final Path file = files.iterator().next();
			try (FileReader reader = new FileReader (file.toFile())) {return Transform3DIO.readFrom (reader);}
			finally {Files.delete (file);}
		}
	}
}
