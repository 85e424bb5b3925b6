/*
 * Builds, for each detector band and each of five field positions, a two-dimensional transfer
 * spectrum from detector and system MTF tables. It multiplies that spectrum with the transform of
 * a point spread function read from file, and writes TIFF images and CSV profiles at each stage.
 * The detector and system loaders turn CSV tables into interpolating curves. run() samples both on
 * one frequency grid, applies an apodisation taper, and fills a psfSize-square array in
 * wrap-around layout, with zero frequency at index 0 and negative frequency -i at psfSize-i. All
 * files resolve against one base folder.
 */
package jhg.uc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jhg.math.SplineInterpolation;
import jhg.tiff.TiffWriter;

public class TrueColour1 {
	private String basePath = "P:\\V3 TruColour\\ClientCo\\Tolerance Analysis\\PSFs for MSC images\\";
	
	// single detector
	static class DalsaDetector {
		/**
		 * Frequency of the last table row; mtf() returns 0 above it rather than extrapolating the
		 * spline.
		 */
		private double maxFrequency;
		private String[] bandName;
		/**
		 * One spline per band, all built over the same frequency samples and indexed like
		 * bandName.
		 */
		private SplineInterpolation[] interpolator;
		
		int bandCount() {return bandName.length;}
		
		String bandName(int bandIndex) {return bandName[bandIndex];}
		
		DalsaDetector(double maxFrequency, String[] bandName, SplineInterpolation[] interpolator) {
			this.maxFrequency = maxFrequency;
			this.bandName = bandName;
			this.interpolator = interpolator;
		}
		
		// f is cycles/mm and can be +/- mirrored since MTF for real images
		double mtf(int bandIndex, double frequency) {
			double f = Math.abs(frequency);
			return (f <= maxFrequency ? interpolator[bandIndex].interpolate(f) : 0.0);
		}
		
		// some of the detector MTFs go negative - flip these back between successive troughs
		private static void flip(double[] frequency, double[] v) {
			// Slides a window v0..v3 along the curve; a trough is v2 (sample i-1) lying at or
			// below its left neighbour and strictly below its right one. It needs at least three
			// samples.
			int n = frequency.length;
			List<Integer> changePoint = new ArrayList<Integer>();
			double v0 = v[0];
			double v1 = v[1];
			double v2 = v[2];
			for (int i=3; i<n; i++) {
				double v3 = v[i];
				if (v2 <= v1 && v2 < v3) {
					// After a steep fall, where the value two samples before the trough is more
					// than twice the one just before it, the negated range starts at the trough
					// itself; otherwise it starts one sample later.
					if (0.5*v0 > v1) {
						changePoint.add(i-1);
					}
					else {
						changePoint.add(i);
					}
				}
				v0 = v1;
				v1 = v2;
				v2 = v3;
			}
			// Change points pair up as half-open ranges [start, end) to negate; an odd count
			// leaves the last range open, so it runs to the end of the array.
			if (changePoint.size()%2 == 1) {
				changePoint.add(n);
			}
			// Example: 1, 0.6, 0.2, 0.05, 0.1, 0.2, 0.1, 0.02, 0.05 gives change point 3 (0.3 >
			// 0.2, steep) and 8 (0.1 is not > 0.1), so samples 3 to 7 are negated.
			for (int j=0; j<changePoint.size()/2; j++) {
				for (int i=changePoint.get(2*j); i<changePoint.get(2*j+1); i++) {
					v[i] = -v[i];
				}
			}
		}
		
