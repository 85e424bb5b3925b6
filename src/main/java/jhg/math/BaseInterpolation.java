/*
 * Keeps a copy of tabulated (x, y) data ordered by rising x. For each interpolate call it finds
 * the start of an mm-point window around x and passes that index to the subclass's rawInterpolate.
 * The last bracket is kept in jsav: when successive lookups land close together, the next search
 * steps outward from it rather than bisecting the whole table.
 */
package jhg.math;

/**
 * Abstract super class for interpolating / extrapolating tabulated data using function or polynomial evaluations. 
 */
public abstract class BaseInterpolation {
	protected double[] xx, yy;
	protected final int n, mm;
	private final int dj;
	private int jsav = 0;
	private boolean cor = false;

	protected BaseInterpolation(double[] x, double[] y, int m) {
		int i;
		n = x.length;
		if (n != y.length)
			throw new IllegalArgumentException("BaseInterpolation");
		xx = new double[n];
		yy = new double[n];
		// Only the end points decide the order, so a table whose last x is below its first is
		// copied reversed and xx rises.
		if (x[n - 1] >= x[0])
			for (i = 0; i < n; i++) {
				xx[i] = x[i];
				yy[i] = y[i];
			}
		else {
			for (int k = 0, j = n - 1; k < n; k++, j--) {
				xx[k] = x[j];
				yy[k] = y[j];
			}
		}
		mm = m;
		// mm points are used per interpolation, so mm must lie between 2 and n; empty arrays fail
		// earlier, at x[n - 1].
		if (n < 2 || mm < 2 || mm > n)
			throw new ArithmeticException("BaseInterpolation");
		// n is at least 2 here, so the power is at least 1 and dj is 1.
		dj = Math.min(1, (int) Math.pow(n, 0.25));
	}
	
	private int locate(double x) {
		int ju, jm, jl;
		jl = 0;
		ju = n - 1;
		while (ju - jl > 1) {
			jm = (ju + jl) >> 1;
			if (x >= xx[jm])
				jl = jm;
			else
				ju = jm;
		}
		cor = Math.abs(jl - jsav) <= dj;
		jsav = jl;
		// Centres the window on the bracket and clamps it inside the table: with n = 10 and mm =
		// 4, jl = 5 gives 4 (xx[4..7]) and jl = 8 gives min(6, 7) = 6.
		return Math.max(0, Math.min(n - mm, jl - ((mm - 2) >> 1)));
	}
	
	private int hunt(double x) {
		int ju, jm, jl;
		int inc = 1;
		if (jsav < 0 || jsav > n - 1) {
			jl = 0;
			ju = n - 1;
		} else {
			jl = jsav;
			if (x >= xx[jl]) {
				while (true) {
					ju = jl + inc;
					if (ju >= n - 1) {
						ju = n - 1;
						break;
					} else if (x < xx[ju])
						break;
					else {
						jl = ju;
						// The step doubles (1, 2, 4, ...) until x is bracketed; the bisection
						// below then narrows the bracket.
						inc += inc;
					}
				}
			} else {
				ju = jl;
				while (true) {
					jl = jl - inc;
					if (jl <= 0) {
						jl = 0;
						break;
					} else if (x >= xx[jl])
						break;
					else {
						ju = jl;
						inc += inc;
					}
				}
			}
		}
		while (ju - jl > 1) {
			jm = (ju + jl) >> 1;
			if (x >= xx[jm])
				jl = jm;
			else
				ju = jm;
		}
		cor = Math.abs(jl - jsav) <= dj;
		jsav = jl;
		return Math.max(0, Math.min(n - mm, jl - ((mm - 2) >> 1)));
	}

	/**
	 * Return an interpolated value, based on y(x) for the tabulated data given
	 * in the constructor, and the given x value.
	 * 
	 * @param x the x value to evaluate
	 * @return y
	 */
	public double interpolate(double x) {
		int jlo = cor ? hunt(x) : locate(x);

		return rawInterpolate(jlo, x);
	}
	
	protected abstract double rawInterpolate(int jlo, double x);
}
