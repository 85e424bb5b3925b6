/*
 * Models a proposed LED calibration source against the imager's view of Earth and prints the
 * results as tables. run first works out, for each imager band, the power one pixel receives from
 * Earth through the optics. It then scales each LED's relative spectrum from its data file to the
 * LED's rated output, sums that within each band, and converts it to the power reaching a pixel
 * from the source. The last table divides the two, showing for each band and LED how the
 * calibration light compares with the Earth scene. All spectra share a 1 nm grid that
 * loadRelativeSpectralPower builds; it must run before loadPhotopic or either load, since they
 * read the wavelength field.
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

/**
 * Estimate output power of proposed LEDEngin light source to generate
 * calibration light for imaging via the calibration hole.
 * 
 * LED power and etendue is hard to equate to radiance on Earth. Use ratio of
 * power on pixel per spectral band from each LED to power from imaging Earth
 * to figure out how to balance power from LEDs.
 */
public class LedCalibrationSource2 {
  /**
   * Base directory with a trailing separator; LED file names and the output CSV name are appended
   * to it directly.
   */
  public static final String path = "U:\\Project\\LEDs\\";
  /**
   * Ten imager bands; bandMin, bandMax, albedo and transmission are parallel arrays indexed the
   * same way, with push-broom bands at 0 to 6 and video bands at 7 to 9.
   */
  private static final String[] bandName = {"Push-broom PAN",
                                            "Push-broom blue",
                                            "Push-broom green",
                                            "Push-broom yellow",
                                            "Push-broom red",
                                            "Push-broom red edge",
                                            "Push-broom NIR",
                                            "Video blue",
                                            "Video green",
                                            "Video red"};
  private static final int bandCount = bandName.length;
  /**
   * Band edges in nanometres, both inclusive when LED power is summed over the 1 nm grid, so 450
   * to 510 covers 61 samples.
   */
  private static final double[] bandMin = { 450,
                                            450,
                                            510,
                                            580,
                                            630,
                                            700,
                                            770,
                                            450,
                                            530,
                                            600};
  private static final double[] bandMax = { 800,
                                            510,
                                            580,
                                            630,
                                            690,
                                            745,
                                            895,
                                            510,
                                            590,
                                            680};
  /**
   * Multiplied by band width in nm to give the radiance printed in W sr-1 m-2, so each entry acts
   * as a per-nanometre radiance for its band.
   */
  private static final double[] albedo = {0.035,
                                          0.040,
                                          0.030,
                                          0.026,
                                          0.022,
                                          0.019,
                                          0.014,
                                          0.040,
                                          0.030,
                                          0.022};
  
  /**
   * Seven LEDs; fileName, power and isPhotopic are parallel to this array and must keep its order
   * and length.
   */
  private static final String[] colour = {"Blue",
                                          "Green",
                                          "Amber",
                                          "Red",
                                          "Deep red",
                                          "Far red",
                                          "NIR"};
  private static final int ledCount = colour.length;
  private static final String[] fileName = {"LZ1-00B202 Blue.csv",
                                            "LZ1-00G102 Green.csv",
                                            "LZ1-00A102 Amber.csv",
                                            "LZ1-00R102 Red.csv",
                                            "LZ1-00R202 Deep Red.csv",
                                            "LZ1-00R302 Far Red.csv",
                                            "LZ1-00R402 NIR.csv"};
  /**
   * Rated output per LED. For entries flagged in isPhotopic it is matched against a
   * luminous-efficacy-weighted sum, so it is read as luminous flux in lumens; for the others it is
   * read as radiant power in watts.
   */
  private static final double[] power = {50,
                                         200,
                                         115,
                                         160,
                                           0.800,
                                           0.705,
                                           1};
  private static final boolean[] isPhotopic = new boolean[] {true,true,true,true,false,false,false};
  
  /**
   * In metres, since run prints the area derived from it in m2.
   */
  double outerDiameter = 0.5625;  // Aperture outer diameter
  
