/*
 * Reduces one real-valued image to a quarter of its size along each axis and saves the result as a
 * TIFF and a PNG. main, main2 and main1 each do this a different way. main averages an 8 by 8
 * wrapped window around every fourth pixel, and main2 averages disjoint 4 by 4 blocks. main1 keeps
 * an extracted block of the Fourier transform and transforms it back.
 */
package jhg.uc;

import jhg.tiff.TiffWriter;

public class HalfMetreGroundTruth 
{
	public static void main(String [] args)
	{
		String directory = "C:\\Users\\analyst\\Documents\\Data\\Test8\\";
		String inputFileName = directory + "b6075_1395_green.tif";
		
		ComplexImage inputImage = ComplexImage.read(inputFileName);
	
		final int size = inputImage.size();
		double [][] d = new double [size / 4][size / 4];
		
		final int amount = 4;
		// size must be a multiple of 4, otherwise r / amount reaches size / 4 and overruns d.
		for (int r = 0; r < size; r += amount)
		{
			for (int c = 0; c < size; c += amount)
			{
				double v = 0;
				// dr and dc run from -4 to 3, giving an 8 by 8 window around (r, c). Adding size
				// before % keeps the indices non-negative, so at r = 0 the window uses rows size -
				// 4 to size - 1 and 0 to 3.
				for (int dr = -amount; dr < amount; dr++)
				{
					for (int dc = -amount; dc < amount; dc++)
					{
						final int r2 = (r + dr + size) % size;
						final int c2 = (c + dc + size) % size;
						v += inputImage.real(r2, c2);
					}
				}
				
				// Divides by 8 * 8 = 64, the number of samples in the window.
				d[r / amount][c / amount] = v / (2.0 * amount) / (2.0 * amount);
			}
		}

		ComplexImage result = ComplexImage.of(d);

		final String outputFileName = "OneMetre.tif";
		TiffWriter.write(result, 0.0, result.max(), outputFileName);
		
		GreyScaleImage output = GreyScaleImage.of(result);
		output.writeToFile("OneMetre.png");
		
		System.out.println("Done");
	}
	
	
	public static void main2(String [] args)
	{
		String directory = "C:\\Users\\analyst\\Documents\\Data\\Test8\\";
		String inputFileName = directory + "b6075_1395_green.tif";
		
		ComplexImage inputImage = ComplexImage.read(inputFileName);
	
		final int size = inputImage.size();
		double [][] d = new double [size / 4][size / 4];
		
		for (int r = 0; r < size; r += 4)
		{
			for (int c = 0; c < size; c += 4)
			{
				double v = 0;
				for (int dr = 0; dr < 4; dr++)
				{
					for (int dc = 0; dc < 4; dc++)
					{
						// The blocks are disjoint and start at multiples of 4, so when size is a
						// multiple of 4, r + dr stays below size without wrapping.
						v += inputImage.real(r + dr, c + dc);
					}
				}
				
				d[r / 4][c / 4] = v / 16.0;
			}
		}

		ComplexImage result = ComplexImage.of(d);

		final String outputFileName = "HalfMetre.tif";
		TiffWriter.write(result, 0.0, result.max(), outputFileName);
		
		GreyScaleImage output = GreyScaleImage.of(result);
		output.writeToFile("HalfMetre.png");
		
		System.out.println("Done");
	}
	
	public static void main1(String [] args)
	{
		String directory = "C:\\Users\\analyst\\Documents\\Data\\Test9\\";
		String inputFileName = directory + "b6075_1395_green.tif";
		
		ComplexImage inputImage = ComplexImage.read(inputFileName);
		ComplexImage ft = inputImage.fourierTransform(true);
		
		final int newSize = inputImage.size() / 4;
		ComplexImage lowFrequencies = ft.extract(-newSize / 2, -newSize / 2, newSize);
		
		ComplexImage result = lowFrequencies.centred().fourierTransform(false);

		final String outputFileName = "brickwall.tif";
		TiffWriter.write(result, 0.0, result.max(), outputFileName);
		
		GreyScaleImage output = GreyScaleImage.of(result);
		output.writeToFile("brickwall.png");
		
		System.out.println("Done");
	}
}
