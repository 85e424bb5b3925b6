package jhg.uc;

/**
 * A functional interface to a one parameter function of a double which
 * returns a double. A lambda expression can be used to implement the function.
 */
@FunctionalInterface
public interface DoubleFunction
{
	/**
	 * Applies the function to the parameter
	 */
	double apply(double t);
}
