/*
 * Simulates imaging a square test tile through an optical system and a detector, then adds sensor
 * noise and tries to restore the result with an inverse filter. main loads the XML options, opens
 * the shared static log and calls run. run measures the input size, and simlulateHalfMetreImagery
 * builds the optical and detector transfer functions, filters and subsamples the tile and keeps
 * the subsampled image and PSF in fields. addNoise3 then makes a noisy copy, and generateFilter
 * builds one inverse filter from the subsampled PSF. processImage then writes TIFF, PNG and text
 * outputs for the noise-free and noisy images. Calls must keep this order, because
 * originalImageSize, halfMetreImage, halfMetrePsf and signalToNoise are each set by an earlier
 * step and read by a later one.
 */
package jhg.uc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Random;

import javax.imageio.ImageIO;

import jhg.tiff.TiffReader;

public class Uc3JhgComplexImage {

	//Set Your Filename Here
	private static String optionsFileName = "C:\\Users\\user\\Documents\\Data\\Test31\\Test31.xml";
	private Uc3Parameters options;
	/**
	 * Stays -1 until run stores the result of getInputImageSize. It is the full-resolution size
	 * used for the aperture, the detector MTF, the padding in createDisplayImage and the frequency
	 * axis in dumpSlice, so those must not run earlier.
	 */
	private int originalImageSize = -1;
	/**
	 * Created only in main; every instance method writes through it, so running an instance
	 * without main first setting it throws NullPointerException.
	 */
	private static LogFile log = null;
	/**
	 * Set by simlulateHalfMetreImagery to the amplitude of the subsampled filtered image; both the
	 * noise-free and the noisy paths start from it.
	 */
	private ComplexImage halfMetreImage;
	/**
	 * Kept complex, not reduced to amplitude, because generateFilter transforms it again to get
	 * the subsampled system response.
	 */
	private ComplexImage halfMetrePsf;
	/**
	 * NaN until addNoise3 measures it; only the noisy canvases print it, since processImage uses
	 * it only when isNoisy is true.
	 */
	private double signalToNoise = Double.NaN;

	public Uc3JhgComplexImage(Uc3Parameters options)
	{
		this.options = options;
		
	}

	/**
	 * Options must be loaded and the log opened before run, because run and every helper log
	 * through the static field.
	 */
	public static void main(String[] args)
	{
		Uc3Parameters options = new Uc3Parameters();
		options.load(optionsFileName);

		log = new LogFile(options.logFileName());

		log.log(String.format("Scene scale: %g metres per sample", options.sceneScale()));
		log.log(String.format("IFoV scale: %g scene samples", options.iFoVScale()));
		log.log(String.format("Yaw angle set to %g (radians)", options.yaw()));
		log.log(String.format("ALT exposure / advance parameter set to %g (IFoVs)", options.exp()));

		Uc3JhgComplexImage uc = new Uc3JhgComplexImage(options);
		uc.run();

		log.log("Done");
	}

	/**
	 * Passes 0 and the image maximum as the write range; success or failure goes to the log, but
	 * the maximum goes to standard output.
	 */
	private void tiffOut(ComplexImage image, String fullFileName, String name)
	{
		double max = image.max();
		String fileName = Paths.get(fullFileName).getFileName().toString();
		if(image.write(fullFileName, 0, max))
			log.log("Wrote " + name + " to TIFF image " + fileName);
		else
			log.log("ERROR: FAILED TO WRITE " + name + " to TIFF image " + fileName);
		System.out.println(String.format("    Image max: %g", max));
	}
	/**
	 * Uses a range symmetric about zero so zero stays at mid-scale; e.g. min -3 and max 2 give
	 * limit 3 and range -3 to 3. The printed value is still max, not limit.
	 */
	private void tiffOutSigned(ComplexImage image, String fullFileName, String name)
	{
		double min = image.min();
		double max = image.max();
		double limit = Math.max(max, -min);
		String fileName = Paths.get(fullFileName).getFileName().toString();
		if(image.write(fullFileName, -limit, limit))
			log.log("Wrote " + name + " to TIFF image " + fileName);
		else
			log.log("ERROR: FAILED TO WRITE " + name + " to TIFF image " + fileName);
		System.out.println(String.format("    Image max: %g", max));
	}

