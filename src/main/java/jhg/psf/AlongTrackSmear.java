/*
 * Fills a psfSize-square array in which every entry of row y holds
 * sinc(y*mtfSampleDistance*altSmear) in wrap-around order. Index 0 is 1, rows i and psfSize-i
 * share a value for 1 ≤ i < psfSize/2, and the remaining rows stay 0.
 */
package jhg.psf;

public class AlongTrackSmear {
	
	public static double[][] load(int psfSize, double mtfSampleDistance, double altSmear) {
		double[][] psfImage = new double[psfSize][psfSize];
		double[] alongTrackMtf = new double[psfSize];
		alongTrackMtf[0] = 1;
		for (int i = 1; i < psfSize / 2; ++i) {
			double m = sinc(i * mtfSampleDistance * altSmear);
			alongTrackMtf[psfSize - i] = m;
			alongTrackMtf[i] = m;
		}
		for (int y = 0; y < psfSize; ++y) {
			for (int x = 0; x < psfSize; ++x) {
				psfImage[y][x] = alongTrackMtf[y];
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
