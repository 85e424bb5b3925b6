/*
 * Measures a modulation transfer function (MTF): main calls testDraw2, which splits a fixed table
 * of frequency, x and y values into columns, plots the two curves with MtfPlot and saves the plot.
 * The run path builds such a table from an image. load crops a square around the image centre,
 * trims borders that are all 128, and subtracts a background taken from the corners. extend then
 * zero-pads the crop, and after the Fourier transform run prints normalised magnitudes along x and
 * y, outward from the centre cell.
 */
package jhg;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import jhg.alignment.camera.CameraImage;
import jhg.math.Complex;
import jhg.math.Fourier;
import jhg.math.Point2;
import jhg.mtf.MtfPlot;

public class Mtf20150207 {
	
	/**
	 * Side of the square crop taken around the image centre in load; crop cells outside the image
	 * are filled with 128.
	 */
	private static final int imageSize = 300;
	/**
	 * Side of each of the four corner blocks averaged for the background; the 20-pixel minimum in
	 * load keeps these blocks inside the trimmed box.
	 */
	private static final int backgroundSize = 10;

	// mm image
	public static double mm = 1920 / 96.0;

	public static void main(String[] args) {
		Mtf20150207 mtf = new Mtf20150207();
		mtf.testDraw2();
	}
	
	private void testDraw2() {
		// csv data
		double[][] data = { { 0.000000, 1.000000, 1.000000 },
				{ 2.100134, 0.986443, 0.985424 },
				{ 4.200269, 0.947076, 0.943177 },
				{ 6.300403, 0.885752, 0.877316 },
				{ 8.400538, 0.808580, 0.793458 },
				{ 10.500672, 0.723269, 0.698018 },
				{ 12.600806, 0.638179, 0.598742 },
				{ 14.700941, 0.560992, 0.505589 },
				{ 16.801075, 0.496751, 0.428888 },
				{ 18.901210, 0.446070, 0.373993 },
				{ 21.001344, 0.405537, 0.337668 },
				{ 23.101478, 0.370626, 0.311215 },
				{ 25.201613, 0.338435, 0.286263 },
				{ 27.301747, 0.308264, 0.258276 },
				{ 29.401882, 0.280755, 0.228242 },
				{ 31.502016, 0.256767, 0.201914 },
				{ 33.602151, 0.236410, 0.185782 },
				{ 35.702285, 0.218733, 0.182393 },
				{ 37.802419, 0.202396, 0.187093 },
				{ 39.902554, 0.186521, 0.187913 },
				{ 42.002688, 0.170879, 0.171936 },
				{ 44.102823, 0.155701, 0.134405 },
				{ 46.202957, 0.141515, 0.083161 },
				{ 48.303091, 0.128708, 0.036330 },
				{ 50.403226, 0.116919, 0.019685 },
				{ 52.503360, 0.105222, 0.023200 } };
		// split columns
		int n = data.length;
		double [] f = new double[n];
		double [] x = new double[n];
		double [] y = new double[n];
		for (int i=0; i<n; i++) {
			f[i] = data[i][0];
			x[i] = data[i][1];
			y[i] = data[i][2];
		}
		// plot
		MtfPlot plot = new MtfPlot();
		// addLine cuts the frequencies at 50/mm in place, so the first curve gets a copy.
		plot.addLine(f.clone(), x, Color.blue);
		// This curve takes the original f array, after the copy has been used for the first curve.
		plot.addLine(f, y, Color.red);
		plot.title("C:/Users/alex/Documents/workspace/DMC3Alignment/testdata/mtf/A/A10",
				"x 30.838 y -0.600 z -1.400 u  0.0200 v -1.6840 w -0.3610 A00015.png");
		plot.save("out.png");
	}

	private void run() {
		String fileName = "C:/Users/alex/Documents/workspace/DMC3Alignment/testdata/mtf/A/A10/x 30.838 y -0.600 z -1.400 u  0.0200 v -1.6840 w -0.3610 A00011.png";

		Complex[][] ci = load(fileName);
		if (ci == null) {
			return;
		}
		// Create n x n complex image
		int n = 1024;
		ci = extend(ci, n);

		ci = Fourier.transform(ci, true);

		// Get mtf along x and y
		int ns = 25;
		double[] x = new double[n];
		double[] y = new double[n];
		double[] f = new double[n];
		// Index n / 2 is used as the origin, so x[0] and y[0] are both exactly 1.
		double centreHeight = ci[n / 2][n / 2].abs();

		// Runs ns + 1 = 26 times, giving the same number of rows as the table in testDraw2, in the
		// same printed format.
		for (int i = 0; i <= ns; i++) {
			x[i] = ci[n / 2 + i][n / 2].abs() / centreHeight;
			y[i] = ci[n / 2][n / 2 + i].abs() / centreHeight;
			// For example, i = 1 gives 1 / (1024 * 0.000465) = 1 / 0.47616 = 2.100134, which is
			// the table's second frequency.
			f[i] = (double) i / ((double) n * 0.000465);
			System.out.printf("\t{%.6f, %.6f, %.6f},%n", f[i], x[i], y[i]);
		}

		CameraImage r = new CameraImage(ci);

		// Save fft to file
		r.save("out.png");
	}

