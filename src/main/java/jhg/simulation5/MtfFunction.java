/*
 * Renders a square test pattern of four quadrants that alternate between 0.25 and 0.75, rotated by
 * the given angle about the centre of the array. Each pixel is the mean of a 20 by 20 grid of
 * sub-samples, so pixels on the slanted edges take in-between values. main writes a 4096-pixel
 * pattern at 5 degrees as a 16-bit PNG.
 */
package jhg.simulation5;

import jhg.png.PngImage;

public class MtfFunction
{
	private static final double low = 0.25, high = 0.75;
	private final int size;
	private final double ca, sa;
	
	public static void main(String[] args)
	{
		final double degrees = Math.PI / 180;
		double angle = 5 * degrees;
		
		final int size = 4096;
		MtfFunction mf = new MtfFunction(size, angle);
		double[][] component = mf.tile();
		PngImage.save16(component, "out.png");
	}
	
	public MtfFunction(int size, double angle)
	{
		this.size = size;
		ca = Math.cos(angle);
		sa = Math.sin(angle);
	}
	
	/**
	 * The point is rotated into the pattern's own axes. The product is positive in the first and
	 * third rotated quadrants, which get high; the other two get low.
	 */
	private double at(double x, double y)
	{
		double xp =  ca * x + sa * y;
		double yp = -sa * x + ca * y;
		return xp * yp > 0 ? high : low;
	}
	
	public double[][] tile()
	{
		double[][] component = new double[size][size];
		for(int i = 0; i < size; i++)
		{
			// The centre sits at index size/2; for size 4096, i = 0 gives x = -2048.
			double x = 0 + i - size / 2;
			for(int j = 0; j < size; j++)
			{
				double y = 0 + j - size / 2;
				double sum = 0;
				for(int ii = 0; ii < 20; ii++)
				{
					// The offsets run from -0.475 to 0.475 in steps of 0.05, symmetric about the
					// pixel centre.
					double dx = (ii - 9.5) / 20;
					for(int jj = 0; jj < 20; jj++)
					{
						double dy = (jj - 9.5) / 20;
						sum += at(x + dx, y + dy);
					}
				}
				component[i][j] = sum / 400;
			}
		}
		return component;
	}
}