  /**
   * Optical transmission per band in bandName order: seven push-broom values, then three video
   * values.
   */
  private static double[] transmission = new double[] {
      0.524355259,
      0.505856769,
      0.540074666,
      0.542258146,
      0.546168073,
      0.548486437,
      0.554181690,
      
      0.401018900,
      0.448644010,
      0.451691441};
  /**
   * Inclusive limits of the 1 nm sample grid, giving 601 samples from 400 to 1000.
   */
  private int minWavelength = 400, maxWavelength = 1000; // nm
  /**
   * Filled by loadRelativeSpectralPower and null until then.
   */
  private double[] wavelength;
  private double[][] relativeSpectralPower;
  
  public static void main(String[] args) {
    LedCalibrationSource2 lcs = new LedCalibrationSource2();
    lcs.run();
  }
  
  public void run() {
    // Full disc area; a diameter of 0.5625 m gives about 0.2485 m2.
    double apertureArea = Math.PI / 4 * outerDiameter * outerDiameter;
    System.out.println(String.format("Imager aperture %g m2", apertureArea));
    double pushBroomPixelSize = 7.0e-6;
    double videoPixelSize = 6.4e-6;
    double pushBroomFocalLength = 3.15;
    double videoFocalLength = 5.76;
    
    // Small-angle solid angle of one pixel footprint: (7.0e-6 / 3.15) squared is about 4.94e-12
    // sr.
    double solidAnglePushBroomPixelEarth = Math.pow(pushBroomPixelSize / pushBroomFocalLength, 2);
    double solidAnglePanPixelEarth = 0.5 * solidAnglePushBroomPixelEarth;
    double solidAngleVideoPixelEarth = Math.pow(videoPixelSize / videoFocalLength, 2);
    System.out.println(String.format("PAN           %g sr", solidAnglePanPixelEarth));
    System.out.println(String.format("Multispectral %g sr", solidAnglePushBroomPixelEarth));
    System.out.println(String.format("Video         %g sr", solidAngleVideoPixelEarth));
      
    // Maps each band to the solid angle of its detector, in bandName order.
    double[] pixelSolidAngle = {solidAnglePanPixelEarth,
                                 solidAnglePushBroomPixelEarth,
                                 solidAnglePushBroomPixelEarth,
                                 solidAnglePushBroomPixelEarth,
                                 solidAnglePushBroomPixelEarth,
                                 solidAnglePushBroomPixelEarth,
                                 solidAnglePushBroomPixelEarth,
                                 solidAngleVideoPixelEarth,
                                 solidAngleVideoPixelEarth,
                                 solidAngleVideoPixelEarth};
      
    double[] earthRadiance = new double[bandCount];
    for(int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      // Push-broom blue, for example, gives 0.040 * (510 - 450) = 2.4 W sr-1 m-2.
      earthRadiance[bandIndex] = albedo[bandIndex] * (bandMax[bandIndex] - bandMin[bandIndex]);
    }
    System.out.println("Earth radiance for each spectral band");
    for(int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      System.out.println(String.format("%-19s %g W sr-1 m-2", bandName[bandIndex], earthRadiance[bandIndex]));
    }

    // Push-broom blue works out to 2.4 * 0.5059 * 0.2485 * 4.94e-12, about 1.49e-12 W per pixel.
    double[] designPower = new double[bandCount];
    for(int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      // Radiance at entrance pupil for each band
      // Transmission for each band
      // Area of entrance pupil
      // Solid angle of pixel
      designPower[bandIndex] = earthRadiance[bandIndex] * transmission[bandIndex] *
                               apertureArea * pixelSolidAngle[bandIndex];
    }
    System.out.println("Power at each pixel for each spectral band when imaging the earth");
    for(int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      System.out.println(String.format("%-19s %g W", bandName[bandIndex], designPower[bandIndex]));
    }

    // Must come before loadPhotopic, which takes the wavelength grid that this call creates.
    loadRelativeSpectralPower();

    double[] photopic = loadPhotopic(wavelength);
    double[][] spectralPower = new double[ledCount][wavelength.length];
    for(int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
      boolean usePhotopic = isPhotopic[ledIndex];
      double[] rsp = relativeSpectralPower[ledIndex];
      //---------------------------------------------------------------
      // Calculate integral of power over wavelength of relative
      // power spectrum.
      //---------------------------------------------------------------
      double sum = 0;
      for(int wavelengthIndex = 0; wavelengthIndex < wavelength.length; wavelengthIndex++) {
        // Photopic LEDs are weighted by 683.002 lm/W times the normalised luminosity curve, so the
        // sum is lumens per unit of relative spectrum. Other LEDs are summed unweighted. With 1 nm
        // spacing, the plain sum equals the integral.
        double integrand = (usePhotopic) ? 683.002 * photopic[wavelengthIndex] * rsp[wavelengthIndex] : rsp[wavelengthIndex];
        sum += integrand;
      }
      //---------------------------------------------------------------
      // Scale spectral power of LED to match measured power.
      //---------------------------------------------------------------
      for(int wavelengthIndex = 0; wavelengthIndex < wavelength.length; wavelengthIndex++) {
        // Each sample becomes watts per nanometre. A non-photopic LED's samples sum to its rated
        // watts, and a photopic LED's weighted samples sum to its rated lumens. A flat spectrum of
        // 1 over 10 samples rated 1 W gives 0.1 per sample; an all-zero spectrum gives NaN.
        spectralPower[ledIndex][wavelengthIndex] = rsp[wavelengthIndex] * power[ledIndex] / sum;
      }
    }

    // One row per wavelength, with the wavelength first and then one column per LED in colour
    // order; no header row is written.
    try(BufferedWriter bw = new BufferedWriter(new FileWriter(path + "LedEnginSpectralPower.csv"))) {
      for(int i = 0; i < wavelength.length; i++) {
        bw.write(String.format("%g", wavelength[i]));
        for(int j = 0; j < ledCount; j++) {
          bw.write(String.format(",%g", spectralPower[j][i]));
        }
        bw.write("\n");
      }
    }
    catch(IOException e) {
      // A write failure prints the message and stops the program.
      System.out.println(e.getMessage());
      System.exit(0);
    }

    // Sums each LED's 1 nm samples between the band's inclusive edges. The PAN range of 450 to 800
    // overlaps the colour bands, so the same LED power is counted in PAN and in a colour band.
    double[][] ledPower = new double[bandCount][ledCount];
    for(int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      for(int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
        for(int wavelengthIndex = 0; wavelengthIndex < wavelength.length; wavelengthIndex++) {
          double w = wavelength[wavelengthIndex];
          if(w >= bandMin[bandIndex] && w <= bandMax[bandIndex]) { // TODO Don't consider transmission here
            ledPower[bandIndex][ledIndex] += spectralPower[ledIndex][wavelengthIndex];
          }
        }
      }
    }
    System.out.println("LED power output in each imager spectral band. (W)");
    // A blank quoted cell, then quoted LED names, so the printed table reads as CSV.
    System.out.print(String.format("\"%-19s\"", " "));
    for(int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
      System.out.print(String.format(",\"%s\"", colour[ledIndex]));
    }
    System.out.println();
    for(int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      System.out.print(String.format("\"%-19s\"", bandName[bandIndex]));
      for(int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
        System.out.print(String.format(",%g", ledPower[bandIndex][ledIndex]));
      }
      System.out.println();
    }
    
    // In metres, like the pixel size. A pixel seen from the source spans (7.0e-6 / 0.9) squared,
    // about 6.05e-11 sr.
    double sourceDistancePushBroom = 0.9;
    double solidAnglePushBroomPixelSource = Math.pow(pushBroomPixelSize / sourceDistancePushBroom, 2);
    double solidAnglePanPixelSource = 0.5 * solidAnglePushBroomPixelSource;
    // The video pixel is taken as a quarter of the push-broom value here, not derived from
    // videoPixelSize.
    double solidAngleVideoPixelSource = 0.25 * solidAnglePushBroomPixelSource;
    System.out.println(String.format("PAN           %g sr", solidAnglePanPixelSource));
    System.out.println(String.format("Multispectral %g sr", solidAnglePushBroomPixelSource));
    System.out.println(String.format("Video         %g sr", solidAngleVideoPixelSource));
    
    double[] pixelSolidAngleSource = {solidAnglePanPixelSource,
                                      solidAnglePushBroomPixelSource,
                                      solidAnglePushBroomPixelSource,
                                      solidAnglePushBroomPixelSource,
                                      solidAnglePushBroomPixelSource,
                                      solidAnglePushBroomPixelSource,
                                      solidAnglePushBroomPixelSource,
                                      solidAngleVideoPixelSource,
                                      solidAngleVideoPixelSource,
                                      solidAngleVideoPixelSource};

    // Treats each LED as a Lambertian emitter, whose total power is pi times its on-axis
    // intensity, so dividing by pi sr gives W/sr toward the pixel.
    double solidAngleHemisphere = Math.PI;
    double[][] calibrationPower = new double[bandCount][ledCount];
    for(int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      // For a multispectral band, 0.9 * 6.05e-11 / pi is about 1.73e-11 of the LED's band power
      // reaching one pixel.
      double f = 0.9 * pixelSolidAngleSource[bandIndex] / solidAngleHemisphere;  // power scaling factor
      for(int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
        calibrationPower[bandIndex][ledIndex] = ledPower[bandIndex][ledIndex] * f;
      }
    }
    System.out.println("Power received by a pixel from an LED. (W)");
    System.out.print(String.format("\"%-19s\"", " "));
    for(int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
      System.out.print(String.format(",\"%s\"", colour[ledIndex]));
    }
    System.out.println();
    for(int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      System.out.print(String.format("\"%-19s\"", bandName[bandIndex]));
      for(int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
        System.out.print(String.format(",%g", calibrationPower[bandIndex][ledIndex]));
      }
      System.out.println();
    }

    // A ratio above 1 means the LED alone delivers more in that band than the Earth scene does.
    // designPower is a product of positive constants for every band, so the division is defined.
    double[][] powerRatio = new double[bandCount][ledCount];
    for(int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      for(int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
        powerRatio[bandIndex][ledIndex] = calibrationPower[bandIndex][ledIndex] / designPower[bandIndex];
      }
    }
    System.out.println("Ratio of power received by a pixel from calibration source to desired power.");
    System.out.print(String.format("\"%-19s\"", " "));
    for(int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
      System.out.print(String.format(",\"%s\"", colour[ledIndex]));
    }
    System.out.println();
    for(int bandIndex = 0; bandIndex < bandCount; bandIndex++) {
      System.out.print(String.format("\"%-19s\"", bandName[bandIndex]));
      for(int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
        System.out.print(String.format(",%g", powerRatio[bandIndex][ledIndex]));
      }
      System.out.println();
    }
  }
  
