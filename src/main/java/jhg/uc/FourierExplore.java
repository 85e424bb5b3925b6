/*
 * Numerical experiments that write text files for plotting. main samples two sine waves over 1200
 * points, forms circular 60-point window sums of each and writes all four series to graph.csv.
 * main2 and main1 each Fourier transform a 1024-point test sequence, a constant with one sample
 * zeroed and a two-sample pulse respectively, and write input and output magnitudes to graph.txt.
 */
package jhg.uc;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import jhg.math.Complex;
import jhg.math.Fourier;

public class FourierExplore
{
	public static void main(String[] args)
	{
		// 60 points per unit times 20 cycles gives size 1200, and the first CSV column is i/60 in
		// those units.
		int oneMetre = 60; // Mesh points
		int cycles = 20;
		int size = cycles*oneMetre;
		double[] s1 = new double[size];
		double[] t1 = new double[size];
		for(int i = 0; i < size; ++i)
		{
			// Sine waves with periods of 120 and 40 mesh points
			s1[i] = Math.sin(0.05235987755982988*i);
			t1[i] = Math.sin(0.15707963267948966*i);
		}
		
		// average over one metre of centred s1 and t1
		double[] s2 = new double[size];
		double[] t2 = new double[size];
		for(int i = 0; i < size; ++i)
			for(int j = 0; j < oneMetre; ++j)
			{
				// Adds, without dividing, the 60 samples from i onward, wrapping modulo size so
				// windows near the end reuse the start. For example, i = 1199 sums indices 1199
				// and 0 to 58.
				s2[i] += s1[(i + j)%size];
				t2[i] += t1[(i + j)%size];
			}

		// Output to file graph.csv
		try(FileWriter fw = new FileWriter("graph.csv"); BufferedWriter bw = new BufferedWriter(fw))
		{
			for(int i = 0; i < size; ++i)
				bw.write(String.format("%e,%e,%e,%e,%e%n", i*1./oneMetre, s1[i], s2[i], t1[i], t2[i]));
		}
		catch(IOException e)
		{
			System.out.println(e);
		}
	}
	
	public static void main2(String[] args)
	{
		Complex[] input = new Complex[1024];
		for(int i = 0; i < input.length; ++i)
			input[i] = Complex.ONE;
		// Zeroes only index 512 of the 1024 ones, giving a constant with a single missing sample.
		input[input.length/2] = Complex.ZERO;
		Complex[] output = Fourier.transformNotCentred(input, true);
		try(FileWriter fw = new FileWriter("graph.txt"); BufferedWriter bw = new BufferedWriter(fw))
		{
			for(int i = 0; i < input.length; ++i)
			{
				// Only magnitudes are written, so phase is lost.
				bw.write(String.format("%d\t%e\t%e%n", i, input[i].abs(), output[i].abs()));
			}
		}
		catch(IOException e)
		{
			System.out.println(e);
		}
	}
	
	public static void main1(String[] args)
	{
		Complex[] input = new Complex[1024];
		// Pulse of ones at indices 0 and 1, followed by 1022 zeros.
		for(int i = 0; i < 2; ++i)
			input[i] = Complex.ONE;
		for(int i = 2; i < input.length; ++i)
			input[i] = Complex.ZERO;
		Complex[] output = Fourier.transformNotCentred(input, true);
		try(FileWriter fw = new FileWriter("graph.txt"); BufferedWriter bw = new BufferedWriter(fw))
		{
			for(int i = 0; i < input.length; ++i)
			{
				bw.write(String.format("%d\t%e\t%e%n", i, input[i].abs(), output[i].abs()));
			}
		}
		catch(IOException e)
		{
			System.out.println(e);
		}
	}
}
