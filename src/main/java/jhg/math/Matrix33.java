package jhg.math;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Immutable 3x3 matrix type; mRC is the element in row R, column C.
 * <p>Rotations are active and right-handed: {@code zRotation (a)} turns x towards y for a positive angle a.
 */

public final class Matrix33
{
	private final double m00, m01, m02;
	private final double m10, m11, m12;
	private final double m20, m21, m22;

	public final double m00() {return m00;}
	public final double m01() {return m01;}
	public final double m02() {return m02;}
	public final double m10() {return m10;}
	public final double m11() {return m11;}
	public final double m12() {return m12;}
	public final double m20() {return m20;}
	public final double m21() {return m21;}
	public final double m22() {return m22;}

	public static final Matrix33 IDENTITY = new Matrix33 (1, 0, 0, 0, 1, 0, 0, 0, 1);

	private Matrix33 (double m00, double m01, double m02, double m10, double m11, double m12, double m20, double m21, double m22)
	{
		this.m00 = m00; this.m01 = m01; this.m02 = m02;
		this.m10 = m10; this.m11 = m11; this.m12 = m12;
		this.m20 = m20; this.m21 = m21; this.m22 = m22;
	}

	/**
	 * Returns a matrix with the specified elements, given row by row
	 */

	public static final Matrix33 of (double m00, double m01, double m02, double m10, double m11, double m12, double m20, double m21, double m22)
	{
		return new Matrix33 (m00, m01, m02, m10, m11, m12, m20, m21, m22);
	}

	/**
	 * Returns a matrix where element (r, c) = a[r][c]
	 */

	public static final Matrix33 of (double[][] a) {return of (a[0][0], a[0][1], a[0][2], a[1][0], a[1][1], a[1][2], a[2][0], a[2][1], a[2][2]);}

	/**
	 * Returns a matrix equal to the specified matrix, which must be 3x3
	 */

	public static final Matrix33 of (MatrixMN m) {return of (m.elements());}

	/**
	 * Returns the rotation matrix of the specified quaternion (which need not have unit length)
	 */

	public static final Matrix33 of (Quaternion q)
	{
		final double w = q.w(), x = q.x(), y = q.y(), z = q.z();
		// Dividing by the squared length means a quaternion of any length gives the same rotation.
		// Example: w=0, x=0, y=0, z=1 gives s = 2 and the diagonal (-1, -1, 1), a half turn about
		// z.
		final double s = 2 / (w * w + x * x + y * y + z * z);
		return of (
			1 - s * (y * y + z * z), s * (x * y - w * z), s * (x * z + w * y),
			s * (x * y + w * z), 1 - s * (x * x + z * z), s * (y * z - w * x),
			s * (x * z - w * y), s * (y * z + w * x), 1 - s * (x * x + y * y));
	}

	/**
	 * The vectors become rows here and columns in ofColumns.
	 */
	public static final Matrix33 ofRows (Vector3 r0, Vector3 r1, Vector3 r2) {return of (r0.x(), r0.y(), r0.z(), r1.x(), r1.y(), r1.z(), r2.x(), r2.y(), r2.z());}
	public static final Matrix33 ofColumns (Vector3 c0, Vector3 c1, Vector3 c2) {return of (c0.x(), c1.x(), c2.x(), c0.y(), c1.y(), c2.y(), c0.z(), c1.z(), c2.z());}

	/**
	 * Returns the rotation nearest to the matrix with the specified elements (given row by row), e.g. to remove rounding of elements read from a file
	 */

	public static final Matrix33 ofRotation (double m00, double m01, double m02, double m10, double m11, double m12, double m20, double m21, double m22)
	{
		return of (m00, m01, m02, m10, m11, m12, m20, m21, m22).toRotation();
	}

	/**
	 * Returns the rotation nearest to the matrix where element (r, c) = a[r][c]
	 */

	public static final Matrix33 ofRotation (double[][] a) {return of (a).toRotation();}

	/**
	 * Returns the rotation nearest to the matrix with the specified rows
	 */

	public static final Matrix33 ofRotationRows (Vector3 r0, Vector3 r1, Vector3 r2) {return ofRows (r0, r1, r2).toRotation();}

	/**
	 * Returns the rotation by the specified angle (radians) about the x, y or z axis
	 */

	public static final Matrix33 xRotation (double angle)
	{
		final double c = Math.cos (angle), s = Math.sin (angle);
		// Turns y towards z for a positive angle.
		return of (1, 0, 0, 0, c, -s, 0, s, c);
	}

	public static final Matrix33 yRotation (double angle)
	{
		final double c = Math.cos (angle), s = Math.sin (angle);
		// +s sits in m02 and -s in m20, so a positive angle turns z towards x.
		return of (c, 0, s, 0, 1, 0, -s, 0, c);
	}

	public static final Matrix33 zRotation (double angle)
	{
		final double c = Math.cos (angle), s = Math.sin (angle);
		return of (c, -s, 0, s, c, 0, 0, 0, 1);
	}

