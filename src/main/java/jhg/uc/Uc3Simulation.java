/*
 * Runs an image-quality simulation: it builds a system point spread function and transfer function
 * from an optical and a detector model, blurs and sub-samples a test image, adds sensor noise, and
 * optionally thins it to a diagonal sampling grid. For each inverse-filter constant from the
 * options it renders four annotated PNG panels (no noise or noisy, at 0.5m or 0.7m sampling),
 * filtered or unfiltered. All settings, file names and output go through the shared Uc3Core, which
 * must be loaded before run is called. Large intermediate images are dropped as soon as they have
 * been used.
 */
package jhg.uc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

public class Uc3Simulation
{
	/**
	 * Options file that main loads; if loading fails, nothing is simulated.
	 */
	private static String optionsFileName = "C:\\Users\\someuser\\Documents\\Data\\Test107\\Test107.xml";
	private Uc3Core core;

	/**
	 * Pairs a noisy image with the signal-to-noise ratio measured while making it.
	 */
	protected class NoiseResult
	{
		private final ComplexImage image;
		private final double signalToNoise;
		final ComplexImage image ()
		{
			return image;
		}
		final double signalToNoise ()
		{
			return signalToNoise;
		}
		NoiseResult (ComplexImage image, double signalToNoise)
		{
			this.image = image;
			this.signalToNoise = signalToNoise;
		}
	}

	/**
	 * The core is closed by try-with-resources whether or not the simulation runs.
	 */
	@SneakyThrows
	public static void main (String[] args)
	{
		try (Uc3Core core = new Uc3Core ())
		{
			if (core.load(optionsFileName))
			{
				Uc3Simulation simulation = new Uc3Simulation (core);
				simulation.run ();
				System.out.println ("Done");
			}
			else
				System.out.println ("Failed to load options");
		}
	}

	public Uc3Simulation (Uc3Core core)
	{
		this.core = core;
	}

