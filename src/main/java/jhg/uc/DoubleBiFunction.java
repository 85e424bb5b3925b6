package jhg.uc;

/**
 * A functional interface to a two parameter function of doubles which returns
 * a double. A lambda expression can be used to implement the function.
 */
@FunctionalInterface
public interface DoubleBiFunction
{
	/**
	 * Applies the function to the parameters
	 */
	double apply(double t, double u);
}
