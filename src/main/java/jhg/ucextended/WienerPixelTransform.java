/*
 * Maps each complex value z to conj(z)/(|z|^2 + k), the regularized inverse used in Wiener
 * filtering, returning the real and imaginary parts separately.
 */
package jhg.ucextended;

import jhg.uc.PixelTransform;

public class WienerPixelTransform implements PixelTransform {
	private final double k;
	
	public WienerPixelTransform(double k) {
		this.k = k;
		// A positive k keeps the denominator above zero even when z is zero.
		if (k <= 0.0) {
			throw new IllegalArgumentException("WeinerPixelTransform: constructor argument must be positive");
		}
	}

	@Override
	public double real(double argReal, double argImag) {
		return argReal / (argReal * argReal + argImag * argImag + k);
	}

	@Override
	public double imaginary(double argReal, double argImag) {
		return -argImag / (argReal * argReal + argImag * argImag + k);
	}
}
