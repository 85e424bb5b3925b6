/*
 * Rebuilds full red, green and blue planes from a colour-filter mosaic whose layout repeats every
 * 2x2 pixels: red at even row and even column, blue at odd row and odd column, green elsewhere.
 * Each of the three public methods walks the output grid and, for each pixel, picks a weighted
 * neighbourhood formula by where the pixel falls in the 2x2 pattern. The formulas read up to two
 * pixels away, so the results drop a two-pixel border on every side.
 */
package jhg.simulation;

public class Demosaic2 {
	private double[][] red;
	private double[][] green;
	private double[][] blue;

	private final int width;
	private final int length;

	/**
	 * Keeps the caller's arrays rather than copies; sizes come from red, so all three planes are
	 * read as sharing red's shape, and red needs at least one row.
	 */
	public Demosaic2(double[][] red, double[][] green, double[][] blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;

		length = red.length;
		width = red[0].length;
	}

	public double[][] red() {
		// With fewer than 4 rows or columns the size is negative and creation throws
		// NegativeArraySizeException.
		double[][] result = new double[length-4][width-4];

		for (int r = 0; r < length-4; r++) {
			int rCell = 2 * (r%2);
			for (int c = 0; c < width-4; c++) {
				double v = 0.0;
				// Output (r,c) reads input (r+2,c+2), which has the same parity: 0 is a red site,
				// 1 green in a red row, 2 green in a blue row, 3 blue.
				int cellType = rCell + c%2;
				switch (cellType) {
					case 0:
						v = red[r+2][c+2];
						break;
					case 1:
							// Weights sum to 5-4-2+1+8 = 8, so on a flat field of 1.0 the result
							// is 8/8 = 1.0.
							v  = 5.0 * green[r+2][c+2];
							v += -1.0 * (green[r+1][c+1] + green[r+1][c+3] + green[r+3][c+1] + green[r+3][c+3]);
							v += -1.0 * (green[r+2][c+0] + green[r+2][c+4]);
							v +=  0.5 * (green[r+0][c+2] + green[r+4][c+2]);
							v +=  4.0 * (red[r+2][c+1] + red[r+2][c+3]);
							v /= 8.0;
						break;
					case 2:
						    v  = 5.0 * green[r+2][c+2];
							v += -1.0 * (green[r+1][c+1] + green[r+1][c+3] + green[r+3][c+1] + green[r+3][c+3]);
							v += -1.0 * (green[r+0][c+2] + green[r+4][c+2]);
							v +=  0.5 * (green[r+2][c+0] + green[r+2][c+4]);
							v +=  4.0 * (red[r+1][c+2] + red[r+3][c+2]);
							v /= 8.0;
						break;
					case 3:
							// Weights sum to 6+8-6 = 8, keeping flat areas unchanged.
							v  = 6.0 * blue[r+2][c+2];
							v += 2.0 * (red[r+1][c+1] + red[r+1][c+3] + red[r+3][c+1] + red[r+3][c+3]);
							v += -1.5 * (blue[r+0][c+2] + blue[r+2][c+0] + blue[r+4][c+2] + blue[r+2][c+4]);
							v /= 8.0;
						break;
				}
				result[r][c] = v;
			}
		}

		return result;
	}

	public double[][] green() {
		double[][] result = new double[length-4][width-4];

		for (int r = 0; r < length-4; r++) {
			int rCell = 2 * (r%2);
			for (int c = 0; c < width-4; c++) {
				double v = 0.0;
				int cellType = rCell + c%2;
				switch (cellType) {
					case 0:
						// Weights 4+8-4 = 8; uses the four direct green neighbours.
						v  = 4.0 * red[r+2][c+2];
						v += 2.0 * (green[r+1][c+2] + green[r+3][c+2] + green[r+2][c+1] + green[r+2][c+3]);
						v += -1.0 * (red[r+0][c+2] + red[r+4][c+2] + red[r+2][c+0] + red[r+2][c+4]);
						v /= 8.0;
						break;
					case 1:
							v  = green[r+2][c+2];
						break;
					case 2:
							v  = green[r+2][c+2];
						break;
					case 3:
							v  = 4.0 * blue[r+2][c+2];
							v += 2.0 * (green[r+1][c+2] + green[r+3][c+2] + green[r+2][c+1] + green[r+2][c+3]);
							v += -1.0 * (blue[r+0][c+2] + blue[r+4][c+2] + blue[r+2][c+0] + blue[r+2][c+4]);
							v /= 8.0;
						break;
				}
				result[r][c] = v;
			}
		}

		return result;
	}

	public double[][] blue() {
		double[][] result = new double[length-4][width-4];
		
		for (int r = 0; r < length-4; r++) {
			int rCell = 2 * (r%2);
			for (int c = 0; c < width-4; c++) {
				double v = 0.0;
				int cellType = rCell + c%2;
				switch (cellType) {
					case 0:
							// Same form as red() at blue sites, with the red and blue planes
							// swapped.
							v  = 6.0 * red[r+2][c+2];
							v += 2.0 * (blue[r+1][c+1] + blue[r+1][c+3] + blue[r+3][c+1] + blue[r+3][c+3]);
							v += -1.5 * (red[r+0][c+2] + red[r+2][c+0] + red[r+4][c+2] + red[r+2][c+4]);
							v /= 8.0;
						break;
					case 1:
							// Blue lies above and below here, so the blue term is vertical, unlike
							// red() case 1.
							v  = 5.0 * green[r+2][c+2];
							v += -1.0 * (green[r+1][c+1] + green[r+1][c+3] + green[r+3][c+1] + green[r+3][c+3]);
							v += -1.0 * (green[r+0][c+2] + green[r+4][c+2]);
							v +=  0.5 * (green[r+2][c+0] + green[r+2][c+4]);
							v +=  4.0 * (blue[r+1][c+2] + blue[r+3][c+2]);
							v /= 8.0;
						break;
					case 2:
							v  = 5.0 * green[r+2][c+2];
							v += -1.0 * (green[r+1][c+1] + green[r+1][c+3] + green[r+3][c+1] + green[r+3][c+3]);
							v += -1.0 * (green[r+2][c+0] + green[r+2][c+4]);
							v +=  0.5 * (green[r+0][c+2] + green[r+4][c+2]);
							v +=  4.0 * (blue[r+2][c+1] + blue[r+2][c+3]);
							v /= 8.0;
						break;
					case 3:
							v  = blue[r+2][c+2];
						break;
				}
				result[r][c] = v;		
			}
		}

		return result;
	}
}
