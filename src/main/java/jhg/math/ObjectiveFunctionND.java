package jhg.math;

/**
 * A function of several variables, to be minimised by {@link Amoeba} or {@link Powell}.
 */
public interface ObjectiveFunctionND {
	/**
	 * Return the value of the function at the given point.
	 *
	 * @param x the point.
	 * @return the function value.
	 */
	double value(double[] x);
}
