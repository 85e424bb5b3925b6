package jhg.uc;

/**
 * A function to smooth the point spread function.
 * <p>
 * Use static methods {@link #tukey} and {@link #none} to instantiate an apodisation function
 * as required.
 * </p><p>
 * Each smoothing function creates a symmetic smoothing function by tapering the drop throughout
 * the sampling interval.
 * </p>
 *
 */
public abstract class ApodisationFunction implements DoubleFunction {

	/**
	 * Prints the Tukey function with rollOffSize 0.2 over -2 to 2 in steps of 0.01, so the folding
	 * and taper can be plotted.
	 */
	public static void main(String[] ignored) {
		DoubleFunction f = tukey(0.2);
		for (int i = -200; i <= 200; i++) {
			double x = i * 0.01;
			double y = f.apply(x);
			System.out.print(String.format("%g\t%g%n", x, y));
		}
	}

	/**
	 * Return the value of the function for x in the range 0 to 0.5.
	 */
	protected abstract double value(double x);

	/**
	 * Implement DoubleFunction.apply by folding that function about zero and k+0.5 for all
	 * integer k; folding about zero just inverts negative arguments to positive ones.
	 * <p>
	 * Then it calls the subclass-specific {@link #value} member function.
	 * </p>
	 */
	@Override
	public double apply(double x) {
		// Folding makes the function even and of period 1, so value only ever sees arguments in 0
		// to 0.5; for example 1.7 becomes 0.7 and then 0.3.
		double y = Math.abs(x);
		y -= (int) y;
		if (y > 0.5)  {
			y = 1.0 - y;
		}
		return value(y);
	}

	/**
	 * Return  tukey apodisation function (a hybrid between cosine bell and top hat).
	 *
	 * @param rollOffSize the fraction of the sampling interval over which roll off is to take place. 0.5 is the largest useful
	 * value and corresponds to the whole sampling interval.
	 */
	public static DoubleFunction tukey(double rollOffSize)  {
		return new TukeyApodisationFunction(rollOffSize);
	}

	private static class TukeyApodisationFunction extends ApodisationFunction {

		/**
		 * the fraction of the sampling interval over which roll off is to take place. 0.5 is the largest useful
		 * value corresponds to the whole sampling interval.
		 */
		private double rollOffSize;

		private TukeyApodisationFunction(double rollOffSize) {
			this.rollOffSize = rollOffSize;
		}

		@Override
		public double value(double x) {
			// With rollOffSize 0.2 the taper starts at x = 0.3; at x = 0.5, a equals rollOffSize,
			// so the cosine term gives 0. A rollOffSize of zero makes a / rollOffSize infinite or
			// NaN.
			double a = x - (0.5 - rollOffSize);
			return a < 0.0 ? 1.0 : 0.5 * (1.0 + Math.cos(Math.PI * a / rollOffSize));
		}
	}

	/**
	 * Returns an apodisation function that is 1 everywhere.
	 */
	public static DoubleFunction none() {
		return new NoApodisationFunction();
	}

	private static class NoApodisationFunction extends ApodisationFunction {
		@Override
		public double value(double x) {
			return 1.0;
		}
	}

}
