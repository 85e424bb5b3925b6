package jhg.math;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;

/**
 * M-by-N matrix class (immutable)
 */

public final class MatrixMN
{
	private final int m;
	private final int n;
	private final double[][] e;

	private MatrixMN (int rows, int columns)
	{
		m = rows;
		n = columns;
		// New arrays are zero-filled, which ofIdentity and ofDiagonal rely on for their
		// off-diagonal elements.
		e = new double [m][n];
	}

	/**
	 * Returns a matrix where {@code of(a).element(i, j) == a[i][j]}; the array is copied
	 */

	public static final MatrixMN of (double[][] a)
	{
		// The column count comes from a[0]. An empty array throws, a shorter later row throws, and
		// a longer one is cut to a[0].length.
		final MatrixMN t = new MatrixMN (a.length, a[0].length);
		// Copying keeps later changes to a out of this matrix.
		for (int i=0; i<t.m; ++i) for (int j=0; j<t.n; ++j) t.e[i][j] = a[i][j];
		return t;
	}

	/**
	 * Returns the n-by-n identity matrix
	 */

	public static final MatrixMN ofIdentity (int n)
	{
		final MatrixMN t = new MatrixMN (n, n);
		for (int i=0; i<n; ++i) t.e[i][i] = 1;
		return t;
	}

	/**
	 * Returns the square matrix with the specified diagonal and zeros elsewhere
	 */

	public static final MatrixMN ofDiagonal (double[] d)
	{
		final MatrixMN t = new MatrixMN (d.length, d.length);
		for (int i=0; i<d.length; ++i) t.e[i][i] = d[i];
		return t;
	}

	/**
	 * Returns the number of rows, the number of columns, an element and a copy of the elements of {@code this}
	 */

	public final int rows() {return m;}
	public final int columns() {return n;}
	/**
	 * The only bounds check is the array's own.
	 */
	public final double element (int i, int j) {return e[i][j];}
	/**
	 * of(e) copies, so the caller gets an array it may change freely.
	 */
	public final double[][] elements() {return of (e).e;}

	/**
	 * Returns the transpose of {@code this}
	 */

	public final MatrixMN transpose()
	{
		final MatrixMN t = new MatrixMN (n, m);
		for (int i=0; i<m; ++i) for (int j=0; j<n; ++j) t.e[j][i] = e[i][j];
		return t;
	}

	/**
	 * Returns {@code this} multiplied by the specified matrix (on the right)
	 */

	public final MatrixMN multipliedBy (MatrixMN a)
	{
		// Inner dimensions must match: (m x n)·(n x p) gives m x p.
		if (a.m != n) throw new IllegalArgumentException();
		final MatrixMN t = new MatrixMN (m, a.n);
		for (int i=0; i<m; ++i)
			for (int j=0; j<a.n; ++j)
			{
				double s = 0;
				for (int k=0; k<n; ++k) s += e[i][k] * a.e[k][j];
				t.e[i][j] = s;
			}
		return t;
	}

	/**
	 * Returns {@code this} multiplied by the specified column vector
	 */

	public final VectorN multipliedBy (VectorN v)
	{
		// The vector must have n elements, and the result has m.
		if (v.dimension() != n) throw new IllegalArgumentException();
		final double[] t = new double [m];
		for (int i=0; i<m; ++i)
		{
			double s = 0;
			for (int k=0; k<n; ++k) s += e[i][k] * v.element (k);
			t[i] = s;
		}
		return VectorN.of (t);
	}

	/**
	 * Returns {@code this} minus {@code a}
	 */

	public final MatrixMN minus (MatrixMN a)
	{
		// Both dimensions must match.
		if ((a.m != m) || (a.n != n)) throw new IllegalArgumentException();
		final MatrixMN t = new MatrixMN (m, n);
		for (int i=0; i<m; ++i) for (int j=0; j<n; ++j) t.e[i][j] = e[i][j] - a.e[i][j];
		return t;
	}

	/**
	 * Returns the inverse of {@code this} square matrix; a singular matrix throws
	 * {@code org.apache.commons.math3.linear.SingularMatrixException}
	 */

	public final MatrixMN inverse() {return of (new LUDecomposition (MatrixUtils.createRealMatrix (e)).getSolver().getInverse().getData());}

	/**
	 * Returns the determinant of {@code this} square matrix
	 */

	public final double determinant() {return new LUDecomposition (MatrixUtils.createRealMatrix (e)).getDeterminant();}

	/**
	 * Returns the max absolute value of any of {@code this}'s elements
	 */

	public final double maxAbsElement()
	{
		double t = 0;
		for (int i=0; i<m; ++i) for (int j=0; j<n; ++j) t = Math.max (t, Math.abs (e[i][j]));
		return t;
	}
}
