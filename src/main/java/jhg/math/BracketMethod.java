package jhg.math;

/**
 * Base of the one dimensional minimisers: holds a bracketing triplet ax, bx, cx, with bx between ax and cx
 * and f(bx) below both f(ax) and f(cx).
 */
public abstract class BracketMethod {
	protected double ax, bx, cx;

	/**
	 * Search downhill from the points a and b for a triplet that brackets a minimum of f.
	 *
	 * @param a first start point.
	 * @param b second start point.
	 * @param f the function.
	 */
	public final void bracket(double a, double b, ObjectiveFunction1D f) {
		final double GOLD = 1.618034, GLIMIT = 100.0, TINY = 1.0e-20;
		ax = a;
		bx = b;
		double fa = f.value(ax);
		double fb = f.value(bx);
		// Swap so that the search runs downhill from ax to bx.
		if (fb > fa) {
			double t = ax; ax = bx; bx = t;
			t = fa; fa = fb; fb = t;
		}
		// The first guess for cx steps on past bx by the golden ratio times the last step.
		cx = bx + GOLD * (bx - ax);
		double fc = f.value(cx);
		while (fb > fc) {
			// Parabolic extrapolation through ax, bx, cx, limited to GLIMIT times the last step.
			double r = (bx - ax) * (fb - fc);
			double q = (bx - cx) * (fb - fa);
			// TINY keeps the denominator nonzero when the three points lie on a line, and copySign
			// keeps its sign.
			double u = bx - ((bx - cx) * q - (bx - ax) * r) / (2.0 * Math.copySign(Math.max(Math.abs(q - r), TINY), q - r));
			double ulim = bx + GLIMIT * (cx - bx);
			double fu;
			// u lies between bx and cx.
			if ((bx - u) * (u - cx) > 0.0) {
				fu = f.value(u);
				if (fu < fc) {
					ax = bx;
					bx = u;
					// The bracket is now bx, u, cx.
					return;
				} else if (fu > fb) {
					cx = u;
					return;
				}
				u = cx + GOLD * (cx - bx);
				fu = f.value(u);
			} else if ((cx - u) * (u - ulim) > 0.0) {
				fu = f.value(u);
				if (fu < fc) {
					bx = cx; cx = u; u = cx + GOLD * (cx - bx);
					fb = fc; fc = fu; fu = f.value(u);
				}
			} else if ((u - ulim) * (ulim - cx) >= 0.0) {
				u = ulim;
				fu = f.value(u);
			} else {
				u = cx + GOLD * (cx - bx);
				fu = f.value(u);
			}
			ax = bx; bx = cx; cx = u;
			fa = fb; fb = fc; fc = fu;
		}
	}

	/**
	 * Find the minimum of f within the bracket.
	 *
	 * @param f the function.
	 * @return the location of the minimum.
	 */
	public abstract double minimize(ObjectiveFunction1D f);
}
