/*
 * Declares a complex value, as real and imaginary parts, at a continuous x, y position.
 */
package jhg.uc;

public interface PixelTransform
{
	double real(double x, double y);
	double imaginary(double x, double y);
}
