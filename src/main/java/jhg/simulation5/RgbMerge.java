/*
 * Holds one immutable merge job: three single-channel input file names, an output file name, a
 * demosaic flag, a bit depth and a scale. MergeTaskParameters.load builds these with full paths,
 * defaulting bits to 8 and scale to 1.
 */
package jhg.simulation5;

public class RgbMerge
{
	private final String redFileName;
	public String redFileName() { return redFileName; }
	
	private final String greenFileName;
	public String greenFileName() { return greenFileName; }
	
	private final String blueFileName;
	public String blueFileName() { return blueFileName; }
	
	private final String outputFileName;
	public String outputFileName() { return outputFileName; }
	

	 /**
	  * True for jobs from "demosaic" elements and false for those from "rgb" elements.
	  */
	 private final boolean demosaic;
	 public boolean demosaic() { return demosaic; }
	
	private final int bits;
	public int bits() { return bits; }
	
	private final double scale;
	public double scale() { return scale; }
	
	public RgbMerge(String redFileName, String greenFileName, String blueFileName, String outputFileName,
			boolean demosaic, int bits, double scale)
	{
		this.redFileName = redFileName;
		this.greenFileName = greenFileName;
		this.blueFileName = blueFileName;
		this.outputFileName = outputFileName;
		this.demosaic = demosaic;
		this.bits = bits;
		this.scale = scale;
	}
}