	/**
	 * Order matters here: the system PSF must exist before sub-sampling, and the filters must be
	 * built from the sub-sampled PSF before the panel loop uses them.
	 */
	private void run ()
	{
		ComplexImage opticalPsf = null;
		ZemaxPsfParameters zemaxPsf = core.zemaxPsf();
		if (zemaxPsf.use())
		{
			double detectorPixelSize = 7.0;
			// For example, a scene scale of 0.5 gives a PSF sample distance of 3.5.
			double psfSampleDistance = detectorPixelSize * core.global().sceneScale();
			opticalPsf = PointSpreadFunction.from (core.originalImageSize(), psfSampleDistance, zemaxPsf.psfFileName()).centred ();
		}
		else
			opticalPsf = OpticalModelPsf.from (core);
		ComplexImage opticalMtf = opticalPsf.fourierTransform (false);
		core.dumpSlice (opticalMtf, core.textFileName ("OpticalMTF"));
		core.tiffOut (opticalMtf.centred (), core.imageFileName ("4096_OpticalMTF"), "OpticalMTF");
		core.tiffOut (opticalPsf.centred (), core.imageFileName ("4096_OpticalPSF"), "opticalPSF");
		ComplexImage detectorMtf = new DetectorMtf (core);
		core.dumpSlice (detectorMtf, core.textFileName ("DetectorMTF"));
		// The system MTF is the product of the optical and detector MTFs; transforming it back
		// gives the system PSF.
		ComplexImage systemMtf = opticalMtf.multipliedBy (detectorMtf);
		core.tiffOut (systemMtf.centred (), core.imageFileName ("4096_SystemMTF"), "SystemMTF");
		core.dumpSlice (systemMtf, core.textFileName ("SystemMTF"));
		ComplexImage systemPsf = systemMtf.fourierTransform (true);
		core.tiffOut (systemPsf.centred (), core.imageFileName ("4096_SystemPSF"), "systemPsf");
		// Dispense with unwanted optical large memory images
		opticalMtf = null;
		detectorMtf = null;
		opticalPsf = null;
		// Test the system
		ComplexImage testImage = loadInputImage ();
		ComplexImage ftTestImage = testImage.fourierTransform (true);
		testImage = null;
		// Blurring is done as a product in the frequency domain followed by an inverse transform.
		ComplexImage filteredImage = ftTestImage.multipliedBy (systemMtf).fourierTransform (false);
		ftTestImage = null;
		systemMtf = null;
		core.tiffOut (filteredImage, core.imageFileName ("4096_Blurred"), "blurred");
		int subSample = core.global().subSample();
		ComplexImage noNoise = filteredImage.subSampled (subSample).amplitude ();
		filteredImage = null;
		core.tiffOut (noNoise, core.imageFileName ("halfMetreImage"), "halfMetreImage");
		ComplexImage halfMetrePsf = systemPsf.subSampled (subSample);
		systemPsf = null;
		ComplexImage halfMetreMtf = halfMetrePsf.fourierTransform (true);
		core.tiffOut (halfMetreMtf.centred (), core.imageFileName ("1024_SystemMTF"), "halfMetreMtf");
		core.dumpSlice (halfMetreMtf, core.textFileName ("1024_SystemMTF.txt"));
		core.tiffOut (halfMetrePsf.centred (), core.imageFileName ("1024_SystemPSF"), "halfMetrePsf");
		NoiseResult noise05 = addNoise (core, core.noise(), noNoise);
		NoiseResult noise07 = addNoise (core, core.decimatedNoise(), noNoise);
		// Rescales the noiseless image so its mean equals the configured mean signal, giving a
		// reference on the same electron scale as the matching noisy image.
		ComplexImage noNoise05 = noNoise.scaledBy (core.noise().signalMean() / noNoise.mean);
		ComplexImage noNoise07 = noNoise.scaledBy (core.decimatedNoise().signalMean() / noNoise.mean);
		ComplexImage noisy = noise05.image();
		ComplexImage noNoiseDecimated = decimate (noNoise07);
		ComplexImage noisyDecimated = decimate (noise07.image());
		List<Double> inverseFilterConstants = core.global().inverseFilter();
		// Index 0 holds the constant 0.0, which means no filter; the configured constants follow
		// it.
		List<Double> extendedInverseFilterConstants = new ArrayList<>(inverseFilterConstants.size() + 1);
		extendedInverseFilterConstants.add(0.0);
		extendedInverseFilterConstants.addAll(inverseFilterConstants);
		List<ComplexImage> filters = new ArrayList<>(extendedInverseFilterConstants.size());
		// A null placeholder keeps filters aligned with the constants; whenever k is 0.0, the loop
		// below never calls applyFilter, so the null is never used.
		filters.add(null);
		// Starts at 1 because WienerPixelTransform rejects a constant that is not positive.
		for (int i = 1; i < extendedInverseFilterConstants.size(); i++)
			filters.add(generateFilter (core, halfMetrePsf, extendedInverseFilterConstants.get(i)));
		String noise05Text = String.format("Input SNR: %.1f", noise05.signalToNoise());
		String noise07Text = String.format("Input SNR: %.1f", noise07.signalToNoise());
		// Each pass writes four panels whose indices are n, n+5, n+10 and n+15; the SNR of each
		// filtered image is measured against the matching noiseless reference.
		for (int n = 0; n < filters.size(); n++)
		{
			double k = extendedInverseFilterConstants.get(n);
			String filterText = (k == 0.0) ? "Filter: none" : String.format("Inverse filter: %.2f", k);
			ComplexImage filter = filters.get(n);
			ComplexImage image05 = (k == 0.0) ? noNoise05 : applyFilter(noNoise05, filter);
			ComplexImage image07 = (k == 0.0) ? noNoise07 : applyFilter(noNoise07, filter);
			makeCanvas (n, core, image05, "Noise: none", "Sampling: 0.5m", filterText, "", null);
			ComplexImage image2 = (k == 0.0) ? noisy : applyFilter(noisy, filter);
			double snr = signalToNoise(image05, image2);
			System.out.println(snr);
			String snrText = String.format("SNR: %.1f", snr);
			makeCanvas (n + 5, core, image2, noise05Text,"Sampling: 0.5m", filterText, snrText, core.noise());
			ComplexImage image3 = (k == 0.0) ? noNoiseDecimated : applyFilter(noNoiseDecimated, filter);
			snr = signalToNoise(image07, image3);
			System.out.println(snr);
			snrText = String.format("SNR: %.1f", snr);
			makeCanvas (n + 10, core, image3, "Noise: none", "Sampling: 0.7m", filterText, snrText, null);
			ComplexImage image4 = (k == 0.0) ? noisyDecimated : applyFilter(noisyDecimated, filter);
			snr = signalToNoise(image07, image4);
			System.out.println(snr);
			snrText = String.format("SNR: %.1f", snr);
			makeCanvas (n + 15, core, image4, noise07Text,"Sampling: 0.7m", filterText, snrText, core.decimatedNoise());
		}
	}

