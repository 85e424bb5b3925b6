package jhg.math;

/**
 * A function of one variable, to be minimised by a {@link BracketMethod}.
 */
public interface ObjectiveFunction1D {
	/**
	 * Return the value of the function at x.
	 *
	 * @param x the argument.
	 * @return the function value.
	 */
	double value(double x);
}
