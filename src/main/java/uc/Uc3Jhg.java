/*
 * Simulates how an orbital telescope and detector degrade a ground image, then restores it. The
 * chain runs from a square power-of-two TIFF through an optical transfer function built from an
 * aberrated annular aperture, a rotated detector sinc response, spectral filtering, sub-sampling
 * and added noise. It ends with an optional capped inverse-MTF filter and zero-padded resizing
 * back to the input size. The instance fields set in run and loadInputImage are shared by every
 * stage, so the stages must run in run's order. Many steps multiply arrays in place by a
 * (-1)^(i+j) checkerboard so that each Fourier.transformNotCentred result has zero frequency at
 * index size/2.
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

public class Uc3Jhg
{
	private static String optionsFileName = "C:\\Users\\Analyst\\Documents\\Data\\Test5\\Test5.xml";
	/**
	 * Metres of aperture plane per grid sample; run sets it before opticalMTF reads it.
	 */
	private double opticalApertureScale;
	private Uc3Parameters options;
	/**
	 * Stays -1 until loadInputImage succeeds, and every full-size grid loop depends on it.
	 */
	private int originalImageSize = -1;
	/**
	 * Set in run just before sub-sampling; addNoise, generateFilter and applyFilter2 all size
	 * their loops by it.
	 */
	private int subSampledImageSize = -1;
	/**
	 * Created only in main, and instance methods call it without a null check, so run depends on
	 * main having opened it first.
	 */
	private static LogFile log = null;
	
	// -----------------------------------------------------------------------------------------
	
	public Uc3Jhg(Uc3Parameters options)
	{
		this.options = options;
	}

	// -----------------------------------------------------------------------------------------
	
	public static void main(String[] args)
	{
		
		// Options are loaded from the fixed path, then the log is opened from a name the options
		// supply, before anything else can log.
		Uc3Parameters options = new Uc3Parameters();
		options.load(optionsFileName);
	
		log = new LogFile(options.logFileName());
		
		log.log("OTF image:         " + options.otfImageFileName());
		log.log("PSF image:         " + options.psfImageFileName());
		log.log("Blurred image:     "  +  options.blurredImageFileName());
		log.log("Sub-sampled image: " + options.subSampledImageFileName());
		log.log("Resized image:     " + options.resizedImageFileName());
		log.log("Noisy image:       " +  options.noisyImageFileName());
		log.log("System MTF image:  " + options.systemMTFImageFileName());
		log.log("Scene scale: " + String.format("%g metres per sample", options.sceneScale()));
		log.log("IFoV scale: " + String.format("%g scene samples", options.iFoVScale()));
		log.log("Yaw angle set to " + String.format("%g (radians)", options.yaw()));
		log.log("ALT exposure / advance parameter set to " + String.format("%g (IFoVs)", options.exp()));

		Uc3Jhg uc1 = new Uc3Jhg(options);
		uc1.run();
		
		
		log.log("Done");
		
	}
	
	
	// ---- private methods ----------------------------------------------------------------
	
	private void tiffOut(Complex[][] image, String fullFileName, String name)
	{
		// The image becomes magnitudes, so phase and any checkerboard signs are dropped; min and
		// max track the magnitude range passed to TiffWriter.
		double min = Double.MAX_VALUE;
		double max = Double.MIN_VALUE;
		
		int rows = image.length;
		// Takes the column count from the first row, so the array must have at least one row and
		// equal-length rows.
		int columns = image[0].length;
		
		double[][] greyImage = new double[rows][columns];
		
		for ( int r = 0 ; r < rows ; ++r )
		{
			for ( int c = 0 ; c < columns ; ++c )
			{
				double v = image[r][c].abs();
				min = Math.min(min, v);
				max = Math.max(max, v);
				greyImage[r][c] = v;
			}
		}
		
		// Only the last path component appears in the log message.
		String fileName = Paths.get(fullFileName).getFileName().toString();
		
		if (TiffWriter.write(greyImage, min, max, fullFileName))
		{
			log.log(new StringBuilder("Wrote ").append(name).append(" to TIFF image ").append(fileName).toString());
		}
		else
		{
			log.log(new StringBuilder("ERROR: FAILED TO WRITE ").append(name).append(" to TIFF image ").append(fileName).toString());
		}
		// The range goes to standard output, not to the log.
		System.out.println(String.format("    Image min: %f\tImage max: %f", min, max));
		
	}

	// -----------------------------------------------------------------------------------------
	
	private void dumpSlice(Complex[][] mtf, String fileName)
	{		
		// Frequency step per column is iFoVScale divided by the grid size, then by two fixed
		// constants, to label the output in cycles/mm.
		double mtfScale = options.iFoVScale() / originalImageSize;
		mtfScale /= 7e-6;
		mtfScale /= 1000;
		
		try
		{
			try (FileWriter fw = new FileWriter(options.getFileName(fileName)))
			{
				fw.write("Spatial frequency in cycles/mm\tOTF\n");
				
				// After centring, row size/2 holds zero vertical frequency; e.g. for 512 rows it
				// is row 256.
				Complex[] row = mtf[mtf.length/2];
				
				// The centre sample is zero frequency, so dividing by it makes the first output
				// value 1; a zero centre value would give infinite or NaN ratios.
				double scale = row[row.length/2].abs();
				
				// Crop to Nyquist
				for ( int i = 0 ; i < row.length/2 ; ++i )
				{
					// Walks from the centre to the right for size/2 samples, the last just below
					// the grid edge.
					double d = row[(row.length/2) + i].abs();
					fw.write(String.format("%g\t%g%n", i * mtfScale, d/scale));
				}
			}
		}
		catch (IOException E)
		{
			// A write failure is only logged, and run carries on with the next stage.
			log.log(new StringBuilder("Failed to create ").append(fileName).toString());
		}
	}

	// -----------------------------------------------------------------------------------------
	
	private static double sinc(double x)
	{
		// Normalised sinc, sin(πx)/(πx), zero at every nonzero integer; e.g. sinc(0.5) = 2/π ≈
		// 0.637. Near zero it returns the limit 1 instead of dividing 0 by 0.
		if ( Math.abs(x) <= 1.0e-12)
		{
			return 1.0;
		}
		
		double u = Math.PI * x;
		
		return Math.sin(u) / u;
		
	}

	// -----------------------------------------------------------------------------------------

	private void testGc()
	{
		// Reports heap figures in whole MiB by integer division (1,572,864 bytes gives 1) and
		// prints them to standard output only.
		long mb = 1024L * 1024L;
		long free = Runtime.getRuntime().freeMemory() / mb;
		long total = Runtime.getRuntime().totalMemory() / mb;
		long max = Runtime.getRuntime().maxMemory() / mb;
		
		System.out.println();
		
		System.out.println(String.format("Free memory: %d\t Total memory: %d\tMax memory: %d", free, total, max));
		
		System.out.println();
	}
	
	// -----------------------------------------------------------------------------------------

	private void run()
	{
		// The stage order matters: loadInputImage sets originalImageSize before the aperture scale
		// is computed, and the filter is used for blurring before calculateEffectivePsf negates it
		// in place.
		testGc();
		
		Complex[][] testImage = loadInputImage();
		
		tiffOut(testImage, options.debugImageFileName("input"), "input");
		
		// Example: wavelength 5e-7 m, altitude 5e5 m, scene scale 1 m and 512 samples give
		// 0.25/512 ≈ 4.88e-4 m per sample. The largest diameter that fits is then 0.5 × 512 ×
		// 4.88e-4 = 0.125 m.
		opticalApertureScale  = options.wavelength() * options.orbitAltitude() / (options.sceneScale() * originalImageSize);
		log.log(String.format("Optical aperture scale is %g ", opticalApertureScale));
		log.log(String.format("Warning: Maximum permitted telescope aperture is %f metres", 0.5 * originalImageSize * opticalApertureScale));
		log.log(String.format("Telescope outer diameter set to %g (m)", options.opticsDiameter()));

		// An obstruction at 90% or more of the outer diameter leaves a thin annulus; it is only
		// warned about, and processing continues.
		if (options.obstructDiameter() >= 0.9*options.opticsDiameter())
		{
			log.log("WARNING: UNREASONABLE TELESCOPE GEOMETRY");
		}

		else if (options.obstructDiameter() >= 0.9*options.opticsDiameter())
		{
			log.log("You're having a laugh!");
			System.exit(0);
		}
		
		log.log(String.format("Obstruction diameter set to %g (m)", options.obstructDiameter()));		
		
		// Airy first-zero diameter at ground, 2 × 1.22 λh/D; e.g. λ 5e-7 m, h 5e5 m and D 0.1 m
		// give 6.1 m, or 6.1 samples at 1 m per sample.
		double temp = 2 * options.orbitAltitude() * 1.22 * options.wavelength() / options.opticsDiameter();
		double opticalPsfScale = temp / options.sceneScale();		
		log.log(String.format("Information: Optical PSF Diameter at ground = %g metres, or %f scene samples", temp, opticalPsfScale));
		log.log(String.format("Reminder: synthetic IFoV width is %f metres, or %f scene samples",options.sceneScale() * options.iFoVScale(), options.iFoVScale()));
		
		// Dividing by 2π converts the configured peak phase from radians to waves.
		log.log(String.format("Radial Defocus Aberration set to %g waves pk", options.peakDefocus() / (2*Math.PI)));
		log.log(String.format("X Astigmatic Aberration set to %g waves pk", options.peakXDefocus() / (2*Math.PI)));
		log.log(String.format("Y Astigmatic Aberration set to %g waves pk", options.peakYDefocus() / (2*Math.PI)));
		log.log(String.format("Radial Spherical Aberration set to %g waves pk", options.peakSphericalAberation() / (2*Math.PI)));
		log.log(String.format("X Coma Aberration set to %g waves pk", options.peakXComa() / (2*Math.PI)));
		log.log(String.format("Y Coma Aberration set to %g waves pk", options.peakYComa() / (2*Math.PI)));
		
		Complex[][] opticalMTF = opticalMTF();
		dumpSlice(opticalMTF, "opticlaMTF.txt");
		tiffOut(opticalMTF, options.debugImageFileName("opticalMTF"), "optical MTF");

		testGc();

		// The combined array is written and sliced here, before applyFilter and
		// calculateEffectivePsf, because calculateEffectivePsf later changes its signs in place.
		Complex[][] filter = combineDetectorMTF(opticalMTF); // Now the system MTF
		tiffOut(filter, options.otfImageFileName(), "OTF");
		dumpSlice(filter, "SystemMTF.txt");

		testGc();
		
		Complex[][] filteredImage = applyFilter(testImage, filter);
		tiffOut(filteredImage, options.blurredImageFileName(), "blurred");

		testGc();
		
		Complex[][] psf = calculateEffectivePsf(filter);
		tiffOut(psf, options.psfImageFileName(), "PSF");

		// Keeps every subSample-th pixel from index 0; e.g. 512 with subSample 4 gives 128 × 128,
		// taken from indices 0, 4, …, 508. Integer division drops any remainder.
		subSampledImageSize = originalImageSize / options.subSample();
		Complex[][] subSampledImage = new Complex[subSampledImageSize][subSampledImageSize];
		int subInterval = options.subSample();
		for ( int i = 0, k = 0 ; i < subSampledImageSize ; ++i, k += subInterval )
		{
			for ( int j = 0, l = 0 ; j < subSampledImageSize ; ++j, l += subInterval )
			{
				subSampledImage[i][j] = filteredImage[k][l];
			}
		}
		tiffOut(subSampledImage, options.subSampledImageFileName(), "sub-sampled");
		
		// Noise is added after sub-sampling, so it is independent per output pixel.
		Complex[][] noisyImage = addNoise(subSampledImage);
		tiffOut(noisyImage, options.noisyImageFileName(), "noisy sub-sampled");
		
		// Built from the PSF sub-sampled on the same grid as the image, so its spectrum lines up
		// with the noisy image spectrum.
		Complex[][] ftFilter = generateFilter(psf);
		
		// Apply the MTF compensation filter to the noisy image, re-size by zero padding
		// the spectrum and output the re-sized image
		Complex[][] rescaledImage = applyFilter2(noisyImage, ftFilter);
		tiffOut(rescaledImage, options.resizedImageFileName(), "re-sized");
		
		// ----------------------------------------------------------------------------------
		
		log.close();
		
		System.out.println("All Computations Completed");
	}
	
	// ---- private utility methods ----------------------------------------------------------
	
	private Complex[][] loadInputImage()
	{
		Complex[][] testImage = null;
		
		TiffReader tr = null;
		
		boolean failed = false;
		
		try
		{
			// A null reader exits before the finally block runs, because System.exit halts the
			// JVM.
			tr = TiffReader.open(options.inputFileName());
			
			if (tr == null)
			{
				System.out.println("Failed to load input file");
				System.exit(0);
			}
			
			int w = tr.Width();
			int h = tr.Height();
			
			if ( w == h )
			{
				// Test that w is 2^N
				int count = 0;
				
				// Counts set bits across all 32 positions; a power of two has exactly one, e.g.
				// 512 passes, while 768 (two bits) and 0 (none) fail.
				for ( int i = 0 ; i < 32 ; ++i )
				{
					if ( (w >> i & 1) != 0)
					{
						++count;
					}
				}
				
				if (count != 1)
				{
					failed = true;
					System.out.println("Input file width and height must be an equal power of two");
				}
			}
			else
			{
				System.out.println("Input file is not square");
				failed = true;
			}
			
			// Conversion still runs after a failed check; the exit happens only after the reader
			// is closed.
			double[][] inputImage = tr.getImage();
			
			testImage = new Complex[h][w];
			for ( int r = 0 ; r < h ; ++r )
			{
				for ( int c = 0 ; c < w ; ++c )
				{
					// Dividing by 65535 maps 16-bit full scale to 1.0.
					testImage[r][c] = Complex.of(inputImage[r][c] / 65535.0);
				}
			}
			
			originalImageSize = w;
			
		}
		catch (Exception e)
		{
			failed = true;
			System.out.println(new StringBuilder("Failed to load input file: ").append(e).toString());
		}
		finally
		{
			if (tr != null)
			{
				tr.close();
			}
		}
		
		if (failed)
		{
			System.exit(0);
		}
		
		return testImage;
	}

	// -----------------------------------------------------------------------------------------
	
	private Complex[][] opticalMTF() // returns the OTF
	{
		double opticsDiameter = options.opticsDiameter();	// Outer diameter of the optics
		// Areas are logged only; the aperture grid itself uses the diameters alone.
		double outerArea =  Math.PI*opticsDiameter*opticsDiameter/4.;
		double obstructDiameter = options.obstructDiameter(); // Diameter of central obscuration
		double obstructArea =  Math.PI*obstructDiameter*obstructDiameter/4.;
		double collectionArea = outerArea - obstructArea;
		double obstructionRatio = obstructDiameter/opticsDiameter;
		
		log.log(String.format("Collection Area = %g (square metres)", collectionArea));
		log.log(String.format("Obstruction area ratio = %g", obstructionRatio*obstructionRatio));
		log.log(String.format("Effective collection area = %g square metres", collectionArea));
		log.log(String.format("RMS read-out noise (fraction of full-scale signal) = %g", options.rmsReadNoise()) );
		log.log(String.format("RMS shot noise (fraction of full-scale signal) = %g", options.rmsMaxShotNoise()) );
		log.log(new StringBuilder("Information: MTF COMPENSATION is ").append(options.comp() ? "ON" : "OFF").toString());


		// Define Aberrations

		double peakDefocus = options.peakDefocus();
		double peakXDefocus = options.peakXDefocus();
		double peakYDefocus = options.peakYDefocus();
		double peakSphericalAberation = options.peakSphericalAberation();
		double peakXComa = options.peakXComa();
		double peakYComa = options.peakYComa();

		// 1. Calculate optical aperture (annulus between obstruction and outer diameter),
		//    including the aberration phase term.
		//    Debug write-out of optical aperture here
		
		Complex[][] opticalAperture = new Complex[originalImageSize][originalImageSize];
		
		double meanPhase = 0;
		double varPhase = 0;
		int apertureSamples = 0;
		
		for ( int i = 0 ; i < originalImageSize ; ++i )
		{
			// Index size/2 maps to coordinate 0, so the aperture is centred on the grid in the
			// same way as the centred spectra.
			double x = opticalApertureScale * (i - originalImageSize / 2);
			for ( int j = 0 ; j < originalImageSize ; ++j )
			{
				double y = opticalApertureScale * ( j - originalImageSize / 2 );
				
				double r = Math.sqrt(x*x + y*y);
				
				// Samples inside the obstruction radius or beyond the outer radius stay zero,
				// leaving a clear annulus.
				if (r >= obstructDiameter/2. && r <= opticsDiameter/2.)
				{
					
					// Normalising by the outer radius keeps each aberration's peak phase equal to
					// its configured value at the rim.
					double normR = 2.0 * r / opticsDiameter; 			// Ranges from 0 to 1
					double normX = 2.0 * x / opticsDiameter; 
					double normY = 2.0 * y / opticsDiameter; 
					
					// Radial Defocus Aberration
					
					double phase = peakDefocus * normR * normR;
					
					// Spherical Aberration
					
					phase += peakSphericalAberation * normR * normR * normR * normR;
					
					// Astigmatic Aberration
					// Position-dependent phase from deviations in x and y
					
					phase += peakXDefocus * normX * normX;
					phase += peakYDefocus * normY * normY;

					// Coma
					
					phase += peakXComa * normX * normX * normX;
					phase += peakYComa * normY * normY * normY;
					
					// Each clear sample is a unit-magnitude phasor e^(i·phase), so aberrations
					// change phase only, never transmission.
					opticalAperture[i][j] = Complex.of(Math.cos(phase), Math.sin(phase));					
					
					meanPhase += phase;
					varPhase  += phase * phase;
					++apertureSamples;
					
				}
				else // Outside clear aperture
				{
					opticalAperture[i][j] = Complex.ZERO;
				}
			}
		}
		
		tiffOut(opticalAperture, options.debugImageFileName("optical_aperture"), "opticalAperture");
		
		// Variance is E[φ²] − E[φ]²; with no clear samples both divisions are 0/0 and give NaN.
		meanPhase /= (double)apertureSamples;
		varPhase /= (double)apertureSamples;
		varPhase -= meanPhase * meanPhase;
		double rmsPhase = Math.sqrt(varPhase);
		
		log.log(String.format("Information: Average phase across clear aperture = %g radians (in %d samples)",
				meanPhase, apertureSamples));
		log.log(String.format("Information: RMS phase across clear aperture = %g radians (or %g waves)",
				rmsPhase, rmsPhase / (2.0 * Math.PI)));
		
		// 2. Transform optical aperture to get point spread function (PSF)
		//       Multiply by complex conjugate to get PSD
		//    Transform the PSD to get the OTF (i.e. optical-only OTF (MTF))
		
		// The alternating sign pattern moves the zero frequency to the centre of the grid.
		Complex[][] opticalPsf = Fourier.transformNotCentred(opticalAperture, true);
		
		for ( int i = 0 ; i < originalImageSize ; ++i )
		{
			for ( int j = 0 ; j < originalImageSize ; ++j )
			{
				Complex c = opticalPsf[i][j];
				
				// Multiplying by the conjugate gives |c|², the real, non-negative PSF intensity.
				opticalPsf[i][j] = c.multipliedBy(c.conjugate());
			}
		}
		boolean negative = false;
		// Flipping at each row end as well as each sample gives a (-1)^(i+j) pattern on even-width
		// grids, e.g. row 1 starts negative, so the next transform comes out centred.
		for ( int i = 0 ; i < originalImageSize ; ++i )
		{
			for ( int j = 0 ; j < originalImageSize ; ++j )
			{
				
				if (negative) opticalPsf[i][j] = opticalPsf[i][j].multipliedBy(-1.0);
				negative = !negative;
				
			}
			negative = !negative;
		}
		
		// Transforming the intensity PSF with the flag false yields the centred OTF that the later
		// stages treat as the optical MTF.
		return Fourier.transformNotCentred(opticalPsf, false);	
	}

	// -----------------------------------------------------------------------------------------

	private Complex[][] combineDetectorMTF(Complex[][] opticalMTF)
	{
		double yaw = options.yaw();
		boolean nodet = options.nodet();
		
		// 3. Calculate detector MTF (sinc function).
		//       Scale factors based on scene dimensions and rotation angle of detector.
		
		Complex[][] filter = new Complex[originalImageSize][originalImageSize];
		
		// Example: iFoVScale 4 on a 512 grid gives 4/512 per sample, so at 128 samples from centre
		// u reaches 1, the sinc's first zero.
		double detectorMtfScale = options.iFoVScale() / originalImageSize;
		log.log(String.format("Scale Factor = %g spatial frequency units per sample in MTF", detectorMtfScale));

		for ( int i =  0 ; i < originalImageSize ; ++i )
		{
			double x = detectorMtfScale * (i - originalImageSize / 2);
			for ( int j = 0 ; j < originalImageSize ; ++j )
			{
				
				// Detector MTF
				
				if (!nodet)													// Switch for no detector MTF scaling
				{
					double y = detectorMtfScale * (j - originalImageSize / 2);
					// Rotates the frequency axes by the yaw angle so the separable sinc follows
					// the detector axes instead of the grid.
					double u = x*Math.cos(yaw) + y*Math.sin(yaw);
					double v = -x*Math.sin(yaw) + y*Math.cos(yaw);
					double temp = sinc(u)*sinc(v);
					
					// With nodet the array entries are shared with opticalMTF rather than new
					// products.
					filter[i][j] = opticalMTF[i][j].multipliedBy(temp);
				}
				else filter[i][j] = opticalMTF[i][j];
				
			}
		}
		
		return filter;
	}

	// -----------------------------------------------------------------------------------------

	private Complex[][] applyFilter(Complex[][] testImage, Complex[][] filter)
	{		
		// The checkerboard is applied to the caller's array in place, so testImage is changed
		// after this call.
		boolean negative = false;
		for ( int i = 0 ; i < originalImageSize ; ++i )
		{
			for ( int j = 0 ; j < originalImageSize ; ++j )
			{

				if (negative) testImage[i][j] = testImage[i][j].multipliedBy(-1.0);
				negative = !negative;

			}
			negative = !negative;
		}

		Complex[][] imageSpectrum = Fourier.transformNotCentred(testImage, true);
		tiffOut(imageSpectrum, options.debugImageFileName("image_spectrum"), "image spectrum");

		for ( int i =  0 ; i < originalImageSize ; ++i )
		{
			for ( int j = 0 ; j < originalImageSize ; ++j )
			{				
				
				// With the mtf option the filter itself replaces the spectrum, so the result is
				// the filter's transform, not a blurred image.
				if (!options.mtf())
				{
					imageSpectrum[i][j] = imageSpectrum[i][j].multipliedBy(filter[i][j]);


				}
				else imageSpectrum[i][j] = filter[i][j];					// Output the filter itself instead of the filtered image
				
			}
		}

		// The result keeps checkerboard signs, but tiffOut and addNoise use only magnitudes, so
		// the signs have no effect downstream.
		return Fourier.transformNotCentred(imageSpectrum,false) ;
	}
	
	// -----------------------------------------------------------------------------------------

	private Complex[][] calculateEffectivePsf(Complex[][] filter)
	{	
		// Negates the caller's filter array in place before transforming, which is why run uses
		// that filter for blurring first.
		boolean negative = false;
		for ( int i = 0 ; i < originalImageSize ; ++i )
		{
			for ( int j = 0 ; j < originalImageSize ; ++j )
			{
				if (negative) filter[i][j] =  filter[i][j].multipliedBy(-1.0);
				negative = !negative;
			}
			negative = !negative;
		}
		
		return Fourier.transformNotCentred(filter, true);
	}

	// -----------------------------------------------------------------------------------------
		
	private Complex [][] addNoise(Complex[][] subSampledImage)
	{
		// The first pass finds the magnitude range, which sets the read-noise level and the
		// shot-noise scale.
		double max = Double.MIN_VALUE;
		double min = Double.MAX_VALUE;
		
		for ( int i = 0 ; i < subSampledImageSize ; ++i )
		{
			for ( int j = 0 ; j < subSampledImageSize ; ++j )
			{
				
				double v = subSampledImage[i][j].abs();
				max = Math.max(max,v);
				min = Math.min(min,v);
				
			}
		}
		
		log.log(String.format("Information: Sub-sampled image (raw) signal range = %g (from %g to %g)",(max-min),min,max));
		
		// Read noise is a fraction of the signal range, so the same option gives the same relative
		// noise for any image brightness.
		double rmsReadNoise = options.rmsReadNoise()*(max-min);
		double rmsMaxShotNoise = options.rmsMaxShotNoise();
		
		log.log(String.format("Information: RMS read-out noise set to %g (image units)",rmsReadNoise));
		
		Complex[][] noisyImage = new Complex[subSampledImageSize][subSampledImageSize];
		
		Random random = new Random();
		
		for ( int i = 0 ; i < subSampledImageSize ; ++i )
		{
			for ( int j = 0 ; j < subSampledImageSize ; ++j )
			{
	
				double d_temp = subSampledImage[i][j].abs() - min;
				// Variance is shot² × signal/max + read². Example: shot 0.01, signal 0.25, max 1
				// and read 0.001 give 2.5e-5 + 1e-6, an rms of about 0.0051.
				double d_temp2 = rmsMaxShotNoise*rmsMaxShotNoise*d_temp/(max);	// Pixels with maximum signals get the maximum shot noise contribution
				d_temp2 = d_temp2 + rmsReadNoise*rmsReadNoise;
				double rmsNoise = Math.sqrt(d_temp2);
				
				// The output keeps the min offset removed, and the unseeded Random gives different
				// noise on each run.
				d_temp = d_temp + random.nextGaussian()*rmsNoise;
				noisyImage[i][j] = Complex.of(d_temp);
				
			}
		}

		return noisyImage;
	}

	// -----------------------------------------------------------------------------------------
	
	private Complex[][] generateFilter(Complex[][] psf )
	{
		// Uses the same start and stride as the image sub-sampling in run, so each PSF sample sits
		// where an image pixel was taken.
		int subInterval = options.subSample();
		
		Complex[][] subSampledPsf = new Complex[subSampledImageSize][subSampledImageSize];
				
		for ( int i = 0, k = 0 ; i < subSampledImageSize ; ++i, k += subInterval )
		{
			for ( int j = 0, l = 0 ; j < subSampledImageSize ; ++j, l += subInterval )
			{
				subSampledPsf[i][j] = psf[k][l];
			}
		}
				
		// Multiply by the alternating factor so the transform comes out centred
		boolean negative = false;
		for ( int i = 0 ; i < subSampledImageSize ; ++i )
		{
			for ( int j = 0 ; j < subSampledImageSize ; ++j )
			{

				if (negative) subSampledPsf[i][j] = subSampledPsf[i][j].multipliedBy(-1.0);
				negative = !negative;

			}
			negative = !negative;
		}
		
		// Transform the sub-sampled PSF, then build the inverse filter from it
		
		Complex[][] ftSubSampledPsf = Fourier.transformNotCentred(subSampledPsf, true);
		
		//  Rough normalisation of inverse filter to get reasonable gain
		
		int centreIndex = subSampledImageSize/2;
		// After centring, the centre sample is zero frequency; dividing every magnitude by it sets
		// the MTF to 1 there.
		double centreValue = ftSubSampledPsf[centreIndex][centreIndex].abs();


		
		// Normalise MTF
		for ( int i = 0 ; i < subSampledImageSize ; ++i )
		{
			for ( int j = 0 ; j < subSampledImageSize ; ++j )
			{				
				
				// Taking the magnitude discards phase, so the inverse below is real and positive.
				ftSubSampledPsf[i][j] = Complex.of(ftSubSampledPsf[i][j].abs()/(centreValue));	//force this to be positive and normalised

				
			}
			
		}
		
		tiffOut(ftSubSampledPsf, options.systemMTFImageFileName(), "system MTF");

		
		
		// Invert the MTF, limiting the gain to maxGain
		double maxGain = 3.0;
		
		for ( int i = 0 ; i < subSampledImageSize ; ++i )
		{
			for ( int j = 0 ; j < subSampledImageSize ; ++j )
			{
								
				double a = ftSubSampledPsf[i][j].real();
				
				
				// The gain is capped at maxGain: a = 0.5 gives 2, while a = 0.2 would give 5 and
				// is limited to 3.
				if (a > 1.0/maxGain)
				{
					ftSubSampledPsf[i][j] = Complex.of(1.0/a);
					
				}

				else
				{
					ftSubSampledPsf[i][j] = Complex.of(maxGain);
				}
				
			}
		}
		
		// Apply edge-softening using Hanning Window (1-cos function, normalised to end-values converging to zero)
		
		int rcbw = subSampledImageSize/8; // raised-cosine bandwidth in samples
		
		// Example for 128 samples: rcbw is 16, so index 0 gives 0, 8 gives 0.5, 16–111 give 1, 112
		// gives 1 and 127 gives about 0.0096. Below 8 samples rcbw is 0 and every weight is 1.
		double[] raisedCosine = new double[subSampledImageSize];
		
		for ( int i = 0 ; i < subSampledImageSize ; ++i )
		{
			if(i < rcbw)
			{
				
				double a = (Math.PI*i)/rcbw;
				raisedCosine[i] = 0.5*(1-Math.cos(a));
			}
			
			else if(i >= subSampledImageSize - rcbw)
			{
				
				// Mirror of the rising edge: i = size-1 gives 0.5*(1-cos(pi/rcbw)), close to 0,
				// and i = size-rcbw gives 1.
				double a = (Math.PI*(subSampledImageSize - i))/rcbw;
				raisedCosine[i] = 0.5*(1-Math.cos(a));
			}
			
			else
			{
				raisedCosine[i] = 1.0;
			}
		}
				
		for ( int i = 0 ; i < subSampledImageSize ; ++i )
		{
			for ( int j = 0 ; j < subSampledImageSize ; ++j )
			{
												
				// Separable window: the row and column weights multiply, so corner frequencies
				// fall off fastest.
				ftSubSampledPsf[i][j] = ftSubSampledPsf[i][j].multipliedBy(raisedCosine[j]*raisedCosine[i]);
			
			}
		}

		return ftSubSampledPsf;
	}
	
	private Complex[][] applyFilter2(Complex[][] noisyImage, Complex[][] ftFilter)
	{

		// The noisy image is negated in place in the same checkerboard as the other stages.
		boolean negative = false;
		for ( int i = 0 ; i < subSampledImageSize ; ++i )
		{
			for ( int j = 0 ; j < subSampledImageSize ; ++j )
			{

				if (negative) noisyImage[i][j] = noisyImage[i][j].multipliedBy(-1.0);
				negative = !negative;

			}
			negative = !negative;
		}

		Complex[][] ftSubSampledImage = Fourier.transformNotCentred(noisyImage, true);
		
		// With compensation off the spectrum is padded and resized without any filtering.
		if(options.comp())
		{
			log.log("Information: Applying MTF compensation filter");
			
			for ( int i = 0 ; i < subSampledImageSize ; ++i )
			{
				for ( int j = 0 ; j < subSampledImageSize ; ++j )
				{

					ftSubSampledImage[i][j] = ftSubSampledImage[i][j].multipliedBy(ftFilter[i][j]);

				}
			}
		}
		
			// Every cell starts at zero so that frequencies outside the sub-sampled band stay
			// empty after padding.
			Complex[][] padFtSubSampledImage = new Complex[originalImageSize][originalImageSize];			// Now bring back to original array size, centring image and initialising others to zero
	
			for ( int i = 0 ; i < originalImageSize ; ++i )
			{
				for ( int j = 0 ; j < originalImageSize ; ++j )
				{
					padFtSubSampledImage[i][j] = Complex.ZERO;
				}
		
			}
	
		
			// Places the small spectrum centred in the large one; e.g. 512 and 128 give offset
			// 192, filling indices 192–319.
			for ( int i = 0, k = (originalImageSize - subSampledImageSize)/2 ; i < subSampledImageSize ; ++i, ++k )
			{
				for ( int j = 0, l = (originalImageSize - subSampledImageSize)/2 ; j < subSampledImageSize ; ++j, ++l )
				{
					padFtSubSampledImage[k][l] = ftSubSampledImage[i][j];
				}
			}
			
			tiffOut(padFtSubSampledImage, options.debugImageFileName("padded_spectrum"), "padded sub-sampled image spectrum");
	
		// The flag passed here is the value the sign loop left in negative: false for an even
		// sub-sampled size, since each row flips it an even number of times plus once and the rows
		// come in pairs.
		return Fourier.transformNotCentred(padFtSubSampledImage, negative);

	}
	
}
