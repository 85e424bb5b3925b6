/*
 * Runs a direct spatial model of an image blurred by a point spread function, a square jitter box
 * and a square detector pixel. For each stage it prints the sum, peak, centroid and peak position,
 * and writes the array as a PNG. The main method builds the PSF through PointSpreadFunction and
 * makes the jitter and detector kernels with square. It then chains convolve calls: PSF with
 * jitter, PSF with detector, and finally the PSF-jitter result with the detector. The static
 * helpers take any non-empty rectangular double[][] and read the row length from row zero.
 */
package jhg.uc;

import jhg.math.Point2;

public class N2SapphireConvolve {
	public static void main(String[] args) {
		String fileName = "P:\\V3 TruColour\\N2Sapphire\\N2Sapphire PSF.txt";
		int psfSize = 4096;			// Size of original image in pixels
		double detectorSize = 6.4;	// Side size of detector area in microns
		double jitterSize = 4.9;	// Jitter box size in microns
		double psfSampleDistance = 0.32;	// Sample distance for PSF image in microns
		System.out.printf("Sample distance: %.6f\n", psfSampleDistance);

		// Create original image from PSF
		ComplexImage sInput = PointSpreadFunction.from(psfSize, psfSampleDistance, fileName);
		
		// Create a unit charge version of the detector
		int tileSize = 64;
		// At 0.32 microns per sample, 20 samples give the 6.4 micron detector side; with no
		// fractional edge the sum is 400 and the peak is 1.
		double[][] detector = square(tileSize, 20.0);
		System.out.printf("detector sum %f\n", sum(detector));
		System.out.printf("detector max %f\n", max(detector));
		
		// Create a unit area version of the jitter
		double[][] jitter = square(tileSize, 15.3125);
		scale(jitter, 1.0 / sum(jitter));
		System.out.printf("jitter sum %f\n", sum(jitter));
		System.out.printf("jitter max %f\n", max(jitter));
		
		// Write the detector and jitter images
		GreyScaleImage.of(detector).writeToFile("P:\\V3 TruColour\\N2Sapphire\\detector.png");
		GreyScaleImage.of(jitter).writeToFile("P:\\V3 TruColour\\N2Sapphire\\jitter.png");
		
		// Create the PSF image
		double[][] psf = sInput.amplitudeArray();
		GreyScaleImage.of(psf).writeToFile("P:\\V3 TruColour\\N2Sapphire\\psf.png");
		System.out.printf("psf sum %f\n", sum(psf));
		System.out.printf("psf max %f\n", max(psf));
		System.out.printf("psf centroid %s\n", centroid(psf).toString());
		System.out.printf("psf centre %s\n", centre(psf).toString());

		// Convolve psf and jitter
		double[][] pj = convolve(psf, jitter);
		GreyScaleImage.of(pj).writeToFile("P:\\V3 TruColour\\N2Sapphire\\pj.png");
		System.out.printf("pj sum %f\n", sum(pj));
		System.out.printf("pj max %f\n", max(pj));
		System.out.printf("pj centroid %s\n", centroid(pj).toString());
		System.out.printf("pj centre %s\n", centre(pj).toString());
		
		// Convolve psf and detector
		double[][] pd = convolve(psf, detector);
		GreyScaleImage.of(pd).writeToFile("P:\\V3 TruColour\\N2Sapphire\\pd.png");
		System.out.printf("pd sum %f\n", sum(pd));
		System.out.printf("pd max %f\n", max(pd));
		System.out.printf("pd centroid %s\n", centroid(pd).toString());
		System.out.printf("pd centre %s\n", centre(pd).toString());

		// Convolve pj and detector
		double[][] pjd = convolve(pj, detector);
		GreyScaleImage.of(pjd).writeToFile("P:\\V3 TruColour\\N2Sapphire\\pjd.png");
		System.out.printf("pjd sum %f\n", sum(pjd));
		System.out.printf("pjd max %f\n", max(pjd));
		System.out.printf("pjd centroid %s\n", centroid(pjd).toString());
		System.out.printf("pjd centre %s\n", centre(pjd).toString());
		
	}

