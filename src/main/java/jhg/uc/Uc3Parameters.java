/*
 * Holds the instrument, scene, aberration and run settings for one simulation, each with a default
 * value, and builds the file paths the run reads and writes. load reads an XML options file
 * through Options, overwrites the matching fields, and takes the output directory and base name
 * from that file's own path. The aberration and yaw getters convert the stored units to radians,
 * and the file name methods join the directory with the base name and a suffix. Call load before
 * relying on any path, since until then the directory is "." and the base name is empty.
 */
package jhg.uc;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Fields keep their defaults unless load finds an option with the same name, so an XML file only
 * needs to list the values it changes.
 */
public class Uc3Parameters {
  // Instrument parameters
  private double wavelength = 0.55e-6;
  public double wavelength() {
    return wavelength;
  }

  private double opticsDiameter = 0.42;
  public double opticsDiameter() {
    return opticsDiameter;
  }
 
  private double obstructDiameter = 0.131;
  public double obstructDiameter() {
    return obstructDiameter;
  }
 
  private double rmsReadNoise = 0.001;
  public double rmsReadNoise() {
    return rmsReadNoise;
  }
 
  private double rmsMaxShotNoise = 0.004;
  public double rmsMaxShotNoise() {
    return rmsMaxShotNoise;
  }
  
  private double fullWellCapacity = 65000;
  public double fullWellCapacity() {
    return fullWellCapacity;
  }

  // Scene parameters
  private double randomNoise = 256;
  public double randomNoise() {
    return randomNoise;
  }

  private double signalMean = 27019;
  public double signalMean() {
    return signalMean;
  }

  private double darkCurrentMean = 180;
  public double darkCurrentMean() {
    return darkCurrentMean;
  }

  private double readNoiseStandardDeviation = 37;
  public double readNoiseStandardDeviation() {
    return readNoiseStandardDeviation;
  }

  private double digitisationNoiseStandardDeviation = 5;
  public double digitisationNoiseStandardDeviation() {
    return digitisationNoiseStandardDeviation;
  }

  private double orbitAltitude = 400000;
  public double orbitAltitude() {
    return orbitAltitude;
  }

  // Other parameters
  
  // Radial defocus
  private double peakDefocus = 0.0;  // in waves, returned in radians
  public double peakDefocus() {
    // The stored value is in waves and is multiplied by 2π, so 0.25 waves gives about 1.571
    // radians; the astigmatism, spherical and coma getters below use the same conversion.
    return peakDefocus * 2.0 *  Math.PI;
  }

  // Primary astigmatism
  private double peakXDefocus = 0.0; // in waves, returned in radians
  public double peakXDefocus() {
    return peakXDefocus * 2.0 * Math.PI;
  }
  private double peakYDefocus = 0.0; // in waves, returned in radians
  public double peakYDefocus() {
    return peakYDefocus * 2.0 * Math.PI;
  }
  // Primary spherical
  private double peakSphericalAberation = 0.0; // in waves, returned in radians
  public double peakSphericalAberation() {
    return peakSphericalAberation * 2.0 * Math.PI;
  }
  // Primary comas
  private double peakXComa = 0.0; // in waves, returned in radians
  public double peakXComa() {
    return peakXComa * 2.0 * Math.PI;
  }
  private double peakYComa = 0.0; // in waves, returned in radians
  public double peakYComa() {
    return peakYComa * 2.0 * Math.PI;
  }

  private double sceneScale = 0.125;
  public double sceneScale() {
    return sceneScale;
  }
 
  private double iFoVScale = 8;
  public double iFoVScale() {
    return iFoVScale;
  }

  private double exp = 0.5;
  public double exp() {
    return exp;
  }

  /**
   * The only numeric setting held as an int, so load reads it with getInt rather than getDouble.
   */
  private int subSample = 4;
  public int subSample() {
    return subSample;
  }
  
  // Yaw in turns, returned in radians
  private double yaw = 0.0;
  /**
   * A stored yaw of 0.5 turns gives π radians.
   */
  public double yaw() {
    return yaw * 2.0 * Math.PI;
  }