		static DalsaDetector load(String fileName) {
			DalsaDetector detector = null;
			try (FileReader fr = new FileReader(fileName); BufferedReader br = new BufferedReader(fr)) {
				// The first line is a header whose columns after the first give the band names;
				// the second line is read and discarded.
				String line = br.readLine();
				String[] s = line.split(",");
				int bandCount = s.length-1;
				String[] bandName = new String[bandCount];
				for (int i=0; i<bandCount; i++) bandName[i] = s[i+1];
				line = br.readLine();
				List<Double> fList = new ArrayList<Double>();
				List<List<Double>> mtfList = new ArrayList<List<Double>>(bandCount);
				for (int i=0; i<bandCount; i++) mtfList.add(new ArrayList<Double>());
				// A sample at frequency 0 with MTF 1.0 is prepended to every band, ahead of the
				// data rows.
				fList.add(0.0);
				for (int i=0; i<bandCount; i++) mtfList.get(i).add(1.0);
				while ((line = br.readLine()) != null) {
					s = line.split(",");
					// Any row whose column count differs from the header's ends the program.
					if (s.length != bandCount+1) {
						System.out.println("detector MTF: expecting 4 numbers");
						System.exit(0);
					}
					double fValue = Double.parseDouble(s[0].trim());
					fList.add(fValue);
					for (int i=0; i<bandCount; i++) {
						double v = Double.parseDouble(s[1+i].trim());
						mtfList.get(i).add(v);
					}
				}
				int n = fList.size();
				double[] frequency = new double[n];
				double[][] mtf = new double[bandCount][n];
				for (int i=0; i<n; i++) {
					frequency[i] = fList.get(i);
					for (int bandIndex=0; bandIndex<bandCount; bandIndex++) mtf[bandIndex][i] = mtfList.get(bandIndex).get(i);
				}
				// Flipping happens before the splines are built, so interpolated values follow the
				// flipped curves.
				for (int i=0; i<bandCount; i++) flip(frequency, mtf[i]);
				double maxFrequency = frequency[frequency.length-1];
				SplineInterpolation[] interpolator = new SplineInterpolation[bandCount];
				for (int bandIndex=0; bandIndex<bandCount; bandIndex++) {
					interpolator[bandIndex] = new SplineInterpolation(frequency, mtf[bandIndex]);
				}
				detector = new DalsaDetector(maxFrequency, bandName, interpolator);
			} 
			catch (IOException e) {
				// A read or parse failure prints the exception and exits, so a null detector never
				// reaches the caller.
				System.out.println(e);
				System.exit(0);
			}
			catch (NumberFormatException e) {
				System.out.println(e);
				System.exit(0);
			}
			return detector;
		}
		
	}
	// end of single detector
	
	// system MTF for a detector field position
	static class SystemMtf {
		private int n;
		private double[] frequency = null;
		private double[] altMtf = null;
		private double[] actMtf = null;
		
		SystemMtf(double[] frequency, double[] altMtf, double[] actMtf) {
			n = frequency.length;
			this.frequency = frequency;
			this.altMtf = altMtf;
			this.actMtf = actMtf;
		}
		
		double alt(double f) {
			return value(f, altMtf);
		}
		
		double act(double f) {
			return value(f, actMtf);			
		}

		/**
		 * Linear interpolation on |f|. The scan stops at the first sample above |f| and uses the
		 * segment ending there. Past the last sample, the final segment is extrapolated. Negative
		 * results clamp to 0. Example: samples (0, 1) and (10, 0.6) with f = 5 give t = 0.5 and
		 * 0.8.
		 */
		private double value(double f, double[] mtf) {
			f = Math.abs(f);
			double f0 = 0.0;
			double f1 = 0.0;
			int i=0;
			while (i<n) {
				f1 = frequency[i++];
				if (f < f1) {
					break;
				}
				f0 = f1;
			}
			i--;
			double m0 = mtf[i-1];
			f0 = frequency[i-1];
			double m1 = mtf[i];
			double t = (f-f0)/(f1-f0);
			return Math.max(0.0, m0 + t*(m1-m0));
		}
		
		/**
		 * Skips one header line, then reads rows of frequency, alt and act, and prepends (0, 1, 1)
		 * as the detector loader does.
		 */
		static SystemMtf load(String fileName) {
			double[] frequency = null;
			double[] altMtf = null;
			double[] actMtf = null;
			try (FileReader fr = new FileReader(fileName); BufferedReader br = new BufferedReader(fr)) {
				List<Double> fList = new ArrayList<Double>();
				List<Double> altList = new ArrayList<Double>();
				List<Double> actList = new ArrayList<Double>();
				fList.add(0.0);
				altList.add(1.0);
				actList.add(1.0);
				String line = br.readLine();
				while ((line = br.readLine()) != null) {
					String[] s = line.split(",");
					if (s.length != 3) {
						System.out.println("system MTF: expecting 3 numbers");
						System.exit(0);
					}
					double fValue = Double.parseDouble(s[0].trim());
					double altValue = Double.parseDouble(s[1].trim());
					double actValue = Double.parseDouble(s[2].trim());
					fList.add(fValue);
					altList.add(altValue);
					actList.add(actValue);
				}
				int n = fList.size();
				frequency = new double[n];
				altMtf = new double[n];
				actMtf = new double[n];
				for (int i=0; i<n; i++) {
					frequency[i] = fList.get(i);
					altMtf[i] = altList.get(i);
					actMtf[i] = actList.get(i);
				}
			} 
			catch (IOException e) {
				System.out.println(e);
				System.exit(0);
			}
			catch (NumberFormatException e) {
				System.out.println(e);
				System.exit(0);
			}
			return new SystemMtf(frequency, altMtf, actMtf);
		}
	}
	
