package jhg.uc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jhg.math.Complex;
import jhg.math.Fourier;
import jhg.math.SplineInterpolation;

public class DetectorMtfSynthesis
{
	public static void main(String[] args)
	{
		String fileName = ".//testData//Sample_detector_MTF2.csv";
		List<Double> fList = new ArrayList<>(150);
		List<Double> actList = new ArrayList<>(150);
		List<Double> altList = new ArrayList<>(150);
		String[] titles = null;
		int size = 0;
		try(FileReader fr = new FileReader(fileName); BufferedReader br = new BufferedReader(fr))
		{
			// The first line holds column titles; a missing or empty file makes line null and
			// split throws.
			String line = br.readLine();
			titles = line.split(",");
			while((line = br.readLine()) != null)
			{

				String[] s = line.split(",");
				// Each data line must hold exactly frequency, actual and alternative values.
				if(s.length != 3)
					throw new IOException("Bad line: " + line);
				fList.add(Double.parseDouble(s[0]));
				actList.add(Double.parseDouble(s[1]));
				altList.add(Double.parseDouble(s[2]));
				++size;
			}
		}
		catch(IOException e)
		{
			// On a read or parse error, values read so far are kept and processing continues with
			// them.
			System.out.println(e);
		}
		catch(NumberFormatException e)
		{
			System.out.println(e);
		}

		double[] f = new double[size];
		double[] act = new double[size];
		double[] alt = new double[size];
		double  actLast = Double.MAX_VALUE,
				altLast = Double.MAX_VALUE;
		boolean	actInvert = false,
			 	altInvert = false;
		double	fMax = Double.MIN_VALUE,
				fMin = Double.MAX_VALUE;
		for(int i = 0; i < size; ++i)
		{
			double fv = fList.get(i);
			f[i] = fv;
			fMax = Math.max(fMax, fv);
			fMin = Math.min(fMin, fv);
			
			double actValue = actList.get(i);
			// Once a value rises above its predecessor, that value and all later ones are negated,
			// so the curve continues through zero as a sign change.
			actInvert = actInvert || (actValue > actLast);
			act[i] = actInvert ? -actValue : actValue;
			actLast = actValue;
			
			double altValue = altList.get(i);
			altInvert = altInvert || (altValue > altLast);
			alt[i] = altInvert ? -altValue: altValue;
			altLast = altValue;
		}
		// Assumes evenly spaced frequencies; with one row this divides by zero.
		double fStep = (fMax - fMin)/(size - 1);
		SplineInterpolation actSi = new SplineInterpolation(f, act);
		SplineInterpolation altSi = new SplineInterpolation(f, alt);
		
		// Interpolate to ensure size is 2**k for sampling purposes
		double finalStep = fStep/4.;
		// Example: fMin 0, fMax 100, fStep 1 gives finalStep 0.25 and 401 samples.
		int finalSizeTemp = (int)(Math.round(fMax - fMin)/finalStep)+1;
		// Round up to a power of two, then double for zero padding
		int finalSize;
		// Smallest power of two at least finalSizeTemp, then doubled; 401 gives 512, then 1024.
		for(finalSize = 2; finalSize < finalSizeTemp; finalSize *= 2);
		finalSize *= 2;
		
		// Get spline interpolated and zero padded act and alt. Note zero padding
		// sets the tail of the actual input sequence to zero but the MTF digital
		// Fourier transform period ends when a negative power is attained  or zero
		// is actually attained because of zero padding (which is possibly a 
		// negative power)
		double[] actSymmetric = new double[finalSize];
		double[] altSymmetric = new double[finalSize];
		int i;
		// Sampling starts at frequency 0, not fMin, so the spline is evaluated from zero upward.
		for(i = 0; i*finalStep <= fMax; ++i)
		{
			actSymmetric[i] = actSi.interpolate(i*finalStep);
			altSymmetric[i] = altSi.interpolate(i*finalStep);
		}
		// Ensure that the over-zonal sequence is symmetric
		for(i = 1; i < finalSize/2; ++i)
		{
			actSymmetric[finalSize - i] = actSymmetric[i];
			altSymmetric[finalSize - i] = altSymmetric[i];
		}
		
		Complex[]	actC = new Complex[finalSize],
					altC = new Complex[finalSize];
		for(i = 0; i < finalSize; ++i)
		{
			actC[i] = Complex.of(actSymmetric[i]);
			altC[i] = Complex.of(altSymmetric[i]);
		}
		
		Fourier.transformNotCentred(altC, true);
		
		// Create the rectangular MTF digital complex image  Fourier transform
		double tStep = 1/(finalStep*finalSize);
		Complex[] sinc = new Complex[finalSize];
		double scale = 142.85714285714286;
		sinc[0] = Complex.ONE;
		for(i = 1; i <= finalSize/2; ++i)
		{
			double frequency = i*finalStep;
			// The sinc is cut to zero above frequency 285, about two of its zero crossings at
			// multiples of scale.
			Complex t = (frequency <= 285) ? Complex.of(sinc(frequency/scale)) : Complex.ZERO;
			sinc[i] = t;
			sinc[finalSize - i] = t;
		}
		Complex[]sincFt = Fourier.transformNotCentred(sinc, true);
		
		for(i = 0; i < finalSize; ++i)
			System.out.printf("%f\t%f%n", i*tStep, sincFt[i].real());
		
	}
	
	/**
	 * Same guard as elsewhere: returns 1 near zero to avoid 0/0.
	 */
	private static double sinc(double x)
	{
		if(Math.abs(x) <= 1e-12)
			return 1;
		else
		{
			double u = Math.PI*x;
			return Math.sin(u)/u;
		}
	}
}
