package jhg.urthecast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jhg.math.SplineInterpolation;

/**
 * Interpolate the LED emitted radiance power
 */
public class LedEngin {

	private static LedEngin blue = null;
	/**
	 * Built on first call and then cached; construction reads the spectrum CSV, so the first call
	 * does file I/O.
	 */
	public static LedEngin blue() { 
		if (blue == null)
			blue = new LedEngin("LZ1-00B202 Blue", 50d, true);
		return blue; 
	}

	private static LedEngin green = null;
	public static LedEngin green() { 
		if (green == null)
			green = new LedEngin("LZ1-00G102 Green", 200d, true);
		return green; 
	}

	private static LedEngin amber = null;
	public static LedEngin amber() { 
		if (amber == null)
			amber = new LedEngin("LZ1-00A102 Amber", 115d, true);
		return amber; 
	}

	private static LedEngin red = null;
	public static LedEngin red() { 
		if (red == null)
			red = new LedEngin("LZ1-00R102 Red", 160d, true);
		return red; 
	}

	private static LedEngin deepRed = null;
	public static LedEngin deepRed() { 
		if (deepRed == null)
			deepRed = new LedEngin("LZ1-00R202 Deep Red", 800d, false);
		return deepRed; 
	}

	private static LedEngin farRed = null;
	public static LedEngin farRed() { 
		if (farRed == null)
			farRed = new LedEngin("LZ1-00R302 Far Red", 705d, false);
		return farRed; 
	}

	private static LedEngin nir = null;
	public static LedEngin nir() { 
		if (nir == null)
			nir = new LedEngin("LZ1-00R402 NIR", 1000d, false);
		return nir; 
	}
	
	/**
	 * @return  LED housing lens area (in square meters) 
	 */
	private static double lensDiameter = 3.2e-3d;
	/**
	 * 3.2 mm lens: π × 1.6e-3² ≈ 8.04e-6 m².
	 */
	public static double lensArea() { return lensDiameter * lensDiameter * Math.PI / 4; }
	
	/**
	 * Half angle of the LED beam (50 degrees) in radians.
	 */
	private static double halfAngle = 50 * Math.PI / 180;

	private final String name;
	public final String name() { return name; }
	private SplineInterpolation interpolator;
	private double scale;
	private int minWavelength;	// whole nm
	private int maxWavelength;	// whole nm

	/**
	 * @param name  matches led data sheet file name
	 * @param power  nominal (manufacturer) radiated power in mW
	 * @param isPhotopic  true if photopic response should modulate emission spectrum, else false
	 */
	public LedEngin(String name, double power, boolean isPhotopic) {
		this.name = name;
		PhotopicResponse photopic = PhotopicResponse.instance();
		// The name is used verbatim as the file name. Each line must be "wavelength,value" with no
		// header. Any IOException prints and exits the JVM with status 0. A malformed number
		// throws NumberFormatException out of the constructor.
		String fileName = "U:\\Urthecast\\LEDs\\" + name + ".csv";
		double[] csvWavelength = null;
		double[] csvValue = null;
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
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
		interpolator = new SplineInterpolation(csvWavelength, csvValue);
		// The range is read from the first and last rows, so the file must be sorted by ascending
		// wavelength. An empty file fails here on index 0.
		minWavelength = (int)Math.round(csvWavelength[0]);
		maxWavelength = (int)Math.round(csvWavelength[csvWavelength.length - 1]);
		// Find total radiant power in continuous spectrum (W/sr).
		double sum = 0;
		// Sums at 1 nm steps, both ends included.
		for (int w = minWavelength; w <= maxWavelength; ++w) {
			double v = interpolator.interpolate(w);	// mW/sr-nm
			if (isPhotopic)
				v *= 683.002 * photopic.value(w);	// lm/sr-nm
			else
				v *= 1000;		// W/sr-nm
			sum += v;
		}
		// Scale spectral irradiance so its total power is the nominal radiated power.
		scale = power / sum; // W/sr-nm
		// Scale total power by lens transmission factor
		double r = lensDiameter / 2;
		// Cone of half-angle 50°: 2π(1 − cos 50°) ≈ 2.244 sr. With the 8.04e-6 m² lens, 0.5 /
		// (area × Ω) ≈ 2.77e4.
		double solidAngle = 2 * Math.PI * (1 - Math.cos(halfAngle));
		double area = Math.PI * r * r;
		scale *=(0.5 / (area * solidAngle));
	}

	/**
	 * @param wavelength  wavelength in nanometers
	 * 
	 * @return  spectral radiant power value
	 */
	public double radiance(double wavelength) { 
		// No spline extrapolation outside the data range. Spline overshoot below zero is clamped
		// to 0.
		if (wavelength < minWavelength || wavelength > maxWavelength)
			return 0;
		else
			return Math.max(0, scale * interpolator.interpolate(wavelength)); 
	}
	
