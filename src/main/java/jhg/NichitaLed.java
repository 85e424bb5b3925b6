package jhg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jhg.math.SplineInterpolation;

/**
 * Estimate pixel powers for earth imaging, strobe illumination and calibration LEDs.
 */
public class NichitaLed {

	public static void main(String[] args) {
		// Band names
		String [] bandName = {
			"Push-broom PAN",
			"Push-broom blue",
			"Push-broom green",
			"Push-broom yellow",
			"Push-broom red",
			"Push-broom red edge",
			"Push-broom NIR",
			"Video blue",
			"Video green",
			"Video red"};
		
		// Band nm
		double [] bandMin = { 450, 450, 510, 580, 630, 700, 770, 450, 530, 600 };
		double [] bandMax = { 800, 510, 580, 630, 690, 745, 895, 510, 590, 680 };

		// Material reflectivity band by band 
		double [] albedo = { 0.035, 0.040, 0.030, 0.026, 0.022, 0.019, 0.014, 0.040, 0.030, 0.022 };

		// Imager aperture (annulus)
		double outerDiameter = 0.5625;
		double innerDiameter = 0.23;
		double innerArea = Math.PI / 4.0 * innerDiameter * innerDiameter;
		double outerArea = Math.PI / 4.0 * outerDiameter * outerDiameter;
		// The annulus area is 0.2485 - 0.0415, about 0.207 m2.
		double apertureArea = outerArea - innerArea;
		System.out.println(String.format("Imager aperture %g m2", apertureArea));
		
		//================================================================================
		// Get array solid angle from pixel size and focal length
		// The PAN pixel has half the solid angle of a multispectral pixel
		double pushBroomPixelSize = 7.0E-6;
		double videoPixelSize = 6.4E-6;
		double pushBroomFocalLength = 3.15;
		double videoFocalLength = 5.76;
		// Small-angle estimate (p / f)^2; for push-broom, (7e-6 / 3.15)^2 is about 4.94e-12 sr.
		double solidAnglePushBroomPixel = Math.pow(pushBroomPixelSize / pushBroomFocalLength, 2.0);
		double solidAnglePanPixel = 0.5 * solidAnglePushBroomPixel;
		double solidAngleVideoPixel = Math.pow(videoPixelSize / videoFocalLength, 2.0);
		System.out.println(String.format("PAN           %g", solidAnglePanPixel));
		System.out.println(String.format("Multispectral %g", solidAnglePushBroomPixel));
		System.out.println(String.format("Video         %g", solidAngleVideoPixel));
		double [] pixelSolidAngle = {
				solidAnglePanPixel,
				solidAnglePushBroomPixel,
				solidAnglePushBroomPixel,
				solidAnglePushBroomPixel,
				solidAnglePushBroomPixel,
				solidAnglePushBroomPixel,
				solidAnglePushBroomPixel,
				solidAngleVideoPixel,
				solidAngleVideoPixel,
				solidAngleVideoPixel
		};
		
		//================================================================================
		// Get transmission
		double [] transmission = { 0.709776492, 0.651813671, 0.697831925, 0.707551196, 0.711700253, 0.715399777, 0.718599782, 0.568781199, 0.667236055, 0.710100431};

		//================================================================================
		// Radiance of Earth for each band when imaging the Earth
		double [] earthRadiance = new double[bandName.length];
		for (int j=0; j<bandName.length; j++) {
			// Band radiance is albedo times bandwidth in nm; for PAN, 0.035 * 350 = 12.25.
			earthRadiance[j] = albedo[j] * (bandMax[j] - bandMin[j]);
		}
		System.out.println("Earth radiance for each spectral band");
		for (int j=0; j<bandName.length; j++) {
			System.out.println(String.format("%-19s %g W sr-1 m-2", bandName[j], earthRadiance[j]));
		}

		// Calculate design power for each band
		double [] designPower = new double[bandName.length];
		for (int j=0; j<bandName.length; j++) {
			designPower[j] = earthRadiance[j] * transmission[j] * apertureArea * pixelSolidAngle[j];
		}
		System.out.println("Power at each pixel for each spectral band when imaging the earth");
		for (int j=0; j<bandName.length; j++) {
			System.out.println(String.format("%-19s %g W", bandName[j], designPower[j]));
		}

		//================================================================================
		// Sample strobe spectral intensity at 1 nm intervals
		int minWaveLength = 400;
		int maxWaveLength = 900;
		// 501 integer wavelengths, 400 to 900 inclusive, so band sums below count one sample per
		// nm.
		int sampleCount = maxWaveLength - minWaveLength + 1;
		double [] wavelength = new double[maxWaveLength - minWaveLength + 1];
		for (int i=0; i<sampleCount; i++) {
			wavelength[i] = minWaveLength + i;
		}
		// Strobe power spectrum
		String inStrobe = "U://Project//LEDs//Strobe.csv";
		double [] strobe = load(inStrobe, wavelength);
		double strobeDataScale = 0.0025;
		// Scaling happens in place, so the saved interpolated file carries the 0.0025 factor but
		// not the later 0.01 factor.
		scale(strobe, strobeDataScale);
		// Save interpolated strobe data
		String outStrobe = "U://Project//LEDs//StrobeInterpolated.csv";
		saveCsv(outStrobe, wavelength, strobe);
		// Reduce by a factor of 100
		scale(strobe, 0.01);

		//================================================================================
		// Power ratio of equal area in a line period compared to a frame period
		double flashRate = 126.0;
		double lineRate = 7200.0;
		double videoRate = 30.0;
		double [] rateRatio = new double[bandName.length];
		for (int j=0; j<rateRatio.length; j++) {
			// Indices 0 to 6 are the push-broom bands and use 7200 / 126, about 57.1; the video
			// bands use 30 / 126, about 0.238.
			if (j < 7) {
				rateRatio[j] = lineRate / flashRate;
			} else {
				rateRatio[j] = videoRate / flashRate;
			}
		}

		//================================================================================
		// Distance D = 0.5 m
		// Diameter d = 0.0015 m
		// Solid angle = (pi / 4) * d^2 / D^2
		double strobeMeasurementDistance = 0.5;
		double strobeSourceDiameter = 0.0015;
		double strobeSourceArea = Math.PI * strobeSourceDiameter * strobeSourceDiameter / 4.0;
		// pi * 0.0015^2 / 4 is 1.767e-6 m2; divided by 0.25 m2 this gives about 7.07e-6 sr.
		double strobeSolidAngle = strobeSourceArea / (strobeMeasurementDistance * strobeMeasurementDistance);
		System.out.println(String.format("Strobe solid angle: %g", strobeSolidAngle));
		// Convert Strobe power
		double [] strobeSpectralRadiance = new double[sampleCount];
		for (int i=0; i<sampleCount; i++) {
			strobeSpectralRadiance[i] = strobe[i] / strobeSolidAngle;
		}
		// Save strobe spectral power
		String outstrobeSpectralRadiance = "U://Project//LEDs//StrobestrobeSpectralRadiance.csv";
		saveCsv(outstrobeSpectralRadiance, wavelength, strobeSpectralRadiance);
		
		// Reduce strobe spectral radiance to radiance within each band
		double [] strobeRadiance = new double[bandName.length];
		for (int i=0; i<sampleCount; i++) {
			double w = wavelength[i];
			for (int j=0; j<bandName.length; j++) {
				// The band test is half-open, so a sample on a shared edge such as 510 nm falls
				// only in the band that starts there.
				if (w >= bandMin[j] && w < bandMax[j]) {
					strobeRadiance[j] += strobeSpectralRadiance[i];
				}
			}
		}
		for (int j=0; j<bandName.length; j++) {
			strobeRadiance[j] *= rateRatio[j];
		}
		// Radiance when imaging the Strobe
		System.out.println("Strobe radiance");
		for (int j=0; j<bandName.length; j++) {
			System.out.println(String.format("%-19s %g W sr-1 m-2", bandName[j], strobeRadiance[j]));
		}

		// Calculate measured power for each band when measuring strobe
		double [] strobePower = new double[bandName.length];
		for (int j=0; j<bandName.length; j++) {
			strobePower[j] = strobeRadiance[j] * transmission[j] * apertureArea * pixelSolidAngle[j];
		}
		System.out.println("Pixel power for strobe illumination");
		for (int j=0; j<bandName.length; j++) {
			System.out.println(String.format("%-19s %g W", bandName[j], strobePower[j]));
		}

		//================================================================================
		// Time Delay Integration lines
		int tdiStages = 64;
		
		// Power for one pixel in a TDI column
		System.out.println("Power for strobe illumination of one pixel in TDI column");
		for (int j=0; j<bandName.length; j++) {
			System.out.println(String.format("%-19s %g W", bandName[j], strobePower[j] / tdiStages));
		}
		
		//================================================================================
		// Photopic curve [0-1]
		String inPhotopic = "U://Project//LEDs//Photopic2.csv";
		double [] photopic = load(inPhotopic, wavelength);
		scale(photopic, 1.0 / max(photopic));
		// Save interpolated photopic data
		saveCsv("U://Project//LEDs//PhotopicInterpolated.csv", wavelength, photopic);

		//================================================================================
		// LED spectral distribution
		String inNichia = "U://Project//LEDs//Nichia.csv";
		double [] led = load(inNichia, wavelength);
		// Normalise to peak of 1
		scale(led, 1.0 / max(led));
		// Scale to a luminous intensity of 22
		double luminousIntensity = 22;
		double sum = 0;
		for (int i=0; i<sampleCount; i++) {
			// 683.002 lm/W times the photopic-weighted sum converts the spectrum to luminous
			// intensity, so the next scale gives a total of 22.
			sum += 683.002 * led[i] * photopic[i];
		}
		scale(led, luminousIntensity / sum);
		// Convert to Watts per steradian for 20 degree full angle cone
		double tan10 = Math.tan(10.0 * Math.PI / 180.0);
		// A cone with a 10 degree half-angle, taken as pi * tan^2(10 deg), is about 0.0977 sr.
		double solidAngleLed = Math.PI * tan10 * tan10;
		// Includes an additional factor of 1/2
		scale(led, 0.5 * solidAngleLed);
		// Save LED radiant intensity
		String outNichia = "U://Project//LEDs//LedRadiantIntensity.csv";
		saveCsv(outNichia, wavelength, led);

		// Reduce LED radiant intensity to radiant intensity within each band
		double [] ledRadiantIntensity = new double[bandName.length];
		for (int i=0; i<sampleCount; i++) {
			double w = wavelength[i];
			for (int j=0; j<bandName.length; j++) {
				if (w >= bandMin[j] && w < bandMax[j]) {
					ledRadiantIntensity[j] += led[i];
				}
			}
		}
		System.out.println("LED radiant intensity");
		for (int j=0; j<bandName.length; j++) {
			System.out.println(String.format("%-19s %g W sr-1", bandName[j], ledRadiantIntensity[j]));
		}

		//================================================================================
		// Distance of emitter from centre of focal plane, R
		double pushBroomSourceDistance = 0.95;
		// The source distance scales with the focal-length ratio, giving about 1.737 m for video.
		double videoSourceDistance = pushBroomSourceDistance * videoFocalLength / pushBroomFocalLength;
		double solidAnglePushBroomPixel2 = Math.pow(pushBroomPixelSize / pushBroomSourceDistance, 2.0);
		double solidAnglePanPixel2 = 0.5 * solidAnglePushBroomPixel2;
		double solidAngleVideoPixel2 = Math.pow(videoPixelSize / videoSourceDistance, 2.0);
		double [] calibrationSolidAngle = {
				solidAnglePanPixel2,
				solidAnglePushBroomPixel2,
				solidAnglePushBroomPixel2,
				solidAnglePushBroomPixel2,
				solidAnglePushBroomPixel2,
				solidAnglePushBroomPixel2,
				solidAnglePushBroomPixel2,
				solidAngleVideoPixel2,
				solidAngleVideoPixel2,
				solidAngleVideoPixel2
		};
		System.out.println("Calibration LED pixel power at centre of focal plane");
		for (int j=0; j<bandName.length; j++) {
			System.out.println(String.format("%-19s %g W", bandName[j], ledRadiantIntensity[j] * calibrationSolidAngle[j]));
		}
		
		//================================================================================
		// Calibration LED peak wavelengths
		String[] pk2nName = { "Blue", "Green", "Amber", "Crimson", "Cherry red" };
		int[] pk2nPeakWavelength = { 465, 525, 592, 660, 730 };
		// Photopic values for these wavelengths
		double[] pk2nPhotopic = new double[pk2nName.length];
		for (int i=0; i<sampleCount; i++) {
			for (int j=0; j<pk2nName.length; j++) {
				// The exact comparison works because every wavelength sample is an integer stored
				// exactly as a double.
				if (wavelength[i] == pk2nPeakWavelength[j]) {
					pk2nPhotopic[j] = photopic[i];
				}
			}
		}
		// Assume 1 lumen produces 1/683 watt of power at the peak wavelength.
		double [] pk2nTotalPower = {
				28.0 / (683.0 * pk2nPhotopic[0]),
				110.0 / (683.0 * pk2nPhotopic[1]),
				62.0 / (683.0 * pk2nPhotopic[2]),
				0.3,
				0.26
		};
		System.out.println("Calibration LED power");
		for (int j=0; j<pk2nName.length; j++) {
			System.out.println(String.format("%-19s %g", pk2nName[j], pk2nTotalPower[j]));
		}
		// This is the fraction of a 2 pi hemisphere taken up by one push-broom pixel; the same
		// fraction is applied to every LED.
		double powerFraction = solidAnglePushBroomPixel2 / (2.0 * Math.PI);
		System.out.println("Power onto pixel");
		for (int j=0; j<pk2nName.length; j++) {
			System.out.println(String.format("%-19s %g", pk2nName[j], pk2nTotalPower[j] * powerFraction));
		}
	}

