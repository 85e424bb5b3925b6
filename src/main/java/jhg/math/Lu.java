package jhg.math;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;

/**
 * LU decomposition of a square matrix, for solving linear equations and inverting; a singular matrix throws
 * {@code org.apache.commons.math3.linear.SingularMatrixException} when used
 */

public final class Lu
{
	private final DecompositionSolver solver;

	/**
	 * Decomposes {@code a}, which is left unchanged
	 */

	public Lu (double[][] a) {solver = new LUDecomposition (MatrixUtils.createRealMatrix (a)).getSolver();}

	/**
	 * Returns x where a·x = b
	 */

	public final double[] solve (double[] b) {return solver.solve (new ArrayRealVector (b)).toArray();}

	/**
	 * Returns the inverse of a
	 */

	public final double[][] inverse() {return solver.getInverse().getData();}
}
