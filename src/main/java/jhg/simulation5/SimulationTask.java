/*
 * Simulates what an imager would record over a chosen ground area, starting from aerial image
 * data. Each run finds the data set that contains the area's centre and prints the settings. It
 * then splits the area into overlapping FFT tiles and blurs each tile in the frequency domain with
 * the optical, smear and detector responses. The blurred tiles are resampled onto the ground pixel
 * grid, noise is added, and one 16-bit PNG is written per spectral band. The tile grid must be
 * computed before the merge buffer is sized, and PSFs are sampled before the band loop reads them.
 */
package jhg.simulation5;

import java.awt.Point;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import jhg.uc.Poisson;
import jhg.png.PngImage;

/**
 * Holds the task parameters for its lifetime; each run works mostly in local arrays, with the
 * chosen data set kept in a field.
 */
public class SimulationTask
{
	/**
	 * Multiplier from metres to microns, used for printed detector sizes and for the PSF sampling
	 * distance.
	 */
	private final static double microns=1e6;

	private SimulationTaskParameters parameters;
	/**
	 * Set by runOnce to the first loaded data set whose point() returns non-null for the ground
	 * centre; it supplies the pixel size, tiles and mean signal.
	 */
	private ImageDataSet imageDataSet;

	public SimulationTask(SimulationTaskParameters parameters)
	{
		this.parameters=parameters;
	}

	/**
	 * Indices run 1..runCount when there are several runs; a count of 1, 0 or less still gives
	 * exactly one run, with index 0.
	 */
	public void run()
	{
		int runCount=parameters.runCount();
		if (runCount>1)
		{
			for (int runIndex=1;runIndex<=runCount;runIndex++)
			{
				System.out.format("------------ Simulation: %s (%d of %d) ------------",parameters.name(),runIndex,runCount);
				System.out.println();

				runOnce(runIndex);
			}
		}
		else
		{
			System.out.println("------------ Simulation: "+parameters.name()+" ------------");

			runOnce(0); // Don't add [n] to output name if only one run
		}
	}

