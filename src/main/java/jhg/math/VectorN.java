package jhg.math;

/**
 * N-dimensional vector class (immutable)
 */

public class VectorN
{
	private final int n;
	private final double[] e;

	private VectorN (int length)
	{
		// Every VectorN has at least one element, and the factories rely on this.
		if (length < 1) throw new IllegalArgumentException();
		n = length;
		e = new double [n];
	}

	/**
	 * Returns a vector where {@code of(a)[i] == a[i]} and {@code of(a).dimension() == a.length}
	 */

	public static final VectorN of (double[] v)
	{
		if (v == null) throw new IllegalArgumentException();
		final int n = v.length;
		if (n < 1) throw new IllegalArgumentException();
		VectorN t = new VectorN (n);
		// Copies the array, so later changes to the caller's array do not alter this vector.
		for (int i=0; i<n; ++i) t.e[i] = v[i];
		return t;
	}

	/**
	 * Returns a vector with length 3 where v.element(0) == v.x(), ...(1) == ...y() and ...(2) == ...z()
	 */

	public static final VectorN of (Vector3 v)
	{
		VectorN t = new VectorN (3);
		t.e[0] = v.x();
		t.e[1] = v.y();
		t.e[2] = v.z();
		return t;
	}

	/**
	 * Returns the dimension (number of elements) of {@code this} vector
	 */

	public final int dimension() {return n;}
	
	/**
	 * Returns a copy of {@code this} vector's elements
	 */
	
	public double[] elements()
	{
		final double[] t = new double [n];
		for (int i=0; i<n; ++i) t[i] = e[i];
		return t;
	}

	/**
	 * Returns element i of {@code this}
	 */

	public final double element (int i) {return e[i];}

	/**
	 * Returns {@code this} plus {@code v}
	 */

	public final VectorN plus (VectorN v)
	{
		if ((v == null) || (v.n != n)) throw new IllegalArgumentException();
		final VectorN t = new VectorN (n);
		for (int i=0; i<n; ++i) t.e[i] = e[i] + v.e[i];
		return t;
	}

	/**
	 * Returns {@code this} minus {@code v}
	 */

	public final VectorN minus (VectorN v)
	{
		if ((v == null) || (v.n != n)) throw new IllegalArgumentException();
		final VectorN t = new VectorN (n);
		for (int i=0; i<n; ++i) t.e[i] = e[i] - v.e[i];
		return t;
	}

	/**
	 * Returns {@code this} scaled by the specified multiplier
	 */

	public final VectorN multipliedBy (double d)
	{
		final VectorN t = new VectorN (n);
		for (int i=0; i<n; ++i) t.e[i] = d * e[i];
		return t;
	}

	/**
	 * Returns {@code this} multiplied by the specified matrix (on the right)
	 */

	public final VectorN multipliedBy (MatrixMN a)
	{
		if (a == null) throw new IllegalArgumentException();
		final int am = a.rows();
		if (am != n) throw new IllegalArgumentException();
		final int an = a.columns();
		double[] t = new double [an];
		// Treats this vector as a row: the result has one element for each column of a, and a must
		// have n rows.
		for (int c=0; c<an; ++c)
		{
			double s = 0;
			for (int r=0; r<am; ++r)
				s += e[r] * a.element (r, c);
			t[c] = s;
		}
		return VectorN.of (t);
	}

	/**
	 * Returns {@code this} negated
	 */

	public final VectorN negated()
	{
		final VectorN t = new VectorN (n);
		for (int i=0; i<n; ++i) t.e[i] = -e[i];
		return t;
	}

	/**
	 * Returns a vector in the direction of {@code this} with length 1
	 */

	public final VectorN normalised()
	{
		double s = 0;
		for (int i=0; i<n; ++i) s += e[i] * e[i];
		// A zero vector gives NaN elements.
		s = 1 / Math.sqrt (s);

		final VectorN t = new VectorN (n);
		for (int i=0; i<n; ++i) t.e[i] = s * e[i];
		return t;
	}

	/**
	 * Returns the dot product of {@code this} and the specified vector
	 */

	public final double dot (VectorN v)
	{
		// The lengths are not checked. A shorter argument throws ArrayIndexOutOfBoundsException,
		// and a longer one has its extra elements ignored.
		double s = 0;
		for (int i=0; i<n; ++i)
			s += e[i] * v.e[i];
		return s;
	}

	/**
	 * Returns {@code this} length, squared
	 */

	public final double lengthSquared()
	{
		double s = 0;
		for (int i=0; i<n; ++i) s += e[i] * e[i];
		return s;
	}

	/**
	 * Returns {@code this} length
	 */

	public final double length() {return Math.sqrt (lengthSquared());}

	/**
	 * Returns the max absolute value of any of {@code this}'s elements
	 */

	public final double maxAbsElement()
	{
		double t = 0;
		for (int i=0; i<n; ++i) t = Math.max (t, Math.abs (e[i]));
		return t;
	}

	@Override public String toString() {return "VectorN[" + n + "]";}
	/**
	 * Maps -0.0 and 0.0 to the same hash, in line with equals.
	 */
	@Override public int hashCode() {long h = 1; for (int i=0; i<n; ++i) {final double v = e[i]; h = 31 * h + (v == 0 ? 0 : Double.doubleToLongBits (v));} return (int) (h ^ (h >> 32));}
	@Override public boolean equals (Object object) {return object instanceof VectorN ? equals ((VectorN) object) : false;}
	public boolean equals (VectorN a) {if (a == null) return false; if (n != a.n) return false; for (int i=0; i<n; ++i) if (e[i] != a.e[i]) return false; return true;}
	/**
	 * Vectors of different dimension are never equal, whatever epsilon is.
	 */
	public boolean equals (VectorN a, double epsilon) {if (a == null) return false; if (n != a.n) return false; for (int i=0; i<n; ++i) if (Math.abs (e[i] - a.e[i]) >= epsilon) return false; return true;}
}
