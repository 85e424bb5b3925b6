package jhg.math;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Singular value decomposition in the style of Numerical Recipes' svdcmp
 */

public final class Svd
{
	private Svd() {}

	/**
	 * Decomposes the m-by-n matrix {@code a} as U·diag(w)·Vᵀ: on return {@code a} holds U (m-by-n), {@code w} the n singular
	 * values (in decreasing order) and {@code v} holds V (n-by-n, orthogonal)
	 */

	public static final void svdcmp (double[][] a, double[] w, double[][] v)
	{
		final int m = a.length;
		// a needs at least one row.
		final int n = a[0].length;
		// Zero rows pad a matrix with fewer rows than columns to square, so U, w and V always have the full n columns.
		final double[][] s = new double [Math.max (m, n)][];
		// The rows of a are placed in s as they are.
		for (int i=0; i<s.length; ++i) s[i] = i < m ? a[i] : new double [n];
		final SingularValueDecomposition svd = new SingularValueDecomposition (MatrixUtils.createRealMatrix (s));
		final double[][] u = svd.getU().getData();
		// Only the first n columns, and only the original m rows, go back into a. Rows from the
		// padding are dropped.
		for (int i=0; i<m; ++i) System.arraycopy (u[i], 0, a[i], 0, n);
		// Singular values come in non-increasing order. w needs room for n.
		System.arraycopy (svd.getSingularValues(), 0, w, 0, n);
		final double[][] vv = svd.getV().getData();
		// v must already be n-by-n.
		for (int i=0; i<n; ++i) System.arraycopy (vv[i], 0, v[i], 0, n);
	}
}