	/**
	 * Builds a tileSize square array with a centred square of side squareSize: whole samples get
	 * 1.0, the fractional rest is split evenly into a border of weight r, and the four corners get
	 * r squared, so the total is squareSize squared. For 64 and 15.3125, sw is 15, r is 0.15625
	 * and s0 is 25, so cells 25 to 39 are 1.0, rows and columns 24 and 40 carry 0.15625 and the
	 * corners 0.0244140625, giving 225 + 9.375 + 0.09765625 = 234.47265625. The border needs s0 -
	 * 1 >= 0 and s0 + sw < tileSize.
	 */
	public static double[][] square(int tileSize, double squareSize) {
		double[][] s = new double[tileSize][tileSize];
		int ts2 = tileSize / 2;
		int sw = (int)Math.floor(squareSize);
		double r = (squareSize - (double)sw) / 2.0;
		int s0 = ts2 - sw / 2;
		for (int i = s0; i < s0 + sw; i++) {
			s[i][s0 - 1] = r;
			s[s0 - 1][i] = r;
			s[i][s0 + sw] = r;
			s[s0 + sw][i] = r;
			for (int j = s0; j < s0 + sw; j++) {
				s[i][j] = 1.0;
			}
		}
		s[s0 - 1][s0 - 1] = r * r;
		s[s0 + sw][s0 - 1] = r * r;
		s[s0 - 1][s0 + sw] = r * r;
		s[s0 + sw][s0 + sw] = r * r;
		return s;
	}
	
	/**
	 * Slides g over f without flipping it and sums the products, so the result matches a true
	 * convolution for a kernel symmetric about its centre, as square builds. The output is (fh -
	 * gh) by (fw - gw) and covers only offsets where g lies wholly inside f; each output cell
	 * costs gh times gw multiplications.
	 */
	public static double[][] convolve(double[][] f, double[][] g) {
		int fh = f.length;
		int fw = f[0].length;
		int gh = g.length;
		int gw = g[0].length;
		int rh = fh - gh;
		int rw = fw - gw;
		double[][] result = new double[rh][rw];
		for (int y=0; y<rh; y++) {
			for (int x=0; x<rw; x++) {
				for (int v=0; v<gh; v++) {
					for (int u=0; u<gw; u++) {
						result[y][x] = result[y][x] + f[y + v][x + u] * g[v][u];
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Multiplies every element in place; nothing is returned.
	 */
	public static void scale(double[][] d, double s) {
		int h = d.length;
		int w = d[0].length;
		for (int i=0; i<h; i++) {
			for (int j=0; j<w; j++) {
				d[i][j] = d[i][j] * s;
			}
		}
	}
	
	public static double sum(double[][] d) {
		int h = d.length;
		int w = d[0].length;
		double v = 0.0;
		for (int i=0; i<h; i++) {
			for (int j=0; j<w; j++) {
				v = v + d[i][j];
			}
		}
		return v;
	}
	
	public static double max(double[][] d) {
		int h = d.length;
		int w = d[0].length;
		double max = Double.MIN_NORMAL;
		for (int i=0; i<h; i++) {
			for (int j=0; j<w; j++) {
				max = Math.max(max, d[i][j]);
			}
		}
		return max;
	}

	/**
	 * Returns the column as x and the row as y of the largest value; the strict comparison keeps
	 * the first one found in row-major order when several tie.
	 */
	public static Point2 centre(double[][] d) {
		int h = d.length;
		int w = d[0].length;
		double max = -Double.MAX_VALUE;
		double x = 0.0;
		double y = 0.0;
		for (int i=0; i<h; i++) {
			for (int j=0; j<w; j++) {
				double v = d[i][j];
				if (v > max) {
					max = v;
					x = j;
					y = i;
				}
			}
		}
		return Point2.of(x, y);
	}

	/**
	 * Value-weighted mean of the column and row indices; an all-zero array divides 0 by 0 and
	 * yields NaN coordinates.
	 */
	public static Point2 centroid(double[][] d) {
		int h = d.length;
		int w = d[0].length;
		double sum = 0.0;
		double xSum = 0.0;
		double ySum = 0.0;
		for (int i=0; i<h; i++) {
			for (int j=0; j<w; j++) {
				double v = d[i][j];
				sum = sum + v;
				xSum = xSum + j * v;
				ySum = ySum + i * v;
			}
		}
		double x = xSum / sum;
		double y = ySum / sum;
		return Point2.of(x, y);
	}

}
