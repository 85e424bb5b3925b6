/*
 * Holds the settings of one simulation; each field is set once by the constructor with no checks
 * and read through an accessor of the same name. Detector resolves folder under the imager's
 * baseFolder, opens both detector MTF files from it, and uses altPixelSize for the along-track
 * curve and actPixelSize for the across-track curve.
 */
package jhg.psf;

public class SimulationParameters {
	private final String title;
	public final String title() { return title; }
	
	private final String folder;
	public String folder() { return folder; }
	
	private final String psfFileName;
	public String psfFileName() { return psfFileName; }
	
	/**
	 * Both MTF file names are resolved inside folder, and each file holds one comma-separated
	 * frequency and MTF pair per line.
	 */
	private final String altDetectorMtfFileName;
	public String altDetectorMtfFileName() { return altDetectorMtfFileName; }
	
	private final String actDetectorMtfFileName;
	public String actDetectorMtfFileName() { return actDetectorMtfFileName; }
	
	/**
	 * Each pixel size multiplies the frequency inside the detector sinc, as in sinc(f*pixelSize),
	 * after Detector's frequency scaling.
	 */
	private final double altPixelSize;
	public double altPixelSize() { return altPixelSize; }
	
	private final double actPixelSize;
	public double actPixelSize() { return actPixelSize; }
	
	private final double pixelSmear;
	public double pixelSmear() { return pixelSmear; }
	
	private final double altImageDirectionError;
	public double altImageDirectionError() { return altImageDirectionError; }
	
	private final double actImageDirectionError;
	public double actImageDirectionError() { return actImageDirectionError; }
	
	private final double altBoresightVibration;
	public double altBoresightVibration() { return altBoresightVibration; }
	
	private final double actBoresightVibration;
	public double actBoresightVibration() { return actBoresightVibration; }
	
	public SimulationParameters(String title, String folder, String psfFileName, String altDetectorMtfFileName, String actDetectorMtfFileName,
			double altPixelSize, double actPixelSize, double pixelSmear, double altImageDirectionError, double actImageDirectionError,
			double altBoresightVibration, double actBoresightVibration) {
		this.title = title;
		this.folder = folder;
		this.psfFileName = psfFileName;
		this.altDetectorMtfFileName = altDetectorMtfFileName;
		this.actDetectorMtfFileName = actDetectorMtfFileName;
		this.altPixelSize = altPixelSize;
		this.actPixelSize = actPixelSize;
		this.pixelSmear = pixelSmear;
		this.altImageDirectionError = altImageDirectionError;
		this.actImageDirectionError = actImageDirectionError;
		this.altBoresightVibration = altBoresightVibration;
		this.actBoresightVibration = actBoresightVibration;
	}
}