	/**
	 * Returns the mean of the reference image divided by the standard deviation of the difference
	 * between the two images, over every pixel. For example, a flat reference of 100 and a
	 * corrupted image alternating 95 and 105 give a noise SD of 5 and a result of 20.
	 */
	private double signalToNoise (ComplexImage perfect, ComplexImage corrupted)
	{
		double sx = 0.0;
		double sxx = 0.0;
		double sv = 0.0;
		int n = 0;
		int size = perfect.size();
		for (int i = 0; i < size; i++)
			for (int j = 0; j < size; j++)
			{
				double v = perfect.amplitude(i, j);
				double noise = corrupted.amplitude(i, j) - v;
				sv += v;
				sx += noise;
				sxx += noise * noise;
				n++;
			}
		double noiseMean = sx / n;
		// The variance comes from the sums as E[x²] − (E[x])².
		double noiseSD = Math.sqrt(sxx / n - noiseMean * noiseMean);
		double imageMean = sv / n;
		return imageMean / noiseSD;
	}

	/**
	 * Draws the image at full size, then two 500-pixel crops of an eight-times enlarged copy, then
	 * the caption text at x = 1600 and a large panel letter.
	 */
	@SneakyThrows
	private void makeCanvas (int canvasIndex, Uc3Core core, ComplexImage image, String noiseText, String SamplingText, String filterText, String effectiveNoiseText, 
		NoiseParameters np)
	{
		// The panel letter counts up from 'A': index 0 gives "A" and index 7 gives "H".
		String name = String.valueOf(Character.toChars(65 + canvasIndex));
		System.out.println (name);
		GreyScaleImage canvas = new GreyScaleImage (1080, 1920);
		canvas.paste (28, 28, GreyScaleImage.of (image.amplitude()));
		// Enlarges the image by padding its spectrum to eight times the size and transforming
		// back.
		ComplexImage rescaledImage = image.fourierTransform (true).pad (8 * image.size()).fourierTransform (false);
		GreyScaleImage rescaledGreyScaleImage = GreyScaleImage.of (rescaledImage.amplitude ());
		GreyScaleImage edge = rescaledGreyScaleImage.extract (7584, 4184, 500);
		GreyScaleImage plane = rescaledGreyScaleImage.extract (5352, 3224, 500);
		canvas.paste (28, 1076, plane);
		canvas.paste (552, 1076, edge);
		BufferedImage bi = canvas.asBufferedImage ();
		Graphics2D g = bi.createGraphics ();
		g.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Font font = new Font ("SansSerif", Font.PLAIN, 36);
		g.setFont (font);
		g.setColor (Color.WHITE);
		g.drawString (noiseText, 1600.0F, 56.0F);
		g.drawString (SamplingText, 1600.0F, 106.0F);
		g.drawString (filterText, 1600.0F, 156.0F);
		g.drawString (effectiveNoiseText, 1600.0F, 206.0F);
		font = new Font ("SansSerif", Font.PLAIN, 24);
		g.setFont (font);
		g.setColor (Color.WHITE);
		g.drawString(core.testName(), 1600.0F, 270.0F);
		// Sensor noise details are only printed for noisy panels, which pass their parameters.
		if (np != null)
		{
			g.drawString(String.format("Mean signal: %.0f", np.signalMean()), 1600.0F, 305.0F);
			g.drawString(String.format("Dark current: %.0f", np.darkCurrentMean()), 1600.0F, 340.0F);
			g.drawString(String.format("Read noise: %.0f", np.readNoiseStandardDeviation()), 1600.0F, 375.0F);
			g.drawString(String.format("Digitisation noise: %.0f", np.digitisationNoiseStandardDeviation()), 1600.0F, 410.0F);
		}
		font = new Font ("SansSerif", Font.PLAIN, 300);
		g.setFont (font);
		g.setColor (Color.WHITE);
		g.drawString(name, 1600.0F, 1052.0F);
		g.dispose ();
		// A failed write is reported on the console and does not stop the remaining panels.
		try (FileOutputStream fos = new FileOutputStream (core.imageFileNamePng (name)))
		{
			ImageIO.write (bi, "png", fos);
		} 
		catch (Exception e)
		{
			System.out.println ("Failed to write " + name);
		}
	}

