/*
 * Discrete Fourier transforms of complex and real data in one and two dimensions, all built on one
 * private in-place radix-2 FFT over interleaved real and imaginary parts. Public methods copy
 * input into that layout, scale it by 1/sqrt(n), run the FFT and rebuild Complex results. The
 * centred variants swap array halves before and after so the zero-frequency term sits in the
 * middle. Two-dimensional inputs are taken as n by n, from the outer length.
 */
package jhg.math;

public class Fourier
{
	public static Complex[] transform(Complex[] c, boolean forward)
	{
		int n = c.length;
		int n2 = n / 2;
		// Scaling both directions by 1/sqrt(n) makes a one-dimensional forward call followed by an
		// inverse call return the input.
		double rn = 1.0 / Math.sqrt(n);

		// Concatenate real and imaginary
		double[] data = new double[2 * n];

		// Shift zero-frequency component to centre
		for (int i = 0; i < n; i++)
		{
			// For even n this swaps the two halves and is its own inverse. With n = 8, i = 0 reads
			// c[4] and i = 5 reads c[1].
			int j = (i < n2 ? i + n2 : i - n2); // Shift by half to do FFTShift
			data[2 * i] = rn * c[j].real();
			data[2 * i + 1] = rn * c[j].imaginary();
		}

		// Fourier
		transform(data, forward);

		// Shift zero-frequency component to centre
		Complex[] result = new Complex[n];
		for (int i = 0; i < n; i++)
		{
			int j = (i < n2 ? i + n2 : i - n2); // Shift by half to undo FFTShift
			// Writing to result[j] applies the same half swap again, so the zero-frequency output
			// at data index 0 lands at result[n/2].
			result[j] = Complex.of(data[2 * i], data[2 * i + 1]);
		}

		return result;
	}
	
	public static Complex[] transformNotCentred(Complex[] c, boolean forward)
	{
		int n = c.length;
		double rn = 1.0 / Math.sqrt(n);

		// Concatenate real and imaginary
		double[] data = new double[2 * n];
		for (int i = 0; i < n; i++)
		{
			data[2 * i] = rn * c[i].real();
			data[2 * i + 1] = rn * c[i].imaginary();
		}

		// Fourier
		transform(data, forward);

		Complex[] result = new Complex[n];
		for (int i = 0; i < n; i++)
		{
			result[i] = Complex.of(data[2 * i], data[2 * i + 1]);
		}

		return result;
	}

	public static Complex[][] transform(Complex[][] c, boolean forward)
	{
		int n = c.length;
		int n2 = n / 2;
		double rn = 1.0 / Math.sqrt(n);

		// Concatenate real and imaginary
		double[] d = new double[2 * n];
		// dd is filled transposed. After the row pass, dd[j] holds column j of every row, so the
		// column pass can run the FFT on it in place as one contiguous array.
		double[][] dd = new double[n][2 * n];
		// Fourier
		for (int i = 0; i < n; i++)
		{
			int ip = (i < n2 ? i + n2 : i - n2); // Shift by half to do FFTShift
			for (int j = 0; j < n; j++)
			{
				int jp = (j < n2 ? j + n2 : j - n2); // Shift by half to do FFTShift
				d[2 * j] = rn * c[ip][jp].real();
				d[2 * j + 1] = rn * c[ip][jp].imaginary();
			}
			transform(d, forward);
			for (int j = 0; j < n; j++)
			{
				dd[j][2 * i] = d[2 * j];
				dd[j][2 * i + 1] = d[2 * j + 1];
			}
		}
		// Fourier
		Complex[][] result = new Complex[n][n];
		for (int i = 0; i < n; i++)
		{
			int ip = (i < n2 ? i + n2 : i - n2); // Shift by half to undo FFTShift
			// Only the row pass was scaled by rn, so the two-dimensional result carries a total
			// factor of 1/sqrt(n), not 1/n.
			transform(dd[ip], forward);
			for (int j = 0; j < n; j++)
			{
				int jp = (j < n2 ? j + n2 : j - n2); // Shift by half to undo FFTShift
				result[jp][i] = Complex.of(dd[ip][2 * j], dd[ip][2 * j + 1]);
			}
		}

		return result;
	}
	
