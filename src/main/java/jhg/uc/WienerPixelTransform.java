package jhg.uc;

/**
 * This class implements the Wiener filter as a pixel transform in the Fourier domain.
 */
public class WienerPixelTransform implements PixelTransform
{
	private final double k;

	public WienerPixelTransform (double k)
	{
		this.k = k;
		// Requiring k to be greater than 0 keeps the denominator positive even where H is zero.
		if (k <= 0.0)
			throw new IllegalArgumentException ("WeinerPixelTransform: constructor argument must be positive");
	}

	@Override
	public double real (double real, double imaginary)
	{
		return real / (real * real + imaginary * imaginary + k);
	}

	@Override
	public double imaginary (double real, double imaginary)
	{
		return -imaginary / (real * real + imaginary * imaginary + k);
	}
}
