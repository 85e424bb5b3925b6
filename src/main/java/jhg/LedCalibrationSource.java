/*
 * Compares, for each imager spectral band, the optical power one detector pixel receives when
 * viewing the Earth with the power it receives from each of several LEDs in a calibration source,
 * and prints the ratios. run drives the whole calculation. It turns albedo and band width into
 * Earth radiance, then into pixel power using aperture area, transmission and pixel solid angle.
 * It then calls loadRelativeSpectralPower, which fills the wavelength grid and the per-LED spectra
 * from CSV files. Each LED spectrum is scaled to its rated output, written to a CSV file, summed
 * within each band and reduced by the share of a hemisphere the pixel subtends. Band-indexed
 * arrays follow the order of bandName, and LED-indexed arrays follow the order of colour.
 */
package jhg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jhg.math.SplineInterpolation;

public class LedCalibrationSource {
  public static void main(final String args[]) {
    final LedCalibrationSource lcs = new LedCalibrationSource();
    lcs.run();
  }

  /**
   * The order of steps matters: loadRelativeSpectralPower must run before loadPhotopic, because it
   * sets the wavelength field that loadPhotopic and the later loops read.
   */
  public void run() {
    // Source
    double apertureArea = 0.25 * Math.PI * outerDiameter * outerDiameter; // m2
    System.out.println(String.format("Imager aperture %g m2", apertureArea));
    // Push-broom pixel = 7 um (PAN pixels are half size)
    // Video pixel = 6.4 um
    double pushBroomPixelSize = 7.0e-6;
    double videoPixelSize = 6.4e-6;
    double pushBroomFocalLength = 3.15;
    double videoFocalLength = 5.760;
    // Small-angle approximation: the solid angle a pixel sees is (pixel size / focal length)
    // squared, for example (7e-6 / 3.15)^2 ≈ 4.94e-12 sr; for video (6.4e-6 / 5.76)^2 ≈ 1.23e-12
    // sr.
    double solidAnglePushBroomPixelEarth = Math.pow(pushBroomPixelSize / pushBroomFocalLength, 2);
    double solidAnglePanPixelEarth = 0.5 * solidAnglePushBroomPixelEarth; // because pan pixels are half size
    double solidAngleVideoPixelEarth = Math.pow(videoPixelSize / videoFocalLength, 2);
    System.out.println(String.format("PAN           %g sr", solidAnglePanPixelEarth));
    System.out.println(String.format("Multispectral %g sr", solidAnglePushBroomPixelEarth));
    System.out.println(String.format("Video         %g sr", solidAngleVideoPixelEarth));
    // Entry order must match bandName: index 0 is PAN, 1 to 6 are the push-broom bands and 7 to 9
    // are the video bands.
    double pixelSolidAngle[] = new double[] { solidAnglePanPixelEarth, solidAnglePushBroomPixelEarth,
        solidAnglePushBroomPixelEarth, solidAnglePushBroomPixelEarth, solidAnglePushBroomPixelEarth,
        solidAnglePushBroomPixelEarth, solidAnglePushBroomPixelEarth, solidAngleVideoPixelEarth,
        solidAngleVideoPixelEarth, solidAngleVideoPixelEarth, };
    // Radiance W sr〖-1 m〗^(-2)
    double earthRadiance[] = new double[bandCount];
    for (int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      // Radiance is albedo times band width in nanometres, for example PAN gives 0.035 * (800 -
      // 450) = 12.25.
      earthRadiance[bandIndex] = albedo[bandIndex] * (bandMax[bandIndex] - bandMin[bandIndex]);
    }
    System.out.println("Earth radiance for each spectral band");
    for (int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      System.out.println(String.format("%-19s %g W sr-1 m-2", bandName[bandIndex], earthRadiance[bandIndex]));
    }
    // Used below to spread each LED's band power evenly over 2π sr, so that a pixel receives only
    // its own solid angle's share.
    double solidAngleHemisphere = 2 * Math.PI;
    // Calculate power received by pixel when imaging Earth
    double designPower[] = new double[bandCount];
    for (int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      // Pixel power is radiance × optics transmission × aperture area × pixel solid angle.
      designPower[bandIndex] = earthRadiance[bandIndex] * transmission[bandIndex] * apertureArea
          * pixelSolidAngle[bandIndex];
    }
    System.out.println("Power at each pixel for each spectral band when imaging the earth");
    for (int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      System.out.println(String.format("%-19s %g W", bandName[bandIndex], designPower[bandIndex]));
    }
    // Use relativeSpectralPower to set LED outputs to give the required total power output.
    loadRelativeSpectralPower();
    double photopic[] = loadPhotopic(wavelength);
    double spectralPower[][] = new double[ledCount][wavelength.length];
    for (int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
      boolean usePhotopic = isPhotopic[ledIndex];
      double rsp[] = relativeSpectralPower[ledIndex];
      double sum = 0;
      // Photopic LEDs weight each 1 nm sample by 683.002 lm/W times the peak-normalised eye
      // response, so their power entry acts as luminous flux; the others sum the raw spectrum, so
      // their entry acts as radiant power.
      for (int wavelengthIndex = 0; wavelengthIndex < wavelength.length; wavelengthIndex++) {
        sum += (usePhotopic ? 683.002 * photopic[wavelengthIndex] * rsp[wavelengthIndex] : rsp[wavelengthIndex]);
      }
      for (int wavelengthIndex = 0; wavelengthIndex < wavelength.length; wavelengthIndex++) {
        // After this scaling, the (weighted) sum of each LED's samples equals power[ledIndex], for
        // example 0.8 for Deep red; a spectrum summing to zero would give NaN or infinite values.
        spectralPower[ledIndex][wavelengthIndex] = rsp[wavelengthIndex] * power[ledIndex] / sum;
      }
    }
    // Save the spectral power of the LEDs
    try (BufferedWriter bw = new BufferedWriter(new FileWriter(path + "LedEnginSpectralPower.csv"))) {
      for (int i = 0; i < wavelength.length; i++) {
        bw.write(String.format("%g", wavelength[i]));
        for (int j = 0; j < ledCount; j++) {
          bw.write(String.format(",%g", spectralPower[j][i]));
        }
        bw.write("\n");
      }
    } catch (IOException e) {
      System.out.println(e.getMessage());
      System.exit(0);
    }
    double ledPower[][] = new double[bandCount][ledCount];
    for (int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      for (int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
        for (int wavelengthIndex = 0; wavelengthIndex < wavelength.length; wavelengthIndex++) {
          double w = wavelength[wavelengthIndex];
          // Band limits are inclusive and the grid step is 1 nm, so this sum approximates the band
          // integral; PAN spans the other bands, so the same LED power is counted in several rows.
          if (w >= bandMin[bandIndex] && w <= bandMax[bandIndex]) {
            ledPower[bandIndex][ledIndex] += spectralPower[ledIndex][wavelengthIndex];
          }
        }
      }
    }
    System.out.println("LED power output in each imager spectral band. (W)");
    // Tables use a quoted label padded to 19 characters followed by comma-separated values, so
    // they can be pasted as CSV.
    System.out.print(String.format("\"%-19s\"", " "));
    for (int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
      System.out.print(String.format(",\"%s\"", colour[ledIndex]));
    }
    System.out.println();
    for (int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      System.out.print(String.format("\"%-19s\"", bandName[bandIndex]));
      for (int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
        System.out.print(String.format(",%g", ledPower[bandIndex][ledIndex]));
      }
      System.out.println();
    }
    // Calibration source.
    // Calibration source push-broom pixel is 0.9m from imager aperture
    // Calibration source video pixel is 1.815m from imager aperture
    double sourceDistancePushBroom = 0.9;
    double sourceDistanceVideo = 1.815;
    // Same small-angle rule as for the Earth view, with the source distance in place of the focal
    // length: (7e-6 / 0.9)^2 ≈ 6.05e-11 sr, and for video (6.4e-6 / 1.815)^2 ≈ 1.24e-11 sr.
    double solidAnglePushBroomPixelSource = Math.pow(pushBroomPixelSize / sourceDistancePushBroom, 2);
    // because pan pixels are half size
    double solidAnglePanPixelSource = 0.5 * solidAnglePushBroomPixelSource;
    double solidAngleVideoPixelSource = Math.pow(videoPixelSize / sourceDistanceVideo, 2);
    double pixelSolidAngleSource[] = new double[] { solidAnglePanPixelSource, solidAnglePushBroomPixelSource,
        solidAnglePushBroomPixelSource, solidAnglePushBroomPixelSource, solidAnglePushBroomPixelSource,
        solidAnglePushBroomPixelSource, solidAnglePushBroomPixelSource, solidAngleVideoPixelSource,
        solidAngleVideoPixelSource, solidAngleVideoPixelSource, };
    // Calculate power received by pixel from calibration source.
    double[][] calibrationPower = new double[bandCount][ledCount];
    for (int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      // Share of the hemisphere that falls on the pixel, for example about 6.05e-11 / 6.283 ≈
      // 9.6e-12 for a push-broom band.
      final double f = pixelSolidAngleSource[bandIndex] / solidAngleHemisphere;
      for (int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
        calibrationPower[bandIndex][ledIndex] = ledPower[bandIndex][ledIndex] * f;
      }
    }
    System.out.println("Power received by a pixel from an LED. (W)");
    System.out.print(String.format("\"%-19s\"", " "));
    for (int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
      System.out.print(String.format(",\"%s\"", colour[ledIndex]));
    }
    System.out.println();
    for (int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      System.out.print(String.format("\"%-19s\"", bandName[bandIndex]));
      for (int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
        System.out.print(String.format(",%g", calibrationPower[bandIndex][ledIndex]));
      }
      System.out.println();
    }
    // Print ratios
    double powerRatio[][] = new double[bandCount][ledCount];
    for (int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      for (int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
        // A ratio of 1 means this LED alone delivers the Earth-view power in that band; larger
        // values mean it gives more.
        powerRatio[bandIndex][ledIndex] = calibrationPower[bandIndex][ledIndex] / designPower[bandIndex];
      }
    }
    System.out.println("Ratio of power received by a pixel from calibration source to desired power.");
    System.out.print(String.format("\"%-19s\"", " "));
    for (int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
      System.out.print(String.format(",\"%s\"", colour[ledIndex]));
    }
    System.out.println();
    for (int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      System.out.print(String.format("\"%-19s\"", bandName[bandIndex]));
      for (int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
        System.out.print(String.format(",%g", powerRatio[bandIndex][ledIndex]));
      }
      System.out.println();
    }
  }

