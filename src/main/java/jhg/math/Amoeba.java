package jhg.math;

import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;

/**
 * Nelder-Mead downhill simplex minimiser, needing only function values.
 */
public final class Amoeba {
	private static final int NMAX = 5000;
	private double fmin = Double.NaN;

	/**
	 * Return the function value at the minimum found by the last call of minimise.
	 */
	public final double minimumValue() {
		return fmin;
	}

	/**
	 * Return the point of the minimum of f. The start simplex is start and the points start + deltas[i] along each axis i.
	 *
	 * @param start start point (not changed).
	 * @param deltas start step along each axis.
	 * @param tolerance fractional tolerance on the function value.
	 * @param f the function.
	 * @return the minimising point.
	 * @throws ArithmeticException if the search needs more than 5000 evaluations.
	 */
	public final double[] minimise(double[] start, double[] deltas, double tolerance, ObjectiveFunctionND f) {
		try {
			// The absolute threshold of 1e-10 times tolerance lets the search stop near a minimum
			// value of zero, where the relative test alone may never pass.
			PointValuePair r = new SimplexOptimizer(tolerance, 1.0e-10 * tolerance).optimize(new MaxEval(NMAX),
					new ObjectiveFunction(f::value), GoalType.MINIMIZE, new InitialGuess(start), new NelderMeadSimplex(deltas));
			// Set only on success, so after a failed call this still holds the previous result, or
			// NaN if no call has succeeded.
			fmin = r.getValue();
			return r.getPoint();
		} catch (TooManyEvaluationsException e) {
			// Callers see only ArithmeticException; the library exception is not passed on as the
			// cause.
			throw new ArithmeticException("Amoeba: too many evaluations");
		}
	}
}
