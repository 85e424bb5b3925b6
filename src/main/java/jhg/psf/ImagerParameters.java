package jhg.psf;

/**
 * Holds imager settings that cannot change and are read back through accessors of the same names;
 * the constructor only stores its arguments and checks none of them. Detector uses baseFolder as
 * the root under which the simulation folder and its MTF files are resolved.
 */
public class ImagerParameters {
	private final String baseFolder;
	public String baseFolder() { return baseFolder; }
	
	private final double altitude;
	public double altitude() { return altitude; }
	
	private final double pixelSize;
	public double pixelSize() { return pixelSize; }
	
	private final double groundSamplingDistance;
	public double groundSamplingDistance() { return groundSamplingDistance; }
	
	private final double focalLength;
	public double focalLength() { return focalLength; }
	
	private final double apertureDiameter;
	public double apertureDiameter() { return apertureDiameter; }
	
	public ImagerParameters(String baseFolder, double altitude, double pixelSize, double groundSamplingDistance, double focalLength, double apertureDiameter) {
		this.baseFolder = baseFolder;
		this.altitude = altitude;
		this.pixelSize = pixelSize;
		this.groundSamplingDistance = groundSamplingDistance;
		this.focalLength = focalLength;
		this.apertureDiameter = apertureDiameter;
	}
}
