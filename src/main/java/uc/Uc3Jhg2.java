/*
 * Simulates how an imaging system blurs, samples and adds noise to a square input image, then
 * tests a gain-limited compensation filter and a Fourier-interpolation resize back to the input
 * size. main loads the parameters, opens the shared static log and calls run. run chains the
 * steps: load the input, build an aberrated annular pupil, turn it into an optical OTF, apply a
 * rotated square-pixel sinc, filter the image spectrum, sub-sample, add noise, build and apply the
 * compensation filter, and zero-pad the spectrum. Order matters because loadInputImage sets
 * originalImageSize and run sets subSampledImageSize before the methods that size arrays from
 * them.
 */
package uc;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Random;

import jhg.math.Complex;
import jhg.math.Fourier;
import jhg.tiff.TiffReader;
import jhg.tiff.TiffWriter;

/**
 * This is essentially an MTF simulation
 */
public class Uc3Jhg2 {
	/**
	 * Fixed path of the XML parameter file read by main; the command-line arguments are not
	 * consulted.
	 */
	private static String optionsFileName = "C:\\Users\\user\\Documents\\Data\\Test6\\Test6.xml";
	/**
	 * Metres per pupil-plane sample, computed in run before opticalMTF reads it.
	 */
	private double opticalApertureScale;
	private Uc3Parameters options;
	/**
	 * Stays -1 until loadInputImage stores the input width, and almost every array in the pipeline
	 * is sized from it.
	 */
	private int originalImageSize = -1;
	/**
	 * Set in run just before sub-sampling, and read by addNoise, generateFilter and applyFilter2,
	 * so those calls must come after that point.
	 */
	private int subSampledImageSize = -1;
	/**
	 * Static log shared by all methods and created only in main, so an instance run without main
	 * first would hit a null log.
	 */
	private static LogFile log = null;

	public Uc3Jhg2(Uc3Parameters options)
	{
		this.options = options;
	}
	
	/**
	 * Loads the options, records the output file names and key scalar settings, then hands the
	 * options to one instance and runs it.
	 */
	public static void main(String[] args) {
		Uc3Parameters options = new Uc3Parameters();
		options.load(optionsFileName);
		
		log = new LogFile(options.logFileName());
		log.log("OTF image:         " + options.otfImageFileName());
		log.log("PSF image:         " + options.psfImageFileName());
		log.log("Blurred image:     " + options.blurredImageFileName());
		log.log("Sub-sampled image: " + options.subSampledImageFileName());
		log.log("Resized image:     " + options.resizedImageFileName());
		log.log("Noisy image:       " + options.noisyImageFileName());
		log.log("System MTF image:  " +options.systemMTFImageFileName());
		log.log(String.format("Scene scale: %g metres per sample", options.sceneScale()));
		log.log(String.format("IFoV scale: %g scene samples", options.iFoVScale()));
		log.log(String.format("Yaw angle set to %g (radians)", options.yaw()));
		log.log(String.format("ALT exposure / advance parameter set to %g (IFoVs)", options.exp()));
		
		Uc3Jhg2 uc1 = new Uc3Jhg2(options);
		uc1.run();
		log.log("Done");
	}

