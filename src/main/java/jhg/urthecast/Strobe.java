package jhg.urthecast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jhg.math.SplineInterpolation;

public class Strobe
{
	//-----------------------------------------------------------------------------------------------------------------
	// CONSTANTS
	//-----------------------------------------------------------------------------------------------------------------
	
	private static final double strobeRate = 126; // Hz
	private static final double strobeMeasurementDistance = 0.5; // metres
	private static final double strobeArcLength = 1500e-6; // metres
	
	//-----------------------------------------------------------------------------------------------------------------
	// PRIVATE DATA
	//-----------------------------------------------------------------------------------------------------------------
	
	private SplineInterpolation interpolator;
	private double scale;
	private int minWavelength;
	private int maxWavelength;
	
	//-----------------------------------------------------------------------------------------------------------------
	// SINGLETON
	//-----------------------------------------------------------------------------------------------------------------
	
	private static Strobe instance = null;
	
	/**
	 * Lazily created and not synchronised; the CSV is read once, on the first call.
	 */
	public static Strobe instance()
	{
		if (instance == null)
		{
			instance = new Strobe();			
		}
		return instance;		
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	// PRIVATE CONSTRUCTOR
	//-----------------------------------------------------------------------------------------------------------------
		
	private Strobe()
	{
		// Read Strobe Csv file
		
		String fileName = "U://Urthecast//LEDs//Strobe.csv";
		double strobeDataScale = 0.0025;
		
		double[] csvWavelength = null;
		double[] csvValue = null;
		
		// A read failure prints the message and ends the process with status 0, so callers never
		// see the error.
		try (BufferedReader br = new BufferedReader(new FileReader(fileName)))
		{
			List<Double> xList = new ArrayList<>();
			List<Double> yList = new ArrayList<>();
			
			String line = null;
			
			int n = 0;
			
			while ((line = br.readLine()) != null)
			{
				String[] s = line.split(",");
				
				// Only the first two columns are read; a row with fewer columns, a header row or a
				// blank line throws and ends construction.
				double x = Double.parseDouble(s[0]);
				double y = Double.parseDouble(s[1]);
				
				xList.add(x);
				yList.add(y * strobeDataScale);
				n++;
			}
			
			csvWavelength = new double[n];
			csvValue = new double[n];
			
			for (int i = 0; i < n; i++)
			{
				csvWavelength[i] = xList.get(i);
				csvValue[i] = yList.get(i);
			}
		}
		catch (IOException ex)
		{
			System.out.println(ex.getMessage());
			System.exit(0);
		}
		
		// Create interpolator
		
		interpolator = new SplineInterpolation(csvWavelength, csvValue);
		minWavelength = (int)Math.round(csvWavelength[0]);
		maxWavelength = (int)Math.round(csvWavelength[csvWavelength.length - 1]); 
		
		// Calculate scale
		
		scale = 10e-3; // Watts
		// The source is treated as a disc of diameter strobeArcLength: pi * (1.5e-3)^2 / 4 is
		// about 1.77e-6 square metres.
		double strobeSourceArea = Math.PI * strobeArcLength * strobeArcLength / 4; // square metres
		// Small-angle solid angle seen from the measurement distance: 1.77e-6 / 0.25 is about
		// 7.07e-6 sr.
		double strobeSolidAngle = strobeSourceArea / (strobeMeasurementDistance * strobeMeasurementDistance);
		// Dividing by the rate turns the 10 mW figure into energy per flash, spread over that
		// solid angle: 0.01 / (7.07e-6 * 126) is about 11.2.
		scale /= strobeSolidAngle * strobeRate;
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	// PUBLIC METHODS
	//-----------------------------------------------------------------------------------------------------------------
	
	/**
	 * Return the spectral radiance of a source at the given wavelength.  The units of the spectral radiance are W.(m^-2).nm^-1.sr^-1.
	 * Values of radiance outside the range (minWavelength, maxWavelength) are defined to be 0.
	 * @param wavelength
	 * @return radiance
	 */
	public double spectralRadiance(double wavelength)
	{
		// The bounds are the first and last CSV wavelengths rounded to whole numbers, so the rows
		// must be in ascending wavelength order.
		if (wavelength < minWavelength || wavelength > maxWavelength)
		{
			return 0;
		}
		// The spline can swing below zero between samples, so negative values are clamped to 0
		// before scaling.
		return scale * Math.max(0, interpolator.interpolate(wavelength));
	}
	
	/**
	 * Return the radiance of a source inside the given spectral band. The units are W.(m^-2).sr^-1.<br>
	 * The units of radiances are: <br> W.(m^-2).nm^-1.sr^-1 (spectral)
	 * <br> W.(m^-2).sr^-1 (for a band)
	 * @param band
	 * @return the radiance (W.m^-2.sr^-1)
	 */
	public double radiance(SpectralBand band)
	{
		double p = 0;
		// Sums one-unit steps from min to max inclusive, which is a rectangle-rule integral only
		// when wavelengths are in nm.
		for (int i = band.minWavelength(); i <= band.maxWavelength(); i++)
		{
			p += spectralRadiance(i);			
		}
		return p;
	}
	
	/**
	 * Dumps a table of the radiance between the given wavelength values, using the given wavelength step
	 * @param minWavelength
	 * @param maxWavelength
	 * @param step
	 */
	public void dump(double minWavelength, double maxWavelength, double step)
	{
		// The step must be positive or the loop never ends; accumulated floating-point steps may
		// skip the final maxWavelength.
		for (double wavelength = minWavelength; wavelength <= maxWavelength; wavelength += step)
		{
			System.out.println(String.format("%g,%g", wavelength, spectralRadiance(wavelength)));
		}
	}	
}
