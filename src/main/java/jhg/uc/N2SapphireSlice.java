/*
 * Reads a spot image, finds its brightest pixel and the extent of its non-zero pixels, and prints
 * tab-separated profiles of the spot along slices through and beside that peak. Both methods load
 * and scan the image in the same way and share no state. main sums a 20 by 20 pixel window stepped
 * one pixel per tick and turns the sums into running totals. main1 prints single pixels along the
 * same slices with no accumulation.
 */
package jhg.uc;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

public class N2SapphireSlice
{
	public static void main(String[] args)
	{
		String fileName = "P:\\V3 TruColour\\N2Sapphire\\pj.png";
		BufferedImage bi = null;
		// Any failure while reading, including a missing file, prints one line and ends the method
		// before any table is written.
		try (FileInputStream fis = new FileInputStream(fileName))
		{
			bi = ImageIO.read(fis);
		}
		catch (Exception e) { System.out.println("ColourImage: failed to read " + fileName); return; }
		int w = bi.getWidth();
		int h = bi.getHeight();
		// The array is indexed [column][row], so later lookups read image[x][y].
		double[][] image = new double[w][h];
		// The bounds start outside the valid range so that the first non-zero pixel sets all four;
		// if every pixel is zero they stay there and the peak stays at 0,0.
		int xl = w+1;
		int xh = -1;
		int yl = h+1;
		int yh = -1;
		int x = 0;
		int y = 0;
		int v;
		int vM = -1;
		double sum = 0.0;
		for (int j = 0; j < h; j++)
		{
			for (int i = 0; i < w; i++)
			{
				// Keeps only the low byte of the packed ARGB value, which is the blue channel,
				// giving 0 to 255.
				v = bi.getRGB(i,j) & 0xFF;
				if (v > 0)
				{
					sum += v;
					xl = Math.min(xl,i);
					xh = Math.max(xh,i);
					yl = Math.min(yl,j);
					yh = Math.max(yh,j);
					// The strict test keeps the first brightest pixel met in the row-by-row scan
					// when several share the maximum.
					if (v > vM)
					{
						vM = v;
						x = i;
						y = j;
					}
				}
				image[i][j] = v;
			}
		}
		int p = 10;
		// The sweep half-width is the peak's largest distance to an edge of the lit box, plus the
		// offset p, plus 16 more; for a peak at x=50 in a box spanning 40 to 65 in x and 45 to 52
		// in y, the distances are 10, 15, 5 and 2, so g = 15+10+16 = 41 and each array holds 83
		// ticks.
		int g = Math.max(Math.max(x-xl,xh-x),Math.max(y-yl,yh-y)) + p + 16;
		System.out.println("Each integration tick is a movement of the spot by 0.05 pixels.");
		System.out.println("Total light in spot for one integration tick: " + sum);
		// Every array is indexed by tick plus g, so tick -g sits at index 0.
		int[] xi = new int[g*2+1];
		double[] chosenX = new double[g*2+1];
		double[] chosenY = new double[g*2+1];
		double[] offsetX = new double[g*2+1];
		double[] offsetY = new double[g*2+1];
		System.out.printf("\tThrough centre\t\tHalf pixel offset\n");
		System.out.printf("Ticks\tX centre\tY centre\tX offset\tY offset\n");
		for (int i = -g; i <= g; i++)
		{
			// j and k each run from -10 to 9, so each tick adds up a 20 by 20 block of pixels.
			for (int k = -10; k < 10; k++)
			{
				for (int j = -10; j < 10; j++)
				{
					xi[i+g] = i;
					// chosenX shifts the block i columns along the peak row, chosenY shifts it i
					// rows along the peak column, and the offset pair do the same p rows below or
					// p columns right of the peak.
					chosenX[i+g] += image[x+i+j][y+k];
					chosenY[i+g] += image[x+j][y+i+k];
					offsetX[i+g] += image[x+i+j][y+p+k];
					offsetY[i+g] += image[x+p+j][y+i+k];
				}
			}
		}
		// Running totals over the ticks
		for (int i = 1; i < xi.length; i++)
		{
			// After this pass entry i holds the sum of every window sum from tick -g up to its own
			// tick.
			chosenX[i] += chosenX[i-1];
			chosenY[i] += chosenY[i-1];
			offsetX[i] += offsetX[i-1];
			offsetY[i] += offsetY[i-1];
		}
		for (int i = 0; i < xi.length; i++)
			System.out.printf("%d\t%.1f\t%.1f\t%.1f\t%.1f\n",xi[i],chosenX[i],chosenY[i],offsetX[i],offsetY[i]);
	}

	public static void main1(String[] args)
	{
		String fileName = "P:\\V3 TruColour\\N2Sapphire\\pjd.png";
		BufferedImage bi = null;
		try (FileInputStream fis = new FileInputStream(fileName))
		{
			bi = ImageIO.read(fis);
		}
		catch (Exception e) { System.out.println("ColourImage: failed to read " + fileName); return; }
		int w = bi.getWidth();
		int h = bi.getHeight();
		double[][] image = new double[w][h];
		int xl = w+1;
		int xh = -1;
		int yl = h+1;
		int yh = -1;
		int x = 0;
		int y = 0;
		int v;
		int vM = -1;
		double sum = 0.0;
		for (int j = 0; j < h; j++)
		{
			for (int i = 0; i < w; i++)
			{
				v = bi.getRGB(i,j) & 0xFF;
				if (v > 0)
				{
					sum += v;
					xl = Math.min(xl,i);
					xh = Math.max(xh,i);
					yl = Math.min(yl,j);
					yh = Math.max(yh,j);
					if (v > vM)
					{
						vM = v;
						x = i;
						y = j;
					}
				}
				image[i][j] = v;
			}
		}
		int p = 10;
		// No 16-pixel margin is added here because each tick reads a single pixel instead of a
		// 20-pixel window.
		int g = Math.max(Math.max(x-xl,xh-x),Math.max(y-yl,yh-y)) + p;
		System.out.println("Each integration tick is a movement of the spot by 0.05 pixels.");
		System.out.println("Total light in spot for one integration tick: " + sum/100.0);
		int[] xi = new int[g*2+1];
		double[] chosenX = new double[g*2+1];
		double[] chosenY = new double[g*2+1];
		double[] offsetX = new double[g*2+1];
		double[] offsetY = new double[g*2+1];
		System.out.printf("\tThrough centre\t\tHalf pixel offset\n");
		System.out.printf("Ticks\tX centre\tY centre\tX offset\tY offset\n");
		for (int i = -g; i <= g; i++)
		{
			xi[i+g] = i;
			// Single pixels at distance i from the peak along the row and the column, and along
			// lines p pixels away.
			chosenX[i+g] = image[x+i][y];
			chosenY[i+g] = image[x][y+i];
			offsetX[i+g] = image[x+i][y+p];
			offsetY[i+g] = image[x+p][y+i];
		}
		for (int i = 0; i < xi.length; i++)
			System.out.printf("%d\t%.1f\t%.1f\t%.1f\t%.1f\n",xi[i],chosenX[i],chosenY[i],offsetX[i],offsetY[i]);
	}
}