	/**
	 * Places a square input at the middle of an n by n array and fills every other cell with
	 * Complex.ZERO. For example, n = 1024 and a 300 input give min 362 and max 662. It needs a
	 * square input no larger than n.
	 */
	private Complex[][] extend(Complex [][] ci, int n) {
		int min = (n - ci.length) / 2;
		int max = (n + ci.length) / 2;
		Complex[][] result = new Complex[n][n];
		for (int x = 0; x < n; x++) {
			boolean zero = x < min || x >= max;
			for (int y = 0; y < n; y++) {
				if (zero || y < min || y >= max) {
					result[x][y] = Complex.ZERO;
				} else {
					result[x][y] = ci[x - min][y - min];
				}
			}
		}
		return result;
	}
	
	/**
	 * Prints the failure and returns null when the file cannot be read.
	 */
	private static CameraImage loadImage(String filePath) {
		// Load file
		CameraImage ci = null;
		try (FileInputStream fis = new FileInputStream(filePath)) {
			BufferedImage bi = ImageIO.read(fis);
			ci = new CameraImage(bi);
		} catch (IOException ex) {
			System.out.println("Failed to load " + filePath);
			System.out.println(ex);
		}
		return ci;
	}

	/**
	 * Returns null if loading fails or if the trimmed content is narrower than 20 pixels in either
	 * direction.
	 */
	private static Complex[][] load(String filePath) {
		CameraImage ci = loadImage(filePath);
		if (ci == null) {
			return null;
		}
		Point2 centre = ci.centre();
		
		// Extract square at centre
		int ix = (int)Math.round(centre.x());
		// The crop spans iy - 150 to iy + 149, and likewise for x, so it can extend past the image
		// edges.
		int iy = (int)Math.round(centre.y());
		int [][] image = new int[imageSize][imageSize];
		for (int y=0; y<imageSize; y++) {
			int yp = iy - imageSize / 2 + y;
			for (int x=0; x<imageSize; x++) {
				int xp = ix - imageSize / 2 + x;
				if (yp < 0 || yp >= ci.height() || xp < 0 || xp >= ci.width()) {
					image[x][y] = 128;
				} else {
					image[x][y] = ci.value(xp, yp);
				}
			}
		}
		
		// Find border rows and columns filled with the value 128
		int yMin = 0;
		for (int y=0; y<imageSize; y++) {
			int count = 0;
			for (int x=0; x<imageSize; x++) {
				if (image[x][y] != 128) {
					break;
				}
				count++;
			}
			if (count != imageSize) {
				break;
			}
			yMin++;
		}
		int yMax = imageSize;
		for (int y=imageSize-1; y>=0; y--) {
			int count = 0;
			for (int x=0; x<imageSize; x++) {
				if (image[x][y] != 128) {
					break;
				}
				count++;
			}
			if (count != imageSize) {
				break;
			}
			yMax--;
		}
		int xMin = 0;
		for (int x=0; x<imageSize; x++) {
			int count = 0;
			for (int y=0; y<imageSize; y++) {
				if (image[x][y] != 128) {
					break;
				}
				count++;
			}
			if (count != imageSize) {
				break;
			}
			xMin++;
		}
		int xMax = imageSize;
		for (int x=imageSize-1; x>=0; x--) {
			int count = 0;
			for (int y=0; y<imageSize; y++) {
				if (image[x][y] != 128) {
					break;
				}
				count++;
			}
			if (count != imageSize) {
				break;
			}
			xMax--;
		}

		// Do not accept small features.
		if (xMax - xMin < 20 || yMax - yMin < 20) {
			return null;
		}
		
		// Estimate background
		double background;
		{
			double sum = 0;
			for (int i=0; i<backgroundSize; i++) {
				for (int j=0; j<backgroundSize; j++) {
					sum += image[xMin+i][yMin+j];
					sum += image[xMax-backgroundSize+i][yMin+j];
					sum += image[xMin+i][yMax-backgroundSize+j];
					sum += image[xMax-backgroundSize+i][yMax-backgroundSize+j];
				}
			}			
			// Mean of 4 * 10 * 10 = 400 pixels.
			background = sum / (double)(4*backgroundSize*backgroundSize);
		}
		
		// Array of complex image of this box
		Complex [][] result = new Complex[imageSize][imageSize];
		for (int x=0; x<imageSize; x++) {
			for (int y=0; y<imageSize; y++) {
				// Cells outside the trimmed box become zero, and cells inside hold the pixel minus
				// the background.
				if (x < xMin || x >= xMax || y < yMin || y >= yMax) { 
					result[x][y] = Complex.ZERO;
				} else {
					double v = image[x][y] - background;
					result[x][y] = Complex.of(v);
				}
			}
		}
		return result;
	}
}