	/**
	 * Unit is W/sr-nm
	 * 
	 * @param band
	 * 
	 * @return  Integrated spectral radiant power over spectral band
	 */
	public double radiance(SpectralBand band) {
		// Inclusive 1 nm sum: a 450–510 band adds 61 samples.
		double p = 0;
		for (int w = band.minWavelength(); w <= band.maxWavelength(); ++w)
			p += radiance(w);
		return p;
	}

	/**
	 * Create .csv files from the digitized LED spectra in LedEngin.txt.
	 * Each spectrum is zero-padded from 400nm to 1000nm in 25nm steps, interpolated with splines
	 * and written out in 1nm steps.
	 */
	public static void createRelativeSpectralFiles() {
		// Input layout: a header line starting with "LZ", then two reference lines
		// "x,y,wavelength", then "x,y" data lines. A line starting "END" flushes the last block.
		// Lines with any other field count are echoed and skipped.
		String path = "U:\\Urthecast\\LEDs\\";
		String fileName = path + "LedEngin.txt";
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
			String line;
			String ledName = null;
			double translateWavelength0 = 0.0;
			double translateWavelength1 = 0.0;
			double translateValue0 = 0.0;
			double translateValue1 = 0.0;
			double origin0 = 0.0;
			double origin1 = 0.0;
			double zoomWavelength = 1.0;
			double zoomValue = 1.0;
			List<Double> wavelength = null;
			List<Double> value = null;
			while ((line = br.readLine()) != null) {
				if (line.startsWith("LZ") || line.startsWith("END")) {
					// save previous
					String previousLedName = ledName;
					if (!line.startsWith("END")) {
						// setup new
						ledName = line.trim();
						String[] s = br.readLine().split(",");
						translateWavelength0 = Double.parseDouble(s[0]);
						translateValue0 = Double.parseDouble(s[1]);
						origin0 = Double.parseDouble(s[2]);
						s = br.readLine().split(",");
						translateWavelength1 = Double.parseDouble(s[0]);
						translateValue1 = Double.parseDouble(s[1]);
						origin1 = Double.parseDouble(s[2]);
						// Linear map fixed by the two reference points: x0 → origin0, x1 →
						// origin1.
						zoomWavelength = (origin1 - origin0) / (translateWavelength1 - translateWavelength0);
						// Equals 1/(y1 − y0), so y0 maps to 0 and y1 to 1. E.g. y0 = 300, y1 = 100
						// gives −1/200, and y = 200 becomes 0.5.
						zoomValue = -1/(translateValue0 - translateValue1);
					}
					// Null only at the first header, so nothing is written before any data.
					if (value != null) {
						List<Double> padWavelength = new ArrayList<Double>();
						List<Double> padValue = new ArrayList<Double>();
						// Zeros stop at least 24 nm below the first sample, on a 25 nm grid from
						// 400. E.g. 437.6 → 413 → 400, so only 400 is padded.
						int w = (((int)Math.floor(wavelength.get(0)) - 6 * 4) / 25) * 25;
						for (int i = 400; i <= w; i += 25) {
							padWavelength.add((double)(i));
							padValue.add(0d);
						}
						for (int i = 0; i < wavelength.size(); ++i) {
							padWavelength.add(wavelength.get(i));
							padValue.add(value.get(i));
						}
						// Upper zeros start at least 24 nm above the last sample. E.g. 682.3 → 707
						// → (28 + 1) × 25 = 725, padding 725…1000.
						w = (((int)Math.ceil(wavelength.get(wavelength.size() - 1)) + 6 * 4) / 25 + 1) * 25;
						for (int i = w; i <= 1000; i += 25) {
							padWavelength.add((double)(i));
							padValue.add(0d);
						}
						double[] x = new double[padWavelength.size()];
						double[] y = new double[padValue.size()];
						for (int i = 0; i < x.length; ++i) {
							x[i] = padWavelength.get(i);
							y[i] = padValue.get(i);
						}
						SplineInterpolation si = new SplineInterpolation(x, y);
						String outName = path + previousLedName + ".csv";
						try (BufferedWriter bw = new BufferedWriter(new FileWriter(outName))) {
							// 601 rows, one per nm from 400 to 1000, as "nm,value".
							for (int i = 400; i <= 1000; ++i) {
								double v = si.interpolate(i);
								bw.write(String.format("%d,%g%n", i, v));
							}
						}
						catch(IOException ex) {
							System.out.println(ex.getMessage());
							System.exit(0);
						}
					}
					// Fresh lists for the next block (also after END).
					wavelength = new ArrayList<Double>();
					value = new ArrayList<Double>();
				}
				else {
					// process the line.
					String[] s = line.split(",");
					if (s.length == 2) {
						double r = Double.parseDouble(s[0]);
						double v = Double.parseDouble(s[1]); // radiant intensity

						v = (v - translateValue0) * zoomValue;		// W/(sr-nm)
						r = (r - translateWavelength0) * zoomWavelength + origin0;	// nm

						value.add(v);
						wavelength.add(r);
					}
					else
						System.out.println(line);
				}
			}
		}
		catch (IOException ex) {
			System.out.println(ex.getMessage());
			System.exit(0);
		}
	}
	
}
