/*
 * Rebuilds full red, green and blue planes from a colour mosaic held in three same-sized arrays,
 * only one of which is meaningful at each pixel: by input row and column parity, (even, even)
 * carries red, (odd, odd) blue and the two mixed cases green. The constructor only records the
 * arrays, and red(), green() and blue() each independently copy their own colour where it is
 * present and otherwise mix a weighted 5×5 neighbourhood, so they may be called in any order.
 */
package jhg.simulation4;

/**
 * 
 * Demosaic interpolates an RGB image stored in a mosaic format to create full colour planes.
 * 
 */
public class Demosaic
	{
	/**
	 * References to the caller's arrays, not copies; green and blue must be at least as large as
	 * red, since every stencil indexes all three with the same coordinates.
	 */
	private double[][] red;
	private double[][] green;
	private double[][] blue;
	
	/**
	 * Both sizes come from red only: length counts rows (first index), width columns, so red needs
	 * at least one row.
	 */
	private final int width;
	private final int length;
	
	/**
	 * Demosaic interpolates an RGB image stored in a mosaic format to create full colour planes.
	 * 
	 * <br><br>The interpolated planes are two pixels smaller than the input on each side.
	 * 
	 * @param red : red image intensity array
	 * @param green : green image intensity array
	 * @param blue : blue image intensity array
	 */
	public Demosaic(double[][] red, double[][] green, double[][] blue)
		{
		this.red = red;
		this.green = green;
		this.blue = blue;
		
		length = red.length;
		width = red[0].length;
		}
	
	/**
	 * Output pixel (r, c) is input pixel (r + 2, c + 2), so stencils reaching two cells either way
	 * stay in bounds; a 5×5 input gives 1×1, a 4×4 input an empty result, and a smaller one throws
	 * NegativeArraySizeException.
	 */
	public double[][] red()
		{
		double[][] result = new double[length - 4][width - 4];
		
		for (int r = 0; r < length - 4; r++)
			{
			// Because the offset of 2 keeps parity, cellType built from output indices is the
			// mosaic position of the input pixel: 0 even/even, 1 even row odd column, 2 odd row
			// even column, 3 odd/odd.
			int rCell = 2 * (r % 2);
			
			for (int c = 0; c < width - 4; c++)
				{
				double v = 0.0;
				
				int cellType = rCell + (c % 2);
				
				switch (cellType)
					{
					case 0:
						v = red[r + 2][c + 2];
						break;
					
					case 1:
						// Red lies left and right of this site, so those two get weight 4 with
						// green corrections; the weights 5 − 4 − 2 + 1 + 8 total 8, so a flat
						// input of 0.6 everywhere gives 0.6 after the division.
						v = 5 * green[r + 2][c + 2];
						v += -1 * (green[r + 1][c + 1] + green[r + 1][c + 3] + green[r + 3][c + 1] + green[r + 3][c + 3]);
						v += -1 * (green[r + 2][c] + green[r + 2][c + 4]);
						v += 0.5 * (green[r][c + 2] + green[r + 4][c + 2]);
						v += 4 * (red[r + 2][c + 1] + red[r + 2][c + 3]);
						v /= 8;
						break;
					
					case 2:
						v = 5 * green[r + 2][c + 2];
						v += -1 * (green[r + 1][c + 1] + green[r + 1][c + 3] + green[r + 3][c + 1] + green[r + 3][c + 3]);
						v += -1 * (green[r][c + 2] + green[r + 4][c + 2]);
						v += 0.5 * (green[r + 2][c] + green[r + 2][c + 4]);
						v += 4 * (red[r + 1][c + 2] + red[r + 3][c + 2]);
						v /= 8;
						break;
					
					case 3:
						// At a blue site red lies on the four diagonals; 6 + 8 − 6 = 8, so a flat
						// input is again kept unchanged.
						v = 6 * blue[r + 2][c + 2];
						v += 2 * (red[r + 1][c + 1] + red[r + 1][c + 3] + red[r + 3][c + 1] + red[r + 3][c + 3]);
						v += -1.5 * (blue[r][c + 2] + blue[r + 2][c] + blue[r + 4][c + 2] + blue[r + 2][c + 4]);
						v /= 8;
						break;
					
					default:
						// cell type must be one of the four above
					}
				
				result[r][c] = v;
				}
			}
		
		return result;
		}
	
	public double[][] green()
		{
		double[][] result = new double[length - 4][width - 4];

		for (int r = 0; r < length - 4; r++)
			{
			int rCell = 2 * (r % 2);
			
			for (int c = 0; c < width - 4; c++)
				{
				double v = 0.0;
				
				int cellType = rCell + (c % 2);
				
				switch (cellType)
					{
					case 0:
						// At a red site green comes from the four direct neighbours, corrected by
						// the red value less its four distance-2 red samples; 4 + 8 − 4 = 8.
						v = 4 * red[r + 2][c + 2];
						v += 2 * (green[r + 1][c + 2] + green[r + 3][c + 2] + green[r + 2][c + 1] + green[r + 2][c + 3]);
						v += -1 * (red[r][c + 2] + red[r + 4][c + 2] + red[r + 2][c] + red[r + 2][c + 4]);
						v /= 8;
						break;
					
					case 1:
						v = green[r + 2][c + 2];
						break;
					
					case 2:
						v = green[r + 2][c + 2];
						break;
					
					case 3:
						v = 4 * blue[r + 2][c + 2];
						v += 2 * (green[r + 1][c + 2] + green[r + 3][c + 2] + green[r + 2][c + 1] + green[r + 2][c + 3]);
						v += -1 * (blue[r][c + 2] + blue[r + 4][c + 2] + blue[r + 2][c] + blue[r + 2][c + 4]);
						v /= 8;
						break;
					
					default:
						// cell type must be one of the four above
					}
				
				result[r][c] = v;
				}
			}
		
		return result;
		}
	
	public double[][] blue()
		{
		double[][] result = new double[length - 4][width - 4];

		for (int r = 0; r < length - 4; r++)
			{
			int rCell = 2 * (r % 2);
			
			for (int c = 0; c < width - 4; c++)
				{
				double v = 0.0;
				
				int cellType = rCell + (c % 2);
				
				switch (cellType)
					{
					case 0:
						v = 6 * red[r + 2][c + 2];
						v += 2 * (blue[r + 1][c + 1] + blue[r + 1][c + 3] + blue[r + 3][c + 1] + blue[r + 3][c + 3]);
						v += -1.5 * (red[r][c + 2] + red[r + 2][c] + red[r + 4][c + 2] + red[r + 2][c + 4]);
						v /= 8;
						break;
					
					case 1:
						v = 5 * green[r + 2][c + 2];
						v += -1 * (green[r + 1][c + 1] + green[r + 1][c + 3] + green[r + 3][c + 1] + green[r + 3][c + 3]);
						v += -1 * (green[r][c + 2] + green[r + 4][c + 2]);
						v += 0.5 * (green[r + 2][c] + green[r + 2][c + 4]);
						v += 4 * (blue[r + 1][c + 2] + blue[r + 3][c + 2]);
						v /= 8;
						break;
					
					case 2:
						v = 5 * green[r + 2][c + 2];
						v += -1 * (green[r + 1][c + 1] + green[r + 1][c + 3] + green[r + 3][c + 1] + green[r + 3][c + 3]);
						v += -1 * (green[r + 2][c] + green[r + 2][c + 4]);
						v += 0.5 * (green[r][c + 2] + green[r + 4][c + 2]);
						v += 4 * (blue[r + 2][c + 1] + blue[r + 2][c + 3]);
						v /= 8;
						break;
					
					case 3:
						v = blue[r + 2][c + 2];
						break;
					
					default:
						// cell type must be one of the four above
					}
				
				result[r][c] = v;
				}
			}
		
		return result;
		}
	}
