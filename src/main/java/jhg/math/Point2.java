package jhg.math;

import java.util.List;

/**
 * Immutable 2D point type; a point minus a point is a vector, and a point plus or minus a vector is a point
 */

public final class Point2 implements Transformable2<Point2>
{
	private final double x;
	private final double y;

	public final double x() {return x;}
	public final double y() {return y;}

	/**
	 * Shared instance. It needs no copying, as a Point2 never changes.
	 */
	public static final Point2 ORIGIN = new Point2 (0, 0);

	private Point2 (double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Returns a point with the specified x and y
	 */

	public static final Point2 of (double x, double y) {return new Point2 (x, y);}

	/**
	 * Returns the centroid (mean) of the specified points
	 */

	public static final Point2 centroid (List<Point2> points)
	{
		// The sums are divided once at the end. An empty list gives NaN coordinates, as 0 / 0 is
		// NaN.
		double sx = 0, sy = 0;
		for (Point2 p : points)
		{
			sx += p.x;
			sy += p.y;
		}
		final int n = points.size();
		// For example (0, 0), (2, 0) and (1, 3) give (1, 1).
		return of (sx / n, sy / n);
	}

	public final Point2 plus (Vector2 v) {return of (x + v.x(), y + v.y());}
	public final Point2 plus (double x, double y) {return of (this.x + x, this.y + y);}
	public final Point2 minus (Vector2 v) {return of (x - v.x(), y - v.y());}
	public final Point2 minus (double x, double y) {return of (this.x - x, this.y - y);}

	/**
	 * Returns the vector from the specified point to {@code this}
	 */

	public final Vector2 minus (Point2 p) {return Vector2.of (x - p.x, y - p.y);}

	/**
	 * Returns the point {@code (1 - t) * this + t * p}: {@code this} at t = 0 and {@code p} at t = 1
	 */

	public final Point2 barycentric (Point2 p, double t) {return of ((1 - t) * x + t * p.x, (1 - t) * y + t * p.y);}

	@Override public Point2 transformedBy (Transform2 transform) {return transform.transform (this);}
	@Override public String toString() {return "(" + x + ", " + y + ")";}
	/**
	 * numberFormat is a String.format pattern applied to each coordinate, e.g. "%.2f" gives
	 * "(1.00, 2.50)".
	 */
	public final String toString (String numberFormat) {return "(" + String.format (numberFormat, x) + ", " + String.format (numberFormat, y) + ")";}
	/**
	 * Zero is mapped to 0 so that -0.0 and 0.0, which equals treats as the same, also hash the same.
	 */
	@Override public int hashCode() {long h = 1; h = 31 * h + (x == 0 ? 0 : Double.doubleToLongBits (x)); h = 31 * h + (y == 0 ? 0 : Double.doubleToLongBits (y)); return (int) (h ^ (h >> 32));}

	public final boolean equals (Point2 p)
	{
		if (p == null) return false;
		// Exact comparison: -0.0 equals 0.0, and a NaN coordinate never equals anything.
		return x == p.x && y == p.y;
	}

	public final boolean equals (Point2 p, double epsilon)
	{
		if (p == null) return false;
		// Each axis is tested on its own, so the region is a square, not a circle. The test is
		// strict, so epsilon 0 never matches.
		return Math.abs (x - p.x) < epsilon && Math.abs (y - p.y) < epsilon;
	}
}