	/**
	 * The stages run in a fixed order: locate, summarise, tile, prepare PSFs, build the system
	 * MTF, blur and resample per band, add noise, write output.
	 */
	private void runOnce(int runIndex)
	{
		// Get details of image data set containing the ground area of interest

		List<ImageDataSet> imageDataSets=ImageDataSet.loadSets();

		double latitude=parameters.groundAreaParameters().centreLatitude();
		double longitude=parameters.groundAreaParameters().centreLongitude();

		Point centre=null;

		// The first matching data set wins; centre is the ground centre's pixel position inside
		// that set's image.
		for (ImageDataSet dataSet:imageDataSets)
		{
			centre=dataSet.point(latitude,longitude);

			if (centre!=null)
			{
				imageDataSet=dataSet;
				break;
			}
		}

		if (imageDataSet==null)
		{
			System.out.println("Error: ground centre not within any USGS data set");
			return;
		}
		
		// Print a summary of the task parameters

		Path zemaxPsfFolder=parameters.zemaxPsfFolder();
		Path outputfolder=parameters.outputFolder();

		System.out.println("Folders");

		// The output folder is printed only when a PSF folder is configured.
		if (zemaxPsfFolder!=null)
		{
			System.out.println("  Zemax PSF folder: "+zemaxPsfFolder);
			System.out.println("  Output folder: "+outputfolder);
		}

		System.out.println("Imager characteristics");

		System.out.println("  Magnification: "+String.format("%.1f",parameters.magnification()));
		System.out.println("  Detector pixel length: "+(parameters.altSpacing()*microns)+" microns");
		System.out.println("  Detector pixel width: "+(parameters.actSpacing()*microns)+" microns");
		System.out.println("  Detector pixel active area length: "+(parameters.altLength()*microns)+" microns");
		System.out.println("  Detector pixel active area width: "+(parameters.actWidth()*microns)+" microns");
		System.out.println("  Integration time: "+String.format("%.4e seconds",parameters.integrationTime()));
		System.out.println("  AOCS error rate: "+String.format("%.4f degrees/second",parameters.aocsRate()*180.0/Math.PI));
		System.out.println("  AOCS angle: "+String.format("%.1f degrees",parameters.aocsAngle()*180.0/Math.PI));
		System.out.println("  Point and stare: "+(parameters.pointAndStare()?"True":"False"));
		System.out.println("  Imager characteristics (derived)");
		System.out.println("    Ground speed: "+String.format("%.1f m/s",parameters.groundVelocity()));
		// The detector row spacing times the magnification, divided by ground speed, gives the
		// time taken to advance one row.
		System.out.println("    Line time: "+String.format("%.4e seconds",
			parameters.magnification()*parameters.altSpacing()/parameters.groundVelocity()));

		// A TreeSet drops duplicate noise settings shared by several bands, so each prints once in
		// its natural order.
		Set<NoiseParameters> npSet=new TreeSet<>();

		for (SpectralBand band:parameters.spectralBands())
		{
			NoiseParameters np=band.noise();

			if (np!=null)
			{
				npSet.add(np);
			}
		}

		if (!npSet.isEmpty())
		{
			System.out.println("  Noise:");

			for (NoiseParameters np:npSet)
			{
				System.out.println("    Name: "+np.name());
				System.out.println("      Mean signal: "+np.signalMean());
				System.out.println("      Dark current: "+np.darkCurrentMean());
				System.out.println("      Read noise: "+np.readNoiseStandardDeviation());
				System.out.println("      Digitisation noise: "+np.digitisationNoiseStandardDeviation());
				System.out.println("      Full well capacity: "+np.fullWellCapacity());
			}
		}

		System.out.println("  Spectral bands:");

		for (SpectralBand band:parameters.spectralBands())
		{
			System.out.println("    Name: "+band.name());
			System.out.println("      Components: "+band.toString(zemaxPsfFolder));

			NoiseParameters np=band.noise();

			if (np==null)
			{
				System.out.println("      No noise");
			}
			else
			{
				System.out.println("      Noise: "+np.name());
			}
		}

		GroundAreaParameters gap=parameters.groundAreaParameters();

		System.out.println("Output image");

		System.out.println("  Image centre: Latitude "+gap.centreLatitude()+", Longitude "+gap.centreLongitude());
		System.out.printf("  Ground pixel size: %.3f x %.3f metres\n",parameters.groundPixelWidth(),parameters.groundPixelLength());
		System.out.println("  Length: "+gap.groundLength()+" pixels");
		System.out.println("  Width: "+gap.groundWidth()+" pixels");

		String outputName=parameters.outputName();

		System.out.println("  Output prefix: "+outputName);

		// Tiling calculation: Find enclosed area in ground pixels and image pixels then divide into tiles

		int fftSize=parameters.tileSize();

		// Ground pixels per image pixel; for example, a 1.0 m image pixel with 0.5 m ground pixels
		// gives 2.0.
		double imageToGroundScalingX=imageDataSet.pixelSize()/parameters.groundPixelWidth();
		double imageToGroundScalingY=imageDataSet.pixelSize()/parameters.groundPixelLength();

		// The centre is converted to ground pixels, then moved back by half the requested size to
		// the area's corner; for example, x 1000 at scaling 2 with width 400 gives 2000-200=1800.
		int groundAreaX=(int)Math.floor(centre.x*imageToGroundScalingX);
		int groundAreaY=(int)Math.floor(centre.y*imageToGroundScalingY);

		groundAreaX-=gap.groundWidth()/2;
		groundAreaY-=gap.groundLength()/2;

		final int groundPadding=8;

		int groundAreaWidth=gap.groundWidth()+2*groundPadding;
		int groundAreaLength=gap.groundLength()+2*groundPadding;

		// Floor at the start and ceiling at the end make the image area whole pixels that enclose
		// the padded ground span.
		int imageAreaX=(int)Math.floor((groundAreaX-groundPadding)/imageToGroundScalingX);
		int imageAreaY=(int)Math.floor((groundAreaY-groundPadding)/imageToGroundScalingY);

		int imageAreaWidth=(int)Math.ceil((groundAreaX+groundAreaWidth)/imageToGroundScalingX)-imageAreaX;
		int imageAreaLength=(int)Math.ceil((groundAreaY+groundAreaLength)/imageToGroundScalingY)-imageAreaY;

		// The part of each tile that is not overlap; with fftSize 256 and overlap 0.5 this is 128,
		// and a 300-pixel width then needs 3 columns by ceiling division.
		int tileCentreSize=(int)Math.floor(fftSize*(1.0-parameters.tileOverlap()));
		int tileColumns=(imageAreaWidth+tileCentreSize-1)/tileCentreSize;
		int tileRows=(imageAreaLength+tileCentreSize-1)/tileCentreSize;

		System.out.println("Tiles: "+tileRows+" x "+tileColumns);

		// Half the overlap width sits on each side of a tile's centre; 256 and 128 give 64.
		int border=(fftSize-tileCentreSize)/2;

		// Centres the tile grid over the image area and then moves it back by the border, so that
		// the first tile's valid centre begins where the area is spread. For example, with width
		// 1000 and centre 384, 3 columns cover 1152 pixels, so the excess is 152 and the shift is
		// 76+64.
		imageAreaX-=(tileCentreSize*tileColumns-imageAreaWidth)/2+border;
		imageAreaY-=(tileCentreSize*tileRows-imageAreaLength)/2+border;

		// Tile left edges step by the centre size, so neighbouring fftSize tiles overlap by twice
		// the border.
		int[] n_x=new int[tileColumns];

		for (int tc=0;tc<tileColumns;++tc)
		{
			n_x[tc]=imageAreaX+tc*tileCentreSize;
		}

		int[] n_y=new int[tileRows];

		for (int tr=0;tr<tileRows;++tr)
		{
			n_y[tr]=imageAreaY+tr*tileCentreSize;
		}

		// n_gx and n_gw give the ground start and width each column fills. Each boundary lies
		// midway between where the next tile's usable part begins and where the previous one's
		// ends. A two-image-pixel margin at tile edges leaves room for the four samples the
		// interpolation reads.
		int[] n_gx=new int[tileColumns],n_gw=new int[tileColumns];

		n_gx[0]=(int)Math.ceil((imageAreaX+2)*imageToGroundScalingX);

		for (int tc=1;tc<tileColumns;++tc)
		{
			int gx0=(int)Math.ceil((n_x[tc]+2)*imageToGroundScalingX);
			int gx1=(int)Math.floor((n_x[tc-1]+fftSize-2)*imageToGroundScalingX);

			n_gx[tc]=(gx0+gx1)/2;
			// A column's width is known only once the next column's start is set; the last column
			// runs to its own usable end instead.
			n_gw[tc-1]=n_gx[tc]-n_gx[tc-1];
		}

		n_gw[tileColumns-1]=(int)Math.floor((n_x[tileColumns-1]+fftSize-2)*imageToGroundScalingX)-n_gx[tileColumns-1];

		int[] n_gy=new int[tileRows];
		int[] n_gh=new int[tileRows];

		n_gy[0]=(int)Math.ceil((imageAreaY+2)*imageToGroundScalingY);

		for (int tr=1;tr<tileRows;++tr)
		{
			int gy0=(int)Math.ceil((n_y[tr]+2)*imageToGroundScalingY);
			int gy1=(int)Math.floor((n_y[tr-1]+fftSize-2)*imageToGroundScalingY);

			n_gy[tr]=(gy0+gy1)/2;
			n_gh[tr-1]=n_gy[tr]-n_gy[tr-1];
		}

		n_gh[tileRows-1]=(int)Math.floor((n_y[tileRows-1]+fftSize-2)*imageToGroundScalingY)-n_gy[tileRows-1];

		// Merge size is the span from the first tile's ground start to the last tile's end, so it
		// can exceed the requested area.
		int mergeWidth=n_gx[tileColumns-1]+n_gw[tileColumns-1]-n_gx[0];
		int mergeLength=n_gy[tileRows-1]+n_gh[tileRows-1]-n_gy[0];

		/////////////////////////////////////////////////////////////////////
		// Assemble blurring PSFs

		int bandCount=parameters.spectralBands().size();

		// Focal-plane distance matching one image pixel; a 0.5 m pixel at magnification 50000
		// gives 10 microns.
		double psfSampleDistance=imageDataSet.pixelSize()*microns/parameters.magnification();

		for (SpectralBand band:parameters.spectralBands())
		{
			EnumSet<ColourPlane> cps=band.planes();

			for (WeightedSpectralComponent wsc:band.components())
			{
				// Only components whose colour plane belongs to the band are sampled, and the
				// isSampled check stops a shared PSF being sampled twice.
				if (cps.contains(wsc.spectralComponent().plane()))
				{
					OpticalPsf opsf=wsc.spectralComponent().psf();

					if (!opsf.isSampled())
					{
						opsf.Sample(fftSize,psfSampleDistance);
					}
				}
			}
		}

		//////////////////////////////////////////////////////////////////////////
		// Assemble sensor PSF

		ComplexImage2 systemMtf=null;

		double xSmear=0.0;
		double ySmear=0.0;

		// In pushbroom mode the platform's ground motion adds along-track smear.
		if (!parameters.pointAndStare())
		{
			ySmear+=parameters.groundVelocity();

			System.out.println("Pushbroom speed: "+ySmear);
		}

		if (parameters.aocsRate()>0.0)
		{
			double smearAngle=parameters.aocsAngle();
			// Angular error rate times orbit height gives a ground speed; cos of the angle goes
			// along-track (y) and sin across-track (x).
			double smearSpeed=parameters.orbitHeight()*parameters.aocsRate();

			System.out.println("AOCS speed: "+smearSpeed);

			ySmear+=smearSpeed*Math.cos(smearAngle);
			xSmear+=smearSpeed*Math.sin(smearAngle);
		}

		// Speed times integration time over pixel size gives smear length in image pixels; 7000
		// m/s, 1e-4 s and 1 m pixels give 0.7.
		double integrationInPixels=parameters.integrationTime()/imageDataSet.pixelSize();

		xSmear*=integrationInPixels;
		ySmear*=integrationInPixels;

		// Multiplying the smear and detector transforms builds one MTF equal to convolving both
		// kernels.
		systemMtf=ComplexImage2.smear(fftSize,xSmear,ySmear);
		systemMtf.fourierTransform(true);

		// Active detector size projected to the ground, in image pixels; 10 microns at
		// magnification 50000 over 0.5 m pixels is 1 pixel.
		double detectorInPixelsX=parameters.actWidth()*parameters.magnification()/imageDataSet.pixelSize();
		double detectorInPixelsY=parameters.altLength()*parameters.magnification()/imageDataSet.pixelSize();
		ComplexImage2 detector=ComplexImage2.rectangle(fftSize,1.0,detectorInPixelsX,detectorInPixelsY);
		detector.fourierTransform(true);

		systemMtf.multiplyBy(detector);
		detector=null;

		//////////////////////////////////////////////////////////////////////////
		// Assemble test target

		TestTarget testTarget=parameters.testTarget();
		UsgsTile testTile=null; // If non-null, load this instead of first tile

		if (testTarget!=null)
		{
			// Built at fftSize so it can replace the image tile at row 0, column 0.
			testTile=testTarget.createTile(fftSize);
		}

		//////////////////////////////////////////////////////////////////////////
		// Main band loop: Image processing

		double[][][] merge=new double[bandCount][mergeWidth][mergeLength];

		int bandIndex=-1;

		for (SpectralBand band:parameters.spectralBands())
		{
			++bandIndex;

			String bandName=band.name();

			System.out.println("---- "+bandName+" ----");

			List<Blur> blurring=new ArrayList<Blur>(band.components().size());

			for (WeightedSpectralComponent wsc:band.components())
			{
				double weight=wsc.weight();
				ColourPlane plane=wsc.spectralComponent().plane();
				// A normalised copy of each component PSF is transformed and combined with the
				// system MTF, giving one filter per component.
				ComplexImage2 psfFt=new ComplexImage2(wsc.spectralComponent().psf().psf());
				psfFt.normalise();
				psfFt.fourierTransform(true);
				psfFt.multiplyBy(systemMtf);

				blurring.add(new Blur(plane,weight,psfFt));
			}

			for (int tr=0;tr<tileRows;++tr)
			{
				System.out.print("Row: "+tr+" Columns:");

				int y=n_y[tr],gy=n_gy[tr],gh=n_gh[tr];

				int yOffset=gy-n_gy[0];

				// Holds every image column of the current tile resampled in y to gh ground rows;
				// it is reused across columns and components.
				double[][] interpolated=new double[fftSize][gh];

				for (int tc=0;tc<tileColumns;++tc)
				{
					System.out.print(" "+tc);

					int x=n_x[tc],gx=n_gx[tc],gw=n_gw[tc];

					int xOffset=gx-n_gx[0];

					UsgsTile imageTile=null;

					// The test tile replaces only the first tile of the first row.
					if ((testTile!=null)&&(tr<=0)&&(tc<=0))
					{
						imageTile=testTile;
					}
					else
					{
						imageTile=imageDataSet.loadTile(x,y,fftSize,band.planes());
					}

					// Forward transform, multiply and inverse transform give a circular
					// convolution; only the real part is kept.
					for (Blur blur:blurring)
					{
						ComplexImage2 image=new ComplexImage2(imageTile.image(blur.plane()));
						image.fourierTransform(true);
						image.multiplyBy(blur.blurFt());
						image.fourierTransform(false);
						double[][] real=image.real();
						image=null;

						// Resampling is separable, y first, then x; with scaling 2 and y=100,
						// ground row 210 maps to yy=5.0, t=0, reading rows 4 to 7.
						for (int c=0;c<fftSize;++c)
						{
							for (int r=0;r<gh;++r)
							{
								double yy=(gy+r)/imageToGroundScalingY-y;

								int iyy=(int)Math.floor(yy);

								double t=yy-iyy;

								double f0=real[c][iyy-1];
								double f1=real[c][iyy];
								double f2=real[c][iyy+1];
								double f3=real[c][iyy+2];
								interpolated[c][r]=bicubic(f0,f1,f2,f3,t);
							}
						}
	
						for (int r=0;r<gh;++r)
						{
							for (int c=0;c<gw;++c)
							{
								double xx=(gx+c)/imageToGroundScalingX-x;

								int ixx=(int)Math.floor(xx);

								double t=xx-ixx;

								double f0=interpolated[ixx-1][r];
								double f1=interpolated[ixx][r];
								double f2=interpolated[ixx+1][r];
								double f3=interpolated[ixx+2][r];
								// Each column writes only its own ground range, so overlapping
								// tiles never add to the same merge pixel within a component.
								merge[bandIndex][xOffset+c][yOffset+r]+=blur.weight()*bicubic(f0,f1,f2,f3,t);
							}
						}
					}
				}

				System.out.println();
			}
		}

		//////////////////////////////////////////////////////////////////////////
		// Noise

		System.out.println("Noise");

		// Unseeded, so every run draws different noise.
		Random random=new Random();
		Poisson poisson=new Poisson(random);

		bandIndex=-1;

		for (SpectralBand band:parameters.spectralBands())
		{
			String bandName=band.name();

			System.out.println("---- "+bandName+" ----");

			++bandIndex;

			NoiseParameters np=band.noise();

			if (np==null)
			{
				continue;
			}

			// Scale maps image values to electrons: a configured mean of 10000 over a band mean of
			// 0.25 gives 40000.
			double signalMean=band.meanSignal(imageDataSet);
			double scale=np.signalMean()/signalMean;

			double[][] image=merge[bandIndex];

			double minIn=Double.MAX_VALUE,maxIn=-Double.MAX_VALUE;
			double minOut=Double.MAX_VALUE,maxOut=-Double.MAX_VALUE;

			for (int x=0;x<mergeWidth;++x)
			{
				for (int y=0;y<mergeLength;++y)
				{
					double vi=image[x][y];
					minIn=Math.min(minIn,vi);
					maxIn=Math.max(maxIn,vi);

					double v=scale*vi;
					// Shot noise is mean-removed, while dark counts are added whole and so raise
					// the level.
					double shotNoise=poisson.next(v)-v;
					double darkNoise=poisson.next(np.darkCurrentMean());
					double readNoise=random.nextGaussian()*np.readNoiseStandardDeviation();
					double digitisationNoise=random.nextGaussian()*np.digitisationNoiseStandardDeviation();
					double noise=shotNoise+darkNoise+readNoise+digitisationNoise;
					double vn=v+noise;

					// Cut off at zero or full well capacity, then scale back down

					vn=Math.max(0.0,vn);
					vn=Math.min(np.fullWellCapacity(),vn);
					vn/=scale;

					minOut=Math.min(minOut,vn);
					maxOut=Math.max(maxOut,vn);

					// Min and max are taken before this final cap at 1.0.
					image[x][y]=Math.min(vn,1.0);
				}
			}

			System.out.printf("%.4f %.4f %.4f %.4f\n",minIn,maxIn,minOut,maxOut);
		}		

		//////////////////////////////////////////////////////////////////////////
		// Output

		bandIndex=-1;

		for (SpectralBand band:parameters.spectralBands())
		{
			++bandIndex;

			String bandName=band.name();

			// For example, prefix out, band red and run 2 give out_red[2].png.
			String base=outputName+"_"+bandName;

			if (runIndex>0)
			{
				base=String.format("%s[%d]",base,runIndex);
			}

			Path p=outputfolder.resolve(base+".png");

			// Bands without noise settings are written as merged values, without the clipping
			// applied above.
			PngImage.save16(merge[bandIndex],p.toString());
		}
	}

	// Value in range 0 <= t <= 1

	private static double bicubic(double f0,double f1,double f2,double f3,double t)
	{
		// Catmull-Rom cubic through f1 at t=0 and f2 at t=1, with slopes (f2-f0)/2 and (f3-f1)/2;
		// inputs 0,1,2,3 give v2=v3=0, so the result is 1+t.
		double v1=0.5*(f2-f0);
		double v2=f0-2.5*f1+2.0*f2-0.5*f3;
		double v3=0.5*(f3-f0)+1.5*(f1-f2);

		return f1+t*(v1+t*(v2+t*v3));
	}
}
