/*
 * Loads a luminous efficiency curve once from a two-column CSV and answers point queries through a
 * spline. The first call to instance() builds the single object, and later calls return it.
 * Queries outside the file's wavelength range return zero.
 */
package jhg.urthecast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jhg.math.SplineInterpolation;

/**
 * Luminous efficiency function (the photopic curve) of the human eye,
 * spline-interpolated from a CSV file of wavelength and value pairs.
 */
public class PhotopicResponse {

	private SplineInterpolation interpolator = null;
	private double minWavelength;
	private double maxWavelength; 
	private static PhotopicResponse instance = null;
	public static PhotopicResponse instance() {
		if (instance == null)
			instance = new PhotopicResponse();
		return instance;
	}
	
	/**
	 * Each line must hold a parseable number before and after its first comma. An IO failure
	 * prints the message and exits with status 0. An empty file leaves zero-length arrays, so the
	 * index at csvWavelength[0] throws.
	 */
	private PhotopicResponse() {
		String inPhotopic = "U:\\Urthecast\\LEDs\\Photopic2.csv";
		double[] csvWavelength = null;
		double[] csvValue = null;
		try (BufferedReader br = new BufferedReader(new FileReader(inPhotopic))) {
			List<Double> xList = new ArrayList<Double>();
			List<Double> yList = new ArrayList<Double>();
			String line = null;
			int n = 0;
			while ((line = br.readLine()) != null) {
				// process the line.
				String[] s = line.split(",");
				double x = Double.parseDouble(s[0]);
				double y = Double.parseDouble(s[1]);
				xList.add(x);  
				yList.add(y);
				++n;
			}
			csvWavelength = new double[n];
			csvValue = new double[n];
			for (int i = 0; i < n; ++i) {
				csvWavelength[i] = xList.get(i);
				csvValue[i] = yList.get(i);
			}
		}
		catch (IOException ex) {
			System.out.println(ex.getMessage());
			System.exit(0);
		}
		// The range comes from the first and last rows, so the file is expected in ascending
		// wavelength order.
		minWavelength = csvWavelength[0];
		maxWavelength = csvWavelength[csvWavelength.length - 1]; 
		interpolator = new SplineInterpolation(csvWavelength, csvValue);
	}
	
	/**
	 * @param wavelength  Luminous wavelength (nanometers)
	 * 
	 * @return  Normalized luminous efficiency.
	 */
	public double value(double wavelength) {
		if (wavelength < minWavelength || wavelength > maxWavelength)
			return 0;
		// Clamps negative spline values to zero.
		return Math.max(0, interpolator.interpolate(wavelength));
	}
	
	/**
	 * Prints the curve as CSV lines.
	 */
	public void dump(double minWavelength, double maxWavelength, double step) {
		double w = minWavelength;
		// The step is added repeatedly, so it must be positive or the loop never ends. Rounding
		// can drop or keep the endpoint.
		while (w <= maxWavelength) {
			System.out.println(String.format("%g,%g", w, value(w)));
			w += step;
		}
	}
	
}
