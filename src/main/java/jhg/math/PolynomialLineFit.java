package jhg.math;

import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.QRDecomposition;

/**
 * Least squares fit of a polynomial y = c0 + c1 x + ... + cn x^n to a set of points.
 */
public final class PolynomialLineFit implements ObjectiveFunction1D {
	private final double[] c;
	private final double xMin, xMax;

	private PolynomialLineFit(double[] c, double xMin, double xMax) {
		this.c = c;
		this.xMin = xMin;
		this.xMax = xMax;
	}

	/**
	 * Fit a polynomial of the given degree to the points (x[i], y[i]).
	 *
	 * @param degree degree of the polynomial.
	 * @param x x values.
	 * @param y y values.
	 * @return the fit, or null if the points do not fix the polynomial.
	 */
	public static final PolynomialLineFit of(int degree, double[] x, double[] y) {
		// Vandermonde rows: 1, x, x^2, ..., x^degree.
		double[][] a = new double[x.length][degree + 1];
		// Infinite starts let the first point set both bounds.
		double xMin = Double.POSITIVE_INFINITY, xMax = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < x.length; i++) {
			a[i][0] = 1.0;
			for (int j = 1; j <= degree; j++)
				a[i][j] = a[i][j - 1] * x[i];
			xMin = Math.min(xMin, x[i]);
			xMax = Math.max(xMax, x[i]);
		}
		try {
			// QR gives the least-squares solution when there are more points than coefficients. A
			// singular matrix (fewer distinct x than degree + 1) throws SingularMatrixException, a
			// MathIllegalArgumentException, so the fit returns null.
			double[] c = new QRDecomposition(new Array2DRowRealMatrix(a, false)).getSolver()
					.solve(new ArrayRealVector(y)).toArray();
			return new PolynomialLineFit(c, xMin, xMax);
		} catch (MathIllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Return the value of the fitted polynomial at x.
	 */
	@Override
	public final double value(double x) {
		double v = 0.0;
		// Horner's rule, with c[0] as the constant term. For example c = {1, 2, 3} at x = 2 gives
		// (3 * 2 + 2) * 2 + 1 = 17.
		for (int j = c.length - 1; j >= 0; j--)
			v = v * x + c[j];
		return v;
	}

	/**
	 * Return the location of a minimum of the polynomial, searching downhill from the range of the fitted x values.
	 *
	 * @param tolerance fractional tolerance on the location.
	 * @return the location of the minimum.
	 */
	public final double minimise(double tolerance) {
		Golden g = new Golden(tolerance);
		g.bracket(xMin, xMax, this);
		return g.minimize(this);
	}
}