	/**
	 * Writes row 0 of a frequency-domain image from index 0 up to size/2 - 1, each value divided
	 * by the one at (0, 0), so the first line reads 1. A zero value at (0, 0) gives infinite or
	 * NaN entries.
	 */
	private void dumpSlice(ComplexImage mtf, String fileName)
	{
		// Scales by originalImageSize whatever mtf.size() is. E.g. iFoVScale 2 and size 1024 give
		// 0.001953; dividing by 7e-6 and then by 1e3 gives about 0.279 cycles/mm per index.
		double mtfScale = options.iFoVScale() / originalImageSize;

		double mmScale = mtfScale / 7e-6;	// Magic constant needed to convert to cycles/mm
		mmScale /= 1e3;

		try (FileWriter fw = new FileWriter(options.getFileName(fileName)))
		{
			fw.write(String.format("Spatial frequency in cycles/mm\tOTF%n"));
			double scale = mtf.rangeValue(0, 0);
			for(int i=0; i<mtf.size() / 2; i++)
			{
				double d = mtf.rangeValue(0, i);
				fw.write(String.format("%g\t%g%n", i * mmScale, d / scale));
			}
		} 
		catch (IOException e)
		{
			// A failed open only logs and returns, so the run goes on without this slice file.
			log.log("Failed to create " + fileName);
		}

	}

	private void run()
	{
		originalImageSize = getInputImageSize();

		log.log("Input image size: " + originalImageSize);
		// The peak aberrations are held as phase in radians, and dividing by 2π converts them to
		// waves; e.g. π logs as 0.5 waves pk.
		log.log(String.format("Radial Defocus Aberration set to %g waves pk", options.peakDefocus() / (2 * Math.PI)));
		log.log(String.format("X Astigmatic Aberration set to %g waves pk", options.peakXDefocus() / (2 * Math.PI)));
		log.log(String.format("Y Astigmatic Aberration set to %g waves pk", options.peakYDefocus() / (2 * Math.PI)));

		log.log(String.format("Radial Spherical Aberration set to %g waves pk", options.peakSphericalAberation() / (2 * Math.PI)));
		log.log(String.format("X Coma Aberration set to %g waves pk", options.peakXComa() / (2 * Math.PI)));
		log.log(String.format("Y Coma Aberration set to %g waves pk", options.peakYComa() / (2 * Math.PI)));
		// Create the optical MTF + Detector MTF and combine it with the source test tile (as appropriate)
		simlulateHalfMetreImagery();

		// Add sensor noise to the simulated image
		ComplexImage noisyImage = addNoise3(halfMetreImage);

		// The filter comes from halfMetrePsf, so it needs simlulateHalfMetreImagery to have run.
		// The same filter and constant are used for both images, which keeps the two sets of
		// outputs comparable.
		double k = options.inverseFilter();
		ComplexImage ftInverseFilter = generateFilter(halfMetrePsf, k);
		tiffOut(ftInverseFilter.centred(), options.debugImageFileName("ftFilter"), "ftFilter");

		// Process the noise-free and the noisy images; all written to TIFF files and PNG canvases
		processImage(halfMetreImage , "optical", ftInverseFilter, false, k);
		processImage(noisyImage, "noisy", ftInverseFilter, true, k);

	}

	/**
	 * Output flow: optical MTF, then optionally times the detector MTF to give the OTF, then
	 * applied to the tile's spectrum, then subsampled. The PSF is subsampled at the same interval,
	 * so the image and the PSF-derived filter stay the same size.
	 */
	private void simlulateHalfMetreImagery()
	{
		// Create the optical MTF
		ComplexImage opticalMtf = opticalMTF();
		dumpSlice(opticalMtf, "opticlaMTF.txt");
		tiffOut(opticalMtf.centred(), options.debugImageFileName("opticalMTF"), "opticalMTF");
		tiffOut(opticalMtf.fourierTransform(true).centred(), options.debugImageFileName("opticalPSF"), "opticalPSF");

		ComplexImage filter = combineDetectorMTF(opticalMtf);
		tiffOut(filter.centred(), options.otfImageFileName(), "OTF");
		dumpSlice(filter, "SystemMTF.txt");

		// Load the input image
		ComplexImage testImage = loadInputImage();

		// Combine the OTF with the input test tile
		ComplexImage filteredImage;
		// When options.mtf() is true the OTF itself goes forward as the image, so later steps work
		// on the system response rather than the tile. The tile is still loaded, so an unreadable
		// input file still ends the program.
		if(options.mtf())
			filteredImage = filter;		// As filter, for impulse TIFF test
		else
		{
			ComplexImage ftTestTimage = testImage.fourierTransform(true);
			filteredImage = ftTestTimage.multipliedBy(filter).fourierTransform(false);
		}
		// The transform direction matches the one used on the test tile, so the PSF and the
		// filtered image share a spatial domain.
		ComplexImage psf = filter.fourierTransform(true);
		tiffOut(psf.centred(), options.psfImageFileName(), "PSF");

		int subInterval = options.subSample();
		halfMetreImage = filteredImage.subSampled(subInterval).amplitude();
		halfMetrePsf = psf.subSampled(subInterval);
	}

