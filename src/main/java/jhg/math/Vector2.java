package jhg.math;

/**
 * Immutable 2D vector type
 */

public final class Vector2 implements Transformable2<Vector2>
{
	private final double x;
	private final double y;

	public final double x() {return x;}
	public final double y() {return y;}

	public static final Vector2 ZERO = new Vector2 (0, 0);
	public static final Vector2 X = new Vector2 (1, 0);
	public static final Vector2 Y = new Vector2 (0, 1);

	private Vector2 (double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Returns a vector with the specified x and y
	 */

	public static final Vector2 of (double x, double y) {return new Vector2 (x, y);}

	/**
	 * Returns a vector where element[0] = x and element[1] = y
	 */

	public static final Vector2 of (double[] a) {return new Vector2 (a[0], a[1]);}

	/**
	 * Returns a vector equal to the specified vector, which must have 2 elements (i.e. 2D)
	 */

	public static final Vector2 of (VectorN v)
	{
		if ((v == null) || (v.dimension() != 2)) throw new IllegalArgumentException();
		return new Vector2 (v.element (0), v.element (1));
	}

	/**
	 * Returns the dimension, a copy of the elements and a single element of {@code this}
	 */

	public final int dimension() {return 2;}
	public final double[] elements() {double[] e = new double [2]; e[0] = x; e[1] = y; return e;}
	public final double element (int i) {switch (i) {case 0: return x; case 1: return y;} throw new IllegalArgumentException();}

	public final Vector2 plus (Vector2 v) {return of (x + v.x, y + v.y);}
	public final Vector2 plus (double x, double y) {return of (this.x + x, this.y + y);}
	public final Vector2 minus (Vector2 v) {return of (x - v.x, y - v.y);}
	public final Vector2 minus (double x, double y) {return of (this.x - x, this.y - y);}
	public final Vector2 multipliedBy (double s) {return of (x * s, y * s);}

	/**
	 * Returns {@code this} multiplied-by the specified matrix (on the right)
	 */

	public final Vector2 multipliedBy (Matrix22 m)
	{
		final double tx = m.m00() * x + m.m01() * y;
		final double ty = m.m10() * x + m.m11() * y;
		return of (tx, ty);
	}

	public final Vector2 negated() {return of (-x, -y);}

	public final Vector2 normalised()
	{
		// A zero vector gives s = Infinity, and the result is NaN in both elements.
		double s = 1 / Math.sqrt (x * x + y * y);
		return of (x * s, y * s);
	}

	public final double dot (Vector2 v) {return x * v.x + y * v.y;}

	/**
	 * Returns the oriented area of the parallelogram swept by {@code this} and the specified vector.
	 * <p>If the 2 vectors are the same then the area is zero.
	 * <p>If {@code v} is the 90-degree anticlockwise rotation of {@code this} then the area is positive.
	 * <p>{@code area()} is bilinear in each argument.
	 */

	public double area (Vector2 v) {return x * v.y - y * v.x;}

	/**
	 * Returns the angle (radians) between {@code this} and the specified vector.
	 * <p>If either vector has zero magnitude then the result is {@code NaN}.
	 * The angle is in the range {@code -PI} to {@code PI} and is negative when the oriented area is negative.
	 */

	public double angle (Vector2 v)
	{
		double m = length() * v.length();
		if (m <= 0) return Double.NaN;
		double theta = Math.acos (dot (v) / m);
		// acos gives a value from 0 to PI, so the sign is taken from the oriented area. Parallel
		// but opposite vectors give PI, because the area is zero.
		return Math.signum (area (v)) == -1 ? -theta : theta;
	}

	public final double lengthSquared() {return x * x + y * y;}
	public final double length() {return Math.sqrt (x * x + y * y);}

	@Override public Vector2 transformedBy (Transform2 transform) {return transform.transform (this);}

	public final double maxAbsElement()
	{
		double t = 0;
		t = Math.max (t, Math.abs (x));
		t = Math.max (t, Math.abs (y));
		return t;
	}

	@Override public String toString() {return "(" + x + ", " + y + ")";}
	public final String toString (String numberFormat) {return "(" + String.format (numberFormat, x) + ", " + String.format (numberFormat, y) + ")";}
	/**
	 * Mapping 0 to 0 makes -0.0 and 0.0 hash alike. This matches equals, where 0.0 == -0.0 holds.
	 */
	@Override public int hashCode() {long h = 1; h = 31 * h + (x == 0 ? 0 : Double.doubleToLongBits (x)); h = 31 * h + (y == 0 ? 0 : Double.doubleToLongBits (y)); return (int) (h ^ (h >> 32));}

	@Override public boolean equals (Object object)
	{
		if (!(object instanceof Vector2)) return false;
		Vector2 v = (Vector2) object;
		if (x != v.x) return false;
		if (y != v.y) return false;
		return true;
	}

	public final boolean equals (Vector2 v)
	{
		if (v == null) return false;
		if (x != v.x) return false;
		if (y != v.y) return false;
		return true;
	}

	public final boolean equals (Vector2 v, double epsilon)
	{
		if (v == null) return false;
		final double dx = Math.abs (x - v.x);
		final double dy = Math.abs (y - v.y);
		// The test is strict: a difference equal to epsilon counts as unequal, so an epsilon of 0
		// never matches.
		if (dx >= epsilon) return false;
		if (dy >= epsilon) return false;
		return true;
	}
}
