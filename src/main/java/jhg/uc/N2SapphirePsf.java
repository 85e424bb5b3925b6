/*
 * Models the same blur chain in the frequency domain. The PSF image is Fourier transformed,
 * multiplied by analytic sinc transfer functions for a square detector and a square jitter box,
 * and transformed back. Analyse summarises each intermediate image, and writeImage saves it as a
 * PNG. The sinc grids are filled in unshifted order, with zero frequency at index [0][0], so they
 * can be multiplied element by element with the transform of the input.
 */
package jhg.uc;

public class N2SapphirePsf {
	public static void main(String[] args) {
		String fileName = "P:\\V3 TruColour\\N2Sapphire\\N2Sapphire PSF.txt";
		int psfSize = 4096;		// Size of original image in pixels
		double detectorSize = 6.4;	// Side size of detector area in microns
		double jitterSize = 4.9;	// Jitter box size in microns
		double psfSampleDistance = 0.64;	// Sample distance for PSF image in microns
		// 1 / (0.64 × 4096) = 1 / 2621.44 cycles per micron.
		double mtfSampleDistance = 0.0003814697265625;	// 1 / psfSampleDistance / psfSize
		System.out.printf("Spatial sample distance:   %e\n", psfSampleDistance);
		System.out.printf("Frequency sample distance: %e\n", mtfSampleDistance);
		// 1 / (0.0003814697265625 × 6.4) = 409.6 samples, the frequency index where the detector
		// sinc first reaches zero.
		System.out.printf("Sinc zero: %e\n", 409.6);	// 1 / (mtfSampleDistance * detectorSize)
		
		System.out.println();
		// Create input image
		ComplexImage sInput = PointSpreadFunction.from(psfSize, psfSampleDistance, fileName);
		Analyse(sInput, "sInput");
		writeImage(sInput, "sInput");
		ComplexImage fInput = sInput.fourierTransform(true);
		Analyse(fInput, "fInput");
		writeImage(fInput.centred().amplitude(), "fInput");
		
		// Create detector image
		double[][] d = new double[psfSize][psfSize];	// Detector array
		// Indices from -2048 to 2047 are wrapped so that negatives land at 2048 to 4095; for
		// example r = -1 goes to row 4095 and r = 0 to row 0.
		for (int r=-psfSize/2; r<psfSize/2; r++) {
			int rr = (r < 0)?(r + psfSize):r;
			// 0.0003814697265625 × 6.4 = 0.00244140625. The product of the x and y sincs gives the
			// separable transfer function of a square aperture.
			double y = (double)r * 0.00244140625;	// mtfSampleDistance * detectorSize
			double sy = sinc(y); // Detector in y direction
			for (int c=-psfSize/2; c<psfSize/2; c++) {
				int cc = (c < 0)?(c + psfSize):c;
				double x = (double)c * 0.00244140625;
				double sx = sinc(x);	// Detector in x direction
				double t = (sy * sx);
				d[rr][cc] = t;
			}
		}
		ComplexImage fDetector = ComplexImage.of(d);
		Analyse(fDetector, "fDetector");
		writeImage(fDetector.centred().amplitude(), "fDetector");
		ComplexImage sDetector = fDetector.fourierTransform(false);
		Analyse(sDetector, "sDetector");
		writeImage(sDetector.centred().amplitude(), "sDetector");
		
		// Create jitter image
		double[][] dJitter = new double[psfSize][psfSize];	// Jitter array
		for (int r=-psfSize/2; r<psfSize/2; r++) {
			int rr = (r < 0)?(r + psfSize):r;
			// Same as the detector grid, with 4.9 microns in place of 6.4.
			double y = (double)r * 0.0018692016601562502;	// mtfSampleDistance * jitterSize
			double sy = sinc(y); // Jitter in y direction
			for (int c=-psfSize/2; c<psfSize/2; c++) {
				int cc = (c < 0)?(c + psfSize):c;
				double x = (double)c * 0.0018692016601562502;
				double sx = sinc(x);	// Jitter in x direction
				double t = (sy * sx);
				dJitter[rr][cc] = t;
			}
		}
		ComplexImage fJitter = ComplexImage.of(dJitter);
		Analyse(fJitter, "fJitter");
		writeImage(fJitter.centred().amplitude(), "fJitter");
		ComplexImage sJitter = fJitter.fourierTransform(false);
		Analyse(sJitter, "sJitter");
		writeImage(sJitter.centred().amplitude(), "sJitter");
		
		// Create output image
		ComplexImage fOut = fDetector.multipliedBy(fJitter.multipliedBy(fInput));
		Analyse(fOut, "fOut");
		writeImage(fOut.centred().amplitude(), "fOut");
		ComplexImage sOut = fOut.fourierTransform(false);
		Analyse(sOut, "sOut");
		writeImage(sOut.amplitude(), "sOut");
	}
	
	/**
	 * Prints the sum of amplitudes and the sum of squared amplitudes over a size by size grid.
	 */
	public static void Analyse(ComplexImage image, String title) {
		int size = image.size();
		double total0 = 0.0;
		double total1 = 0.0;
		for (int r=0; r<size; r++) {
			for (int c=0; c<size; c++) {
				double v = image.amplitude(r, c);
				total0 += v;
				total1 += image.squaredAmplitude(r, c);
			}
		}
		System.out.println(title);
		System.out.printf("\t%f\n", total0);
		System.out.printf("\t%f\n", total1);
	}
	
	public static void writeImage(ComplexImage image, String name) {
		GreyScaleImage g = GreyScaleImage.of(image);
		g.writeToFile("P:\\V3 TruColour\\N2Sapphire\\" + name + ".png");
	}
	
	/**
	 * Normalised sinc, sin(πx)/(πx), which is zero at every non-zero integer; near zero it returns
	 * the limit 1 rather than dividing 0 by 0.
	 */
	public static double sinc(double x) {
		if (Math.abs(x) < 1e-6) return 1.0;
		double xPi = Math.PI * x;
		return Math.sin(xPi) / xPi;
	}
}