	/**
	 * Produces four variants of one image: as is, restored, chequerboard-decimated, and decimated
	 * then restored. Each is written at small size, then Fourier-interpolated to full size, then
	 * shown on a canvas. decimate keeps the size, so the one ftInverseFilter fits both the plain
	 * and the decimated variants.
	 */
	private void processImage(ComplexImage smallImage, String imageName, ComplexImage ftInverseFilter, boolean isNoisy, double filterConstant)
	{
		// Write the sub-sampled image as it is
		String sisname = imageName + "_small";
		tiffOut(smallImage, options.imageFileName(sisname), sisname);

		// Restore the sub-sampled image with the inverse filter
		ComplexImage smallRestored = applyFilter(smallImage, ftInverseFilter);
		String srsname = imageName + "_small_restored";
		tiffOut(smallRestored, options.imageFileName(srsname), srsname);

		// Decimate the sub-sampled image
		ComplexImage smallDecimated = decimate(smallImage);
		String sdsname = imageName + "_small_decimated";
		tiffOut(smallDecimated, options.imageFileName(sdsname), sdsname);

		// Restore the decimated image with the inverse filter
		ComplexImage smallDecimatedRestored = applyFilter(smallDecimated, ftInverseFilter);
		String sdrsname = imageName + "_small_decimated_restored";
		tiffOut(smallDecimatedRestored, options.imageFileName(sdrsname), sdrsname);

		// Pad all of the above out to full size, forward transform and inverse transform them  and write the results to TIFF files
		createDisplayImage(smallImage, imageName + "_large");
		createDisplayImage(smallRestored, imageName + "_large_restored");
		createDisplayImage(smallDecimated, imageName + "_large_decimated");
		createDisplayImage(smallDecimatedRestored, imageName + "_large_decimated_restored");

		// Construct and annotate a 1080x1920 canvas and paste all the images in
		String noiseText = isNoisy ? String.format("SNR %.1f", signalToNoise) : "Noise: none";
		String filterText = String.format("Inverse filter: %.2f", filterConstant);
		String noFilterText = "Filter: none";
		String decimatedText = "Sampling: 0.7m";
		String notDecimatedText = "Sampling: 0.5m";
		makeCanvas(smallImage, imageName + "_canvas", noiseText, notDecimatedText, noFilterText);
		makeCanvas(smallRestored, imageName + "_canvas_restored", noiseText, notDecimatedText, filterText);
		makeCanvas(smallDecimated, imageName + "_canvas_decimated",	 noiseText, decimatedText, noFilterText);
		makeCanvas(smallDecimatedRestored, imageName + "_canvas_decimated_restored", noiseText, decimatedText, filterText);

	}

	/**
	 * Interpolates by zero-padding the spectrum: transform, pad to originalImageSize, transform
	 * back. E.g. a 256 tile padded to 1024 yields four times the samples on each axis.
	 */
	private void createDisplayImage(ComplexImage small, String name)
	{
		ComplexImage largeImage = small.fourierTransform(true).pad(originalImageSize).fourierTransform(false);
		tiffOut(largeImage, options.imageFileName(name), name);

	}

