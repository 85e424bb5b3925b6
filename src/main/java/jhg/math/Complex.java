package jhg.math;

/**
 * Complex number.<br>
 * 
 * TODO: Use optimised algorithm for multiply and divide with NaN/Infinity/Zero checking
 */
public class Complex {
	public static final Complex NaN = new Complex(Double.NaN, Double.NaN);
	public static final Complex I = new Complex(0, 1);
	public static final Complex ONE = new Complex(1, 0);
	public static final Complex ZERO = new Complex(0, 0);

	private final double real, imaginary;
	
	public double real() { return real; }
	public double imaginary() { return imaginary; }
	
	private Complex(double real, double imaginary) {
		super();
		this.real = real;
		this.imaginary = imaginary;
	}
	
	public static Complex of(double real, double imaginary) {
		return new Complex(real, imaginary);
	}
	public static Complex of(double real) {
		return new Complex(real, 0);
	}
	
	/**
	 * Return the complex conjugate of this complex.
	 * <p>
	 * The complex conjugate of r+ia is r-ia.
	 */
	public Complex conjugate() {
		return of(real, -imaginary);
	}
	
	public Complex plus(Complex c) {
		return of(real+c.real, imaginary+c.imaginary);
	}
	public Complex plus(double d) {
		return of(real+d, imaginary);
	}
	
	public Complex minus(Complex c) {
		return of(real-c.real, imaginary-c.imaginary);
	}
	public Complex minus(double d) {
		return of(real-d, imaginary);
	}
	
	/**
	 * Return the product of this complex number and the given complex number.
	 * 
	 * @param c complex to multiply by
	 * @return result
	 */
	// TODO: replace with optimised algorithm checking NaN..etc.
	public Complex multipliedBy(Complex c) {
		return of(real*c.real - imaginary*c.imaginary, 	real*c.imaginary + imaginary*c.real);
	}
	public Complex multipliedBy(double d) {
		return of(real*d, imaginary*d);
	}
	
	/**
	 * Return the result of dividing this complex by the given complex number.
	 * 
	 * @param c complex to divide by
	 * @return result
	 */
	public Complex dividedBy(Complex c) {
		double wr, wd;
		double cr = c.real;
		double ci = c.imaginary;
		if (Double.isNaN(c.real) || Double.isNaN(c.imaginary))
			return NaN;
		
		// Smith's method divides by the larger component first to avoid overflow. For example,
		// (1+0i)/(2+0i) gives wr=0, wd=2, so the result is 0.5.
		if (Math.abs(ci) < Math.abs(cr)) {
			wr = ci / cr;
			wd = cr + wr * ci;
			if (Double.isNaN(wd) || wd == 0)
				return NaN;

			return of((real + imaginary * wr) / wd, (imaginary - real * wr) / wd);
		} else {
			// This branch is reached only when |ci| >= |cr|, so a zero ci means the divisor is
			// zero and the result is NaN.
			if(c.imaginary == 0) 
				return NaN;

			wr = cr / ci;
			wd = ci + wr * cr;
			if (Double.isNaN(wd) || wd == 0)
				return NaN;

			return of((real * wr + imaginary) / wd, (imaginary * wr - real) / wd);
		}
	}
	public Complex dividedBy(double d) {
		return of(real/d, imaginary/d);
	}
	
	/**
	 * Return the absolute value |a + ib| <br>
	 * = sqrt( a^2 + b^2) 
	 *
	 * @return absolute
	 */
	public double abs() {
		if (Double.isNaN(real) || Double.isNaN(imaginary)) {
			return Double.NaN;
		}
		// An infinite part wins over the finite one, but a NaN part is checked first and takes
		// precedence.
		if (Double.isInfinite(real) || Double.isInfinite(imaginary)) {
			return Double.POSITIVE_INFINITY;
		}
		
		// Scaling by the larger magnitude avoids overflow when squaring. For example, 3+4i gives
		// q=0.75 and 4*sqrt(1.5625), which is 5.
		if (Math.abs(real) < Math.abs(imaginary)) {
			if (imaginary == 0)
				return Math.abs(real);
			double q = real / imaginary;
			return Math.abs(imaginary) * Math.sqrt(1 + q * q);
		} else {
			if (real == 0.0)
				return Math.abs(imaginary);
			double q = imaginary / real;
			return Math.abs(real) * Math.sqrt(1 + q * q);
		}
	}
	
	@Override
	public String toString() {
		return "(" + real + ", " + imaginary + "i)";
	}
	
	public final String toString(String numberFormat) {
		return "(" + String.format(numberFormat, real)
		+ ", " + String.format(numberFormat, imaginary) + "i)";
	}
	
	@Override
	public int hashCode() {
		long bits = 1L;
		bits = 31L * bits + (real     == 0 ? 0 : Double.doubleToLongBits(real));
		bits = 31L * bits + (imaginary ==0 ? 0 : Double.doubleToLongBits(imaginary));
		return (int)(bits ^ (bits >> 32));
	}
	
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Complex))
			return false;
		
		Complex c = (Complex)object;
		if (real != c.real)			return false;
		if (imaginary != c.imaginary)	return false;
		
		return true;
	}
	
	/**
	 * Unlike the Object overload, this one throws NullPointerException when c is null.
	 */
	public final boolean equals(Complex c) {
		if (real != c.real)			return false;
		if (imaginary != c.imaginary)	return false;
		
		return true;
	}
	
	public final boolean equals(Complex c, double epsilon) {
		if (c == null) return false;
		
		double dr = Math.abs(real-c.real);
		double di = Math.abs(imaginary-c.imaginary);
		if (dr >= epsilon || di >= epsilon)
			return false;
		
		return true;
	}
}
