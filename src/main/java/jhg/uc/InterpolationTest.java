/*
 * Builds a blurred test image, then estimates a quarter-size image from two interleaved sparse
 * grids of its samples, and writes both as PNGs. generateInput multiplies the Fourier transform of
 * a loaded image by a separable sinc filter built with sinc and wrap. interpolate weights each
 * sample by the inverse squared wrapped distance to the target point.
 */
package jhg.uc;

public class InterpolationTest 
{
	public static void main(String [] args)
	{
		ComplexImage image = generateInput();
		GreyScaleImage g = GreyScaleImage.of(image);
		g.writeToFile("a0.png");
		g = null;
	
		final int dr = 4, dc = 4;
		
		ComplexImage interpolatedImage = interpolate(image, dr, dc);
		g = GreyScaleImage.of(interpolatedImage);
		g.writeToFile("a1.png");
		g = null;
	}
	
	private static ComplexImage interpolate(ComplexImage image, int dr, int dc)
	{
		final int inSize = image.size();
		final int outSize = inSize / 4;
		
		double [][] d = new double [outSize][outSize];
		for (int r = 0; r < outSize; r++)
		{
			System.out.printf("%d%n", r);
			
			// With dr = dc = 4 the target is (1 + 4r, 2 + 4c). Its row is odd while every sample
			// row is a multiple of 4, so rDelta is never zero and w stays finite. For example,
			// target (1, 2) gives weight 1/5 to sample (0, 0) and 1/13 to sample (4, 4).
			final int r1 = dr / 4 + 4 * r;
			for (int c = 0; c < outSize; c++)
			{
				final int c1 = dc / 2 + 4 * c;
				double sum = 0;
				double wSum = 0;
				
				// Top left
				for (int r2 = 0; r2 < inSize; r2 += 8)
				{
					double rDelta = r1 - r2;
					// Wraps the distance into -inSize/2 to inSize/2 - 1, so samples near the
					// opposite edge count as near.
					if (rDelta < -inSize / 2)
					{
						rDelta += inSize;
					}
					else if (rDelta >= inSize / 2)
					{
						rDelta -= inSize;
					}

					for (int c2 = 0; c2 < inSize; c2 += 8)
					{
						double cDelta = c1 - c2;
						if (cDelta < -inSize / 2)
						{
							cDelta += inSize;
						}
						else if (cDelta >= inSize / 2)
						{
							cDelta -= inSize;
						}

						// sum collects the weights and wSum the weighted values, so wSum / sum is
						// the weighted mean.
						double w = 1.0 / (rDelta * rDelta + cDelta * cDelta);
						sum += w;
						wSum += w * image.real(r2, c2);
					}
				}
				
				// Bottom right
				for (int r2 = dr; r2 < inSize; r2 += 8)
				{
					double rDelta = r1 - r2;
					if (rDelta < -inSize / 2)
					{
						rDelta += inSize;
					}
					else if (rDelta >= inSize / 2)
					{
						rDelta -= inSize;
					}

					for (int c2 = dc; c2 < inSize; c2 += 8)
					{
						double cDelta = c1 - c2;
						if (cDelta < -inSize / 2)
						{
							cDelta += inSize;
						}
						else if (cDelta >= inSize / 2)
						{
							cDelta -= inSize;
						}

						double w = 1.0 / (rDelta * rDelta + cDelta * cDelta);
						sum += w;
						wSum += w * image.real(r2, c2);
					}
				}
				
				d[r][c] = wSum / sum;
			}
		}
		
		return ComplexImage.of(d);
	}
	
	private static double sinc(double x)
	{
		// Returns the limit 1 near zero, which avoids 0 / 0.
		if (Math.abs(x) <= 1.0e-12)
		{
			return 1;
		}
		
		double u = Math.PI * x;
		return Math.sin(u) / u;
	}
	
	private static int wrap(int size, int index)
	{
		// Maps an index to a signed offset in -size/2 to size/2 - 1. For size 8, index 5 gives -3
		// and index -1 gives -1.
		int v = Math.floorMod(index, size);
		if (v >= size / 2)
		{
			return v - size;
		}
		else
		{
			return v;
		}
	}
	
	private static ComplexImage loadInputImage(String fileName)
	{
		ComplexImage testImage = ComplexImage.read(fileName);
		if (testImage == null)
		{
			System.out.println("Failed to load input file");
			System.exit(0);
		}
		
		return testImage;
	}
	
	private static ComplexImage generateInput()
	{
		String fileName = "C:\\Users\\analyst\\Documents\\Data\\Test22\\b6075_1395_green.tif";
		ComplexImage inputImage = loadInputImage(fileName);

		final int size = inputImage.size();
		// sinc is zero at every nonzero whole argument, so the filter's first zeros fall at a
		// wrapped index of plus or minus size/8.
		final double detectorMtfScale = 8.0 / size;
		double [][] detectorFt = new double [size][size];
		for (int r = 0; r < size; r++)
		{
			final double y = sinc(wrap(size, r) * detectorMtfScale);
			for (int c = 0; c < size; c++)
			{
				final double x = sinc(wrap(size, c) * detectorMtfScale);
				detectorFt[r][c] = x * y;
			}
		}
		
		ComplexImage filter = ComplexImage.of(detectorFt);
		
		return inputImage.fourierTransform(true).multipliedBy(filter).fourierTransform(false).amplitude();
	}
}
