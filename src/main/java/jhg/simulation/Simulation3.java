package jhg.simulation;

import java.awt.Point;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.List;

import jhg.png.PngImage;

/**
 * Runs each simulation in an XML file against the first image data set whose area holds its
 * centre; simulations whose centre lies in no image are skipped without a message.
 */
public class Simulation3
{
	/**
	 * Scale factor from metres to microns, used only for printing detector sizes.
	 */
	private static final double microns = 1E06;
	
	private SimulationParameters parameters;
	private ImageDataSet imageDataSet;
	
	public static void main(String[] args)
	{
		if (args.length != 1)
		{
			System.out.println("There should be one XML file given on the command line.");
			// Exit status is 0 even on bad arguments.
			System.exit(0);
		}
		
		String arg0 = args[0];
		if (!arg0.toLowerCase().endsWith(".xml"))
		{
			System.out.println("XML file name has the wrong file extension.");
			System.exit(0);
		}
		
		// Load all image descriptions.
		Path xmlPath = FileSystems.getDefault().getPath(arg0).toAbsolutePath();
		String xmlFileName = xmlPath.toString();
		List<ImageDataSet> imageDataSets = ImageDataSet.loadSets();
		
		// Load all simulation parameters.
		List<SimulationParameters> simulations = SimulationParameters.load(xmlFileName);
		
		// Now run the simulations.
		nextSimulation:
		for (SimulationParameters parameters : simulations)
		{
			// First find which image contains the centre latitude & longitude.
			double latitude = parameters.centreLatitude();
			double longitude = parameters.centreLongitude();
			
			for (ImageDataSet imageDataSet : imageDataSets)
			{
				Point centre = imageDataSet.point(latitude, longitude);
				
				// A null point means the centre lies outside this image, so the next data set is
				// tried.
				if (centre != null)
				{
					try
					{
						// We've found an image that contains the centre of the required simulation, so run it.
						Simulation3 simulation = new Simulation3(parameters, imageDataSet);
						simulation.run(centre);
					}
					catch (Exception e)
					{
						// A failure ends only this simulation; the loop goes on to the next one.
						System.out.println("Failed: " + e.getMessage());
					}
					
					// Each simulation runs once, on the first matching image, even if later images
					// also contain its centre.
					continue nextSimulation;
				}
			}
		}
	}
	
	public Simulation3(SimulationParameters parameters, ImageDataSet imageDataSet)
	{
		this.parameters = parameters;
		this.imageDataSet = imageDataSet;
	}
	
