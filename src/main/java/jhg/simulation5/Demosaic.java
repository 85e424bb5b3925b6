package jhg.simulation5;

//*****************************************************************************
//**
//**   Demosaic
//**
//*****************************************************************************

/*
 * This class demosaics a Bayer pattern in which R samples lie on even rows and even columns,
 * B samples on odd rows and odd columns, and G samples on the remaining positions.
 * 
 * Demosaic's constructor should be passed 3 arrays that are grey versions of the Bayer pattern,
 * with zero values for the elements not defined for each colour.
 * 
 * Each output plane is smaller than the input by 4 in each dimension, since every output pixel
 * is computed from a 5-by-5 neighbourhood of input pixels.
 */

public class Demosaic {

	private double[][] red;
	private double[][] green;
	private double[][] blue;
	private final int width;
	private final int length;

	// constructor

	public Demosaic(double[][] red, double[][] green, double[][] blue) {
		// The arrays are held by reference, not copied; all three must share the dimensions of
		// red.
		this.red = red;
		this.green = green;
		this.blue = blue;
		length = red.length;
		width = red[0].length;
	}

	// interpolates values to give a version of the R plane that is suitable for further processing

	public double[][] red() {
		// Output index (r, c) corresponds to input (r + 2, c + 2), so the 2-pixel margin on every
		// side is dropped and the input must be at least 5 by 5.
		double[][] result = new double[length - 4][width - 4];
		for (int r = 0; r < length - 4; r++) {
			// Row parity gives 0 or 2 and column parity adds 0 or 1, so even rows give 0 (R) and 1
			// (G), odd rows give 2 (G) and 3 (B).
			int rCell = (r % 2) * 2;
			for (int c = 0; c < width - 4; c++) {
				double v = 0.0;
				int cellType = rCell + (c % 2);
				switch (cellType) {
					case 0: // R cell
						v = red[r + 2][c + 2];
						break;
					case 1: // G cell on R row
						// The kernel weights sum to 5 - 4 - 2 + 1 + 8 = 8, so dividing by 8 keeps
						// a flat field unchanged; the two red neighbours are left and right on an
						// R row.
						v = 5.0 * green[r + 2][c + 2];
						v += -1.0 * (green[r + 1][c + 1] + green[r + 1][c + 3] + green[r + 3][c + 1] + green[r + 3][c + 3]);
						v += -1.0 * (green[r + 2][c] + green[r + 2][c + 4]);
						v += 0.5 * (green[r][c + 2] + green[r + 4][c + 2]);
						v += 4 * (red[r + 2][c + 1] + red[r + 2][c + 3]);
						v /= 8.0;
						break;
					case 2: // G cell on B row
						v = 5.0 * green[r + 2][c + 2];
						v += -1.0 * (green[r + 1][c + 1] + green[r + 1][c + 3] + green[r + 3][c + 1] + green[r + 3][c + 3]);
						v += -1.0 * (green[r][c + 2] + green[r + 4][c + 2]);
						v += 0.5 * (green[r + 2][c] + green[r + 2][c + 4]);
						// On a B row the red neighbours lie above and below, so the horizontal and
						// vertical green weights swap relative to an R row.
						v += 4 * (red[r + 1][c + 2] + red[r + 3][c + 2]);
						v /= 8.0;
						break;
					case 3: // B cell
						// Weights 6 + 8 - 6 = 8, matching the divisor; red is taken from the four
						// diagonal neighbours of a B site.
						v = 6.0 * blue[r + 2][c + 2];
						v += 2.0 * (red[r + 1][c + 1] + red[r + 1][c + 3] + red[r + 3][c + 1] + red[r + 3][c + 3]);
						v += -1.5 * (blue[r][c + 2] + blue[r + 2][c] + blue[r + 4][c + 2] + blue[r + 2][c + 4]);
						v /= 8.0;
						break;
				}
				result[r][c] = v;
			}
		}
		return result;
	}