	/**
	 * Returns the rotation by the specified angle (radians) about the specified axis (which need not have unit length)
	 */

	public static final Matrix33 axisRotation (Vector3 axis, double angle)
	{
		final Vector3 a = axis.normalised();
		final double x = a.x(), y = a.y(), z = a.z();
		// t = 1 - cos is the weight of the a·aᵀ term in the axis-angle form.
		final double c = Math.cos (angle), s = Math.sin (angle), t = 1 - c;
		return of (
			t * x * x + c, t * x * y - s * z, t * x * z + s * y,
			t * x * y + s * z, t * y * y + c, t * y * z - s * x,
			t * x * z - s * y, t * y * z + s * x, t * z * z + c);
	}

	/**
	 * Returns the uniform scaling matrix with the specified factor
	 */

	public static final Matrix33 scale (double s) {return of (s, 0, 0, 0, s, 0, 0, 0, s);}

	/**
	 * Returns the matrix that reflects about the plane through the origin with the specified normal (which need not have unit length)
	 */

	public static final Matrix33 reflection (Vector3 normal)
	{
		final Vector3 n = normal.normalised();
		final double x = n.x(), y = n.y(), z = n.z();
		// This is I - 2nnᵀ. Example: normal (0, 0, 5) gives the diagonal (1, 1, -1).
		return of (
			1 - 2 * x * x, -2 * x * y, -2 * x * z,
			-2 * x * y, 1 - 2 * y * y, -2 * y * z,
			-2 * x * z, -2 * y * z, 1 - 2 * z * z);
	}

	/**
	 * Returns a copy of the elements (as [row][column]), a single element and a column of {@code this}
	 */

	public final double[][] elements() {return new double[][] {{m00, m01, m02}, {m10, m11, m12}, {m20, m21, m22}};}
	/**
	 * Builds a full copy of the elements on each call.
	 */
	public final double element (int row, int column) {return elements()[row][column];}

	public final Vector3 column (int i)
	{
		switch (i) {case 0: return Vector3.of (m00, m10, m20); case 1: return Vector3.of (m01, m11, m21); case 2: return Vector3.of (m02, m12, m22);}
		// Any index other than 0, 1 or 2 throws.
		throw new IllegalArgumentException();
	}

	public final Matrix33 minus (Matrix33 m) {return of (m00 - m.m00, m01 - m.m01, m02 - m.m02, m10 - m.m10, m11 - m.m11, m12 - m.m12, m20 - m.m20, m21 - m.m21, m22 - m.m22);}

	/**
	 * Returns {@code this} multiplied by the specified matrix on the right, i.e. {@code this * m}
	 */

	public final Matrix33 multipliedBy (Matrix33 m)
	{
		return of (
			m00 * m.m00 + m01 * m.m10 + m02 * m.m20, m00 * m.m01 + m01 * m.m11 + m02 * m.m21, m00 * m.m02 + m01 * m.m12 + m02 * m.m22,
			m10 * m.m00 + m11 * m.m10 + m12 * m.m20, m10 * m.m01 + m11 * m.m11 + m12 * m.m21, m10 * m.m02 + m11 * m.m12 + m12 * m.m22,
			m20 * m.m00 + m21 * m.m10 + m22 * m.m20, m20 * m.m01 + m21 * m.m11 + m22 * m.m21, m20 * m.m02 + m21 * m.m12 + m22 * m.m22);
	}

	/**
	 * Returns {@code this * v}
	 */

	public final Vector3 multipliedBy (Vector3 v) {return v.multipliedBy (this);}

	/**
	 * Returns {@code this * p}, treating the point as its position vector
	 */

	public final Point3 multipliedBy (Point3 p) {return Point3.ORIGIN.plus (multipliedBy (p.minus (Point3.ORIGIN)));}

	public final Matrix33 transpose() {return of (m00, m10, m20, m01, m11, m21, m02, m12, m22);}

	public final double determinant()
	{
		// Cofactor expansion along the first row.
		return m00 * (m11 * m22 - m12 * m21) - m01 * (m10 * m22 - m12 * m20) + m02 * (m10 * m21 - m11 * m20);
	}

	/**
	 * Returns the inverse; a singular matrix gives infinite or NaN elements
	 */

	public final Matrix33 inverse()
	{
		// The adjugate times 1/determinant. A zero determinant makes d infinite.
		final double d = 1 / determinant();
		return of (
			(m11 * m22 - m12 * m21) * d, (m02 * m21 - m01 * m22) * d, (m01 * m12 - m02 * m11) * d,
			(m12 * m20 - m10 * m22) * d, (m00 * m22 - m02 * m20) * d, (m02 * m10 - m00 * m12) * d,
			(m10 * m21 - m11 * m20) * d, (m01 * m20 - m00 * m21) * d, (m00 * m11 - m01 * m10) * d);
	}

