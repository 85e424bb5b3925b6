package jhg.math;

import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Cholesky decomposition of a symmetric positive definite matrix, in the style of Numerical Recipes' choldc and cholsl
 */

public final class Cholesky
{
	private Cholesky() {}

	/**
	 * Decomposes {@code a} as L·Lᵀ, reading only its upper triangle: on return the part of {@code a} below the diagonal holds
	 * L below its diagonal and {@code p} holds the diagonal of L. Returns {@code false}, leaving {@code a} unchanged, if
	 * {@code a} is not positive definite
	 */

	public static final boolean decompose (double[][] a, double[] p)
	{
		final RealMatrix l;
		try
		{
			final RealMatrix m = MatrixUtils.createRealMatrix (a);
			// Copy the upper triangle into the lower, so whatever the lower triangle held, such as
			// L from an earlier call, is ignored.
			for (int i=0; i<a.length; ++i) for (int j=0; j<i; ++j) m.setEntry (i, j, a[j][i]);
			// A symmetry threshold is needed here, but m is already symmetric. With an absolute
			// positivity threshold of 0, only a diagonal pivot that is not positive is rejected.
			l = new CholeskyDecomposition (m, CholeskyDecomposition.DEFAULT_RELATIVE_SYMMETRY_THRESHOLD, 0).getL();
		}
		catch (MathIllegalArgumentException e)
		{
			return false;
		}
		// a is written only after the decomposition succeeds, so a false return leaves it
		// unchanged.
		for (int i=0; i<a.length; ++i)
		{
			for (int j=0; j<i; ++j) a[i][j] = l.getEntry (i, j);
			p[i] = l.getEntry (i, i);
		}
		return true;
	}

	/**
	 * Solves A·x = b, with {@code a} and {@code p} as left by {@link #decompose}; {@code b} is unchanged
	 */

	public static final void backSubstitute (double[][] a, double[] p, double[] b, double[] x)
	{
		final int n = a.length;
		// L·y = b, then Lᵀ·x = y.
		for (int i=0; i<n; ++i)
		{
			double s = b[i];
			for (int k=0; k<i; ++k) s -= a[i][k] * x[k];
			x[i] = s / p[i];
		}
		for (int i=n-1; i>=0; --i)
		{
			double s = x[i];
			// Lᵀ[i][k] is L[k][i], read from the lower triangle of a.
			for (int k=i+1; k<n; ++k) s -= a[k][i] * x[k];
			x[i] = s / p[i];
		}
	}
}