	// interpolates values to give a version of the G plane that is suitable for further processing

	public double[][]  green() {
		double[][] result = new double[length - 4][width - 4];
		for (int r = 0; r < length - 4; r++) {
			int rCell = (r % 2) * 2;
			for (int c = 0; c < width - 4; c++) {
				double v = 0.0;
				int cellType = rCell + (c % 2);
				switch (cellType) {
					case 0: // R cell
						// Weights 4 + 8 - 4 = 8; green is taken from the four adjacent samples,
						// so the value rests on the centre sample, those neighbours and its
						// same-colour ring.
						v = 4 * red[r + 2][c + 2];
						v += 2.0 * (green[r + 1][c + 2] + green[r + 3][c + 2] + green[r + 2][c + 1] + green[r + 2][c + 3]);
						v += -1.0 * (red[r][c + 2] + red[r + 4][c + 2] + red[r + 2][c] + red[r + 2][c + 4]);
						v /= 8.0;
						break;
					case 1: // G cell on R row
						v = green[r + 2][c + 2];
						break;
					case 2: // G cell on B row
						v = green[r + 2][c + 2];
						break;
					case 3: // B cell
						v = 4 * blue[r + 2][c + 2];
						v += 2.0 * (green[r + 1][c + 2] + green[r + 3][c + 2] + green[r + 2][c + 1] + green[r + 2][c + 3]);
						v += -1.0 * (blue[r][c + 2] + blue[r + 4][c + 2] + blue[r + 2][c] + blue[r + 2][c + 4]);
						v /= 8.0;
						break;
				}
				result[r][c] = v;
			}
		}
		return result;
	}

	// interpolates values to give a version of the B plane that is suitable for further processing

	public double[][] blue() {
		double[][] result = new double[length - 4][width - 4];
		for (int r = 0; r < length - 4; r++) {
			int rCell = (r % 2) * 2;
			for (int c = 0; c < width - 4; c++) {
				double v = 0.0;
				int cellType = rCell + (c % 2);
				switch (cellType) {
					case 0: // R cell
						// Mirror of the B-at-R case in red(): 6 + 8 - 6 = 8.
						v = 6 * red[r + 2][c + 2];
						v += 2.0 * (blue[r + 1][c + 1] + blue[r + 1][c + 3] + blue[r + 3][c + 1] + blue[r + 3][c + 3]);
						v += -1.5 * (red[r][c + 2] + red[r + 2][c] + red[r + 4][c + 2] + red[r + 2][c + 4]);
						v /= 8.0;
						break;
					case 1: // G cell on R row
						v = 5.0 * green[r + 2][c + 2];
						v += -1.0 * (green[r + 1][c + 1] + green[r + 1][c + 3] + green[r + 3][c + 1] + green[r + 3][c + 3]);
						v += -1.0 * (green[r][c + 2] + green[r + 4][c + 2]);
						v += 0.5 * (green[r + 2][c] + green[r + 2][c + 4]);
						// On an R row blue lies above and below, so this uses the vertical pair,
						// unlike red() at the same cell.
						v += 4 * (blue[r + 1][c + 2] + blue[r + 3][c + 2]);
						v /= 8.0;
						break;
					case 2: // G cell on B row
						v = 5.0 * green[r + 2][c + 2];
						v += -1.0 * (green[r + 1][c + 1] + green[r + 1][c + 3] + green[r + 3][c + 1] + green[r + 3][c + 3]);
						v += -1.0 * (green[r + 2][c] + green[r + 2][c + 4]);
						v += 0.5 * (green[r][c + 2] + green[r + 4][c + 2]);
						v += 4 * (blue[r + 2][c + 1] + blue[r + 2][c + 3]);
						v /= 8.0;
						break;
					case 3: // B cell
						v = blue[r + 2][c + 2];
						break;
				}
				result[r][c] = v;
			}
		}
		return result;
	}


}
