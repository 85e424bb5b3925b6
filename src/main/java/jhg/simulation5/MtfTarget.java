/*
 * Provides the same rotated four-quadrant pattern as a TestTarget, with the angle given in
 * degrees. createTile supersamples each pixel on a division by division grid and returns one array
 * for all four UsgsTile components.
 */
package jhg.simulation5;

public class MtfTarget extends TestTarget
{
	private static final double low = 0.25, high = 0.75;
	
	private final double ca, sa;
	private final double angle;
	public double angle() { return angle; }
	
	public MtfTarget(String[] s)
	{
		super();
		// Only s[1], the angle in degrees, is read, but the array must have at least two entries.
		if(s.length < 2)
			throw new IllegalArgumentException();
		final double degrees = Math.PI / 180;
		angle = degrees * Double.parseDouble(s[1]);
		ca = Math.cos(angle);
		sa = Math.sin(angle);
	}
	
	private double at(double x, double y)
	{
		double xp =  ca * x + sa * y;
		double yp = -sa * x + ca * y;
		return xp * yp > 0 ? high : low;
	}
	
	@Override
	public UsgsTile createTile(int size)
	{
		final int division = 20;
		double[][] component = new double[size][size];
		for(int i = 0; i < size; i++)
		{
			double x = 0 + i - size / 2;
			for(int j = 0; j < size; j++)
			{
				double y = 0 + j - size / 2;
				double sum = 0;
				for(int ii = 0; ii < division; ii++)
				{
					// The 9.5 centres the offsets for division = 20, giving -0.475 to 0.475.
					double dx = (ii - 9.5) / division;
					for(int jj = 0; jj < division; jj++)
					{
						double dy = (jj - 9.5) / division;
						sum += at(x + dx, y + dy);
					}
				}
				// 400 equals division squared, the number of sub-samples summed per pixel.
				component[i][j] = sum / 400;
			}
		}
		// The same array object is passed four times, so a change to one component shows in all of
		// them.
		return new UsgsTile(component, component, component, component);
	}
}
