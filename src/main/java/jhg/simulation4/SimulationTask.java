package jhg.simulation4;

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

public class SimulationTask
{
   // 1 metre = 1e6 microns
   private static final double microns = 1e6;

   private SimulationTaskParameters parameters;
   private ImageDataSet imageDataSet;

   public SimulationTask(SimulationTaskParameters parameters)
   {
      this.parameters = parameters;
   }

   public void run()
   {
      int runCount = parameters.runCount();
      // With a single run, runOnce gets index 0, which suppresses the file name suffix.
      if (runCount > 1)
      {
         for (int runIndex = 1; runIndex <= runCount; runIndex++)
         {
            System.out.format("------------ Simulation: %s (%d of %d) ------------", parameters.name(), runIndex, runCount);
            System.out.println();
            runOnce(runIndex);
         }
      } else {
         System.out.println("------------ Simulation: " + parameters.name() + " ------------");
         runOnce(0);
      }
   }

   private void runOnce(int runIndex)
   {
      // Find the image data set that contains the centre point of the ground.
      List<ImageDataSet> imageDataSets = ImageDataSet.loadSets();

      double latitude = parameters.groundAreaParameters().centreLatitude();
      double longitude = parameters.groundAreaParameters().centreLongitude();

      Point centre = null;
      for (ImageDataSet dataSet : imageDataSets)
      {
         centre = dataSet.point(latitude, longitude);
         if (centre != null)
         {
            imageDataSet = dataSet;
            break;
         }
      }
      // imageDataSet is a field and is not reset between runs. A later run keeps the set found by
      // an earlier one if this run's loop finds none.
      if (imageDataSet == null)
      {
         System.out.println("Error: ground centre not within any USGS data set");
         return;
      }

      Path zemaxPsfFolder = parameters.zemaxPsfFolder();
      Path outputfolder = parameters.outputFolder();
      
      System.out.println("Folders");
      if (zemaxPsfFolder != null)
      {
         System.out.println("  Zemax PSF folder: " + zemaxPsfFolder);
         System.out.println("  Output folder: " + outputfolder);
      }

      // Display details of image capturing system.
      System.out.println("Imager characteristics");
      System.out.println("  Magnification: " + String.format("%.1f", parameters.magnification()));
      System.out.println("  Detector pixel length: " + (parameters.altSpacing() * microns) + " microns");
      System.out.println("  Detector pixel width: " + (parameters.actSpacing() * microns) + " microns");
      System.out.println("  Detector pixel active area length: " + (parameters.altLength() * microns) + " microns");
      System.out.println("  Detector pixel active area width: " + (parameters.actWidth() * microns) + " microns");
      System.out.println("  Integration time: " + String.format("%.4e seconds", parameters.integrationTime()));
      System.out.println("  AOCS error rate: " + String.format("%.4f degrees/second", (parameters.aocsRate() * 180 / Math.PI)));
      System.out.println("  AOCS angle: " + String.format("%.1f degrees", (parameters.aocsAngle() * 180 / Math.PI)));
      System.out.println("  Point and stare: " + (parameters.pointAndStare() ? "True" : "False"));
      System.out.println("  Imager characteristics (derived)");
      System.out.println("    Ground speed: " + String.format("%.1f m/s", parameters.groundVelocity()));
      System.out.println("    Line time: " + String.format("%.4e seconds", parameters.magnification() * parameters.altSpacing() / parameters.groundVelocity()));

      Set<NoiseParameters> npSet = new TreeSet<>();
      for (SpectralBand band : parameters.spectralBands())
      {
         NoiseParameters np = band.noise();
         if (np != null)
            npSet.add(np);
      }
      if (!npSet.isEmpty())
      {
         System.out.println("  Noise:");
         for (NoiseParameters np : npSet)
         {
            System.out.println("    Name: " + np.name());
            System.out.println("      Mean signal: " + np.signalMean());
            System.out.println("      Dark current: " + np.darkCurrentMean());
            System.out.println("      Read noise: " + np.readNoiseStandardDeviation());
            System.out.println("      Digitisation noise: " + np.digitisationNoiseStandardDeviation());
            System.out.println("      Full well capacity: " + np.fullWellCapacity());
         }
      }

      System.out.println("  Spectral bands:");
      for (SpectralBand band : parameters.spectralBands())
      {
         System.out.println("    Name: " + band.name());
         System.out.println("      Components: " + band.toString(zemaxPsfFolder));

         NoiseParameters np = band.noise();
         if (np == null)
         {
            System.out.println("      No noise");
            continue;
         }
         System.out.println("      Noise: " + np.name());
      }

      GroundAreaParameters gap = parameters.groundAreaParameters();
      System.out.println("Output image");
      System.out.println("  Image centre: Latitude " + gap.centreLatitude() + ", Longitude " + gap.centreLongitude());
      System.out.printf("  Ground pixel size: %.3f x %.3f metres\n", parameters.groundPixelWidth(), parameters.groundPixelLength());
      System.out.println("  Length: " + gap.groundLength() + " pixels");
      System.out.println("  Width: " + gap.groundWidth() + " pixels");

      String outputName = parameters.outputName();
      System.out.println("  Output prefix: " + outputName);

      // Determine where the centre point and extent of the area is.

      int fftSize = parameters.tileSize();
      // This converts image-data-set pixel coordinates to ground pixel coordinates. It assumes
      // square ground pixels, because the width is used for both axes.
      double imageToGroundScaling = imageDataSet.pixelSize() / parameters.groundPixelWidth();

      // Calculate the top-left corner of the ground area in ground pixel coordinates.
      int groundAreaX = (int)Math.floor(centre.x * imageToGroundScaling);
      int groundAreaY = (int)Math.floor(centre.y * imageToGroundScaling);
      groundAreaX -= gap.groundWidth() / 2;
      groundAreaY -= gap.groundLength() / 2;

      // Determine a buffer around the ground area.
      // This is used when blurring the image so that the sampled ground area is complete.
      int groundPadding = 8;
      int groundAreaWidth = gap.groundWidth() + 2 * groundPadding;
      int groundAreaLength = gap.groundLength() + 2 * groundPadding;

      // Convert ground area and padding into image coordinates.
      int imageAreaX = (int)Math.floor((groundAreaX - groundPadding) / imageToGroundScaling);
      int imageAreaY = (int)Math.floor((groundAreaY - groundPadding) / imageToGroundScaling);
      int imageAreaWidth = (int)Math.ceil((groundAreaX + groundAreaWidth) / imageToGroundScaling)  - imageAreaX;
      int imageAreaLength = (int)Math.ceil((groundAreaY + groundAreaLength) / imageToGroundScaling) - imageAreaY;

      //
      // Divide the image area into tiles, each of length fftSize.
      // Each tile contains a central image cell and the surrounding image area used for the FFT.
      //

      int tileCentreSize = (int)Math.floor(fftSize * (1 - parameters.tileOverlap()));
      // This is a ceiling division, so the last tile may extend past the area. tileOverlap must be
      // below 1, or tileCentreSize becomes 0 and this divides by zero.
      int tileColumns = (imageAreaWidth  + tileCentreSize - 1)  / tileCentreSize;
      int tileRows    = (imageAreaLength + tileCentreSize - 1) / tileCentreSize;
      System.out.println("Tiles: " + tileRows + " x " + tileColumns);

      // Centre the tiles over the area rather than starting at its top-left.
      int border = (fftSize - tileCentreSize) / 2;
      // Tiles cover tileCentreSize * tileColumns pixels, which may be more than the area, so half
      // the excess is shifted left. Also shifting left by the border makes each tile's central cell,
      // not its FFT edge, line up with the area.
      imageAreaX -= (((tileCentreSize * tileColumns) - imageAreaWidth) / 2) + border;
      imageAreaY -= (((tileCentreSize * tileRows) - imageAreaLength) / 2) + border;

      // Tile image coordinates.
      int[] n_x = new int[tileColumns];
      for (int tc = 0; tc < tileColumns; tc++)
         n_x[tc] = imageAreaX + (tc * tileCentreSize);
      int[] n_y = new int[tileRows];
      for (int tr = 0; tr < tileRows; tr++)
         n_y[tr] = imageAreaY + (tr * tileCentreSize);

      // Ground pixel coordinates and sizes covered by each tile.
      // These are not used until later on, but are defined here while all the tiling settings are known.
      int[] n_gx = new int[tileColumns];
      int[] n_gw = new int[tileColumns];
      // The 2-pixel inset keeps each tile's ground samples where the bicubic taps (iyy - 1 to iyy
      // + 2) stay inside the fftSize tile.
      n_gx[0] = (int)Math.ceil((imageAreaX + 2) * imageToGroundScaling);
      for (int tc = 1; tc < tileColumns; tc++)
      {
         int gx0 = (int)Math.ceil((n_x[tc] + 2) * imageToGroundScaling);
         int gx1 = (int)Math.floor((n_x[tc - 1] + fftSize - 2) * imageToGroundScaling);
         // Neighbouring tiles overlap, so the ground seam between them is placed midway through
         // the overlap. For example, if gx0 = 120 and gx1 = 140, the seam falls at 130.
         n_gx[tc] = (gx0 + gx1) / 2;
         // A tile's width runs up to the next tile's seam, so the tiles fill merge with no gaps or
         // double counting.
         n_gw[tc - 1] = n_gx[tc] - n_gx[tc - 1];
      }
      // The last tile has no neighbour and runs up to its own inset right edge.
      n_gw[tileColumns - 1] = (int)Math.floor((n_x[tileColumns - 1] + fftSize - 2) * imageToGroundScaling) - n_gx[tileColumns - 1];

      int[] n_gy = new int[tileRows];
      int[] n_gh = new int[tileRows];
      n_gy[0] = (int)Math.ceil((imageAreaY + 2) * imageToGroundScaling);
      for (int tr = 1; tr < tileRows; tr++)
      {
         int gy0 = (int)Math.ceil((n_y[tr] + 2) * imageToGroundScaling);
         int gy1 = (int)Math.floor((n_y[tr - 1] + fftSize - 2) * imageToGroundScaling);
         n_gy[tr] = (gy0 + gy1) / 2;
         n_gh[tr - 1] = n_gy[tr] - n_gy[tr - 1];
      }
      n_gh[tileRows - 1] = (int)Math.floor((n_y[tileRows - 1] + fftSize - 2) * imageToGroundScaling) - n_gy[tileRows - 1];

      // The merge extent is measured from the first tile's seam. Offsets into merge are relative
      // to n_gx[0] and n_gy[0].
      int mergeWidth  = n_gx[tileColumns - 1] + n_gw[tileColumns - 1] - n_gx[0];
      int mergeLength = n_gy[tileRows - 1] + n_gh[tileRows - 1] - n_gy[0];
      // end of code to compute tiles.

      int bandCount = parameters.spectralBands().size();
      //
      // psfSampleDistance = microns per image data set pixel, divided by the magnification.
      double psfSampleDistance = imageDataSet.pixelSize() * microns / parameters.magnification();

      // Sample the PSF as required.
      for (SpectralBand band : parameters.spectralBands())
      {
         EnumSet<ColourPlane> cps = band.planes();
         for (WeightedSpectralComponent wsc : band.components())
         {
            // Skip components not needed by the current band.
            if (!cps.contains(wsc.spectralComponent().plane()))
               continue;

            OpticalPsf opsf = wsc.spectralComponent().psf();
            if (!opsf.isSampled())
               opsf.Sample(fftSize, psfSampleDistance);
         }
      }

      // Initialise blurring and MTF components.
      ComplexImage2 systemMtf = null;
      {
         // Pushbroom motion down the image scanline.
         double xSmear = 0.0;
         double ySmear = 0.0;
         if (!parameters.pointAndStare())
         {
            // Linear motion down the image.
            ySmear += parameters.groundVelocity();
            System.out.println("Pushbroom speed: " + ySmear);
         }
         if (parameters.aocsRate() > 0.0)
         {
            // Attitude control errors add an angular velocity that smears the image.
            
            // The smeared blur starts along the specified direction.
            double smearAngle = parameters.aocsAngle();
            // Ground speed of the smear caused by the angular error rate.
            double smearSpeed = parameters.orbitHeight() * parameters.aocsRate();
            System.out.println("AOCS speed: " + (smearSpeed));
            // The angle is measured from the along-track (y) axis, so cosine goes to y and sine to
            // x.
            ySmear += smearSpeed * Math.cos(smearAngle);
            xSmear += smearSpeed * Math.sin(smearAngle);
         }
         // Convert smear speeds into distances in image pixels over the integration time.
         double s = parameters.integrationTime() / imageDataSet.pixelSize();
         xSmear *= s;
         ySmear *= s;
         systemMtf = ComplexImage2.smear(fftSize, xSmear, ySmear);
         systemMtf.fourierTransform(true);

         // Detector pixel is assumed square.
         double detectorInPixels = parameters.groundPixelWidth() / imageDataSet.pixelSize();
         ComplexImage2 detector = ComplexImage2.rectangle(fftSize, 1, detectorInPixels, detectorInPixels);
         detector.fourierTransform(true);
         // The motion smear and the detector footprint are combined once here as one system
         // transfer function and reused for every band and tile.
         systemMtf.multiplyBy(detector);
         detector = null;
      }

      // Create an array to store all the results and sum the tiles together.
      double[][][] merge = new double[bandCount][mergeWidth][mergeLength];

      // Process the image in tiles.
      int bandIndex = -1;
      for (SpectralBand band : parameters.spectralBands())
      {
         bandIndex++;
         String bandName = band.name();
         System.out.println("---- " + bandName + " ----");

         // Create a list of weighted PSFs that have already been transformed into frequency space.
         List<Blur> blurring = new ArrayList<>(band.components().size());
         for (WeightedSpectralComponent wsc : band.components())
         {
            double weight = wsc.weight();
            ColourPlane plane = wsc.spectralComponent().plane();
            ComplexImage2 psfFt = new ComplexImage2(wsc.spectralComponent().psf().psf());
            // The PSF is normalised before the transform, so blurring preserves the mean signal
            // level.
            psfFt.normalise();
            psfFt.fourierTransform(true);
            psfFt.multiplyBy(systemMtf);
            blurring.add(new Blur(plane, weight, psfFt));
         }

         // For every tile...
         for (int tr = 0; tr < tileRows; tr++)
         {
            System.out.print("Row: " + tr + " Columns:");

            int y = n_y[tr];
            int gy = n_gy[tr];
            int gh = n_gh[tr];

            int yOffset = gy - n_gy[0];

            // Arrays for storing the data interpolated onto the ground.
            double[][] a = new double[fftSize][gh];

            for (int tc = 0; tc < tileColumns; tc++)
            {
               System.out.print(" " + tc);

               int x = n_x[tc];
               int gx = n_gx[tc];
               int gw = n_gw[tc];
               int xOffset = gx - n_gx[0];

               UsgsTile imageTile = imageDataSet.loadTile(x, y, fftSize, band.planes());

               // Convolve with the PSFs and save intermediate result.
               for (Blur b : blurring)
               {
                  // Blur the image.
                  ComplexImage2 image = new ComplexImage2(imageTile.image(b.plane()));
                  image.fourierTransform(true);
                  image.multiplyBy(b.blurFt());
                  image.fourierTransform(false);
                  double[][] real = image.real();
                  image = null;

                  // Interpolate the image (vertically) onto the ground.
                  for (int c = 0; c < fftSize; c++)
                     for (int r = 0; r < gh; r++)
                     {
                        // This is the row position inside the tile, in data-set pixels, for ground
                        // row gy + r.
                        double yy = ((gy + r) / imageToGroundScaling) - y;
                        int iyy = (int)Math.floor(yy);
                        double t = yy - iyy;
                        double f0 = real[c][iyy - 1];
                        double f1 = real[c][iyy];
                        double f2 = real[c][iyy + 1];
                        double f3 = real[c][iyy + 2];
                        a[c][r] = bicubic(f0, f1, f2, f3, t);
                     }

                  // Interpolate the image horizontally and add it to the stored result.
                  for (int r = 0; r < gh; r++)
                  {
                     for (int c = 0; c < gw; c++)
                     {
                        double xx = ((gx + c) / imageToGroundScaling) - x;
                        int ixx = (int)Math.floor(xx);
                        double t = xx - ixx;
                        double f0 = a[ixx - 1][r];
                        double f1 = a[ixx][r];
                        double f2 = a[ixx + 1][r];
                        double f3 = a[ixx + 2][r];
                        // Contributions are accumulated with +=, so weighted components of one
                        // band sum into the same ground pixel.
                        merge[bandIndex][xOffset + c][yOffset + r] += b.weight() * bicubic(f0, f1, f2, f3, t);
                     }
                  }
               }
            }
            System.out.println();
         }
      }

      // Add noise to the image and display the range of pixel values with and without the noise.
      System.out.println("Noise");
      Random random = new Random();
      Poisson poisson = new Poisson(random);
      bandIndex = -1;
      for (SpectralBand band : parameters.spectralBands())
      {
         String bandName = band.name();
         System.out.println("---- " + bandName + " ----");
         bandIndex++;

         NoiseParameters np = band.noise();
         if (np == null)
            continue;
         double signalMean = band.meanSignal(imageDataSet);
         // The image is scaled so the band's mean maps to the requested electron count. This gives
         // shot noise its physical size, and dividing by scale afterwards restores image units.
         double scale = np.signalMean() / signalMean;
         double[][] image = merge[bandIndex];
         double minIn = Double.MAX_VALUE;
         double maxIn = -Double.MAX_VALUE;
         double minOut = Double.MAX_VALUE;
         double maxOut = -Double.MAX_VALUE;
         for (int x = 0; x < mergeWidth; x++)
            for (int y = 0; y < mergeLength; y++)
            {
               double vi = image[x][y];
               minIn = Math.min(minIn, vi);
               maxIn = Math.max(maxIn, vi);

               // Scale the image so it has the required level of signal.
               double v = scale * vi;

               // Shot noise.
               double shotNoise = poisson.next(v) - v;
               // Dark current.
               double darkNoise = poisson.next(np.darkCurrentMean());
               // Read noise.
               double readNoise = random.nextGaussian() * np.readNoiseStandardDeviation();
               // Digitisation noise.
               double digitisationNoise = random.nextGaussian() * np.digitisationNoiseStandardDeviation();

               double noise = shotNoise + darkNoise + readNoise + digitisationNoise;
               double vn = v + noise;
               // The result is limited to between zero electrons and full-well saturation before
               // it is scaled back.
               vn = Math.max(0.0, vn);
               vn = Math.min(np.fullWellCapacity(), vn);
               vn /= scale;

               minOut = Math.min(minOut, vn);
               maxOut = Math.max(maxOut, vn);

               // Clamp to the maximum pixel value.
               image[x][y] = Math.min(vn, 1.0);
            }
         System.out.printf("%.4f %.4f %.4f %.4f\n", minIn, maxIn, minOut, maxOut);
      }

      // Save results to 16-bit PNG files.
      bandIndex = -1;
      for (SpectralBand band : parameters.spectralBands())
      {
         bandIndex++;

         String bandName = band.name();
         String base = outputName + "_" + bandName;
         if (runIndex > 0)
            base = String.format("%s[%d]", base, runIndex);
         Path p = outputfolder.resolve(base + ".png");
         PngImage.save16(merge[bandIndex], p.toString());
      }
   }

   //
   // Bicubic interpolation.
   //
   // f0 = f(-1)
   // f1 = f( 0)
   // f2 = f( 1)
   // f3 = f( 2)
   // t = between 0 and 1 = f(x) = f1 + (f2 - f0) * (x/2) + {2 * f0 - 5 * f1 + 4 * f2 - f3} * (x^2/2) + {3 * f1 - f0 - 3 * f2 + f3} * (x^3/2)
   private static double bicubic(double f0, double f1, double f2, double f3, double t)
   {
      // These are Catmull-Rom cubic coefficients in Horner form. The curve passes through f1 at t
      // = 0 and through f2 at t = 1.
      double v1 = 0.5 * (f2 - f0);
      double v2 = f0 - 2.5 * f1 + 2 * f2 - 0.5 * f3;
      double v3 = 0.5 * (f3 - f0) + 1.5 * (f1 - f2);
      return f1 + t * (v1 + t * (v2 + t * v3));
   }
}