	private ComplexImage loadInputImage ()
	{
		// A null result is treated as a failed read, and the program exits.
		ComplexImage testImage = ComplexImage.read (core.global().inputFileName());
		if (testImage == null)
		{
			System.out.println("Failed to load input file");
			System.exit(0);
		}
		return testImage;
	}

	/**
	 * Scales the image into electrons so its mean equals the configured mean signal, then adds
	 * shot, dark, read and digitisation noise to each pixel. The predicted SNR is only logged; the
	 * returned SNR is measured from the generated noise. For example, a signal of 10000 with dark
	 * current 100 and both noise SDs at 10 predicts 10000 / sqrt(10300) ≈ 98.5.
	 */
	private NoiseResult addNoise (Uc3Core core, NoiseParameters noiseParameters, ComplexImage image)
	{
		double min = image.min();
		double max = image.max();
		double mean = image.mean();
		core.log(String.format("Information: Sub-sampled image (raw) signal range = %g (from %g to %g)", max - min, min, max));
		
		double fullWellCapacity = noiseParameters.fullWellCapacity();
		core.log(String.format("Full well capacity: %g", fullWellCapacity));
		
		double signalMean = noiseParameters.signalMean();
		core.log(String.format("Mean signal: %g electrons", signalMean));

		double darkCurrentMean = noiseParameters.darkCurrentMean();
		core.log(String.format("Dark current mean: %g electrons", darkCurrentMean));

		double readNoiseStandardDeviation = noiseParameters.readNoiseStandardDeviation();
		core.log(String.format("Read noise standard deviation: %g electrons", readNoiseStandardDeviation));

		double digitisationNoiseStandardDeviation = noiseParameters.digitisationNoiseStandardDeviation();
		core.log(String.format("Digitisation noise standard deviation: %g electrons", digitisationNoiseStandardDeviation));

		double snr = signalMean / Math.sqrt(signalMean + 
			darkCurrentMean + 
			readNoiseStandardDeviation * readNoiseStandardDeviation +
			digitisationNoiseStandardDeviation * digitisationNoiseStandardDeviation);
		core.log(String.format("Signal to noise: %g", snr));

		int subSampledImageSize = image.size();

		double[][] noisyImage = new double[subSampledImageSize][subSampledImageSize];

		// The generator is unseeded, so each run gives a different noise pattern.
		Random random = new Random();
		Poisson poisson = new Poisson(random);

		double sx = 0.0;
		double sxx = 0.0;
		double sv = 0.0;
		double svv = 0.0;
		int n = 0;

		ComplexImage electrons = image.scaledBy (signalMean / mean);

		for (int i = 0; i < subSampledImageSize; i++)
			for (int j = 0; j < subSampledImageSize; j++)
			{
				double v = electrons.real(i, j);
				// Subtracting v leaves only the shot noise's fluctuation, because v is added back
				// below.
				double shotNoise = poisson.next(v) - v; // Subtract v to allow add v again
				double darkNoise = poisson.next(darkCurrentMean);
				double readNoise = random.nextGaussian() * readNoiseStandardDeviation;
				double digitisationNoise = random.nextGaussian() * digitisationNoiseStandardDeviation;
				double noise = shotNoise + darkNoise + readNoise + digitisationNoise;
				sv += v;
				svv += v * v;
				// The statistics use the noise before clipping, so they can differ from the noise
				// actually stored.
				sx += noise;
				sxx += noise * noise;
				n++;
				double vn = v + noise;
				// Keeps the noisy value between zero and the full well capacity.
				vn = Math.max(0.0, vn);
				vn = Math.min(fullWellCapacity, vn);
				// Stores the clipped value minus v, so adding it back to the electron image gives
				// the clipped value. For example, v = 100 with noise −150 clips to 0 and stores
				// −100.
				noisyImage[i][j] = vn - v;
			}
		double noiseMean = sx / n;
		double noiseSD = Math.sqrt(sxx / n - noiseMean * noiseMean);
		core.log(String.format("Noise in electrons: Mean %g Standard deviation %g", noiseMean, noiseSD));
		double imageMean = sv / n;
		double imageSD = Math.sqrt(svv / n - imageMean * imageMean);
		core.log(String.format("Image in electrons: Mean %g Standard deviation %g", imageMean, imageSD));
		double signalToNoise = imageMean / noiseSD;
		core.log(String.format("Signal to noise: %g", signalToNoise));
		ComplexImage noiseImage = ComplexImage.of(noisyImage);
		return new NoiseResult (electrons.add (noiseImage), signalToNoise);
	}