	/**
	 * The canvas gets the small image at offset 28,28, two close-ups taken from an eightfold
	 * Fourier-interpolated copy, and three caption lines plus the noise settings on the right.
	 */
	private void makeCanvas(ComplexImage small, String name, String line1, String line2, String line3)
	{

		GreyScaleImage canvas = new GreyScaleImage(1080, 1920);
		canvas.paste(28, 28, GreyScaleImage.of(small.amplitude()));

		// Upscale by 8 and cut out two close-up regions
		ComplexImage rescaledImage = small.fourierTransform(true).pad(  8 * small.size()).fourierTransform(false);
		GreyScaleImage image = GreyScaleImage.of(rescaledImage.amplitude());

		// Each close-up is also saved as its own PNG, besides being pasted into the canvas.
		GreyScaleImage edge = image.extract(7584, 4184, 500);
		GreyScaleImage plane = image.extract(5352, 3224, 500);
		canvas.paste(28, 1076, plane);
		canvas.paste(552, 1076, edge);
		plane.writeToFile(options.imageFileNamePng(name + "_plane"));
		edge.writeToFile(options.imageFileNamePng(name + "_edge"));

		BufferedImage bi = canvas.asBufferedImage();
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				  RenderingHints.VALUE_ANTIALIAS_ON);

		Font font = new Font("SansSerif", Font.PLAIN, 36);
		g.setFont(font);
		g.setColor(Color.WHITE);
		// The caption lines sit at x = 1600, 50 pixels apart at 36 pt; the lower block steps 35
		// pixels at 24 pt.
		g.drawString(line1, 1600.0F, 56.0F);
		g.drawString(line2, 1600.0F, 106.0F);
		g.drawString(line3, 1600.0F, 156.0F);

		font = new Font("SansSerif", Font.PLAIN, 24);
		g.setFont(font);
		g.setColor(Color.WHITE);
		g.drawString(options.testName(), 1600.0F, 908.0F);
		g.drawString(String.format("Mean signal: %.0f", options.signalMean()), 1600.0F, 943.0F);
		g.drawString(String.format("Dark current: %.0f", options.darkCurrentMean()), 1600.0F, 978.0F);
		g.drawString(String.format("Read noise: %.0f", options.readNoiseStandardDeviation()), 1600.0F, 1013.0F);
		g.drawString(String.format("Digitisation noise: %.0f", options.digitisationNoiseStandardDeviation()),
				 1600.0F, 1048.0F);

