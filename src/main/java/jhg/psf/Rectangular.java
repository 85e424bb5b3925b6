/*
 * Fills a psfSize-square separable array whose entry [y][x] is sinc(x*mtfSampleDistance*xSize)
 * times sinc(y*mtfSampleDistance*ySize). Both curves use wrap-around order: 1 at index 0, a shared
 * value at i and psfSize-i for 1 ≤ i < psfSize/2, and 0 everywhere else.
 */
package jhg.psf;

public class Rectangular {
	
	public static double[][] load(int psfSize, double mtfSampleDistance, double xSize, double ySize) {
		double[][] psfImage = new double[psfSize][psfSize];
		double[] act = new double[psfSize];
		double[] alt = new double[psfSize];
		alt[0] = 1;
		act[0] = 1;
		for (int i = 1; i < psfSize / 2; ++i) {
			double m = sinc(i * mtfSampleDistance * xSize);
			act[psfSize - i] = m;
			act[i] = m;
			m = sinc(i * mtfSampleDistance * ySize);
			alt[psfSize - i] = m;
			alt[i] = m;
		}
		for (int y = 0; y < psfSize; ++y) {
			for (int x = 0; x < psfSize; ++x) {
				psfImage[y][x] = act[x] * alt[y];
			}
		}
		return psfImage;
	}
	
	private static double sinc(double x) {
		if (Math.abs(x) <= 1e-12) {
			return 1;
		}
		x *= Math.PI;
		return Math.sin(x) / x;
	}
}