	public void run(Point centre)
	{
		System.out.println("Imager characteristics");
		System.out.println("  Magnification: " + parameters.magnification());
		System.out.println("  Detector pixel length: " + (parameters.altSpacing() * microns) + " microns");
		System.out.println("  Detector pixel width: " + (parameters.actSpacing() * microns) + " microns");
		System.out.println("  Detector pixel active area length: " + (parameters.altLength() * microns) + " microns");
		System.out.println("  Detector pixel active area width: " + (parameters.actWidth() * microns) + " microns");
		
		System.out.println("  Spectral bands:");
		
		for (SpectralBand band : parameters.spectralBands())
		{
			System.out.println("    Name: " + band.name());
			System.out.println("    Zemax PSF file: " + band.psfFileName());
		}
		
		System.out.println("Output image");
		System.out.println("  Image centre: Latitude " + parameters.centreLatitude() + ", Longitude " + parameters.centreLongitude());
		System.out.println("  Ground pixel size: " + parameters.groundPixelWidth() + " metres");
		System.out.println("  Length: " + parameters.groundLength() + " pixels");
		System.out.println("  Width: " + parameters.groundWidth() + " pixels");
		System.out.println("  Output file: " + parameters.outputFolder());
		
		String outputfolder = parameters.outputFolder();
		String outputName = parameters.outputName();
		
		final int fftSize = parameters.tileSize();
		
		// Ground pixels per source image pixel, e.g. 0.5 m source pixels and 2 m ground pixels
		// give 0.25.
		double imageToGroundScaling = imageDataSet.pixelSize() / parameters.groundPixelWidth();
		
		// Find ground location of image centre.
		int groundAreaX = (int)Math.floor(centre.x * imageToGroundScaling);
		int groundAreaY = (int)Math.floor(centre.y * imageToGroundScaling);
		
		// Adjust for the ground area being at the centre.
		groundAreaX -= parameters.groundWidth() / 2;
		groundAreaY -= parameters.groundLength() / 2;
		
		// We need to model a border of pixels to either side of the total active area.
		final int groundPadding = 8;
		
		int groundAreaWidth = parameters.groundWidth() + (2 * groundPadding);
		int groundAreaLength = parameters.groundLength() + (2 * groundPadding);
		
		// Work out image area required.
		int imageAreaX = (int)Math.floor((groundAreaX - groundPadding) / imageToGroundScaling);
		int imageAreaY = (int)Math.floor((groundAreaY - groundPadding) / imageToGroundScaling);
		// Rounds the far edge up so the image area fully covers the padded ground area.
		int imageAreaWidth = (int)Math.ceil((groundAreaX + groundAreaWidth) / imageToGroundScaling) - imageAreaX;
		int imageAreaLength = (int)Math.ceil((groundAreaY + groundAreaLength) / imageToGroundScaling) - imageAreaY;
		
		// Split the imageArea into tileSize x tileSize pixel tiles with overlap.
		int tileCentreSize = (int)Math.floor(fftSize * (1.0 - parameters.tileOverlap()));
		
		// Work out how many tiles we'll need.
		int tileColumns = (imageAreaWidth + tileCentreSize - 1) / tileCentreSize;
		int tileRows = (imageAreaLength + tileCentreSize - 1) / tileCentreSize;
		System.out.println("Tiles: " + tileColumns + " x " + tileRows);
		
		// Re-centre the tiles on the image area.
		// This uses integer division, so left and top edges may have one fewer centre pixel than the right and bottom.
		int border = (fftSize - tileCentreSize) / 2;
		// Shifts the origin so spare tile coverage is split between both sides, then back by the
		// border so each tile's central part lines up with the area.
		imageAreaX -= ((tileCentreSize * tileColumns) - imageAreaWidth) / 2 + border;
		imageAreaY -= ((tileCentreSize * tileRows) - imageAreaLength) / 2 + border;
		
		// Work out image tiling locations.
		int[] n_x = new int[tileColumns];
		
		for (int tc = 0; tc < tileColumns; ++tc)
			n_x[tc] = imageAreaX + tc * tileCentreSize;
		
		int[] n_y = new int[tileRows];
		
		for (int tr = 0; tr < tileRows; ++tr)
			n_y[tr] = imageAreaY + tr * tileCentreSize;
		
		// Work out the ground tiling locations.
		// (n_gx, n_gw) define X centres and widths along the ground.
		// (n_gy, n_gh) define Y centres and lengths along the ground.
		// Ground tiles are made to give full pixel coverage, with possible overlaps.
		
		// Find the horizontal (x, w) intervals.
		int[] n_gx = new int[tileColumns];
		int[] n_gw = new int[tileColumns];
		// The 2-pixel inset on each tile side keeps the cubic resampler's four taps inside the
		// tile (it reads one pixel before and two after).
		n_gx[0] = (int)Math.ceil((imageAreaX + 2) * imageToGroundScaling);
		
		for (int tc = 1; tc < tileColumns; ++tc)
		{
			int gx0 = (int)Math.ceil((n_x[tc] + 2) * imageToGroundScaling);
			int gx1 = (int)Math.floor((n_x[tc - 1] + fftSize - 2) * imageToGroundScaling);
			// Neighbouring tiles meet halfway through their overlap, so adjacent ground spans
			// touch without gaps or double coverage.
			n_gx[tc] = (gx0 + gx1) / 2;
			
			// A tile's ground width runs up to where the next tile starts.
			n_gw[tc - 1] = n_gx[tc] - n_gx[tc - 1];
		}
		
		// The last tile runs to the inset limit of its own right edge.
		n_gw[tileColumns - 1] = (int)Math.floor((n_x[tileColumns - 1] + fftSize - 2) * imageToGroundScaling) - n_gx[tileColumns - 1];
		
		// Find the vertical (y, h) intervals.
		int[] n_gy = new int[tileRows];
		int[] n_gh = new int[tileRows];
		n_gy[0] = (int)Math.ceil((imageAreaY + 2) * imageToGroundScaling);
		
		for (int tr = 1; tr < tileRows; ++tr)
		{
			int gy0 = (int)Math.ceil((n_y[tr] + 2) * imageToGroundScaling);
			int gy1 = (int)Math.floor((n_y[tr - 1] + fftSize - 2) * imageToGroundScaling);
			n_gy[tr] = (gy0 + gy1) / 2;
			
			n_gh[tr - 1] = n_gy[tr] - n_gy[tr - 1];
		}
		
		n_gh[tileRows - 1] = (int)Math.floor((n_y[tileRows - 1] + fftSize - 2) * imageToGroundScaling) - n_gy[tileRows - 1];
		
		
		// Size of the combined output: from the first tile's start to the last tile's end.
		int mergeWidth = n_gx[tileColumns - 1] + n_gw[tileColumns - 1] - n_gx[0];
		int mergeLength = n_gy[tileRows - 1] + n_gh[tileRows - 1] - n_gy[0];
		int bandCount = parameters.spectralBands().size();
		double[][][] merge = new double[bandCount][mergeWidth][mergeLength];
		
		// For each spectral band.
		for (int bandIndex = 0; bandIndex < bandCount; ++bandIndex)
		{
			SpectralBand band = parameters.spectralBands().get(bandIndex);
			
			String bandName = band.name();
			System.out.println("---- " + bandName + " ----");
			
			// Load the Zemax PSF file for this band.
			double psfSampleDistance = (imageDataSet.pixelSize() * 1000000.0) / parameters.magnification();
			ZemaxPsf zemaxPsf = ZemaxPsf.from(fftSize, psfSampleDistance, band.psfFileName());
			double[][] psf = zemaxPsf.psf();
			// The PSF becomes the blur kernel; its transform is multiplied into each tile's
			// transform, which is the same as convolution.
			final ComplexImage2 blurFt = new ComplexImage2(psf);
			// Normalise it to preserve image energy.
			blurFt.normalise();
			System.out.println("  Zemax PSF loaded");
			
			// Find the blur function for this image.
			blurFt.fourierTransform(true);
			System.out.println("  PSF transformed");
			
			// Add smear to the blur.
			double smearDistance = parameters.groundVelocity() * parameters.integrationTime();
			double smearInPixels = smearDistance / imageDataSet.pixelSize();
			// Motion during integration blurs along one axis, modelled as a box of smearInPixels
			// source pixels.
			ComplexImage2 smear = ComplexImage2.rectangle(fftSize, 1.0, 1.0, smearInPixels);
			smear.fourierTransform(true);
			blurFt.multiplyBy(smear);
			// Large fftSize x fftSize arrays are released early to limit memory use.
			smear = null;
			System.out.println("  Smear done");
			
			// Add in the detector effect.
			// Each detector pixel is rectangular, so they also eliminate some frequencies.
			double detectorInPixels = parameters.groundPixelWidth() / imageDataSet.pixelSize();
			// A square box the size of one ground pixel, averaging light over the detector area.
			ComplexImage2 detector = ComplexImage2.rectangle(fftSize, 1.0, detectorInPixels, detectorInPixels);
			detector.fourierTransform(true);
			blurFt.multiplyBy(detector);
			detector = null;
			System.out.println("  Detector done");
			
			// Process each tile in turn.
			for (int tr = 0; tr < tileRows; ++tr)
			{
				int y = n_y[tr];
				int gy = n_gy[tr];
				int gh = n_gh[tr];
				
				for (int tc = 0; tc < tileColumns; ++tc)
				{
					System.out.println("Column: " + tc + " Row: " + tr);
					int x = n_x[tc];
					
					// Load the image corresponding to this tile: the band's weighted sum of the
					// B, G, R and N channels (channel index = weight index).
					double[][] tile = new double[fftSize][fftSize];
					for (int channel = 0; channel < 4; ++channel)
					{
						if (band.weight(channel) > 0.0)
						{
							double[][] channelImage = imageDataSet.loadImage(x, y, fftSize, channel);
							for (int i = 0; i < fftSize; ++i)
								for (int j = 0; j < fftSize; ++j)
									tile[i][j] += band.weight(channel) * channelImage[i][j];
						}
					}
					ComplexImage2 image = new ComplexImage2(tile);
					
					// Filter it to mimic the effects of the imager.
					image.fourierTransform(true);
					image.multiplyBy(blurFt);
					// The inverse transform brings the filtered tile back to image space; only the
					// real part is kept.
					image.fourierTransform(false);
					
					// This ground image should correspond to:
					// 1. Pixels from n_x -> n_x + fftSize.
					// 2. Pixels from n_y -> n_y + fftSize.
					
					// Matches (x, y) for the scaling:
					// gx = (x + 2) * imageToGroundScaling
					// gy = (y + 2) * imageToGroundScaling
					
					int gx = n_gx[tc];
					int gw = n_gw[tc];
					final double[][] real = image.real();
					image = null; // Discard complex image component.
					
					
					// Resample the blurred ground image to the correct size.
					// This is done in two passes.
					// 1. Resample the image vertically to the correct size and format.
					// 2. Resample the resulting image horizontally.
					
					// Resample along the y axis.
					// Note that steps are taken along the x axis to make the access pattern cache coherent.
					final double[][] verticalPass = new double[fftSize][gh];
					
					// Two 1-D cubic passes, first along y and then along x, give bicubic
					// resampling with less work than a full 2-D kernel.
					for (int c = 0; c < fftSize; ++c)
					{
						for (int r = 0; r < gh; ++r)
						{
							// Maps the ground row back to tile-local source coordinates; the
							// 2-pixel insets keep iyy-1 through iyy+2 inside the tile.
							double yy = (gy + r) / imageToGroundScaling - y;
							
							int iyy = (int)Math.floor(yy);
							double t = yy - iyy;
							
							double f0 = real[c][iyy - 1];
							double f1 = real[c][iyy];
							double f2 = real[c][iyy + 1];
							double f3 = real[c][iyy + 2];
							
							// Cubic interpolation through f1 and f2 with f0 and f3 setting the
							// slopes (Catmull-Rom); t=0 gives f1 and t=1 gives f2.
							double v1 = 0.5 * (f2 - f0);
							double v2 = f0 - 2.5 * f1 + 2 * f2 - 0.5 * f3;
							double v3 = 0.5 * (f3 - f0) + 1.5 * (f1 - f2);
							
							verticalPass[c][r] = f1 + t * (v1 + t * (v2 + t * v3));
						}
					}
					
					// Sample along x vertical slices through the vertical pass image.
					final double[][] resampled = new double[gw][gh];
					
					for (int r = 0; r < gh; ++r)
					{
						for (int c = 0; c < gw; ++c)
						{
							double xx = (gx + c) / imageToGroundScaling - x;
							
							int ixx = (int)Math.floor(xx);
							double t = xx - ixx;
							
							double f0 = verticalPass[ixx - 1][r];
							double f1 = verticalPass[ixx][r];
							double f2 = verticalPass[ixx + 1][r];
							double f3 = verticalPass[ixx + 2][r];
							
							double v1 = 0.5 * (f2 - f0);
							double v2 = f0 - 2.5 * f1 + 2 * f2 - 0.5 * f3;
							double v3 = 0.5 * (f3 - f0) + 1.5 * (f1 - f2);
							
							resampled[c][r] = f1 + t * (v1 + t * (v2 + t * v3));
						}
					}
					
					// The resampled image now needs to be copied into the combined image.
					
					// Adjust from image coordinates to combined image coordinates.
					int xOffset = gx - n_gx[0];
					int yOffset = gy - n_gy[0];
					
					// xOffset, yOffset are offsets from what will be the upper-left corner of the combined image.
					for (int c = 0; c < gw; ++c)
					{
						for (int r = 0; r < gh; ++r)
						{
							merge[bandIndex][xOffset + c][yOffset + r] = resampled[c][r];
						}
					}
				}
			}
		}
		
		// Finally save the merged image.
		Path outputPath = FileSystems.getDefault().getPath(outputfolder, outputName + "_RGB.png");
		// Uses bands 0 to 2 as the three channels, so at least three bands must be configured, in
		// the order the saver expects.
		PngImage.saveRgb8(merge[0], merge[1], merge[2], outputPath.toString());
		
		// Also save a de-Bayered version.
		Demosaic2 demosaic = new Demosaic2(merge[0], merge[1], merge[2]);
		outputPath = FileSystems.getDefault().getPath(outputfolder, outputName + "_RGB_Demosaic.png");
		PngImage.saveRgb8(demosaic.red(), demosaic.green(), demosaic.blue(), outputPath.toString());
		
		System.out.println("Done.");
	}
}