		g.dispose();
		// A failed PNG write is reported on standard output, not in the log, and does not stop the
		// run.
		try(FileOutputStream fos = new FileOutputStream(options.imageFileNamePng(name)))
		{
			ImageIO.write(bi, "png", fos);
		}
		catch(Exception e)
		{
			System.out.println("Failed to write " + name);
		}
	}

	/**
	 * Takes a size×size image and returns a size×size image. It zeroes every sample with odd
	 * row+column, re-indexes the rest onto a 45-degree grid, interpolates that by spectral padding
	 * to 2 × size, and samples it back on the original axes.
	 */
	private ComplexImage decimate(ComplexImage image)
	{
		// Keep only the samples on a chequerboard pattern
		int size = image.size();
		double[][] createPels = new double[size][size];
		for(int r=0;	r<size; r++)
		{
			for(int c=0; c<size; c++)
			{
				// Keeps samples where r+c is even; e.g. (0,0) and (1,1) are kept, (0,1) is zeroed.
				if((c+r)%2 == 0)
					createPels[r][c] = image.real(r, c);
				else
					createPels[r][c] = 0;
			}
		}

		// Rotate it through 45 degrees
		double [][] pels45 = new double[size][size];
		for(int r=0; r<size; r++)
		{
			for(int c=0; c<size; c++)
			{
				// Adding size keeps r-c non-negative, because Java's % keeps the sign of the
				// dividend. Since x45+y45 ≡ 2r and size is even, every lookup lands on a retained
				// even-sum sample. E.g. size 4, r=1, c=2 reads createPels[3][3].
				int x45 = (r-c + size) % size;
				int y45 = (r+c)  % size;
				pels45[r][c] = createPels[x45][y45];
			}
		}
		ComplexImage pelR45 = ComplexImage.of(pels45);

		// Pad it
		ComplexImage pelR45ftX2 = pelR45.fourierTransform(true).pad(2 * size).fourierTransform(false);

		// Rotate back, doubling to compensate for the zeroed samples
		double[][] pelPad45 = new double[size][size];
		for(int r=0; r<size; r++)
		{
			for(int c=0; c<size; c++)
			{
				// Indexes the doubled 2 × size grid with xb as the row and yb as the column. E.g.
				// size 4, r=1, c=2 gives xb = 7 and yb = 13 % 8 = 5.
				int yb = (size - r +c + 2 * size) % (size * 2);
				int xb = (size + r + c) % (size * 2);
				pelPad45[r][c] = 2 * pelR45ftX2.real(xb, yb);
			}
		}

		return ComplexImage.of(pelPad45);
	}

	/**
	 * Multiplies spectra point by point, so ftFilter must have the same size as the image; the
	 * result is the inverse transform of that product.
	 */
	private ComplexImage applyFilter(ComplexImage noisyImage, ComplexImage ftFilter)
	{
		ComplexImage ftSubSampledImage = noisyImage.fourierTransform(true);
		ftSubSampledImage = ftSubSampledImage.multipliedBy(ftFilter);
		ftSubSampledImage = ftSubSampledImage.fourierTransform(false);

		return ftSubSampledImage;
	}

	/**
	 * Normalises the PSF spectrum by its real value at (0, 0), so the system MTF is 1 at zero
	 * frequency; e.g. a centre of 250 divides every value by 250. The filter is then built pixel
	 * by pixel by WienerPixelTransform with the given constant.
	 */
	private ComplexImage generateFilter(ComplexImage subSampledPsf, double inverseFilterConstant)
	{
		ComplexImage ftSubSampledPsf = subSampledPsf.fourierTransform(true);
		double centreValue = ftSubSampledPsf.real(0,  0);
		ftSubSampledPsf = ftSubSampledPsf.scaledBy(1.0 / centreValue);
		tiffOut(ftSubSampledPsf.centred(), options.systemMTFImageFileName(), "system MTF");

		ComplexImage inverseFilter = ftSubSampledPsf.transform(new WienerPixelTransform(inverseFilterConstant));
		dumpSlice(ftSubSampledPsf, "(ftSubSampledPsf");
		dumpSlice(inverseFilter, "inverseFilter");
		int size = inverseFilter.size();
		// A debug map of 1/(1 + k/v²) from the filter's own amplitude, which is written to TIFF
		// but not returned. E.g. k = 0.01 and v = 0.1 give 0.5; v = 0 with k > 0 gives 0.
		double [][] test = new double[size][size];
		for(int r=0; r<size; r++)
		{
			for(int c=0; c<size; c++)
			{
				double v = inverseFilter.amplitude(r, c);
				test[r][c] = 1.0 / (1.0 + inverseFilterConstant / (v * v));
			}
		}
		tiffOut(ComplexImage.of(test).centred(), options.debugImageFileName("test"), "test");
		return inverseFilter.window(ApodisationFunction.none());
	}

	/**
	 * Per pixel, normalises the value by the image maximum and sets the noise RMS to sqrt(s²·v +
	 * r²). E.g. s = 0.1, v = 0.25 and r = 0.02 give sqrt(0.0029) ≈ 0.054. The array is then summed
	 * with the input image.
	 */
	private ComplexImage addNoise(ComplexImage subSampledImage)
	{
		// Calculate RMS noise from random number
		// Calculate shot noise with sqrt for signal
		// Add in fixed readout noise

		double min = subSampledImage.min();
		double max = subSampledImage.max();

		log.log(String.format("Information: Sub-sampled image (raw) signal range = %g (from %g to %g)", max-min, min, max));

		double rmsReadNoise = options.rmsReadNoise() * max;
		double rmsMaxShotNoise = options.rmsMaxShotNoise();

		log.log(String.format("Information: RMS read-out noise set to %g (image units)", rmsReadNoise));

		int subSampledImageSize = subSampledImage.size();
		double[][] noisyImage = new double[subSampledImageSize][subSampledImageSize];
		Random random = new Random();
		for (int i=0; i<subSampledImageSize; i++)
		{
			for(int j=0; j<subSampledImageSize; j++)
			{
				double v = subSampledImage.real(i, j) / max;
				double variance = rmsMaxShotNoise * rmsMaxShotNoise * v;
				double rmsNoise = Math.sqrt(variance + rmsReadNoise * rmsReadNoise);
				double n = random.nextGaussian() * rmsNoise;
				noisyImage[i][j] = v + n;
			}
		}

		return subSampledImage.add(ComplexImage.of(noisyImage));
	}

	/**
	 * Scales the image so its maximum becomes fullWell + 3√fullWell; e.g. 10000 gives 10300, so
	 * the brightest pixels can clip at full well. It adds zero-mean Poisson shot noise and
	 * Gaussian noise.
	 */
	private ComplexImage addNoise2(ComplexImage subSampledImage)
	{
		// Scale the image to electrons, add Poisson shot noise and Gaussian random noise
		// and clip to the range 0 to full well capacity

		double min = subSampledImage.min();
		double max = subSampledImage.max();

		log.log(String.format("Information: Sub-sampled image (raw) signal range = %g (from %g to %g)", max-min, min, max));

		double fullWellCapacity = options.fullWellCapacity();
		double randomNoiseStandardDeviation = options.randomNoise();

		log.log(String.format("Full well capacity: %g", fullWellCapacity));
		log.log(String.format("Random noise: %g", randomNoiseStandardDeviation));

		int subSampledImageSize = subSampledImage.size();
		double[][] noisyImage = new double[subSampledImageSize][subSampledImageSize];
		Random random = new Random();
		Poisson poisson = new Poisson(random);

		double sx = 0;
		double sxx = 0;
		double sv = 0;
		double svv = 0;
		int n = 0;
		ComplexImage electrons = subSampledImage.scaledBy((fullWellCapacity + 3 * Math.sqrt(fullWellCapacity)) / max);

		for (int i=0; i<subSampledImageSize; i++)
		{
			for(int j=0; j<subSampledImageSize; j++)
			{
				double v = electrons.real(i, j);
				double shotNoise = poisson.next(v) - v;
				double randomNoise = random.nextGaussian() * randomNoiseStandardDeviation;
				double noise = shotNoise + randomNoise;
				sv += v;
				svv += v * v;
				sx += noise;
				// Statistics are gathered before clipping, so the logged noise describes the
				// unclipped noise.
				sxx += noise * noise;
				n++;
				// Now add the noise, clipping it to the range 0 to full well capacity
				double vn = v + noise;
				vn = Math.max(0,  vn);
				vn = Math.min(fullWellCapacity, vn);
				// Now store this back as a delta - we'll add it back to the electron image below
				noisyImage[i][j] = vn - v;
			}
		}

		double noiseMean = sx / n;
		// Single-pass variance, mean of squares minus squared mean; n counts every pixel, so an
		// empty image divides by zero.
		double noiseSD = Math.sqrt(sxx/n - noiseMean * noiseMean);
		log.log(String.format("Noise in electrons: Mean %g Standard deviation %g", noiseMean, noiseSD));
		double imageMean = sv / n;
		double imageSD = Math.sqrt(svv/n - imageMean * imageMean);
		log.log(String.format("Image in electrons: Mean %g Standard deviation %g", imageMean, imageSD));

		ComplexImage noiseImage =  ComplexImage.of(noisyImage);
		return electrons.add(noiseImage);
	}

	/**
	 * Scales by signalMean / mean so the image mean becomes the configured signal in electrons; a
	 * zero image mean divides by zero. It then adds shot, dark, read and digitisation noise, clips
	 * to 0..fullWell and records the measured SNR for the canvas.
	 */
	private ComplexImage addNoise3(ComplexImage subSampledImage)
	{
		// Scale the image to the mean signal in electrons, add shot, dark, read and digitisation noise
		// and clip to the range 0 to full well capacity

		double min = subSampledImage.min();
		double max = subSampledImage.max();
		double mean = subSampledImage.mean();

		log.log(String.format("Information: Sub-sampled image (raw) signal range = %g (from %g to %g)", max-min, min, max));

		double fullWellCapacity = options.fullWellCapacity();
		double signalMean = options.signalMean();
		double darkCurrentMean = options.darkCurrentMean();
		double readNoiseStandardDeviation = options.readNoiseStandardDeviation();
		double digitisationNoiseStandardDeviation = options.digitisationNoiseStandardDeviation();

		log.log(String.format("Full well capacity: %g", fullWellCapacity));
		log.log(String.format("Mean signal: %g electrons", signalMean));
		log.log(String.format("Dark current mean: %g electrons", darkCurrentMean));
		log.log(String.format("Read noise standard deviation: %g electrons", readNoiseStandardDeviation));
		log.log(String.format("Digitisation noise standard deviation: %g electrons", digitisationNoiseStandardDeviation));

		// Predicted SNR from the variances. E.g. signal 10000, dark 100, read 10 and digitisation
		// 5 give 10000 / sqrt(10225) ≈ 98.9.
		double snr = signalMean / Math.sqrt(signalMean + darkCurrentMean + readNoiseStandardDeviation * readNoiseStandardDeviation + digitisationNoiseStandardDeviation * digitisationNoiseStandardDeviation);
		log.log(String.format("Signal to noise: %g", snr));

		int subSampledImageSize = subSampledImage.size();
		double[][] noisyImage = new double[subSampledImageSize][subSampledImageSize];
		Random random = new Random();
		Poisson poisson = new Poisson(random);

		double sx = 0;
		double sxx = 0;
		double sv = 0;
		double svv = 0;
		int n = 0;

		ComplexImage electrons = subSampledImage.scaledBy(signalMean / mean);

		for (int i=0; i<subSampledImageSize; i++)
		{
			for(int j=0; j<subSampledImageSize; j++)
			{
				double v = electrons.real(i, j);
				double shotNoise = poisson.next(v) - v;
				// Unlike the shot term, this sample is not centred by subtracting its mean, so
				// noiseMean includes it.
				double darkNoise = poisson.next(darkCurrentMean);
				double readNoise = random.nextGaussian() * readNoiseStandardDeviation;
				double digitisationNoise = random.nextGaussian() * digitisationNoiseStandardDeviation;
				double noise = shotNoise + darkNoise + readNoise + digitisationNoise;
				sv += v;
				svv += v * v;
				sx += noise;
				sxx += noise * noise;
				n++;
				// Now add the noise, clipping it to the range 0 to full well capacity
				double vn = v + noise;
				vn = Math.max(0,  vn);
				vn = Math.min(fullWellCapacity, vn);
				// Now store this back as a delta - we'll add it back to the electron image below
				noisyImage[i][j] = vn - v;
			}
		}

		double noiseMean = sx / n;
		double noiseSD = Math.sqrt(sxx/n - noiseMean * noiseMean);
		log.log(String.format("Noise in electrons: Mean %g Standard deviation %g", noiseMean, noiseSD));
		double imageMean = sv / n;
		double imageSD = Math.sqrt(svv/n - imageMean * imageMean);
		log.log(String.format("Image in electrons: Mean %g Standard deviation %g", imageMean, imageSD));
		// The measured ratio is the mean of the scaled image over the SD of the unclipped noise;
		// the canvas label prints this value, not the predicted one logged above.
		signalToNoise = imageMean / noiseSD;
		log.log(String.format("Signal to noise: %g", signalToNoise));

		ComplexImage noiseImage =  ComplexImage.of(noisyImage);
		return electrons.add(noiseImage);
	}

	/**
	 * Reads the whole input as a ComplexImage; a null result ends the process with exit status 0.
	 */
	private ComplexImage loadInputImage()
	{
		ComplexImage testImage = ComplexImage.read(options.inputFileName());
		if (testImage == null) {
			System.out.println( "Failed to load input file");
			System.exit(0);
		}
		return testImage;
	}

	private ComplexImage combineDetectorMTF(ComplexImage opticalMtf)
	{
		// With nodet set, the optical MTF alone is the system response.
		if(options.nodet())
			return opticalMtf;

		ComplexImage detectorMtf = new DetectorMtf(log, options, originalImageSize);

		return opticalMtf.multipliedBy(detectorMtf);
	}

	/**
	 * Opens the input only to read its dimensions. The reader is closed in finally before any
	 * exit, and every failure exits with status 0.
	 */
	private int getInputImageSize() {
		// The input image must be square with a power of 2 size
		TiffReader tr = null;
		boolean failed = false;
		int w = -1;
		try {
			tr = TiffReader.open(options.inputFileName());
			if(tr == null)
			{
				System.out.println( "Failed to open input file");
				System.exit(0);
			}
			w = tr.Width();
			if (w != tr.Height()) {
				System.out.println( "Input image is not square");
				failed = true;
			} else if ((w & (w - 1)) != 0) {
				System.out.println( "Input image size not a power of 2");
				failed = true;
			} else
				originalImageSize = w;
		} catch (Exception e) {
			failed = true;
			System.out.println( "Failed to load input file: " + e);
		} finally {
			if (tr != null)
				tr.close();
		}

		if (failed)
			System.exit(0);

		return w;
	}

	/**
	 * Transforms the aperture, takes the squared amplitude as the intensity PSF and transforms it
	 * back. The result, at originalImageSize, is the aperture's autocorrelation, the optical
	 * transfer function.
	 */
	private ComplexImage opticalMTF() {
		ComplexImage opticalAperture = new OpticalAperture(log, options, originalImageSize);
		return opticalAperture.fourierTransform(true).squaredAmplitude().fourierTransform(false);			
	}
}