  // Some boolean flags
  private boolean comp = false;
  public boolean comp() {
    return comp;
  }

  private boolean nodet = false;
  public boolean nodet() {
    return nodet;
  }

  private boolean mtf = false;
  public boolean mtf() {
    return mtf;
  }

  private double inverseFilter = 0.0;
  public double inverseFilter() {
    return inverseFilter;
  }

  // Input file name
  private String inputFileName = null;
 
  public String inputFileName() {
    // Resolves the bare name against the XML file's directory, so options file /data/run1.xml with
    // inputFileName scene.tif gives /data/scene.tif; load rejects names with more than one path
    // component, so the result is always a sibling of the XML file.
    return Paths.get(directory, inputFileName).toString();
  }

  // Directory name
  private String directory = ".";

  // Filename base name
  private String fileNameBase = "";

  // Generate filenames
  
  public String getFileName(String fileName) {
    // Unlike the methods below, this joins the given name to the directory without adding the base
    // name.
    return Paths.get(directory, fileName).toString();
  }

  public String logFileName() {
    // Each output name is the base name plus a fixed suffix, so options file /data/run1.xml gives
    // /data/run1_log.txt.
    return Paths.get(directory, fileNameBase + "_log.txt").toString();
  }

  public String otfImageFileName() {
    return Paths.get(directory, fileNameBase + "_otf.tif").toString();
  }

  public String psfImageFileName() {
    return Paths.get(directory, fileNameBase + "_psf.tif").toString();
  }

  public String blurredImageFileName() {
    return Paths.get(directory, fileNameBase + "_blr.tif").toString();
  }

  public String subSampledImageFileName() {
    return Paths.get(directory, fileNameBase + "_ssb.tif").toString();
  }

  public String resizedImageFileName() {
    return Paths.get(directory, fileNameBase + "_rsz.tif").toString();
  }
  
  public String noisyImageFileName() {
    return Paths.get(directory, fileNameBase + "_gsn.tif").toString();
  }

  public String systemMTFImageFileName() {
    return Paths.get(directory, fileNameBase + "_smtf.tif").toString();
  }

  public String debugImageFileName(String desc) {
    // The caller's label goes between "_dbg_" and the extension, so desc "otf" gives
    // run1_dbg_otf.tif in the run directory.
    return Paths.get(directory, fileNameBase + "_dbg_" + desc + ".tif").toString();
  }

  public String imageFileName(String desc) {
    // Same pattern without the debug marker, so desc "final" gives run1_final.tif; the next method
    // gives the PNG form.
    return Paths.get(directory, fileNameBase + "_" + desc + ".tif").toString();
  }

  public String imageFileNamePng(String desc) {
    return Paths.get(directory, fileNameBase + "_" + desc + ".png").toString();
  }
  
  /**
   * Returns only the base name, with no directory or suffix.
   */
  public String testName() {
    return fileNameBase;
  }