	/**
	 * Raised-cosine taper: gain 1 up to 0.75 of maxFrequency, falling smoothly to 0 at
	 * maxFrequency and 0 above. Example with 286: f = 250.25 gives t = 0.875, rescaled to 0.5, so
	 * gain 0.5*(1+cos(pi/2)) = 0.5.
	 */
	class Apodisation {
		private final double rolloffStart = 0.75;
		private double maxFrequency;
		
		Apodisation(double maxFrequency) {
			this.maxFrequency = maxFrequency;
		}

		double value(double f) {
			double t = Math.abs(f/maxFrequency);
			if (t <= rolloffStart) {
				return 1.0;
			}
			else if (t >= 1.0) {
				return 0.0;
			}
			else {
				t = (t-rolloffStart)/(1.0-rolloffStart);
				return 0.5*(1.0 + Math.cos(Math.PI*t));
			}
		}
	}
	
	public static void main(String[] args) {
		TrueColour1 tc = new TrueColour1();
		tc.run();
	}
	
	private static final int psfSize = 4096;
	private static final double psfSampleDistance = 0.0005;
	/**
	 * Equals 1/(psfSize*psfSampleDistance) = 1/2.048, the frequency step of a psfSize-point
	 * transform at that sample spacing.
	 */
	private static final double mtfSampleDistance = 0.48828125;
	
	/**
	 * Field initialisers run in declaration order, so basePath is already set when this path is
	 * built.
	 */
	private Path folder = FileSystems.getDefault().getPath(basePath).toAbsolutePath();
	
	public String resolve(String fileName) {
		return folder.resolve(fileName).toString();
	}
	
	/**
	 * Writes the amplitude linearly scaled from 0 to its own maximum; writeCentredImage does the
	 * same after centred().
	 */
	public void writeImage(ComplexImage ci, String fileName) {
		ComplexImage amplitude = ci.amplitude();
		double max = amplitude.max();
		TiffWriter.write(amplitude, 0.0, max, resolve(fileName));
	}
	
	public void writeCentredImage(ComplexImage ci, String fileName) {
		ComplexImage amplitude = ci.centred().amplitude();
		double max = amplitude.max();
		TiffWriter.write(amplitude, 0.0, max, resolve(fileName));
	}
	
	private void write3D(ComplexImage f_sda, int m, String fileName) {
	}
	