  /**
   * Reads x,y pairs, fits a spline through them in file order and samples it on the given grid,
   * taking the first and last x as the valid range. Every line must hold two numbers, so a header
   * line throws NumberFormatException.
   */
  private double[] load(String fileName, double[] wavelength) {
    double[] csvWavelength = null, csvValue = null;
    try(BufferedReader br = new BufferedReader(new FileReader(fileName))) {
      List<Double> xList = new ArrayList<Double>();
      List<Double> yList = new ArrayList<Double>();
      String line = null;
      int n = 0;
      while((line = br.readLine()) != null) {
        String[] s = line.split(",");
        double x = Double.parseDouble(s[0]);
        double y = Double.parseDouble(s[1]);
        xList.add(x);
        yList.add(y);
        n++;
      }
      csvWavelength = new double[n];
      csvValue = new double[n];
      for(int i = 0; i < n; i++) {
        csvWavelength[i] = xList.get(i);
        csvValue[i] = yList.get(i);
      }
    }
    catch(IOException e) {
      System.out.println(e.getMessage());
      System.exit(0);
    }
    // Values are clamped at zero in case the spline goes negative between points; grid points
    // outside the file's range get 0.
    SplineInterpolation si = new SplineInterpolation(csvWavelength, csvValue);
    double minWaveLength = csvWavelength[0];
    double maxWaveLength = csvWavelength[csvWavelength.length-1];
    double[] result = new double[wavelength.length];
    for(int i = 0; i < wavelength.length; i++) {
      double w = wavelength[i];
      if(w >= minWaveLength && w <= maxWaveLength) {
        result[i] = Math.max(0, si.interpolate(wavelength[i]));
      }
      else {
        result[i] = 0;  // TODO Do we want 0 or extrapolation?
      }
    }
    return result;
  }
  
