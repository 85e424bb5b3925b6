/*
 * Holds the settings for an optical imaging simulation: the optics and obstruction diameters,
 * wavelength, detector noise and well capacity, orbit altitude, aberration terms, scaling and
 * sampling factors, and three boolean flags, each with a default. load overwrites these defaults
 * from an options file. It also records that file's directory and base name, which every output
 * and input path is built from. Call load before using the file-name getters, since directory and
 * fileNameBase keep placeholder values until then.
 */
package uc;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

public class Uc3Parameters {
	private double wavelength = 0.55e-6;
	public double wavelength() {return wavelength;}
	
	private double opticsDiameter = 0.42;
	public double opticsDiameter() {return opticsDiameter;}
	
	private double obstructDiameter = 0.131;
	public double obstructDiameter() {return obstructDiameter;}
	
	private double rmsReadNoise = 1.0e-3;
	public double rmsReadNoise() {return rmsReadNoise;}
	
	private double rmsMaxShotNoise = 4.0e-3;
	public double rmsMaxShotNoise() {return rmsMaxShotNoise;}
	
	private double fullWellCapacity = 65000.0;
	public double fullWellCapacity() {return fullWellCapacity;}
	
	private double randomNoise = 30.0;
	public double randomNoise() {return randomNoise;}
	
	private double orbitAltitude = 400.0e3;
	public double orbitAltitude() {return orbitAltitude;}
	
	private double peakDefocus = 0.0;
	/**
	 * The stored value is multiplied by 2π on read, so 0.25 comes back as about 1.571. The other
	 * peak aberration getters and yaw scale their values the same way.
	 */
	public double peakDefocus() {return peakDefocus * 2.0 * Math.PI;}
	
	private double peakXDefocus = 0.0;
	public double peakXDefocus() {return peakXDefocus * 2.0 * Math.PI;}
	
	private double peakYDefocus = 0.0;
	public double peakYDefocus() {return peakYDefocus * 2.0 * Math.PI;}
	
	private double peakSphericalAberation = 0.0;
	public double peakSphericalAberation() {return peakSphericalAberation * 2.0 * Math.PI;}
	
	private double peakXComa = 0.0;
	public double peakXComa() {return peakXComa * 2.0 * Math.PI;}
	
	private double peakYComa = 0.0;
	public double peakYComa() {return peakYComa * 2.0 * Math.PI;}
	
	private double sceneScale = 0.125;
	public double sceneScale() {return sceneScale;}
	
	private double iFoVScale = 8.0;
	public double iFoVScale() {return iFoVScale;}
	
	private double exp = 0.5;
	public double exp() {return exp;}
	
	private int subSample = 4;
	public int subSample() {return subSample;}
	
	private double yaw = 0.0;
	public double yaw() {return yaw * 2.0 * Math.PI;}
	
	private boolean comp = false;
	public boolean comp() {return comp;}
	
	private boolean nodet = false;
	public boolean nodet() {return nodet;}
	
	private boolean mtf = false;
	public boolean mtf() {return mtf;}
	
	private String inputFileName = null;
	/**
	 * Resolves the bare name against the options file's directory. load ensures the name is
	 * present and has a single path component.
	 */
	public String inputFileName() {return Paths.get(directory, inputFileName).toString();}
	
	/**
	 * Until load runs, outputs resolve against the current directory with an empty base. For
	 * example, the log would be "./_log.txt".
	 */
	private String directory = ".";
	private String fileNameBase = "";
	
	public String getFileName(String fileName) {
		return Paths.get(directory, fileName).toString();
	}
	
	//Outputs
	public String logFileName() {
		return Paths.get(directory, fileNameBase + "_log.txt").toString();
	}
	/**
	 * Every output shares the prefix directory/fileNameBase and differs only in its suffix, so
	 * base "run1" gives run1_otf.tif next to the options file.
	 */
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
	/**
	 * The tag sits between "_dbg_" and ".tif", so tag "pupil" with base "run1" gives
	 * run1_dbg_pupil.tif.
	 */
	public String debugImageFileName(String tag) {
		return Paths.get(directory, fileNameBase + "_dbg_" + tag + ".tif").toString();
	}
	
