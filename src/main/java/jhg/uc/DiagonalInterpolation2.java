/*
 * Tests reconstruction of an image from half its pixels. run keeps only the checkerboard pixels
 * whose row plus column is even and remaps them with a diagonal index mapping into a dense grid.
 * It then pads that grid in the Fourier domain to twice the size, maps the result back onto the
 * original grid and subtracts the input. Error statistics are printed separately for kept and
 * filled-in pixels. Every intermediate image and its Fourier transform is written as a TIFF
 * through tiffOut or tiffOutSigned.
 */
package jhg.uc;

import java.nio.file.Paths;

public class DiagonalInterpolation2
{
	public static void main(String[] args)
	{
		DiagonalInterpolation2 di = new DiagonalInterpolation2();
		di.run();
		System.out.println("All Computations Completed");
	}
	
	/**
	 * Set from the input image at the start of run and used as N in every index calculation; it is
	 * -1 until then.
	 */
	private int originalImageSize = -1;
	
	private void run()
	{
		String directory = "C:\\Users\\sample\\Documents\\Data\\Test12\\";
		String inputFileName = directory + "6075_1395_G_500_200_0_gsn.tif";
		
		ComplexImage inputImage = ComplexImage.read(inputFileName);
		originalImageSize = inputImage.size();
		tiffOut(
			inputImage.fourierTransform(true),
			directory + "ftInputImage.tif",
			"Fourier transform of input image");
		
		double[][] decimatedPixels = new double[originalImageSize][originalImageSize];
		for(int r = 0; r < originalImageSize; ++r)
		{
			for(int c = 0; c < originalImageSize; ++c)
			{
				// Keeps pixels whose row plus column is even and zeroes the rest, which leaves
				// half the samples in a checkerboard.
				if((c+r)%2 == 0)
					decimatedPixels[r][c] = inputImage.real(r, c);
				else
					decimatedPixels[r][c] = 0;
			}
		}
		ComplexImage decimated = ComplexImage.of(decimatedPixels);
		tiffOut(
				decimated,
				directory + "decimated.tif",
				"decimated");
		tiffOut(
			decimated.fourierTransform(true),
			directory + "ftDecimated.tif",
			"Fourier transform of decimated rotated");
		
		double[][] rotatedPixels = new double[originalImageSize][originalImageSize];
		int r2, c2;
		for(int r = 0; r < originalImageSize; ++r)
		{
			for(int c = 0; c < originalImageSize; ++c)
			{
				// With an even size, r2 + c2 is congruent to 2r modulo the size, so every read
				// lands on a kept pixel. For example, size 4 with r 1 and c 2 gives r2 3 and c2 3.
				r2 = (r - c + originalImageSize)%originalImageSize;
				c2 = (r + c)%originalImageSize;
				rotatedPixels[r][c] = decimatedPixels[r2][c2];
			}
		}
		ComplexImage rotated = ComplexImage.of(rotatedPixels);
		tiffOut(
				rotated,
				directory + "rotated.tif",
				"rotated");
		tiffOut(
			rotated.fourierTransform(true),
			directory + "ftRotated.tif",
			"Fourier transform of rotated");
		
		// Forward transform, pad to twice the size, then inverse transform. The result is 2N on a
		// side, which the modulo-2N indices in the next loop rely on.
		ComplexImage rotatedExtended = rotated.fourierTransform(true).pad(2*originalImageSize).fourierTransform(false);
		tiffOut(
				rotatedExtended,
				directory + "rotatedExtended.tif",
				"rotated extended");
		tiffOut(
			rotatedExtended.fourierTransform(true),
			directory + "ftRotatedExtended.tif",
			"Fourier transform of rotatedExtended");

		double[][] extendedPixels = new double[originalImageSize][originalImageSize];
		for(int r = 0; r < originalImageSize; ++r)
		{
			for(int c = 0; c < originalImageSize; ++c)
			{
				// Reads the doubled grid along the inverse diagonal mapping, offset by N and
				// wrapped modulo 2N. For r = c = 0 it reads row N, column N. Each value is doubled
				// before storing.
				c2 = (originalImageSize - r + c + 2*originalImageSize)%(2*originalImageSize);
				r2 = (originalImageSize + r + c)%(2*originalImageSize);
				extendedPixels[r][c] = 2*rotatedExtended.real(r2, c2);
			}
		}
		ComplexImage extended = ComplexImage.of(extendedPixels);
		tiffOut(
				extended,
				directory + "extended.tif",
				"extended");
		tiffOut(
			extended.fourierTransform(true),
			directory + "ftExtended.tif",
			"Fourier transform of extended");
		
		// Min and max start at the most extreme doubles so that the first error replaces them.
		// Even cells are the kept pixels and odd cells the filled-in ones.
		double sumEven = 0,
			   sumEvenSquared = 0,
			   minEven = Double.MAX_VALUE,
			   maxEven = -Double.MAX_VALUE;
		int	   evenCount = 0;
		double sumOdd = 0,
			   sumOddSquared = 0,
			   minOdd = Double.MAX_VALUE,
			   maxOdd = -Double.MAX_VALUE;
		int	   oddCount = 0;
		double[][] differencePixels = new double[originalImageSize][originalImageSize];
		for(int r = 0; r < originalImageSize; ++r)
		{
			for(int c = 0; c < originalImageSize; ++c)
			{
				double e = extendedPixels[r][c] - inputImage.real(r, c);
				differencePixels[r][c] = e;
				if((c+r)%2 == 0)
				{
					sumEven += e;
					sumEvenSquared += e*e;
					++evenCount;
					minEven = Math.min(minEven, e);
					maxEven = Math.max(maxEven, e);
				}
				else
				{
					sumOdd += e;
					sumOddSquared += e*e;
					++oddCount;
					minOdd = Math.min(minOdd, e);
					maxOdd = Math.max(maxOdd, e);
				}
			}
		}
		double meanEven = sumEven/evenCount;
		// Computes a population standard deviation, dividing the mean of squares by the count
		// rather than count minus one.
		double sdEven = Math.sqrt(sumEvenSquared/evenCount - meanEven*meanEven);
		double meanOdd = sumOdd/oddCount;
		double sdOdd = Math.sqrt(sumOddSquared/oddCount - meanOdd*meanOdd);
		System.out.println(String.format("Even\tmean: %.6f\tsd: %.6f\tmin: %.6f\tmax: %.6f", meanEven, sdEven, minEven, maxEven));
		System.out.println(String.format("Odd\tmean: %.6f\tsd: %.6f\tmin: %.6f\tmax: %.6f", meanOdd, sdOdd, minOdd, maxOdd));
		
		ComplexImage difference = ComplexImage.of(differencePixels);
		tiffOutSigned(
				difference,
				directory + "difference.tif",
				"difference");
		tiffOutSigned(
			difference.fourierTransform(true),
			directory + "differenceFT.tif",
			"difference Fourier transform");
	}
	