	/**
	 * Load CSV file and spline interpolate to the given wavelengths within the file's range, 0 outside.
	 * 
	 * @param fileName CSV file of wavelength and value pairs
	 * @param wavelength wavelengths to sample at
	 * @return interpolated values 
	 */
	static double [] load(String fileName, double [] wavelength) {
		double [] csvWavelength = null;
		double [] csvValue = null;
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
			String line = null;
			List<Double> xList = new ArrayList<>();
			List<Double> yList = new ArrayList<>();
			int n = 0;
			while ((line = br.readLine()) != null) {
				String [] s = line.split(",");
				double x = Double.parseDouble(s[0]);
				double y = Double.parseDouble(s[1]);
				xList.add(x);
				yList.add(y);
				n++;
			}
			csvWavelength = new double[n];
			csvValue = new double[n];
			for (int i=0; i<n; i++) {
				csvWavelength[i] = xList.get(i);
				csvValue[i] = yList.get(i);
			}
		} catch (IOException ex) {
			System.out.println(ex.getMessage());
			System.exit(0);
		} 
		SplineInterpolation si = new SplineInterpolation(csvWavelength, csvValue);
		double minWaveLength = csvWavelength[0];
		double maxWaveLength = csvWavelength[csvWavelength.length-1];
		double [] result = new double[wavelength.length];
		for (int i=0; i<wavelength.length; i++) {
			double w = wavelength[i];
			if (w < minWaveLength || w > maxWaveLength) {
				result[i] = 0.0;
			} else {
				// Avoid negative values
				result[i] = Math.max(0.0, si.interpolate(wavelength[i]));						
			}
		}
		return result;
	}
	
	/**
	 * Save csv file.
	 * 
	 * @param fileName output file
	 * @param wavelength first column
	 * @param values second column
	 */
	public static void saveCsv(String fileName, double[] wavelength, double [] values) {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(fileName))) {
			for (int i=0; i<wavelength.length; i++) {
				bw.write(String.format("%g,%g%n", wavelength[i], values[i]));
			}
		} catch (IOException ex) {
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * Find the maximum of a list of values.
	 * 
	 * @param values data values
	 * @return maximum
	 */
	public static double max(double [] values) {
		double maxValue = Double.MIN_VALUE;
		for (int i=0; i<values.length; i++) {
			maxValue = Math.max(values[i], maxValue);
		}
		return maxValue;
	}

	/**
	 * Linearly scale data.
	 * 
	 * @param values values to scale
	 * @param scale scale factor
	 */
	public static void scale(double [] values, double scale) {
		for (int i=0; i<values.length; i++) {
			values[i] *= scale;
		}
	}
}
