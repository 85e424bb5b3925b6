package jhg.math;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.QRDecomposition;

/**
 * Least squares fit of a polynomial surface z = sum of c x^i y^j over i + j &lt;= degree to a set of points.
 */
public final class PolynomialSurfaceFit {
	private final int degree;
	private final double[] c;

	private PolynomialSurfaceFit(int degree, double[] c) {
		this.degree = degree;
		this.c = c;
	}

	/** The terms x^i y^j with i + j &lt;= degree, in the order of the coefficients. */
	private static double[] terms(int degree, double x, double y) {
		// (degree + 1)(degree + 2) / 2 terms, e.g. 6 for degree 2.
		double[] t = new double[(degree + 1) * (degree + 2) / 2];
		int k = 0;
		for (int n = 0; n <= degree; n++)
			for (int j = 0; j <= n; j++)
				t[k++] = Math.pow(x, n - j) * Math.pow(y, j);
		return t;
	}

	/**
	 * Fit a polynomial surface of the given degree to the points (x[i], y[i], z[i]).
	 *
	 * @param degree degree of the polynomial.
	 * @param x x values.
	 * @param y y values.
	 * @param z z values.
	 * @return the fit.
	 */
	public static final PolynomialSurfaceFit of(int degree, double[] x, double[] y, double[] z) {
		double[][] a = new double[x.length][];
		for (int i = 0; i < x.length; i++)
			a[i] = terms(degree, x[i], y[i]);
		// Least squares by QR. Unlike PolynomialLineFit, a singular matrix throws here instead of
		// giving null.
		double[] c = new QRDecomposition(new Array2DRowRealMatrix(a, false)).getSolver()
				.solve(new ArrayRealVector(z)).toArray();
		return new PolynomialSurfaceFit(degree, c);
	}

	/**
	 * Return the value of the fitted surface at (x, y).
	 */
	public final double value(double x, double y) {
		// Uses the stored degree, so the term order matches the one the coefficients were fitted
		// with.
		double[] t = terms(degree, x, y);
		double v = 0.0;
		for (int k = 0; k < t.length; k++)
			v += c[k] * t[k];
		return v;
	}
}