	/**
	 * Maps the range 0 to the image maximum and reports success or failure from write's boolean
	 * result.
	 */
	private void tiffOut(ComplexImage image, String fullFileName, String name)
	{
		double max = image.max();
		String fileName = Paths.get(fullFileName).getFileName().toString();
		if(image.write(fullFileName, 0, max))
			System.out.println("Wrote " + name + " to TIFF image " + fileName);
		else
			System.out.println("ERROR: FAILED TO WRITE " + name + " to TIFF image " + fileName);
		System.out.println(String.format("    Image max: %g", max));
	}
	
	private void tiffOutSigned(ComplexImage image, String fullFileName, String name)
	{
		double min = image.min();
		double max = image.max();
		// Uses a range symmetric about zero, plus or minus the larger of -min and max, so equal
		// magnitudes of either sign map equally far from the middle. The line printed afterwards
		// shows max, not this limit.
		double limit = Math.max(max, -min);
		String fileName = Paths.get(fullFileName).getFileName().toString();
		if(image.write(fullFileName, -limit, limit))
			System.out.println("Wrote " + name + " to TIFF image " + fileName);
		else
			System.out.println("ERROR: FAILED TO WRITE " + name + " to TIFF image " + fileName);
		System.out.println(String.format("    Image max: %g", max));
	}
}