  private double[] loadPhotopic(double[] wavelength) {
    // Built separately from path, so changing path does not move this file.
    String inPhotopic = "U://Project//LEDs//Photopic2.csv";
    double[] photopic = load(inPhotopic, wavelength);
    // Dividing by the peak makes the curve top out at 1, which the 683.002 factor in run relies
    // on.
    scale(photopic, 1.0 / max(photopic));  // Normalise
    return photopic;
  }

  /**
   * Starts at Double.MIN_VALUE, the smallest positive double and not the most negative one, so the
   * result is never below it. The clamped curves passed here are non-negative, so for them it
   * returns the true peak whenever any sample is positive.
   */
  private double max(double[] values) {
    double maxValue = Double.MIN_VALUE;
    for(int i = 0; i < values.length; i++) {
      maxValue = Math.max(values[i], maxValue);
    }
    return maxValue;
  }
  
  /**
   * Multiplies in place, so the caller's array is changed.
   */
  private void scale(double[] values, double scale) {
    for(int i = 0; i < values.length; i++) {
      values[i] *= scale;
    }
  }
  
  /**
   * Reads one line per grid point, in order; the first column must equal that grid wavelength. The
   * file must therefore start at minWavelength in 1 nm steps and have at least as many lines as
   * the grid; extra lines are ignored. Negative values are clamped to 0. A short file or a
   * mismatched wavelength prints a message and stops the program.
   */
  public double[] load(String fileName) {
    double[] result = new double[wavelength.length];
    try(BufferedReader br = new BufferedReader(new FileReader(fileName))) {
      for(int i = 0; i < result.length; i++) {
        String line = br.readLine();
        if(line == null) {
          System.out.println("Unexpected end of file in: " + fileName);
          System.exit(0);
        }
        String[] s = line.split(",");
        // parseInt rejects a decimal wavelength such as "400.0" with a NumberFormatException.
        int w = Integer.parseInt(s[0]);      
        if(w != wavelength[i]) {
          System.out.println("Bad wavelengthe in: " + fileName);
          System.exit(0);
        }
        double v = Double.parseDouble(s[1]);
        result[i] = Math.max(0, v);
      }
    }
    catch(IOException e) {
      System.out.println(e.getMessage());
      System.exit(0);
    }
    return result;
  }
  
  public void loadRelativeSpectralPower() {
    // 1000 - 400 + 1 = 601 samples, one per nanometre, with both ends included.
    wavelength = new double[maxWavelength - minWavelength + 1];
    for(int wavelengthIndex = 0; wavelengthIndex < wavelength.length; wavelengthIndex++) {
      wavelength[wavelengthIndex] = minWavelength + wavelengthIndex;
    }
    
    relativeSpectralPower = new double[ledCount][wavelength.length];
    for(int ledIndex = 0; ledIndex < ledCount; ledIndex++) {
      // Each LED file is checked against the grid just built, so the grid must be built first.
      relativeSpectralPower[ledIndex] = load(path + fileName[ledIndex]);
    }
  }
}
