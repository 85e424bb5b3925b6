package jhg;

import jhg.math.ObjectiveFunctionND;

/**
 * A simple test function, a paraboloid with minimum value 8 at
 * x = 8/3, y = 7/3. Used for sanity checks on the optimizers.
 *
 */
class TestObjective implements ObjectiveFunctionND {
	
	@Override
	public double value(double[] params) {
		// The value is 8 plus two squares, and both are zero at x = 8/3, y = 7/3, for example 8/3
		// + 7/3 - 5 = 0.
		double x = params[0];
		double y = params[1];
		double t1 = x + y - 5.0;
		double t2 = 2 * x - y - 3.0;
		double v = t1 * t1 + t2 * t2 + 8.0;
		return v;
	}
}
