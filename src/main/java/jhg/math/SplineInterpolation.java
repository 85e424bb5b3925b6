package jhg.math;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;

/**
 * Natural cubic spline through tabulated data. The data are copied, so the caller may reuse its arrays.
 * Outside the table the end pieces are extrapolated.
 */
public final class SplineInterpolation extends BaseInterpolation {
	private final PolynomialFunction[] pieces;

	/**
	 * Spline through the points (x[i], y[i]), x in ascending or descending order.
	 *
	 * @param x x values.
	 * @param y y values.
	 */
	public SplineInterpolation(double[] x, double[] y) {
		super(x, y, 2);
		// SplineInterpolator needs at least 3 points with x strictly increasing, and throws
		// otherwise.
		pieces = new SplineInterpolator().interpolate(xx, yy).getPolynomials();
	}

	@Override
	protected final double rawInterpolate(int jlo, double x) {
		// Each piece is a polynomial in the offset from its left knot xx[jlo].
		return pieces[jlo].value(x - xx[jlo]);
	}
}
