package jhg.math;

import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.univariate.BracketFinder;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;
import org.apache.commons.math3.optim.univariate.UnivariatePointValuePair;

/**
 * Powell's direction set minimiser, needing only function values. The line minimisations are done by Brent's method.
 */
public final class Powell {
	/**
	 * Passing this count throws. That allows ITMAX + 1 sweeps in all.
	 */
	private static final int ITMAX = 200;
	private final ObjectiveFunctionND f;
	private final double ftol;

	/**
	 * Minimiser of f with the default fractional tolerance 3e-8 on the function value.
	 */
	public Powell(ObjectiveFunctionND f) {
		this(f, 3.0e-8);
	}

	/**
	 * Minimiser of f with the given fractional tolerance on the function value.
	 */
	public Powell(ObjectiveFunctionND f, double tolerance) {
		this.f = f;
		this.ftol = tolerance;
	}

	/**
	 * Return the point of the minimum, starting the search from start (which is not changed).
	 *
	 * @param start start point.
	 * @return the minimising point.
	 * @throws ArithmeticException if the search does not converge.
	 */
	public final double[] minimise(double[] start) {
		int n = start.length;
		// p is the working point. pt holds the point at the start of each sweep.
		double[] p = start.clone();
		double[] pt = start.clone();
		// The search starts from the unit directions.
		double[][] xi = new double[n][n];
		for (int i = 0; i < n; i++)
			xi[i][i] = 1.0;
		double fret = f.value(p);
		for (int iter = 0;; iter++) {
			double fp = fret;
			int ibig = 0;
			double del = 0.0;
			for (int i = 0; i < n; i++) {
				double fptt = fret;
				// Moves p and rescales xi[i] in place.
				fret = lineMinimise(p, xi[i]);
				// Records the direction that gave the largest single decrease.
				if (fptt - fret > del) {
					del = fptt - fret;
					ibig = i;
				}
			}
			// A relative test on the function value. The tiny absolute term lets it stop when the
			// minimum value is 0.
			if (2.0 * (fp - fret) <= ftol * (Math.abs(fp) + Math.abs(fret)) + 1.0e-25)
				return p;
			if (iter == ITMAX)
				throw new ArithmeticException("Powell: too many iterations");
			double[] ptt = new double[n];
			double[] xit = new double[n];
			for (int j = 0; j < n; j++) {
				// ptt extrapolates the sweep's displacement to 2p - pt. xit is the sweep's net
				// direction, p - pt.
				ptt[j] = 2.0 * p[j] - pt[j];
				xit[j] = p[j] - pt[j];
				pt[j] = p[j];
			}
			double fptt = f.value(ptt);
			// A new direction is tried only if the extrapolated point is lower.
			if (fptt < fp) {
				// Replace the direction of largest decrease by the average direction of this iteration.
				double t = 2.0 * (fp - 2.0 * fret + fptt) * (fp - fret - del) * (fp - fret - del) - del * (fp - fptt) * (fp - fptt);
				if (t < 0.0) {
					fret = lineMinimise(p, xit);
					// The largest-decrease direction is dropped. The last one moves into its slot
					// and the new one goes last, so there are always n directions.
					xi[ibig] = xi[n - 1];
					xi[n - 1] = xit;
				}
			}
		}
	}

	/** Move p to the minimum along direction d, scale d to the step taken, and return the minimum value. */
	private double lineMinimise(double[] p, double[] d) {
		int n = p.length;
		double[] q = new double[n];
		// q is one buffer reused by every evaluation.
		UnivariateObjectiveFunction g = new UnivariateObjectiveFunction(a -> {
			for (int j = 0; j < n; j++)
				q[j] = p[j] + a * d[j];
			return f.value(q);
		});
		BracketFinder b = new BracketFinder();
		// Brackets from a = 0 (p itself) and a = 1 (one full step along d).
		b.search(g.getObjectiveFunction(), GoalType.MINIMIZE, 0.0, 1.0);
		// Fractional tolerance 3e-8 and absolute tolerance 1e-14 on the step a. The evaluation
		// count is unlimited.
		UnivariatePointValuePair m = new BrentOptimizer(3.0e-8, 1.0e-14).optimize(new MaxEval(Integer.MAX_VALUE), g,
				GoalType.MINIMIZE, new SearchInterval(b.getLo(), b.getHi(), b.getMid()));
		for (int j = 0; j < n; j++) {
			// d becomes the actual displacement, so later sweeps step at the scale found here.
			d[j] *= m.getPoint();
			p[j] += d[j];
		}
		return m.getValue();
	}
}
