/*
 * Draws ten million values from Poisson.next given sqrt(1000), prints how many fell on each of 0
 * to 999, then their mean and variance.
 */
package jhg.uc;

import java.util.Random;

public class NoiseTest
{
	public static void main(String[] args)
	{
		int n = 1000;
		double sd = Math.sqrt(1000.0);
		double[] d = new double[n];
		Poisson poisson = new Poisson(new Random());
		double sx = 0.0;
		double sxx = 0.0;
		int m = 0;
		for (int i = 0; i < 10000000; i++)
		{
			int r = poisson.next(sd);
			sx += r;
			sxx += r*r;
			m++;
			// Values outside 0 to 999 still count towards the mean and variance but not the
			// histogram.
			if (r >= 0 && r < n)
				d[r] += 1.0;
		}
		for (int i = 0; i < n; i++)
			System.out.print(String.format("%d\t%g%n",i,d[i]));
		double mud = sx/m;
		double sdd = Math.sqrt(sxx/m - mud*mud);
		System.out.print(String.format("%g\t%g%n",mud,sdd*sdd));
	}
}
