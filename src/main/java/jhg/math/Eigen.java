/*
 * Runs Unsymmeig on a and copies out as many eigenvalues and eigenvectors as eigenValues has
 * slots.
 */
package jhg.math;

public class Eigen {
	private Eigen() {
	}
	
	// TODO: check return
	public static void eigenSystem(double[][] a, Complex[] eigenValues, double[][] eigenVectors) throws ArithmeticException {
		Unsymmeig s = new Unsymmeig(a, true, false);
		for (int i=0; i<eigenValues.length; i++) {
			eigenValues[i] = s.eigenValue(i);
			double[] ev = eigenVectors[i];
			// Rows that already exist are filled in place; null rows take the returned array.
			if (ev != null) {
				double[] sev = s.eigenVector(i);
				for (int j=0; j<eigenValues.length; j++)
					eigenVectors[i][j] = sev[j];
			}
			else
				eigenVectors[i] = s.eigenVector(i);
		}
	}
}