	/**
	 * Keeps only pixels whose row plus column is even, turns that checkerboard into a square grid
	 * by a diagonal index mapping, enlarges it to twice the size through the frequency domain, and
	 * maps it back to the original orientation and size.
	 */
	private ComplexImage decimate (ComplexImage image)
	{
		int size = image.size ();
		double[][] decimatedPixels = new double[size][size];
		for (int r = 0; r < size; r++)
			for (int c = 0; c < size; c++)
				if ((c + r) % 2 == 0)
					decimatedPixels[r][c] = image.real(r, c);
				else
					decimatedPixels[r][c] = 0.0;
		double[][] rotatedPixels = new double[size][size];
		for (int r = 0; r < size; r++)
			for (int c = 0; c < size; c++)
			{
				// With an even size, r2 + c2 equals 2r plus a multiple of size, so it is always
				// even and every read lands on a kept pixel. For example, size 4 with r = 1 and c
				// = 0 reads (1, 1).
				int r2 = (r - c + size) % size;
				int c2 = (r + c) % size;
				rotatedPixels[r][c] = decimatedPixels[r2][c2];
			}
		ComplexImage rotated = ComplexImage.of(rotatedPixels);
		ComplexImage rotatedExtended = rotated.fourierTransform(true).pad(2 * size).fourierTransform(false);
		double[][] extendedPixels = new double[size][size];
		for (int r = 0; r < size; r++)
			for (int c = 0; c < size; c++)
			{
				// Undoes the diagonal mapping on the doubled grid. For example, size 4 with r = 1
				// and c = 2 reads row 7, column 5.
				int c2 = (size - r + c + 2 * size) % (2 * size);
				int r2 = (size + r + c) % (2 * size);
				extendedPixels[r][c] = 2.0 * rotatedExtended.real(r2, c2);
			}
		return ComplexImage.of(extendedPixels);
	}

	/**
	 * Builds a Wiener inverse filter in the frequency domain from the sub-sampled PSF and writes
	 * the filter and its effect as diagnostics.
	 */
	private ComplexImage generateFilter (Uc3Core core, ComplexImage psf, double k)
	{
		ComplexImage ftSubSampledPsf = psf.fourierTransform(true);
		double centreValue = ftSubSampledPsf.real(0, 0);
		// Normalises the PSF spectrum so that its value at (0, 0) is 1, which makes the constant k
		// act on a fixed scale.
		ftSubSampledPsf = ftSubSampledPsf.scaledBy (1.0 / centreValue);
		ComplexImage inverseFilter = ftSubSampledPsf.transform(new WienerPixelTransform(k));
		String ifName = String.format("inverseFilter_%.2f", k);
		core.tiffOut (inverseFilter.centred (), core.imageFileName (ifName), "filter");
		core.dumpSlice (inverseFilter, core.textFileName (ifName));
		// Diagnostic display of filter effect
		int size = inverseFilter.size();
		double[][]filterEffect = new double[size][size];
		for (int r=0; r<size; r++)
		{
			for (int c=0; c<size; c++)
			{
				double v = inverseFilter.amplitude(r, c); 
				// For example, k = 0.01 and an amplitude of 1 give 1 / 1.01 ≈ 0.99.
				filterEffect [r][c] = 1.0 / (1.0 + k / (v * v));
			}
		}
		String feName = String.format("filterEffect_%.2f", k);
		core.tiffOut (ComplexImage.of (filterEffect).centred (), core.imageFileName (feName), "filter effect");
		return inverseFilter;
	}

	/**
	 * Filters by multiplying the image spectrum by the filter and transforming back, so the filter
	 * must already be in the frequency domain and the same size as the image.
	 */
	private ComplexImage applyFilter (ComplexImage noisyImage, ComplexImage ftFilter)
	{
		ComplexImage ftSubSampledImage = noisyImage.fourierTransform(true);
		ftSubSampledImage = ftSubSampledImage.multipliedBy(ftFilter);
		return ftSubSampledImage.fourierTransform(false);
	}
}
