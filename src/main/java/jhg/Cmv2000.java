package jhg;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jhg.math.Complex;
import jhg.math.Fourier;

/*
 * From the CMV20000 MTF data file.
 */
public class Cmv2000
{
	public static void main(String[] args)
	{
		String fn = "U:\\Customer\\CMV20000\\CMV20000_mtf_data.csv";
		
		double fStep = 0.0;						// The frequency step size
		String[] hdr = null;					// The array of headers
		double[] frequency = null;				// The array of frequencies
		Complex[][] mtf = null;					// The arrays of MTFs (including negative frequencies)
		
		final int n = 1024;						// The required size of the MTF
		
		/*
		 * Open and read the file
		 */
		try (BufferedReader br = new BufferedReader(new FileReader(fn)))
		{
			String ss = br.readLine();
			if (ss == null)
			{
				System.out.println("Failed to read header");
				System.exit(0);
			}
			hdr = ss.split(",");				// Read the header
			final int m = hdr.length - 1;		// The number of MTFs
			
			final List<Double> frq = new ArrayList<Double>();
			final List<List<Double>> mt = new ArrayList<List<Double>>(m);
			for (int i = 0; i < m; i++)
				mt.add(new ArrayList<Double>());
			
			/*
			 * Read the data
			 */
			int nln = 0;
			while ((ss = br.readLine()) != null)
			{
				final String[] t = ss.split(",");
				for (int i = 0; i < t.length; i++)
					t[i] = t[i].trim();
				frq.add(Double.parseDouble(t[0]));
				for (int i = 0; i < m; i++)
					mt.get(i).add(Double.parseDouble(t[i + 1]));
				nln++;
			}
			
			// Assumes the first frequency is zero and rows are evenly spaced, so the last
			// frequency divided by the gaps gives the step. For example, 101 rows ending at 100
			// give a step of 1.0. Fewer than two data rows divide by zero or index -1.
			fStep = frq.get(nln - 1) / (nln - 1);
			
			frequency = new double[n];
			mtf = new Complex[m][n];
			for (int q = 0; q < n; q++)
			{
				frequency[q] = q * fStep;
				// Bins beyond the file's rows stay null until the taper loop writes them, so the
				// file must supply more than fl2 rows.
				if (q < nln)
					for (int i = 0; i < m; i++)
						mtf[i][q] = Complex.of(mt.get(i).get(q));
			}
			
		}
		catch (IOException ex)
		{
			System.out.println(ex.getMessage());
			System.exit(0);
		}
		
		final int fl2 = 60;
		final int fl3 = 80;
		
		/*
		 * Chop off and apply a cosine taper to the high frequency end of the MTF
		 */
		for (int i = 0; i < mtf.length; i++)
		{
			// Half-cosine taper from 1 at fl2 down towards 0 at fl3. At q = 70 the factor is 0.5 *
			// (cos(pi/2) + 1) = 0.5.
			for (int q = fl2; q < fl3; q++)
			{
				final double f = Math.cos(Math.PI * (q - fl2) / (fl3 - fl2 )) + 1.0;
				mtf[i][q] = mtf[i][q].multipliedBy(0.5 * f);
			}
			// Clears up to and including the Nyquist bin n/2, which has no mirror partner.
			for (int q = fl3; q <= n / 2; q++)
				mtf[i][q] = Complex.ZERO;
			for (int q = 1; q < n / 2; q++)
			{
				// Mirrors bins 1..n/2-1 into n-1..n/2+1 so the spectrum is even and the inverse
				// transform comes out real.
				mtf[i][n - q] = mtf[i][q];		// Set the negative frequencies to the positive values
			}
		}
		
		/*
		 * Hack the MTFs to negate the values between the first two minima
		 */
		for (int i = 0; i < mtf.length; i++)
		{
			final List<Integer> toggles = new ArrayList<Integer>();
			// A local minimum of magnitude marks a sign change that the modulus alone has hidden.
			// The bound n/2 keeps q+1 within the positive half.
			for (int q = 1; q < n / 2; q++)
			{
				final double f0 = mtf[i][q - 1].abs();
				final double f1 = mtf[i][q].abs();
				final double f2 = mtf[i][q + 1].abs();
				if (f0 > f1 && f1 < f2)
					toggles.add(q);
			}
			// Throws if the curve has no local minimum, because at least one is required.
			final int s = toggles.get(0);
			final int f = toggles.size() > 1 ? toggles.get(1) : n / 2;			
			// The mirrored negative frequencies are negated too, so the spectrum stays even and the
			// LSF real.
			for (int q = s; q < f; q++)
				mtf[i][n - q] = mtf[i][q] = mtf[i][q].multipliedBy(-1.0);
		}
		
		/*
		 * Transform the MTFs back to get the line spread function
		 */
		for (int i = 0; i < mtf.length; i++)
		{
			mtf[i] = Fourier.transformNotCentred(mtf[i], true);
		}
		
		/*
		 * Determine the spatial step
		 */
		double sStep = 1.0 / (n * fStep);
		
		/*
		 * Output the LSF
		 */
		System.out.print("Distance (mm)");
		for (int i = 1; i <= mtf.length; i++)
			System.out.print("," + hdr[i]);
		System.out.println();
		
		for (int q = 0; q < n; q++)
		{
			System.out.print(q * sStep);
			for (int i = 0; i < mtf.length; i++)
			{
				// Only the real part is printed, since the even spectrum leaves the imaginary part
				// near zero.
				System.out.printf(",%f", mtf[i][q].real());
			}
			System.out.println();
		}
	}

}