	private void run() {
		final double topFrequency = 286.0;
		// 286/0.48828125 = 585.73, so m = 586 samples covering 0 to about 285.6. Since m stays
		// below psfSize/2, mirrored indices psfSize-i never overlap positive ones.
		final int m = (int)Math.round(topFrequency/mtfSampleDistance);
		final DalsaDetector detector = DalsaDetector.load(resolve("Mission_Dalsa_Detector_MTF.csv"));
		final int bandCount = detector.bandCount();
		final Apodisation apodisation = new Apodisation(topFrequency);
		final int fieldCount = 5;
		
		// Tables are named from the band name and 1-based field number, for example
		// System<band>3.csv.
		SystemMtf[][] system = new SystemMtf[bandCount][fieldCount];
		for (int bandIndex=0; bandIndex<bandCount; bandIndex++) {
			for (int fieldIndex=0; fieldIndex<fieldCount; fieldIndex++) {
				String name = String.format("System%s%d.csv", detector.bandName(bandIndex), fieldIndex+1);
				system[bandIndex][fieldIndex] = SystemMtf.load(resolve(name));
			}	
		}	
		
		double[][][] actMtf = new double[bandCount][fieldCount][m];
		double[][][] altMtf = new double[bandCount][fieldCount][m];
		// Each sample is detector MTF times system MTF times apodisation gain at that frequency,
		// computed once per band and field.
		for (int i=0; i<m; i++) {
			double f = i*mtfSampleDistance;
			double apodisationGain = apodisation.value(f);
			for (int bandIndex=0; bandIndex<bandCount; bandIndex++) {
				double d = detector.mtf(bandIndex, f);
				for (int fieldIndex=0; fieldIndex<fieldCount; fieldIndex++) {
					double sAlt = system[bandIndex][fieldIndex].alt(f);
					double sAct = system[bandIndex][fieldIndex].act(f);
					altMtf[bandIndex][fieldIndex][i] = d*sAlt*apodisationGain;
					actMtf[bandIndex][fieldIndex][i] = d*sAct*apodisationGain;
				}
			}
		}
		
		// Fields 1 and 4 read the centre PSF file, the other fields the edge one.
		boolean[] isCentre = {true, false, false, true, false};
	
		for (int bandIndex=0; bandIndex<bandCount; bandIndex++) {
			for (int fieldIndex=0; fieldIndex<fieldCount; fieldIndex++) {
				String band = detector.bandName(bandIndex);
				String bandField = String.format("%s%d", band, fieldIndex+1);
				// Separable spectrum: the first index carries the alt profile, the second the act
				// profile, and each interior cell is their product, also copied to the wrap-around
				// negative positions. Cells from index m to psfSize-m stay 0.
				double[][] spectrum = new double[psfSize][psfSize];
				spectrum[0][0] = 1.0;
				double[] altTemp = altMtf[bandIndex][fieldIndex];
				double[] actTemp = actMtf[bandIndex][fieldIndex];
				for (int i=1; i<m; i++) {
					spectrum[i][0] = spectrum[psfSize-i][0] = altTemp[i];
					spectrum[0][psfSize-i] = spectrum[0][i] = actTemp[i];
					for (int j=1; j<m; j++) {
						double tt = altTemp[i]*actTemp[j];
						spectrum[i][j] = tt;
						spectrum[psfSize-i][j] = tt;
						spectrum[i][psfSize-j] = tt;
						spectrum[psfSize-i][psfSize-j] = tt;
					}
				}
				ComplexImage f_sda = ComplexImage.of(spectrum);
				writeCentredImage(f_sda, String.format("f_sda%s.tif", bandField));
				write3D(f_sda, m, String.format("f_sda%s_3D.csv", bandField));
				try (FileWriter fw = new FileWriter(resolve(String.format("f_sda%s.csv", bandField))); BufferedWriter bw = new BufferedWriter(fw)) {
					bw.write("Frequency,ACT,ALT\n");
					// Dividing by the DC amplitude makes each profile start at 1; act is read
					// along the first row and alt down the first column, matching how the spectrum
					// was filled.
					double fScale = 1.0/f_sda.amplitude(0,0);
					for (int i=0; i<m; i++) {
						double f = i*mtfSampleDistance;
						double act = Math.abs(f_sda.amplitude(0,i)*fScale);
						double alt = Math.abs(f_sda.amplitude(i,0)*fScale);
						bw.write(String.format("%.6f,%.6f,%.6f\n", f, act, alt));
					}
				}
				 catch (IOException e) {
					System.out.println(e);
					System.exit(0);
				}
				ComplexImage s_sda = f_sda.fourierTransform(false); // for output only
				writeCentredImage(s_sda, String.format("s_sda%s.tif", bandField));
				String fileName = String.format("psf%s%s.txt", band, (isCentre[fieldIndex] ? "Centre" : "Edge"));
				ComplexImage s_o = PointSpreadFunction.from(psfSize, 0.5, resolve(fileName));
				writeImage(s_o, String.format("s_o%s.tif", bandField));
				ComplexImage f_o = s_o.fourierTransform(true);
				writeCentredImage(f_o, String.format("f_o%s.tif", bandField));
				
				try (FileWriter fw = new FileWriter(resolve(String.format("f_o%s.csv", bandField))); BufferedWriter bw = new BufferedWriter(fw)) {
					bw.write("Frequency,ACT,ALT\n");
					double fScale = 1.0/f_o.amplitude(0,0);
					for (int i=0; i<m; i++) {
						double f = i*mtfSampleDistance;
						double act = f_o.amplitude(0,i)*fScale;
						double alt = f_o.amplitude(i,0)*fScale;
						bw.write(String.format("%.6f,%.6f,%.6f\n", f, act, alt));
					}
				}
				 catch (IOException e) {
					System.out.println(e);
					System.exit(0);
				}
				// Element-wise product of the two spectra; its transform s_sdao is written with
				// writeImage, without centred().
				ComplexImage f_sdao = f_sda.multipliedBy(f_o);
				writeCentredImage(f_sdao, String.format("f_sdao%s.tif", bandField));
				try (FileWriter fw = new FileWriter(resolve(String.format("f_sdao%s.csv", bandField))); BufferedWriter bw = new BufferedWriter(fw)) {
					bw.write("Frequency,ACT,ALT\n");
					double fScale = 1.0/f_sdao.amplitude(0,0);
					for (int i=0; i<m; i++) {
						double f = i*mtfSampleDistance;
						double act = Math.abs(f_sdao.amplitude(0,i)*fScale);
						double alt = Math.abs(f_sdao.amplitude(i,0)*fScale);
						bw.write(String.format("%.6f,%.6f,%.6f\n", f, act, alt));
					}
				}
				 catch (IOException e) {
					System.out.println(e);
					System.exit(0);
				}
				ComplexImage s_sado = f_sdao.fourierTransform(false);
				writeImage(s_sado, String.format("s_sdao%s.tif", bandField));
			}
		}
		System.out.println("Done");
	}
}
