package jhg.math;

/**
 * Immutable 3D vector type
 */

public final class Vector3 implements Transformable3<Vector3>
{
	private final double x;
	private final double y;
	private final double z;

	public final double x() {return x;}
	public final double y() {return y;}
	public final double z() {return z;}

	public static final Vector3 ZERO = new Vector3 (0, 0, 0);
	public static final Vector3 X = new Vector3 (1, 0, 0);
	public static final Vector3 Y = new Vector3 (0, 1, 0);
	public static final Vector3 Z = new Vector3 (0, 0, 1);

	private Vector3 (double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Returns a vector with the specified x, y and z
	 */

	public static final Vector3 of (double x, double y, double z) {return new Vector3 (x, y, z);}

	/**
	 * Returns a vector where element[0] = x, element[1] = y and element[2] = z
	 */

	public static final Vector3 of (double[] a) {return new Vector3 (a[0], a[1], a[2]);}

	/**
	 * Returns a vector equal to the specified vector, which must have 3 elements (i.e. 3D)
	 */

	public static final Vector3 of (VectorN v)
	{
		if ((v == null) || (v.dimension() != 3)) throw new IllegalArgumentException();
		return new Vector3 (v.element (0), v.element (1), v.element (2));
	}

	/**
	 * Returns a vector orthogonal to the specified vector
	 */

	public static final Vector3 anOrthogonalOf (Vector3 v)
	{
		final double x = Math.abs (v.x());
		final double y = Math.abs (v.y());
		final double z = Math.abs (v.z());
		if (x + y + z <= 0) throw new IllegalArgumentException ("Orthogonal to zero vector");
		// Picks the axis along which v has the smallest absolute component, so the cross product
		// with v is far from zero. For example, v = (3, 1, 2) picks Y.
		final boolean xy = x < y, yz = y < z, zx = z < x;
		Vector3 p = null;
		if (xy && !zx) p = Vector3.of (1, 0, 0); else
		if (yz && !xy) p = Vector3.of (0, 1, 0); else
		p = Vector3.of (0, 0, 1);
		// The result has length 1 whatever the length of v is.
		return p.cross (v).normalised();
	}

	/**
	 * Returns the dimension, a copy of the elements and a single element of {@code this}
	 */

	public final int dimension() {return 3;}
	public final double[] elements() {double[] e = new double [3]; e[0] = x; e[1] = y; e[2] = z; return e;}
	public final double element (int i) {switch (i) {case 0: return x; case 1: return y; case 2: return z;} throw new IllegalArgumentException();}

	public final Vector3 plus (Vector3 v) {return of (x + v.x, y + v.y, z + v.z);}
	public final Vector3 minus (Vector3 v) {return of (x - v.x, y - v.y, z - v.z);}
	public final Vector3 multipliedBy (double s) {return of (x * s, y * s, z * s);}

	/**
	 * Returns {@code this} multiplied-by the specified matrix (on the right)
	 */

	public final Vector3 multipliedBy (Matrix33 m)
	{
		final double tx = m.m00() * x + m.m01() * y + m.m02() * z;
		final double ty = m.m10() * x + m.m11() * y + m.m12() * z;
		final double tz = m.m20() * x + m.m21() * y + m.m22() * z;
		return of (tx, ty, tz);
	}

	public final Vector3 negated() {return of (-x, -y, -z);}

	public final Vector3 normalised()
	{
		// A zero vector gives NaN elements, because 1 / 0 is Infinity and Infinity * 0 is NaN.
		final double s = 1 / Math.sqrt (x * x + y * y + z * z);
		return of (x * s, y * s, z * s);
	}

	public final double dot (Vector3 v) {return x * v.x + y * v.y + z * v.z;}
	public final Vector3 cross (Vector3 v) {return of (y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);}

	/**
	 * Returns the vector produced by rotating {@code this} vector by the specified quaternion rotation
	 */

	public final Vector3 rotate (Quaternion q)
	{
		final Quaternion qn = q.normalised();
		// q v q* rotates v only when q has unit length, so q is normalised first.
		final Quaternion t = qn.multipliedBy (Quaternion.of (this)).multipliedBy (qn.conjugate());
		return Vector3.of (t.x(), t.y(), t.z());
	}

	public final double lengthSquared() {return x * x + y * y + z * z;}
	public final double length() {return Math.sqrt (x * x + y * y + z * z);}

	public final double maxAbsElement()
	{
		double t = 0;
		t = Math.max (t, Math.abs (x));
		t = Math.max (t, Math.abs (y));
		t = Math.max (t, Math.abs (z));
		return t;
	}

	@Override public Vector3 transformedBy (Transform3 transform) {return transform.transform (this);}
	@Override public String toString() {return String.valueOf (x) + ", " + y + ", " + z;}
	public final String toString (String numberFormat) {return String.format (numberFormat, x) + ", " + String.format (numberFormat, y) + ", " + String.format (numberFormat, z);}
	/**
	 * Zero is mapped to 0 so that -0.0 and 0.0, which equals treats as the same, also hash the
	 * same.
	 */
	@Override public int hashCode() {long h = 1; h = 31 * h + (x == 0 ? 0 : Double.doubleToLongBits (x)); h = 31 * h + (y == 0 ? 0 : Double.doubleToLongBits (y)); h = 31 * h + (z == 0 ? 0 : Double.doubleToLongBits (z)); return (int) (h ^ (h >> 32));}

	@Override public boolean equals (Object object)
	{
		if (!(object instanceof Vector3)) return false;
		Vector3 v = (Vector3) object;
		if (x != v.x) return false;
		if (y != v.y) return false;
		if (z != v.z) return false;
		return true;
	}

	public boolean equals (Vector3 v)
	{
		if (v == null) return false;
		if (x != v.x) return false;
		if (y != v.y) return false;
		if (z != v.z) return false;
		return true;
	}

	public boolean equals (Vector3 v, double epsilon)
	{
		if (v == null) return false;
		final double dx = Math.abs (x - v.x);
		final double dy = Math.abs (y - v.y);
		final double dz = Math.abs (z - v.z);
		// A difference equal to epsilon fails. NaN elements pass this test, because comparisons
		// with NaN are false.
		if (dx >= epsilon) return false;
		if (dy >= epsilon) return false;
		if (dz >= epsilon) return false;
		return true;
	}
}
