package jhg.math;

import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;

/**
 * Eigenvalues and eigenvectors of a real (not necessarily symmetric) square matrix
 */

public final class Unsymmeig
{
	private final EigenDecomposition decomposition;

	/**
	 * Decomposes {@code a}, which is left unchanged. The eigenvectors are always found, whatever {@code yesVectors} is, and
	 * {@code a} need not be in Hessenberg form, whatever {@code hessenberg} is
	 */

	public Unsymmeig (double[][] a, boolean yesVectors, boolean hessenberg) {decomposition = new EigenDecomposition (MatrixUtils.createRealMatrix (a));}

	/**
	 * Returns eigenvalue i; a complex conjugate pair is held at adjacent indices
	 */

	public final Complex eigenValue (int i) {return Complex.of (decomposition.getRealEigenvalue (i), decomposition.getImagEigenvalue (i));}

	/**
	 * Returns the eigenvector of eigenvalue i; for a complex pair at i and i+1, vector i holds the real part and vector i+1 the
	 * imaginary part of the eigenvector of eigenvalue i
	 */

	public final double[] eigenVector (int i) {return decomposition.getEigenvector (i).toArray();}
}
