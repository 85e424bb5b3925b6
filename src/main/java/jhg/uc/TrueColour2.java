/*
 * For each detector band, builds a separable two-dimensional frequency response at a centre and an
 * edge field position from CSV curves, and writes each stage as TIFF images and CSV profiles.
 * DalsaDetector and SystemMtf load sampled curves and evaluate them at any frequency. run
 * multiplies them with the Apodisation taper on a grid of spacing mtfSampleDistance, mirrors the
 * result into a psfSize square, and combines it with the transform of a loaded point spread
 * function. Every input and output path is resolved against folder, and a read or parse failure in
 * the CSV loaders prints the exception and ends the process.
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

public class TrueColour2 {
	private String basePath = "P:\\V3 TruColour\\Customer\\Tolerance Analysis\\PSFs for SSC images2\\";

	// This should be a power of two in order to use the FFT code!
	private static final int psfSize = 4096;

	// In mm I think
	private static final double psfSampleDistance = 0.0005;

	// Sample distance in frequency domain
	private static final double mtfSampleDistance = 1. / (psfSize * psfSampleDistance);

	/**
	 * Constructing the instance runs the field initialisers, so folder is set before run resolves
	 * any file name.
	 */
	public static void main(String [] args) {
		TrueColour2 tc = new TrueColour2();
		tc.run();
	}

	/**
	 * This must be declared after basePath, because instance field initialisers run in textual
	 * order and this one reads basePath.
	 */
	private Path folder = FileSystems.getDefault().getPath(basePath).toAbsolutePath();

	/**
	 * Joins a bare file name onto the absolute base folder; every CSV, TXT and TIFF that run reads
	 * or writes goes through here.
	 */
	public String resolve(String fileName) {
		return folder.resolve(fileName).toString();
	}

	/**
	 * Takes the amplitude and passes 0 and that image's own maximum amplitude to TiffWriter, so
	 * each file gets its own range; run uses this for s_o and s_sdao.
	 */
	public void writeImage(ComplexImage ci, String fileName) {
		ComplexImage a = ci.amplitude();
		double max = a.max();
		TiffWriter.write(a, 0, max, resolve(fileName));
	}

	/**
	 * Differs from writeImage only in applying centred() before taking the amplitude; run uses it
	 * for f_sda, s_sda, f_o and f_sdao.
	 */
	public void writeCentredImage(ComplexImage ci, String fileName) {
		ComplexImage a = ci.centred().amplitude();
		double max = a.max();
		TiffWriter.write(a, 0, max, resolve(fileName));
	}

	/**
	 * Holds one spline per band through the detector MTF samples, plus the highest sampled
	 * frequency shared by all bands.
	 */
	static class DalsaDetector {
		private double maxFrequency;
		private String[] bandName;
		private SplineInterpolation[] interpolator;

		int bandCount() { return bandName.length; }

		String bandName(int bandIndex) { return bandName[bandIndex]; }

		DalsaDetector(double maxFrequency, String[] bandName, SplineInterpolation[] interpolator) {
			this.maxFrequency = maxFrequency;
			this.bandName = bandName;
			this.interpolator = interpolator;
		}

		/**
		 * The response is treated as even, so -f and f give the same value; above the last sampled
		 * frequency it returns 0 instead of extending the spline.
		 */
		double mtf(int bandIndex, double frequency) {
			double f = Math.abs(frequency);
			if(f <= maxFrequency) {
				return interpolator[bandIndex].interpolate(f);
			} else {
				return 0;
			}
		}

		/**
		 * Needs at least three samples. A kink is a local minimum with v2 <= v1 and v2 < v3; kink
		 * positions are paired and samples from each pair's start up to its end are negated,
		 * letting the curve cross zero smoothly. An unpaired final kink is closed at n, so it
		 * negates through the end of the array.
		 */
		private static void flip(double[] frequency, double[] v) {
			// Code to flip "kinks" in MTF
			int n = frequency.length;
			List<Integer> l = new ArrayList<Integer>();
			double v0 = v[0];
			double v1 = v[1];
			double v2 = v[2];
			// The window slides so that v2 is sample i-1, making each kink a sample below or equal
			// to its left neighbour and strictly below its right one; only the length of frequency
			// is used.
			for(int i=3; i < n; i++) {
				double v3 = v[i];
				if((v2 <= v1) && (v2 < v3)) {
					// kink
					if(0.5 * v0 > v1) {
						// When the sample two before the minimum is more than twice the one just
						// before it, the flip starts at the minimum; otherwise it starts one
						// after. Example: 0.6, 0.4, 0.1, 0.2 at i = 3 gives 0.3 > 0.4 false, so 3
						// is recorded, 0.2 becomes -0.2 and 0.1 stays positive.
						l.add(i - 1);
					} else {
						l.add(i);
					}
				}
				v0 = v1;
				v1 = v2;
				v2 = v3;
			}
			if(l.size() % 2 == 1) {
				l.add(n);
			}
			// Each pair is a half-open range, so with pairs 3 and 7, samples 3 to 6 change sign
			// and sample 7 keeps its sign.
			for(int j=0; j < l.size() / 2; j++) {
				for(int i=l.get(2*j); i < l.get(2*j+1); i++) {
					v[i] = -v[i];
				}
			}
		}

		/**
		 * Reads band names from the first row after one leading column, skips the second row, then
		 * reads a frequency and one value per band from each later row.
		 */
		static DalsaDetector load(String fileName) {
			int n = 0;
			DalsaDetector detector = null;
			try (FileReader fr = new FileReader(fileName)) {
				try (BufferedReader br = new BufferedReader(fr)) {
					String line;
					// First row is the names of the bands
					line = br.readLine();
					String[] s = line.split(",");
					// The first column is the frequency heading, so three named bands need four
					// columns in every data row.
					int bandCount = s.length - 1;
					String[] bandName = new String[bandCount];
					for(int i=0; i < bandCount; i++) {
						bandName[i] = s[i+1];
					}
					// Second row is "Frequency (per mm)"
					line = br.readLine();
					List<Double> fList = new ArrayList<Double>();
					List<List<Double>> mtfList = new ArrayList<List<Double>>(bandCount);
					for(int i=0; i < bandCount; i++) {
						mtfList.add(new ArrayList<Double>());
					}
					// Insert (0, 1) to all MTFs
					fList.add(0.0);
					for(int i=0; i < bandCount; i++) {
						mtfList.get(i).add(1.0);
					}
					while((line = br.readLine()) != null) {
						s = line.split(",");
						// A row with any other column count ends the process with exit status 0
						// instead of throwing.
						if(s.length != bandCount + 1) {
							System.out.println("detector MTF: expecting 4 numbers");
							System.exit(0);
						}
						double f = Double.parseDouble(s[0].trim());
						fList.add(f);
						for(int i=0; i < bandCount; i++) {
							// File values are percentages; dividing by 100 puts them on the same 0
							// to 1 scale as the inserted 1.0 at frequency 0, so 62.5 becomes
							// 0.625.
							double v = Double.parseDouble(s[1+i].trim()) / 100;
							mtfList.get(i).add(v);
						}
					}
					n = fList.size();
					double[] frequency = new double[n];
					double[][] mtf = new double[bandCount][n];
					for(int i=0; i < n; i++) {
						frequency[i] = fList.get(i);
						for(int bandIndex=0; bandIndex < bandCount; bandIndex++) {
							mtf[bandIndex][i] = mtfList.get(bandIndex).get(i);
						}
					}
					// Kinks are flipped before the splines are built, so each spline passes
					// through the signed values.
					for(int i=0; i < bandCount; i++) {
						DalsaDetector.flip(frequency, mtf[i]);
					}
					// The last row's frequency becomes the cut-off used by mtf, which assumes rows
					// are in ascending frequency order.
					double maxFrequency = frequency[frequency.length - 1];
					SplineInterpolation[] interpolator = new SplineInterpolation[bandCount];
					for(int bandIndex=0; bandIndex < bandCount; bandIndex++) {
						interpolator[bandIndex] = new SplineInterpolation(frequency, mtf[bandIndex]);
					}
					detector = new DalsaDetector(maxFrequency, bandName, interpolator);
				}
			} catch(IOException ex) {
				System.out.println(ex);
				System.exit(0);
			} catch(NumberFormatException ex) {
				System.out.println(ex);
				System.exit(0);
			}
			return detector;
		}
	}

	/**
	 * Holds along-track and across-track optical MTF samples on one shared frequency axis and
	 * evaluates them by piecewise-linear interpolation.
	 */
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
		 * The scan stops at the first sample above f, and i-- leaves i on that sample, so segment
		 * [i-1, i] is used. With the 0 seeded by load and at least one data row, i is at least 1.
		 * Past the last sample the final segment is extrapolated. Frequencies must be strictly
		 * increasing to avoid a zero divisor. Example: (0, 1) and (10, 0.6) at f = 5 give t = 0.5
		 * and 0.8; negative results are clamped to 0.
		 */
		private double value(double f, double[] mtf) {
			f = Math.abs(f);
			double f0 = 0;
			double f1 = 0;
			int i = 0;
			while(i < n) {
				f1 = frequency[i++];
				if(f < f1) break;
				f0 = f1;
			}
			i--;
			double m0 = mtf[i - 1];
			f0 = frequency[i - 1];
			double m1 = mtf[i];
			double t = (f - f0) / (f1 - f0);
			return Math.max(0, m0 + t * (m1 - m0));
		}

		/**
		 * Skips one header row and seeds frequency 0 with 1 on both axes; unlike the detector
		 * file, values are used as given without dividing by 100.
		 */
		static SystemMtf load(String fileName) {
			double[] frequency = null;
			double[] altMtf = null;
			double[] actMtf = null;
			try (FileReader fr = new FileReader(fileName)) {
				try (BufferedReader br = new BufferedReader(fr)) {
					List<Double> fList = new ArrayList<Double>();
					List<Double> altList = new ArrayList<Double>();
					List<Double> actList = new ArrayList<Double>();
					// Frequency, Along track, Across track
					String line = br.readLine();
					// Seed 0 frequency element
					fList.add(0.0);
					altList.add(1.0);
					actList.add(1.0);
					while((line = br.readLine()) != null) {
						String[] s = line.split(",");
						if(s.length != 3) {
							System.out.println("system MTF: expecting 3 numbers");
							System.exit(0);
						}
						double f = Double.parseDouble(s[0].trim());
						double alt = Double.parseDouble(s[1].trim());
						double act = Double.parseDouble(s[2].trim());
						fList.add(f);
						altList.add(alt);
						actList.add(act);
					}
					int n = fList.size();
					frequency = new double[n];
					altMtf = new double[n];
					actMtf = new double[n];
					for(int i=0; i < n; i++) {
						frequency[i] = fList.get(i);
						altMtf[i] = altList.get(i);
						actMtf[i] = actList.get(i);
					}
				}
			} catch(IOException ex) {
				System.out.println(ex);
				System.exit(0);
			} catch(NumberFormatException ex) {
				System.out.println(ex);
				System.exit(0);
			}
			return new SystemMtf(frequency, altMtf, actMtf);
		}
	}

	/**
	 * Raised-cosine taper: 1 up to 0.75 of maxFrequency, 0 from maxFrequency on, and a half cosine
	 * between. With maxFrequency 286, f = 250.25 gives t = 0.875, rescaled to 0.5, and a value of
	 * 0.5.
	 */
	class Apodisation {
		private final double a = 0.75;
		private double maxFrequency;

		Apodisation(double maxFrequency) {
			this.maxFrequency = maxFrequency;
		}

		double value(double f) {
			double t = Math.abs(f / maxFrequency);
			if(t <= a)
				return 1.0;
			if(t >= 1.0)
				return 0.0;
			t = (t - a) / (1.0 - a);
			return 0.5 * (1 + Math.cos(Math.PI * t));
		}
	}

	private void run() {
		final double topFrequency = 286.0;

		// With psfSize 4096 and psfSampleDistance 0.0005 the step is 1 / 2.048 = 0.48828125, so m
		// = round(286 * 2.048) = round(585.728) = 586; m must stay below psfSize / 2 so mirrored
		// indices never overlap positive ones.
		int m = (int) Math.round(topFrequency / mtfSampleDistance);
		DalsaDetector detector = DalsaDetector.load(resolve("Mission SSC detector MTFs.csv"));
		int bandCount = detector.bandCount();

		// The taper falls to 0 at topFrequency, where the grid of m samples also ends, so the
		// mirrored spectrum has no step at its edge.
		Apodisation apodisation = new Apodisation(topFrequency);

		// Optical system model read for each band for centre of field (fieldIndex = 0) and
		// side of field (fieldIndex = 1) and consists of frequency, along track MTF, and across track MTF
		int fieldCount = 2;
		// Indexed [band][field]; field 0 comes from System<name>Centre.csv and field 1 from
		// System<name>Edge.csv, with the name taken from the detector header.
		SystemMtf[][] system = new SystemMtf[bandCount][fieldCount];
		// Each system is in a separate file
		for(int bandIndex=0; bandIndex < bandCount; bandIndex++) {
			String name;
			name = String.format("System%sCentre.csv", detector.bandName(bandIndex));
			system[bandIndex][0] = SystemMtf.load(resolve(name));
			name = String.format("System%sEdge.csv", detector.bandName(bandIndex));
			system[bandIndex][1] = SystemMtf.load(resolve(name));
		}

		// Along track and across track equivalent abscissa MTFs
		double[][][] actMtf = new double[bandCount][fieldCount][m];
		double[][][] altMtf = new double[bandCount][fieldCount][m];

		// The detector and taper terms are the same for both axes and both fields, so only the
		// system term differs between the four stored curves of a band.
		for(int i=0; i < m; i++) {
			double f = i * mtfSampleDistance;
			double a = apodisation.value(f);
			// Detector is colour
			for(int bandIndex=0; bandIndex < bandCount; bandIndex++) {
				double d = detector.mtf(bandIndex, f);
				for(int fieldIndex=0; fieldIndex < fieldCount; fieldIndex++) {
					double sAlt = system[bandIndex][fieldIndex].alt(f);
					double sAct = system[bandIndex][fieldIndex].act(f);
					altMtf[bandIndex][fieldIndex][i] = sAlt * d * a;
					actMtf[bandIndex][fieldIndex][i] = sAct * d * a;
				}
			}
		}

		for(int bandIndex=0; bandIndex < bandCount; bandIndex++) {
			for(int fieldIndex=0; fieldIndex < fieldCount; fieldIndex++) {
				String band = detector.bandName(bandIndex);
				String bandField = String.format("%s%s", band, fieldIndex == 0 ? "Centre" : "Edge");
				// Rows are along-track frequency and columns across-track. Index psfSize - i holds
				// frequency -i, so the square is filled with the even, separable product alt[i] *
				// act[j]; entries at or beyond m stay 0.
				double[][] t = new double[psfSize][psfSize];
				// Assumes even function
				t[0][0] = 1.0;
				double[] altTemp = altMtf[bandIndex][fieldIndex];
				double[] actTemp = actMtf[bandIndex][fieldIndex];
				// Loops start at 1 so the DC term set to 1 is kept; row 0 and column 0 receive the
				// single-axis curves.
				for(int i=1; i < m; i++) {
					t[i][0] = t[psfSize-i][0] = altTemp[i];
					t[0][i] = t[0][psfSize - i] = actTemp[i];
					for(int j=1; j < m; j++) {
						double tt = altTemp[i] * actTemp[j];
						t[i][j] = tt;
						t[psfSize-i][j] = tt;
						t[i][psfSize-j] = tt;
						t[psfSize-i][psfSize-j] = tt;
					}
				}
				// f_sda holds the combined system, detector and apodisation response as a
				// ComplexImage.
				ComplexImage f_sda = ComplexImage.of(t);
				writeCentredImage(f_sda, String.format("f_sda%s.tif", bandField));
				write3D(f_sda, m, String.format("f_sda%s_3D.csv", bandField));

				// Normalise maximum of SDA system to unity and write out along top row and down first column
				try (FileWriter fw = new FileWriter(resolve(String.format("f_sda%s.csv", bandField)))) {
					try (BufferedWriter bw = new BufferedWriter(fw)) {
						bw.write("Frequency,ACT,ALT\n");
						// Assume f_sda (0, 0) is max
						double fScale = 1.0 / f_sda.amplitude(0, 0);
						// Row 0 varies across-track and column 0 along-track, so each line gives
						// both axis profiles at the same frequency, multiplied by the reciprocal
						// of the DC amplitude.
						for(int i=0; i < m; i++) {
							double f = i * mtfSampleDistance;
							// SDA is only for magnitude, but text writer preferred
							double act = Math.abs(f_sda.amplitude(0, i) * fScale);
							double alt = Math.abs(f_sda.amplitude(i, 0) * fScale);
							bw.write(String.format("%.6f,%.6f,%.6f\n", f, act, alt));
						}
					}
				} catch(IOException ex) {
					System.out.println(ex);
					System.exit(0);
				}

				// The frequency-domain grid goes through fourierTransform with flag false to give
				// s_sda, while the spatial s_o below uses flag true.
				ComplexImage s_sda = f_sda.fourierTransform(false);
				writeCentredImage(s_sda, String.format("s_sda%s.tif", bandField));

				String fileName = String.format("psf%s.txt", bandField);
				// Loads the band and field's point spread function from psf<band><field>.txt into
				// a psfSize square; it is written uncentred.
				ComplexImage s_o = PointSpreadFunction.from(psfSize, 0.5, resolve(fileName));
				writeImage(s_o, String.format("s_o%s.tif", bandField));

				ComplexImage f_o = s_o.fourierTransform(true);
				writeCentredImage(f_o, String.format("f_o%s.tif", bandField));

				// Normalise maximum of OTF to unity and write out along top row and down first column
				try (FileWriter fw = new FileWriter(resolve(String.format("f_o%s.csv", bandField)))) {
					try (BufferedWriter bw = new BufferedWriter(fw)) {
						bw.write("Frequency,ACT,ALT\n");
						// Assume f_o (0, 0) is max
						double fScale = 1.0 / f_o.amplitude(0, 0);
						for(int i=0; i < m; i++) {
							double f = i * mtfSampleDistance;
							// Unlike the f_sda and f_sdao profiles, these values are written
							// without Math.abs.
							double act = f_o.amplitude(0, i) * fScale;
							double alt = f_o.amplitude(i, 0) * fScale;
							bw.write(String.format("%.6f,%.6f,%.6f\n", f, act, alt));
						}
					}
				} catch(IOException ex) {
					System.out.println(ex);
					System.exit(0);
				}

				// f_sdao combines f_sda with the optical response f_o, and its transform s_sdao is
				// the image that TrueColour2Extract later crops.
				ComplexImage f_sdao = f_sda.multipliedBy(f_o);
				writeCentredImage(f_sdao, String.format("f_sdao%s.tif", bandField));

				// Normalise maximum of SDAO pixel to unity and write out along top row and down first column
				try (FileWriter fw = new FileWriter(resolve(String.format("f_sdao%s.csv", bandField)))) {
					try (BufferedWriter bw = new BufferedWriter(fw)) {
						bw.write("Frequency,ACT,ALT\n");
						// Assume f_sdao (0, 0) is max
						double fScale = 1.0 / f_sdao.amplitude(0, 0);
						for(int i=0; i < m; i++) {
							double f = i * mtfSampleDistance;
							// SDAO is only for magnitude, but text writer preferred
							double act = Math.abs(f_sdao.amplitude(0, i) * fScale);
							double alt = Math.abs(f_sdao.amplitude(i, 0) * fScale);
							bw.write(String.format("%.6f,%.6f,%.6f\n", f, act, alt));
						}
					}
				} catch(IOException ex) {
					System.out.println(ex);
					System.exit(0);
				}

				ComplexImage s_sado = f_sdao.fourierTransform(false);
				writeImage(s_sado, String.format("s_sdao%s.tif", bandField));
			}
		}
		System.out.println("Done");
	}

	private void write3D(ComplexImage f_sda, int m, String fileName) {
	}
}
