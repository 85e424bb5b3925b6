/*
 * Immutable record of one merge job: three input PNG paths, the output path, whether to demosaic,
 * a bit depth and a scale, as built by MergeTaskParameters.load.
 */
package jhg.simulation4;

public class RgbMerge
{
	private final String redFileName;
	public String redFileName() {return this.redFileName;}

	private final String greenFileName;
	public String greenFileName() {return this.greenFileName;}

	private final String blueFileName;
	public String blueFileName() {return this.blueFileName;}

	private final String outputFileName;
	public String outputFileName() {return this.outputFileName;}

	/**
	 * True for entries from a "demosaic" element and false for "rgb" ones.
	 */
	private final boolean demosaic;
	public boolean demosaic() {return this.demosaic;}

	private final int bits;
	public int bits() {return this.bits;}

	private final double scale;
	public double scale() {return this.scale;}

	public RgbMerge(String redFileName, String greenFileName, String blueFileName, String outputFileName, boolean demosaic, int bits, double scale)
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