	public static Complex[][] transformNotCentred(Complex[][] c, boolean forward)
	{
		int n = c.length;
		double rn = 1.0 / Math.sqrt(n);

		// Concatenate real and imaginary
		double[] d = new double[2 * n];
		double[][] dd = new double[n][2 * n];
		// Fourier
		for (int i = 0; i < n; i++)
		{
			for (int j = 0; j < n; j++)
			{
				d[2 * j] = rn * c[i][j].real();
				d[2 * j + 1] = rn * c[i][j].imaginary();
			}
			transform(d, forward);
			for (int j = 0; j < n; j++)
			{
				dd[j][2 * i] = d[2 * j];
				dd[j][2 * i + 1] = d[2 * j + 1];
			}
		}
		// Fourier
		Complex[][] result = new Complex[n][n];
		for (int i = 0; i < n; i++)
		{
			transform(dd[i], forward);
			for (int j = 0; j < n; j++)
			{
				result[j][i] = Complex.of(dd[i][2 * j], dd[i][2 * j + 1]);
			}
		}

		return result;
	}
	

	public static Complex[][] transform(double[][] c, boolean forward)
	{
		int n = c.length;
		double rn = 1.0 / Math.sqrt(n);

		// Concatenate real and imaginary
		double[] d = new double[2 * n];
		double[][] dd = new double[n][2 * n];
		// Fourier
		for (int i = 0; i < n; i++)
		{
			for (int j = 0; j < n; j++)
			{
				d[2 * j] = rn * c[i][j];
				// d is reused for every row, so the imaginary slots must be rewritten as zero each
				// time.
				d[2 * j + 1] = 0;
			}
			transform(d, forward);
			for (int j = 0; j < n; j++)
			{
				dd[j][2 * i] = d[2 * j];
				dd[j][2 * i + 1] = d[2 * j + 1];
			}
		}
		// Fourier
		Complex[][] result = new Complex[n][n];
		for (int i = 0; i < n; i++)
		{
			transform(dd[i], forward);
			for (int j = 0; j < n; j++)
			{
				result[j][i] = Complex.of(dd[i][2 * j], dd[i][2 * j + 1]);
			}
		}

		return result;
	}

	// In-place radix-2 FFT on interleaved real and imaginary parts

	private static void transform(double[] data, boolean forward)
	{
		int n = data.length;
		// data holds two doubles per point, so the check requires a power-of-two point count of at
		// least 2. After halving, n is that point count.
		if (n < 4 || (n & (n - 1)) != 0) throw new IllegalArgumentException("Size of data must be a power of 2");
		n /= 2;

		double theta;
		int m, i, istep;
		double tempr, tempi;
		double t = 0;
		int mmax;
		int j = 1;
		// i, j and m are 1-based positions into data, so position k is stored at data[k - 1]; nn
		// is the number of doubles.
		int nn = n << 1;

		// bit reversal
		for (i = 1; i < nn; i += 2)
		{
			if (j > i)
			{
				tempr = data[i - 1];
				data[i - 1] = data[j - 1];
				data[j - 1] = tempr;
				tempr = data[i];
				data[i] = data[j];
				data[j] = tempr;
			}

			m = n;
			while (m >= 2 && j > m)
			{
				j -= m;
				m >>= 1;
			}
			j += m;
		}

		mmax = 2;
		while (nn > mmax)
		{
			istep = mmax << 1;
			// mmax is the length in doubles of the sub-transforms being merged, so theta is 2*pi
			// over the point count of the merged block. For example, mmax = 2 merges single points
			// into 2-point DFTs with theta = pi. The forward direction uses the positive sign.
			theta = 2 * Math.PI * (forward ? 1.0 : -1.0) / mmax;
			t = Math.sin(0.5 * theta);
			// wpr equals cos(theta) - 1 and wpi equals sin(theta). The updates after each m step
			// multiply w by e^(i*theta) without a trigonometric call per step.
			double wpr = -2.0 * t * t;
			double wpi = Math.sin(theta);
			double wr = 1.0;
			double wi = 0.0;
			double wtemp = 0;
			for (m = 1; m < mmax; m += 2)
			{
				for (i = m; i <= nn; i += istep)
				{
					j = i + mmax;
					tempr = wr * data[j - 1] - wi * data[j];
					tempi = wr * data[j] + wi * data[j - 1];

					data[j - 1] = data[i - 1] - tempr;
					data[j] = data[i] - tempi;
					data[i - 1] += tempr;
					data[i] += tempi;
				}
				wtemp = wr;
				wr += (wr * wpr - wi * wpi);
				wi += (wi * wpr + wtemp * wpi);
			}
			mmax = istep;
		}
	}
}
