/*
 * Computes how much an annular conic surface's sag changes when the surface is shifted along x by
 * a centration error, then removes the best-fit plane from that difference and reports what is
 * left. main samples a square grid at the sampling distance, keeps only points where both the
 * original and shifted radii lie within the annulus, and fits a plane to them by least squares. It
 * then replaces each kept value in place with its residual times 1e6, prints statistics and writes
 * the kept points to sag.csv. main1 does a one-dimensional version along the x axis, subtracting a
 * fixed line c0 + c1*x.
 */
package jhg;

import java.io.FileWriter;
import java.io.IOException;

import jhg.math.Matrix33;
import jhg.math.Vector3;

public class ConicSag
{
	private static final double rMin = 111.0;			// The inner radius of the optic
	private static final double rMax = 281.544;			// The outer radius of the optic
	private static final double c = -0.0005150593039282543;	// The curvature constant
	private static final double k = -1.182119;			// The conic constant

	/**
	 * Depends only on the radius, so the sag is symmetric about the axis and a negative r gives
	 * the same height as its positive value.
	 */
	private static double height(double r)
	{
		return c * r * r / (1.0 + Math.sqrt(1.0 + (k + 1.0) * c * c * r * r));
	}
	
	public static void main(String[] args)
	{
		final double centrationError = 0.1;
		final double samplingDistance = 0.5;
		// Index offsets run from -564 to 564, so the grid spans -282 to 282 and covers rMax on
		// both sides.
		final int nLimit = (int) Math.ceil(563.288);
		final double[] xOrdinate = new double[2 * nLimit + 1];
		final double[] yOrdinate = new double[2 * nLimit + 1];
		for (int i = 0; i < (2 * nLimit + 1); i++)
			xOrdinate[i] = yOrdinate[i] = (i - nLimit) * samplingDistance;
		
		final double[][] z = new double[2 * nLimit + 1][2 * nLimit + 1];
		for (int i = 0; i < (2 * nLimit + 1); i++)
		{
			final double x = xOrdinate[i];
			final double x2 = x + centrationError;
			for (int j = 0; j < (2 * nLimit + 1); j++)
			{
				final double y = yOrdinate[j];
				final double r = Math.sqrt(x * x + y * y);
				final double r2 = Math.sqrt(x2 * x2 + y * y);
				// Both radii must lie inside the annulus, because the difference needs the surface
				// at both points; any other point is set to NaN and skipped by every later loop.
				if (rMin <= r && r <= rMax && rMin <= r2 && r2 <= rMax)
				{
					final double h = height(r);
					final double h2 = height(r2);
					z[i][j] = h - h2;
				}
				else
					z[i][j] = Double.NaN;
			}
		}
		
		double zxx = 0.0;
		double zxy = 0.0;
		double zyy = 0.0;
		double zx = 0.0;
		double zy = 0.0;
		double cnt = 0.0;
		double zxz = 0.0;
		double zyz = 0.0;
		double zz = 0.0;
		
		for (int i = 0; i < (2 * nLimit + 1); i++)
		{
			final double x = xOrdinate[i];
			for (int j = 0; j < (2 * nLimit + 1); j++)
			{
				final double y = yOrdinate[j];
				final double zij = z[i][j];
				if (!Double.isNaN(zij))
				{
					// These are the sums of the normal equations for the plane a*x + b*y + c,
					// counting only points that are not NaN.
					zxx += x * x;
					zxy += x * y;
					zyy += y * y;
					zy += y;
					zx += x;
					cnt++;
					zxz += x * zij;
					zyz += y * zij;
					zz += zij;
				}
			}
		}
		
		// Least-squares fit of the plane a*x + b*y + c to the sag difference
		final Matrix33 matrix = Matrix33.of(zxx, zxy, zx, zxy, zyy, zy, zx, zy, cnt);
		final Vector3 vector = Vector3.of(zxz, zyz, zz);
		final Vector3 miv = matrix.inverse().multipliedBy(vector);
		
		final double a = miv.x();
		final double b = miv.y();
		// This local c hides the curvature field for the rest of main, which no longer calls
		// height.
		final double c = miv.z();
		
		double esum = 0.0;
		double esqsum = 0.0;
		int ecnt = 0;
		double emin = Double.MAX_VALUE;
		double emax = Double.MIN_VALUE;
		
		for (int i = 0; i < (2 * nLimit + 1); i++)
		{
			final double x = xOrdinate[i];
			for (int j = 0; j < (2 * nLimit + 1); j++)
			{
				final double y = yOrdinate[j];
				double e = z[i][j];
				if (!Double.isNaN(e))
				{
					// Overwrites the grid value in place, so sag.csv gets the scaled residual
					// rather than the raw sag difference.
					e = (e - (a * x + b * y + c)) * 1e6;
					z[i][j] = e;
					esum += e;
					esqsum += e * e;
					ecnt++;
					emin = Math.min(emin, e);
					emax = Math.max(emax, e);
				}
			}
		}
		
		final double mean = esum / ecnt;			
		// Population standard deviation, taken as the mean of the squares minus the square of the
		// mean.
		final double sd = Math.sqrt(esqsum / ecnt - mean * mean);
		
		System.out.println(a);
		System.out.println(b);
		System.out.println(c);
		System.out.println("Min error:  " + emin);
		System.out.println("Max error:  " + emax);
		System.out.println("Mean error: " + mean);
		System.out.println("Error SD:   " + sd);
		
		try (FileWriter fw = new FileWriter("sag.csv"))
		{
			for (int i = 0; i < (2 * nLimit + 1); i++)
			{
				final double x = xOrdinate[i];
				for (int j = 0; j < (2 * nLimit + 1); j++)
				{
					final double y = yOrdinate[j];
					double e = z[i][j];
					if (!Double.isNaN(e))
						fw.append(x + "," + y + "," + e + "\n");
				}
			}
		}
		catch (IOException ioe)
		{
			System.out.println(ioe.getMessage());
		}
	}
	
	public static void main1(String[] args)
	{
		final double centration_error = 0.1;
		final double c0 = 2.60526315789e-06;
		final double c1 = 5.20246886329e-05;
		int iMin = (int) Math.ceil(rMin);
		int iMax = (int) Math.floor(rMax);
		
		// Each whole-number radius appears once per side; with iMin 111 and iMax 281 that gives
		// 171 * 2 = 342 samples.
		final int n = (iMax - iMin + 1) * 2;
		final double[] x = new double[n];
		final double[] z = new double[n];
		final double[] z0 = new double[n];
		
		int q = 0;
		// x runs from 281 down to 111 here, then the next loop continues from -111 to -281.
		for (int i = iMax; i >= iMin; i--)
		{
			x[q] = i;
			final double x0 = i + centration_error;
			z[q] = c * i * i / (1.0 + Math.sqrt(1.0 + (k + 1.0) * c * c * i * i));
			z0[q] = c * x0 * x0 / (1.0 + Math.sqrt(1.0 + (k + 1.0) * c * c * x0 * x0));
			q++;
		}
		
		for (int i = iMin; i <= iMax; i++)
		{
			x[q] = -i;
			final double x0 = -i + centration_error;
			z[q] = c * i * i / (1.0 + Math.sqrt(1.0 + (k + 1.0) * c * c * i * i));
			z0[q] = c * x0 * x0 / (1.0 + Math.sqrt(1.0 + (k + 1.0) * c * c * x0 * x0));
			q++;
		}

		for (int i = 0; i < n; i++)
		{
			final double dz = z[i] - z0[i];
			System.out.printf("%f,%e%n", x[i], (dz - (c0 + c1 * x[i])) * 1e6);
		}
	}
}
