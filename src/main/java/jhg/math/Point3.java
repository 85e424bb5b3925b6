package jhg.math;

import java.util.List;

/**
 * Immutable 3D point type; a point minus a point is a vector, and a point plus or minus a vector is a point
 */

public final class Point3 implements Transformable3<Point3>
{
	private final double x;
	private final double y;
	private final double z;

	public final double x() {return x;}
	public final double y() {return y;}
	public final double z() {return z;}

	/**
	 * Shared instance. It needs no copying, as a Point3 never changes.
	 */
	public static final Point3 ORIGIN = new Point3 (0, 0, 0);

	private Point3 (double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Returns a point with the specified x, y and z
	 */

	public static final Point3 of (double x, double y, double z) {return new Point3 (x, y, z);}

	/**
	 * Returns a point where element[0] = x, element[1] = y and element[2] = z
	 */

	public static final Point3 of (double[] a) {return new Point3 (a[0], a[1], a[2]);}

	/**
	 * Returns the centroid (mean) of the specified points
	 */

	public static final Point3 centroid (List<Point3> points)
	{
		// The sums are divided once at the end. An empty list gives NaN coordinates, as 0 / 0 is
		// NaN.
		double sx = 0, sy = 0, sz = 0;
		for (Point3 p : points)
		{
			sx += p.x;
			sy += p.y;
			sz += p.z;
		}
		final int n = points.size();
		// For example (0, 0, 0) and (2, 4, 6) give (1, 2, 3).
		return of (sx / n, sy / n, sz / n);
	}

	public final Point3 plus (Vector3 v) {return of (x + v.x(), y + v.y(), z + v.z());}
	public final Point3 plus (double x, double y, double z) {return of (this.x + x, this.y + y, this.z + z);}
	public final Point3 minus (Vector3 v) {return of (x - v.x(), y - v.y(), z - v.z());}

	/**
	 * Returns the vector from the specified point to {@code this}
	 */

	public final Vector3 minus (Point3 p) {return Vector3.of (x - p.x, y - p.y, z - p.z);}

	/**
	 * Euclidean distance through the difference vector. It is symmetric: a.distanceFrom(b) equals
	 * b.distanceFrom(a).
	 */
	public final double distanceFrom (Point3 p) {return minus (p).length();}

	/**
	 * Returns the point {@code (1 - t) * this + t * p}: {@code this} at t = 0 and {@code p} at t = 1
	 */

	public final Point3 barycentric (Point3 p, double t) {return of ((1 - t) * x + t * p.x, (1 - t) * y + t * p.y, (1 - t) * z + t * p.z);}

	/**
	 * Returns the 2D point of which {@code this} holds the homogeneous coordinates, i.e. (x / z, y / z); for z = 1 that is (x, y)
	 */

	public final Point2 asPoint2() {return Point2.of (x / z, y / z);}

	@Override public Point3 transformedBy (Transform3 transform) {return transform.transform (this);}
	/**
	 * Unlike Point2 there are no parentheses: the form is "1.0, 2.0, 3.0".
	 */
	@Override public String toString() {return String.valueOf (x) + ", " + y + ", " + z;}
	/**
	 * numberFormat is a String.format pattern applied to each coordinate in turn.
	 */
	public final String toString (String numberFormat) {return String.format (numberFormat, x) + ", " + String.format (numberFormat, y) + ", " + String.format (numberFormat, z);}
	/**
	 * Zero is mapped to 0 so that -0.0 and 0.0, which equals treats as the same, also hash the
	 * same.
	 */
	@Override public int hashCode() {long h = 1; h = 31 * h + (x == 0 ? 0 : Double.doubleToLongBits (x)); h = 31 * h + (y == 0 ? 0 : Double.doubleToLongBits (y)); h = 31 * h + (z == 0 ? 0 : Double.doubleToLongBits (z)); return (int) (h ^ (h >> 32));}

	public final boolean equals (Point3 p)
	{
		if (p == null) return false;
		// Exact comparison: -0.0 equals 0.0, and a NaN coordinate never equals anything.
		return x == p.x && y == p.y && z == p.z;
	}

	public final boolean equals (Point3 p, double epsilon)
	{
		if (p == null) return false;
		// Each axis is tested on its own, so the region is a box. The test is strict, so epsilon 0
		// never matches.
		return Math.abs (x - p.x) < epsilon && Math.abs (y - p.y) < epsilon && Math.abs (z - p.z) < epsilon;
	}
}