  /**
   * Reads a two-column CSV of any length and spline-interpolates it onto the given grid. Grid
   * points outside the first-to-last CSV wavelength become 0, and negative interpolated values are
   * clamped to 0. Range ends are taken from the first and last rows, so rows are expected in
   * ascending wavelength order. A line that does not parse as two numbers throws an unchecked
   * exception rather than exiting.
   */
  private double[] load(final String fileName, final double[] wavelength) {
    double csvWavelength[] = null;
    double csvValue[] = null;
    try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
      List<Double> xList = new ArrayList<>();
      List<Double> yList = new ArrayList<>();
      String line = null;
      int n = 0;
      while ((line = br.readLine()) != null) {
        String[] s = line.split(",");
        double x = Double.parseDouble(s[0]);
        double y = Double.parseDouble(s[1]);
        xList.add(x);
        yList.add(y);
        n++;
      }
      csvWavelength = new double[n];
      csvValue = new double[n];
      for (int i = 0; i < n; i++) {
        csvWavelength[i] = xList.get(i);
        csvValue[i] = yList.get(i);
      }
    } catch (IOException e) {
      System.out.println(e.getMessage());
      System.exit(0);
    }
    SplineInterpolation si = new SplineInterpolation(csvWavelength, csvValue);
    double minWaveLength = csvWavelength[0];
    double maxWaveLength = csvWavelength[csvWavelength.length - 1];
    double[] result = new double[wavelength.length];
    for (int i = 0; i < wavelength.length; i++) {
      double w = wavelength[i];
      result[i] = (w >= minWaveLength && w <= maxWaveLength) ? Math.max(0, si.interpolate(wavelength[i])) : 0;
    }
    return result;
  }

  /**
   * Normalises the eye response so its peak is 1, which makes 683.002 in run the efficacy at that
   * peak.
   */
  private double[] loadPhotopic(final double wavelength[]) {
    String inPhotopic = "U://Urthecast//LEDs//Photopic2.csv";
    double photopic[] = load(inPhotopic, wavelength);
    scale(photopic, 1 / max(photopic));
    return photopic;
  }

  /**
   * Starts from Double.MIN_VALUE, the smallest positive double, so an empty or all-zero array
   * returns that tiny value rather than zero.
   */
  private double max(double values[]) {
    double maxValue = Double.MIN_VALUE;
    for (int i = 0; i < values.length; i++) {
      maxValue = Math.max(values[i], maxValue);
    }
    return maxValue;
  }

  /**
   * Scales the array in place; no copy is made.
   */
  private void scale(double values[], double scale) {
    for (int i = 0; i < values.length; i++) {
      values[i] *= scale;
    }
  }

  /**
   * Strict reader for the 1 nm grid: line i must start with the integer equal to wavelength[i]
   * (400, 401, ...), otherwise the program prints a message and exits. A short file also exits,
   * lines beyond the grid are ignored, and negative values are clamped to 0. The wavelength field
   * must already be set.
   */
  public double[] load(final String fileName) {
    double result[] = new double[wavelength.length];
    try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
      for (int i = 0; i < result.length; i++) {
        String line = br.readLine();
        if (line == null) {
          System.out.println("Unexpected end of file in: " + fileName);
          System.exit(0);
        }
        String[] s = line.split(",");
        int w = Integer.parseInt(s[0]);
        if (w != wavelength[i]) {
          System.out.println("Bad wavelengthe in: " + fileName);
          System.exit(0);
        }
        double v = Double.parseDouble(s[1]);
        result[i] = Math.max(0, v);
      }
    } catch (IOException e) {
      System.out.println(e.getMessage());
      System.exit(0);
    }
    return result;
  }

  public void loadRelativeSpectralPower() {
    // 1000 - 400 + 1 = 601 points, one per nanometre, with both ends included.
    wavelength = new double[maxWavelength - minWavelength + 1];
    for (int wavelengthIndex = 0; wavelengthIndex < wavelength.length; wavelengthIndex++) {
      wavelength[wavelengthIndex] = minWavelength + wavelengthIndex;
    }
    relativeSpectralPower = new double[ledCount][wavelength.length];
    for (int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
      relativeSpectralPower[ledIndex] = load(path + fileName[ledIndex]);
    }
  }

  /**
   * Ends with a separator because the file names are appended directly.
   */
  public static final String path = "U:\\Urthecast\\LEDs\\";
  // @formatter:off
  private static final String colour[] = new String[] { 
    "Blue", 
    "Green", 
    "Amber", 
    "Red", 
    "Deep red", 
    "Far red", 
    "NIR" 
  };
  /**
   * Parallel to colour: entry i is the spectrum file for LED i.
   */
  private static final String fileName[] = new String[] {
    "LZ1-00B202 Blue.csv",
    "LZ1-00G102 Green.csv",
    "LZ1-00A102 Amber.csv",
    "LZ1-00R102 Red.csv",
    "LZ1-00R202 Deep Red.csv",
    "LZ1-00R302 Far Red.csv",
    "LZ1-00R402 NIR.csv",
  };
  /**
   * Rated output per LED, read as lumens for photopic LEDs and as watts for the others (see the
   * sum in run).
   */
  private static final double power[] = new double[] { 
    50,         // Blue
    200,        // Green 
    115,        // Amber
    160,        // Red
    .800,       // Deep red
    .705,       // Far red 
    1.000 };    // NIR 
  /**
   * Chooses which normalisation run applies to each LED, in colour order.
   */
  private static final boolean isPhotopic[] = new boolean[] { 
    true,       // Blue
    true,       // Green 
    true,       // Amber
    true,       // Red
    false,      // Deep red
    false,      // Far red 
    false }; 
  /**
   * Indexed [LED][grid wavelength] and filled by loadRelativeSpectralPower.
   */
  private double[][] relativeSpectralPower;
  private double wavelength[];
  private int minWavelength = 400;
  private int maxWavelength = 1000;
  /**
   * Optics transmission per band, in bandName order.
   */
  private static double transmission[] = new double[] { 
      0.524355259, 
      0.505856769, 
      0.540074666, 
      0.542258146,
      0.546168073, 
      0.548486437, 
      0.55418169, 
      0.401018890, 
      0.448644010, 
      0.451691441 };
  private static final String[] bandName = new String[] { 
    "Push-broom PAN", 
    "Push-broom blue",
    "Push-broom green", 
    "Push-broom yellow", 
    "Push-broom red", 
    "Push-broom red edge", 
    "Push-broom NIR", 
    "Video blue", 
    "Video green", 
    "Video red", 
  };
  // Radiance band min max nanometres
  private static final double[] bandMin = new double[] { 
    450,        // Pan
    450, 510, 580,      // Blue green yellow
    630, 700, 770,      // red red-edge NIR
    450, 530, 600 };    // Video 
  /**
   * Upper band edges in nanometres, paired by index with bandMin; both limits are compared
   * inclusively against the grid.
   */
  private static final double[] bandMax = new double[] { 
    800,        // Pan
    510, 580, 630,      // Blue green yellow
    690, 745, 895,      // Red, red-edge, NIR
    510, 590, 680 };    // Video
  // Referance Earth albedo
  private static final double[] albedo = new double[] { 
    .035, 
    .040, .030, .026, 
    .022, .019, .014, 
    .040, .030, .022 };
  // @formatter:on
  private static final int ledCount = colour.length;

  /**
   * Derived from bandName, so every band-indexed array must have this many entries, or the loops
   * in run will go out of bounds.
   */
  private static final int bandCount = bandName.length;

  /**
   * Outer aperture diameter in metres, read by run for the collecting area.
   */
  double outerDiameter = 562.50e-3; // m
}