	private void tiffOut(Complex[][] image, String fullFileName, String name) {
		// Double.MIN_VALUE is the smallest positive double, so an all-zero image still gets a
		// positive upper bound for the TIFF scaling.
		double max = Double.MIN_VALUE;
		int rows = image.length;
		// Reads the column count from the first row, so the image must have at least one row.
		int columns = image[0].length;
		double[][] greyImage = new double[rows][columns];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				double v = image[r][c].abs();
				max = Math.max(max, v);
				greyImage[r][c] = v;
			}
		}
		
		// Only the final path element is logged, while the full path is passed to the writer.
		String fileName = Paths.get(fullFileName).getFileName().toString();
		if (TiffWriter.write(greyImage, 0, max, fullFileName)) {
			log.log("Wrote " + name + " to TIFF image " + fileName);
		} else {
			log.log("ERROR: FAILED TO WRITE " + name + " to TIFF image " + fileName);
		}
		// The maximum goes to the console, not the log.
		System.out.println(String.format("    Image max: %g", max));
	}
	
	/**
	 * Writes the real values directly over the range 0 to their maximum, with the same positive
	 * starting maximum as the complex overload.
	 */
	private void tiffOut(double[][] image, String fullFileName, String name) {
		double max = Double.MIN_VALUE;
		int rows = image.length;
		int columns = image[0].length;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				double v = image[r][c];
				max = Math.max(max, v);
			}
		}
		
		
		String fileName = Paths.get(fullFileName).getFileName().toString();
		if (TiffWriter.write(image, 0, max, fullFileName)) {
			log.log("Wrote " + name + " to TIFF image " + fileName);
		} else {
			log.log("ERROR: FAILED TO WRITE " + name + " to TIFF image " + fileName);
		}
		System.out.println(String.format("    Image max: %g", max));
	}
	
	private void dumpSlice(Complex[][] mtf, String fileName) {
		// Frequency step per spectrum sample in cycles per IFoV, then divided by the two fixed
		// factors to give the unit in the header; e.g. iFoVScale 4 and N 512 give 0.0078125 before
		// those divisions.
		double mtfScale = options.iFoVScale() / (double)originalImageSize;
		mtfScale /= 7e-6;
		mtfScale /= 1000.0;
		try (FileWriter fw = new FileWriter(options.getFileName(fileName))) {
			fw.write("Spatial frequency in cycles/mm\tOTF\n");
			// Takes the middle row and starts at the middle column, which hold the zero-frequency
			// sample of a centred spectrum, then writes only the half to its right.
			Complex[] row = mtf[mtf.length/2];
			// Dividing by the centre magnitude normalises the slice so its first entry is 1.
			double scale = row[row.length/2].abs();
			for (int i = 0; i < row.length/2; i++)
			{
				double d = row[row.length/2 + i].abs();
				fw.write(String.format("%g\t%g%n", i * mtfScale, d / scale));
			}
		} catch (IOException e) {
			// A write failure is only logged, so the run continues without that text file.
			log.log("Failed to create " + fileName);
		}
	}
	
	/**
	 * Normalised sinc, sin(πx)/(πx), which is zero at every nonzero integer; e.g. sinc(0.5) =
	 * 1/(π/2) ≈ 0.637.
	 */
	private static double sinc(double x)
	{
		// Returns the limit 1 near zero instead of evaluating 0/0.
		if (Math.abs(x) <= 1e-12) {
			return 1.0;
		}
	    x *= Math.PI;
	    return Math.sin(x) / x;
	}
	
	/**
	 * The real array as complex, for the centred Fourier.transform (its double[][] form is not centred).
	 */
	private static Complex[][] complex(double[][] d) {
		// Both dimensions are sized from d.length, so the input must be square.
		Complex[][] c = new Complex[d.length][d.length];
		for (int i = 0; i < d.length; i++)
			for (int j = 0; j < d.length; j++)
				c[i][j] = Complex.of(d[i][j]);
		return c;
	}

	/**
	 * Only reports heap figures in MiB, using integer division; it does not request a collection.
	 */
	private void testGc() {
		long mb = 1024L * 1024L;
		long free = Runtime.getRuntime().freeMemory() / mb;
		long total = Runtime.getRuntime().totalMemory() / mb;
		long max = Runtime.getRuntime().maxMemory() / mb;
		System.out.println();
		System.out.println(String.format("Free memory: %d\t Total memory: %d\tMax memory: %d", free, total, max));
		System.out.println();		
	}

	private void run() {
		testGc();
		double[][] testImage = loadInputImage();
		
		tiffOut(testImage, options.debugImageFileName("input"), "input");
		
		// Pupil sample spacing λH/(sN), chosen so an N-point transform of the pupil lands on the
		// scene sample spacing s at the ground; e.g. λ 5e-7 m, H 5e5 m, s 1 m and N 512 give about
		// 4.88e-4 m.
		this.opticalApertureScale = (options.wavelength()*options.orbitAltitude()) / (options.sceneScale() * originalImageSize);
		// Maximum pupil diameter is  that which provides 2x2 samples per phase cycle across pupil radius
		log.log(String.format("Optical aperture scale is %g ", this.opticalApertureScale));
		// Half the grid's physical width, e.g. 0.5·512·4.88e-4 ≈ 0.125 m; a larger aperture only
		// produces this message and is not rejected.
		log.log(String.format("Warning: Maximum permitted telescope aperture is %f metres", 0.5 * originalImageSize * this.opticalApertureScale));

		log.log(String.format("Telescope outer diameter set to %g (m)", options.opticsDiameter()));
		// An obstruction of 90% or more of the outer diameter is logged as a warning and the run
		// carries on.
		if (options.obstructDiameter() >= 0.9 * options.opticsDiameter()) {
			log.log("WARNING: UNREASONABLE TELESCOPE GEOMETRY");
		} else if (options.obstructDiameter() >= 0.9 * options.opticsDiameter()) {
			log.log("You're having a laugh!");
			System.exit(0);
		}
		log.log(String.format("Obstruction diameter set to %g (m)", options.obstructDiameter()));
		// Diameter of the first dark Airy ring at the ground, 2·H·1.22·λ/D; e.g. H 5e5 m, λ 5e-7 m
		// and D 0.5 m give 1.22 m.
		double temp=2*options.orbitAltitude()*1.22*options.wavelength()/options.opticsDiameter();
		double opticalPsfScale = temp/options.sceneScale();
		log.log(String.format("Information: Optical PSF Diameter at ground = %g metres, or %f scene samples", temp, opticalPsfScale));
		log.log(String.format("Reminder: synthetic IFoV width is %f metres, or %f scene samples", (options.sceneScale() * options.iFoVScale()), options.iFoVScale()));
		
		// Aberration settings are peak phases in radians, so dividing by 2π logs them in waves.
		log.log(String.format("Radial Defocus Aberration set to %g waves pk", options.peakDefocus()/(2*Math.PI)));
		log.log(String.format("X Astigmatic Aberration set to %g waves pk", options.peakXDefocus()/(2*Math.PI)));
		log.log(String.format("Y Astigmatic Aberration set to %g waves pk", options.peakYDefocus()/(2*Math.PI)));
		log.log(String.format("Radial Spherical Aberration set to %g waves pk", options.peakSphericalAberation()/(2*Math.PI)));
		log.log(String.format("X Coma Aberration set to %g waves pk", options.peakXComa()/(2*Math.PI)));
		log.log(String.format("Y Coma Aberration set to %g waves pk", options.peakYComa()/(2*Math.PI)));
				
		// opticalMTF is frequency domain OTF due to opto-mechanical model intensity image input to optical system
		Complex[][] opticalMTF = opticalMTF();
		
		// Writing the optical-only slice before the detector response is applied lets it be
		// compared with SystemMTF.txt to isolate the pixel sinc.
		dumpSlice(opticalMTF, "opticlaMTF.txt");
		tiffOut(opticalMTF, options.debugImageFileName("opticalMTF"), "opticalMTF");
		
		// combineDetectorMTF returns the frequency domain system OTF including the detector pixel response
		Complex[][] filter = combineDetectorMTF(opticalMTF);

		tiffOut(filter, options.otfImageFileName(), "OTF");
		dumpSlice(filter, "SystemMTF.txt");
		
		Complex[][] filteredImage = applyFilter(testImage, filter);
		tiffOut(filteredImage, options.blurredImageFileName(), "blurred");
		// The PSF comes from the full system OTF, so it includes the detector response.
		Complex[][] psf = calculateEffectivePsf(filter);
		tiffOut(psf, options.psfImageFileName(), "PSF");
		
		// Integer division drops any remainder; e.g. N 512 with subSample 3 gives 170 samples
		// taken from indices 0, 3, …, 507.
		subSampledImageSize = originalImageSize / options.subSample();
		double [][] subSampledImage = new double[subSampledImageSize][subSampledImageSize];
		int subInterval = options.subSample();
		int i, j, k, l;
		for (i = 0, k=0; i < subSampledImageSize; i++, k+=subInterval) {
			for (j = 0, l = 0; j < subSampledImageSize; j++, l+=subInterval) {
				// Keeps the magnitude of each picked complex sample, so the imaginary part and the
				// sign are lost.
				subSampledImage[i][j] = filteredImage[k][l].abs();
			}
		}
		tiffOut(subSampledImage, options.subSampledImageFileName(), "sub-sampled");
				
		// Noise is added after sampling, so it is not blurred by the system OTF.
		double [][] noisyImage = addNoise(subSampledImage);
		tiffOut(noisyImage, options.noisyImageFileName(), "noisy sub-sampled");
		
		// Now check that the image resize process is sensible
		Complex[][] ftFilter = generateFilter(psf);
		tiffOut(ftFilter, options.debugImageFileName("ftFilter"), "ftFilter");
		Complex[][] rescaledImage = applyFilter2(noisyImage, ftFilter);
		tiffOut(rescaledImage, options.resizedImageFileName(), "re-sized");
			
		log.close();
		System.out.println("All Computations Completed");
	}


	/**
	 * Any failure ends the process with status 0; on success the image is returned scaled to 0..1
	 * and originalImageSize is set.
	 */
	private double[][] loadInputImage() {
		double[][] testImage = null;
		TiffReader tr = null;
		boolean failed = false;
		try {
			tr = TiffReader.open(options.inputFileName());
			
			if (tr == null) {
				System.out.println("Failed to load input file");
				// Exits at once when the reader cannot be opened, since there is nothing to close.
				System.exit(0);
			} 
			
			int w = tr.Width();
			int h = tr.Height();
			if (w == h) {
				// count set bits: a power of two has exactly one
				int count = 0;
				// e.g. 512 has one set bit and passes, 768 (512+256) has two and fails, and 0 has
				// none and fails.
				for (int i = 0; i < 32; i++) {
					count += (w >> i) & 1;
				}
				if (count != 1) {
					failed = true;
					System.out.println("Input file width and height must be an equal power of two");
				}
			} else {
				System.out.println("Input file is not square");
				failed = true;
			}
			
			// The image is still converted after a failed size check, because the exit waits until
			// the reader has been closed in finally.
			double[][] inputImage = tr.getImage();
			testImage = new double[h][w];
			for (int r = 0; r < h; r++) {
				for (int c = 0; c < w; c++) {
					// Divides by 65535 so a 16-bit full-scale value maps to 1.0.
					testImage[r][c] = inputImage[r][c] / 65535.0;
				}
			}			
			originalImageSize = w;
		} catch (Exception e) {
			failed = true;
			System.out.println("Failed to load input file: " + e);
		} finally {
			if (tr != null) tr.close();
		}
		if (failed) {
			System.exit(0);
		}
		return testImage;
	}
	
	/**
	 * Builds the aberrated annular pupil, transforms it to an amplitude PSF, squares the magnitude
	 * to get intensity, and transforms that back to give a centred OTF.
	 */
	private Complex[][] opticalMTF()
	{
		double opticsDiameter = options.opticsDiameter();
		double outerArea = Math.PI * opticsDiameter *opticsDiameter / 4.0;
		double obstructDiameter = options.obstructDiameter();
		double obstructArea = Math.PI * obstructDiameter *obstructDiameter /4.0;
		// Clear annulus area; the logged obstruction figure squares the diameter ratio to turn it
		// into an area ratio.
		double collectionArea = outerArea - obstructArea;
		double obstructionRatio = obstructDiameter / opticsDiameter;
		
		log.log(String.format("Collection Area = %g (square metres)", collectionArea));
		log.log(String.format("Obstruction area ratio = %g", obstructionRatio * obstructionRatio));
		log.log(String.format("Effective collection area = %g square metres", collectionArea));
		log.log(String.format("RMS read-out noise (fraction of full-scale signal) = %g", options.rmsReadNoise()));
		log.log(String.format("RMS shot noise (fraction of full-scale signal) = %g", options.rmsMaxShotNoise()));
		log.log("Information: MTF COMPENSATION is " + (options.comp() ? "ON" : "OFF"));
		
		double peakDefocus = options.peakDefocus();
		double peakXDefocus = options.peakXDefocus();
		double peakYDefocus = options.peakYDefocus();
		double peakSphericalAberation = options.peakSphericalAberation();
		double peakXComa = options.peakXComa();
		double peakYComa = options.peakYComa();
		// First construct optical aperture image with the aberration phase applied
		Complex[][] opticalAperture = new Complex[originalImageSize][originalImageSize];
		double meanPhase = 0.0;
		double varPhase = 0.0;
		int apertureSamples = 0;
		// Gives each clear sample the weight (sample area)/(collection area), so with zero phase
		// the pupil amplitudes sum to about 1.
		double scale = this.opticalApertureScale * this.opticalApertureScale / collectionArea; // add correct amplitude scale to aperture
		for (int i = 0; i < originalImageSize; i++) {
			// The grid centre is index N/2, so coordinates run from -N/2 to N/2-1 samples; e.g. N
			// 512 and i 0 give x = -256·scale.
			double x = this.opticalApertureScale * (i - originalImageSize/2);
			for (int j = 0; j < originalImageSize; j++) {
				double y = this.opticalApertureScale * (j - originalImageSize / 2);
				double r = Math.sqrt(x*x+y*y);
				// Inclusive annulus test between obstruction radius and outer radius; samples
				// outside it stay zero.
				if (r >= obstructDiameter/2. && r <= opticsDiameter/2.) {
					// Normalised coordinates reach 1 at the outer rim, so each coefficient is the
					// phase that its term reaches there; e.g. at the rim on the x axis the phase
					// is defocus + spherical + X defocus + X coma.
					double normR = 2*r/opticsDiameter;
					double normX = 2*x/opticsDiameter;
					double normY = 2*y/opticsDiameter;
					// set aberration for spot
					double phase = peakDefocus * (normR*normR);	
					phase += peakSphericalAberation * normR * normR * normR * normR;
					phase += peakXDefocus * (normX*normX);
					phase += peakYDefocus * (normY*normY);
					phase += peakXComa * (normX * normX * normX);
					phase += peakYComa * (normY * normY * normY);
					opticalAperture[i][j] = Complex.of(scale * Math.cos(phase), scale * Math.sin(phase));
					meanPhase += phase;
					varPhase += phase*phase;
					apertureSamples++;
				} else {
					opticalAperture[i][j] = Complex.ZERO;
				}
			}
		}
		tiffOut(opticalAperture, options.debugImageFileName("optical_aperture"), "optical aperture");
		// If no sample falls in the annulus, these divide 0 by 0 and the logged statistics are
		// NaN.
		meanPhase /= apertureSamples;
		varPhase /= apertureSamples;
		// Variance as mean of squares minus square of mean.
		varPhase -= meanPhase*meanPhase;
		double rmsPhase = Math.sqrt(varPhase);
		log.log(String.format("Information: Average phase across clear aperture = %g radians (in %d samples)", meanPhase, apertureSamples));
		log.log(String.format("Information: RMS phase across clear aperture = %g radians (or %g waves)", rmsPhase, rmsPhase/(2*Math.PI)));
		// Now transform to obtain the complex amplitude PSF
		Complex[][] opticalPsf = Fourier.transform(opticalAperture, true);
		// take magnitude, square to get PSF and inverse transform
		double[][] tfMtf = new double[originalImageSize][originalImageSize];
		for (int i = 0; i < originalImageSize; i++) {
			for (int j = 0; j < originalImageSize; j++) {
				double a = opticalPsf[i][j].abs();
				// Clears each amplitude once it has been read so that large array can be released
				// during this step.
				opticalPsf[i][j] = null;
				tfMtf[i][j] = a*a;
			}
		}
		// Transforms with the flag false, the direction that goes from the real intensity PSF back
		// to the OTF.
		return Fourier.transform(complex(tfMtf), false);
	}
		
	
	/**
	 * Multiplies the optical OTF by a separable square-pixel sinc in frequency coordinates rotated
	 * by the yaw angle, or passes it through unchanged when nodet is set.
	 */
	private Complex[][] combineDetectorMTF(Complex[][] opticalMTF)
	{
		double yaw = options.yaw();
		boolean nodet = options.nodet();
		
		Complex[][] filter = new Complex[originalImageSize][originalImageSize];
		
		// Multiply sensor optical MTF by this factor to get spatial frequencies in 1/iFoV units
		double detectorMtfScale = options.iFoVScale() / (double)originalImageSize;
		log.log(String.format("Scale Factor = %g spatial frequency units per sample in MTF", detectorMtfScale));
		double temp;
		for(int i=0;i<originalImageSize;i++) {
			double x = detectorMtfScale*(i-originalImageSize/2);
			for(int j=0;j<originalImageSize;j++) {
				if (!nodet) {
					double y=detectorMtfScale*(j-originalImageSize/2);
					// Rotates the frequency axes by yaw into the pixel's own axes; yaw 0 gives u =
					// x and v = y.
					double u = x * Math.cos(yaw) + y * Math.sin(yaw);
					double v = -x * Math.sin(yaw) + y * Math.cos(yaw);
					// OK, also need sinc function for square pixel relative sensitivity MTF
					temp=sinc(u)*sinc(v);		
					// The sinc product is real, so it rescales each OTF value and may flip its
					// sign.
					filter[i][j] = opticalMTF[i][j].multipliedBy(temp);
				} else {
					filter[i][j] = opticalMTF[i][j];
				}
			}
		}
		return filter;
		}
	
	private Complex[][] applyFilter(double[][] testImage, Complex[][] filter)
	{

		// Image spectrum in the same centred layout as the filter, so the two can be multiplied
		// index by index.
		Complex[][] imageSpectrum = Fourier.transform(complex(testImage), true);
		
		tiffOut(imageSpectrum, options.debugImageFileName("image_spectrum"), "image spectrum");
		
		for(int i=0;i<originalImageSize;i++) {
			for(int j=0;j<originalImageSize;j++) {
				// When mtf() is true the input is ignored and the output is the reverse transform
				// of the filter alone.
				if (!options.mtf()) {
					imageSpectrum[i][j] = imageSpectrum[i][j].multipliedBy(filter[i][j]);  //imaging at maximum frequencies is suspect..
				} else
				{
					imageSpectrum[i][j] = filter[i][j];
				}
			}
		}
		return Fourier.transform(imageSpectrum, false);
	}
	
	/**
	 * Transforms in the direction opposite to the last step of opticalMTF, taking the system OTF
	 * back to a PSF.
	 */
	private Complex[][] calculateEffectivePsf(Complex[][] filter) {
		return Fourier.transform(filter, true);
	}	
	
	private double[][] addNoise(double[][] subSampledImage) {
		// add noise to signal 
		double max = Double.MIN_VALUE;
		double min = Double.MAX_VALUE;
		for(int i=0;i<subSampledImageSize;i++) {
			for(int j=0;j<subSampledImageSize;j++) {		
				double v = subSampledImage[i][j];
				max = Math.max(max, v);
				min = Math.min(min, v);
			}
		}
		log.log(String.format("Information: Sub-sampled image (raw) signal range = %g (from %g to %g)", max-min, min, max));
		// Read noise is given as a fraction of full scale, so it is multiplied by the image
		// maximum.
		double rmsReadNoise = options.rmsReadNoise() * max;
		double rmsMaxShotNoise = options.rmsMaxShotNoise();
		log.log(String.format("Information: RMS read-out noise set to %g (image units)", rmsReadNoise));
		double[][] noisyImage = new double[subSampledImageSize][subSampledImageSize];
		// Unseeded, so the noise differs on every run.
		Random random = new Random();
		double d_temp, d_temp2, rmsNoise;
		for(int i=0;i<subSampledImageSize;i++) {
			for (int j=0;j<subSampledImageSize;j++) {
				// add read noise, also scene variance correlates with pc max
				d_temp=subSampledImage[i][j];
				// Noise variance is rmsMaxShotNoise²·v/max + rmsReadNoise²; e.g. 0.01 shot, 0.005
				// read, max 1 and v 1 give σ = √(1e-4+2.5e-5) ≈ 0.0112.
				d_temp2=(rmsMaxShotNoise*rmsMaxShotNoise*d_temp)/max;	 
				d_temp2+=(rmsReadNoise*rmsReadNoise);
				rmsNoise=Math.sqrt(d_temp2);
				d_temp+=(random.nextGaussian()*rmsNoise);
				noisyImage[i][j]=d_temp; // add noise
			}
		}
		return noisyImage;
	}
	
	/**
	 * Produces the sub-sampled system MTF, inverts it with a gain cap of 3, and tapers the edges
	 * of the spectrum with a raised cosine.
	 */
	private Complex[][] generateFilter(Complex[][] psf) {
		// generate MTF compensation filter at same scale as sub-sampled image
		int subInterval = options.subSample();
		Complex[][] subSampledPsf = new Complex[subSampledImageSize][subSampledImageSize];
		int i, j, k, l;
		// Uses the same start and step as the image sub-sampling in run, so the sampled PSF
		// matches the sampled image.
		for (i = 0, k = 0; i < subSampledImageSize; i++, k+= subInterval) {
			for (j = 0, l = 0;j<subSampledImageSize;j++, l+=subInterval) {
				subSampledPsf[i][j] = psf[k][l];
			}
		}

		Complex[][] ftSubSampledPsf = Fourier.transform(subSampledPsf, true);

		// normalise DC amplitude to 1, same as original OTF.
		int centreIndex = subSampledImageSize/2;
		// In the centred spectrum the middle sample is zero frequency; keeping only magnitudes
		// discards phase, so every entry becomes real and non-negative.
		double centreValue = ftSubSampledPsf[centreIndex][centreIndex].abs();
		for (i = 0; i < subSampledImageSize; i++) {
			for (j = 0; j < subSampledImageSize; j++) {
				ftSubSampledPsf[i][j] = Complex.of(ftSubSampledPsf[i][j].abs() / centreValue);
			}
		}

		tiffOut(ftSubSampledPsf, options.systemMTFImageFileName(), "system MTF");
		// Now invert the MTF, limiting the gain to maxGain
		double maxGain=3;
		for (i = 0; i < subSampledImageSize; i++) {
			for (j = 0; j < subSampledImageSize; j++) {
				double a = ftSubSampledPsf[i][j].real();
				// The threshold 1/3 keeps 1/a at or below maxGain and makes the cap continuous;
				// e.g. 0.5 gives gain 2 and 0.2 gives 3.
				if (a > 1 / maxGain) {
					ftSubSampledPsf[i][j] = Complex.of(1 / a);
				} else {
					ftSubSampledPsf[i][j] = Complex.of(maxGain);
				}
			}
		}

		// Now create a filter to taper the gain of the MTF filter at the edges of the spectrum
		int rcbw = subSampledImageSize/8;	// set bandwidth of raised cosine curve edge filter
		double[] raisedCosine = new double[subSampledImageSize];
		for (j = 0; j < subSampledImageSize; j++) {
			// Rises from 0 at j 0 and mirrors at the far edge; e.g. with M 128, both j 8 and j 120
			// give 0.5.
			if (j < rcbw) {
				double a = Math.PI * j / rcbw;
				raisedCosine[j] = 0.5 * (1.0 - Math.cos(a));
			} else
				if (j >= subSampledImageSize - rcbw) {
				double a = Math.PI * (subSampledImageSize - j) / rcbw;
				raisedCosine[j] = 0.5 * (1.0 - Math.cos(a));
			} else {
				raisedCosine[j] = 1.0;
			}
		}
		for (i = 0; i < subSampledImageSize; i++) {
			for (j = 0; j < subSampledImageSize; j++) {
				// Row and column factors are multiplied, giving a separable two-dimensional taper.
				ftSubSampledPsf[i][j] = ftSubSampledPsf[i][j].multipliedBy(raisedCosine[j] * raisedCosine[i]);
			}
		}
		return ftSubSampledPsf;
	}
	
	/**
	 * Applies the compensation filter when comp() is set, then places the spectrum at the centre
	 * of an N×N zero array so the reverse transform interpolates back to the input size.
	 */
	private Complex[][] applyFilter2(double[][] noisyImage, Complex[][] ftFilter) {
		// Now try to use the compensation filter to compensate sub-sampled MTF
		Complex[][] ftSubSampledImage = Fourier.transform(complex(noisyImage), true);		
		if(options.comp()){
			log.log("Information: Applying MTF compensation filter");
			for(int i=0;i<subSampledImageSize;i++) {
				for(int j=0;j<subSampledImageSize;j++) {
					ftSubSampledImage[i][j]=ftSubSampledImage[i][j].multipliedBy(ftFilter[i][j]);
				}
			}
		}
		// now zero pad a set of (original size) numerical fft arrays to get interpolated image
		Complex[][] padFtSubSampledImage = new Complex[originalImageSize][originalImageSize];
		// Zero-fills first so frequencies beyond the sub-sampled band carry nothing.
		for (int i = 0; i < originalImageSize; i++) {
			for (int j = 0; j < originalImageSize; j++) {
				padFtSubSampledImage[i][j] = Complex.ZERO;
			}
		}
		// The offset (N-M)/2 keeps zero frequency at N/2; e.g. N 512 and M 128 give offset 192, so
		// index 64 lands on 256.
		for (int i = 0, k = (originalImageSize-subSampledImageSize)/2; i < subSampledImageSize; i++, k++) {
			for (int j = 0, l = (originalImageSize-subSampledImageSize)/2; j < subSampledImageSize; j++, l++) {
				padFtSubSampledImage[k][l] = ftSubSampledImage[i][j];
			}
		}

		tiffOut(padFtSubSampledImage, options.debugImageFileName("padded"), "padded sub-sampled image spectrum");

		return Fourier.transform(padFtSubSampledImage, false);
	}
}