  // Load option from xml
  public boolean load(String fileName) {
    
    // Generate and store output filename base name for this run
    // Output files will be saved in the same directory as the xml file

    Path path = Paths.get(fileName).toAbsolutePath();
    // Only the last dot is removed, so run.v2.xml gives base name run.v2, and a name with no dot
    // is kept whole.
    String name = path.getFileName().toString();
    int i = name.lastIndexOf('.');
    if (i < 0)
      fileNameBase = name;
    else
      fileNameBase = name.substring(0, i);
    // The path was made absolute first, so the output directory is a full path even when fileName
    // was relative.
    directory = path.getParent().toString();
 
    // Load the xml file into an options object
    Options options = new Options();
    // Receives the path exactly as the caller gave it, not the absolute form computed above.
    options.load(fileName);

    // Get the option names in the options object
    ArrayList<String> optionNames =  options.optionNames();

    // iterate over option names and extract each option
    for (String optionName : optionNames) {
      // Options are applied one at a time in the order optionNames returns them, so fields set
      // before a failing option keep their new values.
      try {
        // Each case label matches a field name; adding a parameter needs a field, a getter and a
        // case here, or the default branch will stop the run.
        switch (optionName) {
          case "wavelength":
            this.wavelength = options.getDouble("wavelength");
            break;
          case "opticsDiameter":
            this.opticsDiameter = options.getDouble("opticsDiameter");
            break;
          case "obstructDiameter":
            this.obstructDiameter = options.getDouble("obstructDiameter");
            break;
          case "rmsReadNoise":
            this.rmsReadNoise = options.getDouble("rmsReadNoise");
            break;
          case "rmsMaxShotNoise":
            this.rmsMaxShotNoise = options.getDouble("rmsMaxShotNoise");
            break;
          case "fullWellCapacity":
            this.fullWellCapacity = options.getDouble("fullWellCapacity");
            break;
          case "randomNoise":
            this.randomNoise = options.getDouble("randomNoise");
            break;
          case "signalMean":
            this.signalMean = options.getDouble("signalMean");
            break;
          case "darkCurrentMean":
            this.darkCurrentMean = options.getDouble("darkCurrentMean");
            break;
          case "readNoiseStandardDeviation":
            this.readNoiseStandardDeviation = options.getDouble("readNoiseStandardDeviation");
            break;
          case "digitisationNoiseStandardDeviation":
            this.digitisationNoiseStandardDeviation = options.getDouble("digitisationNoiseStandardDeviation");
            break;
          case "orbitAltitude":
            this.orbitAltitude = options.getDouble("orbitAltitude");
            break;
          case "peakDefocus":
            this.peakDefocus = options.getDouble("peakDefocus");
            break;
          case "peakXDefocus":
            this.peakXDefocus = options.getDouble("peakXDefocus");
            break;
          case "peakYDefocus":
            this.peakYDefocus = options.getDouble("peakYDefocus");
            break;
          case "peakSphericalAberation":
            this.peakSphericalAberation = options.getDouble("peakSphericalAberation");
            break;
          case "peakXComa":
            this.peakXComa = options.getDouble("peakXComa");
            break;
          case "peakYComa":
            this.peakYComa = options.getDouble("peakYComa");
            break;
          case "sceneScale":
            this.sceneScale = options.getDouble("sceneScale");
            break;
          case "iFoVScale":
            this.iFoVScale = options.getDouble("iFoVScale");
            break;
          case "exp":
            this.exp = options.getDouble("exp");
            break;
          case "subSample":
            // Stores the integer directly, with no range check.
            this.subSample = options.getInt("subSample");
            break;
          case "yaw":
            this.yaw = options.getDouble("yaw");
            break;
          case "comp":
            this.comp = options.getBoolean("comp");
            break;
          case "nodet":
            this.nodet = options.getBoolean("nodet");
            break;
          case "mtf":
            this.mtf = options.getBoolean("mtf");
            break;
          case "inverseFilter":
            this.inverseFilter = options.getDouble("inverseFilter");
            break;
          case "inputFileName":
            // Stored as given; the null and path checks after the loop validate it.
            this.inputFileName = options.getString("inputFileName");
            break;
          default:
            // Any name not listed stops the whole process with exit status 0, and because
            // System.exit does not return normally, the caller never receives this false.
            System.out.println("Unknown option \"" + optionName +  "\"");
            System.exit(0);
            return false;
        }
      } catch (IllegalArgumentException e) {
        // Any IllegalArgumentException thrown while reading a value also ends the process, naming
        // only the option that failed.
        System.out.println("Failed to load option \"" +  optionName + "\"");
        System.exit(0);
        return false;
      }
    }
    
    // Check input file name is in same directory as the xml file
    if (inputFileName == null) {
      System.out.println("No input file name given");
      System.exit(0);
      return false;
    }
    // scene.tif has one name component and passes, while sub/scene.tif or ../scene.tif have two
    // and are rejected.
    if (Paths.get(inputFileName).getNameCount() != 1) {
      System.out.println("Input file not in same directory as XML options file");
      System.exit(0);
      return false;
    }

    // Reached only when every option was recognised and read and the input name is a single
    // component in the options file's directory.
    return true;
  }
}