	/**
	 * Returns {@code true} if {@code this} is a proper rotation (orthonormal with determinant +1) to within 1e-8 in each element
	 */

	public final boolean isRotation()
	{
		return multipliedBy (transpose()).equals (IDENTITY, 1e-8) && Math.abs (determinant() - 1) < 1e-8;
	}

	/**
	 * Returns the proper rotation nearest to {@code this} (in the least-squares sense), found from the singular value decomposition
	 */

	public final Matrix33 toRotation()
	{
		final SingularValueDecomposition svd = new SingularValueDecomposition (MatrixUtils.createRealMatrix (elements()));
		final RealMatrix u = svd.getU();
		final RealMatrix vt = svd.getVT();
		// When U V^T is a reflection, flipping the smallest singular direction gives the nearest proper rotation.
		final double s = of (u.multiply (vt).getData()).determinant() < 0 ? -1 : 1;
		// The SVD lists singular values in non-increasing order, so the third one is the smallest
		// and is the one flipped. The result is U·diag(1, 1, s)·Vᵀ.
		return of (u.multiply (MatrixUtils.createRealDiagonalMatrix (new double[] {1, 1, s})).multiply (vt).getData());
	}

	/**
	 * Returns {@code this} as a rotation: the nearest proper rotation, which is {@code this} itself to within rounding when it already is one
	 */

	public final Matrix33 asRotation() {return toRotation();}

	/**
	 * Returns the unit axis of the rotation {@code this}, directed so that the rotation turns by an angle from 0 to PI about it (right-handed).
	 * The identity has no axis and gives NaN elements.
	 */

	public final Vector3 rotationAxis()
	{
		// R + R^T - (trace - 1) I = 2 (1 - cos a) n n^T; its largest column is parallel to n for any angle.
		final double t = m00 + m11 + m22 - 1;
		// t = trace - 1 = 2 cos a. Example: zRotation (PI/2) gives t = 0, zero columns c0 and c1,
		// and c2 = (0, 0, 2).
		final Vector3 c0 = Vector3.of (2 * m00 - t, m10 + m01, m20 + m02);
		final Vector3 c1 = Vector3.of (m01 + m10, 2 * m11 - t, m21 + m12);
		final Vector3 c2 = Vector3.of (m02 + m20, m12 + m21, 2 * m22 - t);
		// The longest column is used so that a column near zero never sets the direction.
		Vector3 n = c0;
		if (c1.lengthSquared() > n.lengthSquared()) n = c1;
		if (c2.lengthSquared() > n.lengthSquared()) n = c2;
		// The antisymmetric part is 2 sin a [n]x, which sets the sign.
		final Vector3 s = Vector3.of (m21 - m12, m02 - m20, m10 - m01);
		// At an angle of PI, s is zero, so the sign of n is left as chosen. In the zRotation
		// (PI/2) example, s = (0, 0, 2), so the axis is (0, 0, 1).
		return (s.dot (n) < 0 ? n.negated() : n).normalised();
	}

	public final double maxAbsElement()
	{
		// Math.max returns NaN if either argument is NaN, so any NaN element gives NaN, and equals
		// with epsilon then returns false.
		double t = 0;
		for (double[] row : elements())
			for (double e : row)
				t = Math.max (t, Math.abs (e));
		return t;
	}

	/**
	 * Uses Double's default formatting, and each row ends with a newline.
	 */
	@Override public String toString() {return m00 + ", " + m01 + ", " + m02 + "\n" + m10 + ", " + m11 + ", " + m12 + "\n" + m20 + ", " + m21 + ", " + m22 + "\n";}

	public final String toString (String numberFormat)
	{
		final StringBuilder s = new StringBuilder();
		for (double[] row : elements())
			s.append (String.format (numberFormat, row[0])).append (", ").append (String.format (numberFormat, row[1])).append (", ").append (String.format (numberFormat, row[2])).append ("\n");
		return s.toString();
	}

	/**
	 * Zero is mapped to 0 so that -0.0 and 0.0, which equals treats as the same, also hash the same.
	 */
	@Override public int hashCode()
	{
		long h = 1;
		for (double[] row : elements())
			for (double e : row)
				h = 31 * h + (e == 0 ? 0 : Double.doubleToLongBits (e));
		return (int) (h ^ (h >> 32));
	}

	public final boolean equals (Matrix33 m)
	{
		if (m == null) return false;
		// Exact comparison: a NaN element makes this false, even against the same matrix.
		return m00 == m.m00 && m01 == m.m01 && m02 == m.m02 && m10 == m.m10 && m11 == m.m11 && m12 == m.m12 && m20 == m.m20 && m21 == m.m21 && m22 == m.m22;
	}

	/**
	 * Returns {@code true} if every element differs from that of {@code m} by less than epsilon
	 */

	public final boolean equals (Matrix33 m, double epsilon)
	{
		if (m == null) return false;
		// The comparison is strict, so an epsilon of 0 never gives true.
		return minus (m).maxAbsElement() < epsilon;
	}
}