	public boolean load(String fileName) {
		// Making the path absolute lets getParent give the real directory even when only a bare
		// name such as "run1.xml" is passed.
		Path p = Paths.get(fileName).toAbsolutePath();
		String fn = p.getFileName().toString();
		// Only the last extension is stripped, so "a.b.xml" gives base "a.b", while a name with no
		// dot is kept whole.
		int index = fn.lastIndexOf('.');
		if (index < 0) {
			fileNameBase = fn;
		}
		else {
			fileNameBase = fn.substring(0, index);
		}
		directory = p.getParent().toString();

		Options options = new Options();
		options.load(fileName);
		ArrayList<String> optionNames = options.optionNames();
		// Only options present in the file overwrite their defaults. subSample is read as an int
		// and comp, nodet and mtf as booleans.
		for (String name : optionNames) {
			try {
				switch (name) {
				case "wavelength" : wavelength = options.getDouble("wavelength"); break;
				case "opticsDiameter" : opticsDiameter = options.getDouble("opticsDiameter"); break;
				case "obstructDiameter" : obstructDiameter = options.getDouble("obstructDiameter"); break;
				case "rmsReadNoise" : rmsReadNoise = options.getDouble("rmsReadNoise"); break;
				case "rmsMaxShotNoise" : rmsMaxShotNoise = options.getDouble("rmsMaxShotNoise"); break;
				case "fullWellCapacity" : fullWellCapacity = options.getDouble("fullWellCapacity"); break;
				case "randomNoise" : randomNoise = options.getDouble("randomNoise"); break;
				case "orbitAltitude" : orbitAltitude = options.getDouble("orbitAltitude"); break;
				case "peakDefocus" : peakDefocus = options.getDouble("peakDefocus"); break;
				case "peakXDefocus" : peakXDefocus = options.getDouble("peakXDefocus"); break;
				case "peakYDefocus" : peakYDefocus = options.getDouble("peakYDefocus"); break;
				case "peakSphericalAberation" : peakSphericalAberation = options.getDouble("peakSphericalAberation"); break;
				case "peakXComa" : peakXComa = options.getDouble("peakXComa"); break;
				case "peakYComa" : peakYComa = options.getDouble("peakYComa"); break;
				case "sceneScale" : sceneScale = options.getDouble("sceneScale"); break;
				case "iFoVScale" : iFoVScale = options.getDouble("iFoVScale"); break;
				case "exp" : exp = options.getDouble("exp"); break;
				case "subSample" : subSample = options.getInt("subSample"); break;
				case "yaw" : yaw = options.getDouble("yaw"); break;
				case "comp" : comp = options.getBoolean("comp"); break;
				case "nodet" : nodet = options.getBoolean("nodet"); break;
				case "mtf" : mtf = options.getBoolean("mtf"); break;
				case "inputFileName" : inputFileName = options.getString("inputFileName"); break;
				// An unrecognised option name prints a message and ends the process with status 0.
				default :
					System.out.println("Unknown option \"" + name + "\""); 
					System.exit(0);
					return false;
				}
			} catch (IllegalArgumentException e) {
				System.out.println("Failed to load option \"" + name + "\""); 
				System.exit(0);
				return false;
			}
		}
		
		// inputFileName has no default, so the file must supply it.
		if (inputFileName == null) {
			System.out.println("No input file name given");
			System.exit(0);
			return false;
		}
		
		// A name such as "images/scene.tif" has two components and is rejected, which keeps the
		// input beside the options file.
		if (Paths.get(inputFileName).getNameCount() != 1) {
			System.out.println("Input file not in same directory as XML options file");
			System.exit(0);
			return false;
		}
		return true;
	}
}
