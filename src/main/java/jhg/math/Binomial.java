package jhg.math;

/**
 * Binomial coefficient utility class.<br>
 * 
 * <h4>(n k) binomial coefficients</h4>
 * The binomial coefficient function can be used with k &le; n to calculate
 * binomial coefficients using:
 * <pre>
 * int coeff = Binomial.coefficient(n, k);
 * </pre>
 */
public class Binomial {
	// TODO implement integer overflows?
	
	/**
	 * Return the binomial coefficient of n and k<br>
	 * i.e. n choose k
	 * 
	 * @param n total number of objects
	 * @param k number to choose
	 * @return integer result (15     choose  2 = 105)
	 */
	public static int coefficient(int n, int k) {
		if (n < 0 || k < 0 || k > n) throw new IllegalArgumentException();
		if (k == 0 || k == n) return 1;

		// The running product is kept as a double because after step i it equals C(n, i), an
		// integer, and rounding at the end removes drift. For example, n=5 and k=2 gives 5 then
		// 10.
		double c = 1;
		for (int i = 1; i <= k; ++i)
			c = (n + 1 - i) * c / i;

		return (int)Math.round(c);
	}
}
