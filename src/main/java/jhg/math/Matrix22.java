package jhg.math;

/**
 * Immutable 2x2 matrix type; mRC is the element in row R, column C
 */

public final class Matrix22
{
	private final double m00, m01;
	private final double m10, m11;

	public final double m00() {return m00;}
	public final double m01() {return m01;}
	public final double m10() {return m10;}
	public final double m11() {return m11;}

	public static final Matrix22 IDENTITY = new Matrix22 (1, 0, 0, 1);

	private Matrix22 (double m00, double m01, double m10, double m11)
	{
		this.m00 = m00; this.m01 = m01;
		this.m10 = m10; this.m11 = m11;
	}

	/**
	 * Returns a matrix with the specified elements, given row by row
	 */

	public static final Matrix22 of (double m00, double m01, double m10, double m11) {return new Matrix22 (m00, m01, m10, m11);}

	/**
	 * Returns the anticlockwise rotation by the specified angle (radians)
	 */

	public static final Matrix22 rotation (double angle) {return similarity (1, angle);}

	/**
	 * Returns the matrix that scales by the specified factor and rotates anticlockwise by the specified angle (radians)
	 */

	public static final Matrix22 similarity (double scale, double angle)
	{
		final double c = scale * Math.cos (angle), s = scale * Math.sin (angle);
		// Example: scale 2 and angle PI/2 give (0, -2, 2, 0), which maps (1, 0) to (0, 2).
		return of (c, -s, s, c);
	}

	/**
	 * Returns {@code this * m}
	 */

	public final Matrix22 multipliedBy (Matrix22 m)
	{
		return of (m00 * m.m00 + m01 * m.m10, m00 * m.m01 + m01 * m.m11, m10 * m.m00 + m11 * m.m10, m10 * m.m01 + m11 * m.m11);
	}

	/**
	 * Returns {@code this * v}
	 */

	public final Vector2 multipliedBy (Vector2 v) {return v.multipliedBy (this);}

	/**
	 * Returns {@code this * p}, treating the point as its position vector
	 */

	public final Point2 multipliedBy (Point2 p) {return Point2.of (m00 * p.x() + m01 * p.y(), m10 * p.x() + m11 * p.y());}

	/**
	 * Returns the inverse; a singular matrix gives infinite or NaN elements
	 */

	public final Matrix22 inverse()
	{
		// d is 1/determinant. Example: (2, 0, 0, 4) gives d = 1/8 and the inverse (0.5, 0, 0,
		// 0.25). A zero determinant makes d infinite.
		final double d = 1 / (m00 * m11 - m01 * m10);
		return of (m11 * d, -m01 * d, -m10 * d, m00 * d);
	}

	/**
	 * Zero is mapped to 0 so that -0.0 and 0.0, which equals treats as the same, also hash the same.
	 */
	@Override public int hashCode()
	{
		long h = 1;
		// m00 == 0 is true for -0.0 as well.
		h = 31 * h + (m00 == 0 ? 0 : Double.doubleToLongBits (m00));
		h = 31 * h + (m01 == 0 ? 0 : Double.doubleToLongBits (m01));
		h = 31 * h + (m10 == 0 ? 0 : Double.doubleToLongBits (m10));
		h = 31 * h + (m11 == 0 ? 0 : Double.doubleToLongBits (m11));
		// Folds the 64-bit accumulator into 32 bits.
		return (int) (h ^ (h >> 32));
	}

	public final boolean equals (Matrix22 m)
	{
		if (m == null) return false;
		// Exact comparison: a NaN element makes this false, even against the same matrix.
		return m00 == m.m00 && m01 == m.m01 && m10 == m.m10 && m11 == m.m11;
	}

	/**
	 * Returns {@code true} if every element differs from that of {@code m} by less than epsilon
	 */

	public final boolean equals (Matrix22 m, double epsilon)
	{
		if (m == null) return false;
		// The comparison is strict, so an epsilon of 0 never gives true, and a NaN element always
		// gives false.
		return Math.abs (m00 - m.m00) < epsilon && Math.abs (m01 - m.m01) < epsilon && Math.abs (m10 - m.m10) < epsilon && Math.abs (m11 - m.m11) < epsilon;
	}
}
