package jhg.uc;

/**
 * An image with the MTF due to the detector corresponding to a particular yaw 
 * angle.
 */
public class DetectorMtf extends ComplexImage
{
	/**
	 * Cosine and sine are cached because real() is evaluated once per pixel.
	 */
	private final double cosYaw;
	private final double sinYaw;
	private final double detectorMtfScale;
	
	/**
	 * Constructs a DetectorMtf image from given parameters. The image is
	 * square with size equal to the original image size. The MTF is a product
	 * of sinc functions along axes rotated by the yaw angle, with frequencies
	 * scaled by 1/(sceneScale*originalImageSize).
	 */
	public DetectorMtf(double yaw, int originalImageSize, double sceneScale)
	{
		size = originalImageSize;

		// j+ axis of scene moves at angle yaw to the +ve p axis of the detector
		// (or in notional horizontal axis of detector image). An i+ axis move is
		// at angle yaw + pi/2 to the p axis
		// The j+ and i+ axes move at angle yaw and yaw - pi/2 to the p- axis
		// where p- is -p.
		cosYaw = Math.cos(yaw);
		sinYaw = Math.sin(yaw);
		// Example: sceneScale 2 and size 512 give a step of 1/1024 per wrapped index.
		detectorMtfScale = 1./(sceneScale*originalImageSize);
	}
	
	/**
	 * Constructs a DetectorMtf for the given Uc3 fitting or simulation
	 */
	public DetectorMtf(Uc3Core core)
	{
		this(
			core.global().yaw(),
			core.originalImageSize(),
			core.global().sceneScale());
	}
	
	/**
	 * Constructs a DetectorMtf from the given Uc3 options; the log is not used
	 */
	public DetectorMtf(LogFile log, Uc3Parameters options, int originalImageSize)
	{
		this(options.yaw(), originalImageSize, options.sceneScale());
	}
	
	/**
	 * Guards the 0/0 at x = 0, where the limit of sin(pi x)/(pi x) is 1.
	 */
	private static double sinc(double x)
	{
		if(Math.abs(x) <= 1e-12)
			return 1;
		else
		{
			double u = Math.PI*x;
			return Math.sin(u)/u;
		}
	}
	
	@Override
	public double real(int row, int column)
	{
		// wrap() maps the column index to a signed frequency index before scaling.
		double x = wrap(column)*detectorMtfScale;
		double y = wrap(row)*detectorMtfScale;

		// Rotates the frequency point by the yaw into detector axes, so the MTF is a separable
		// sinc product there.
		double u = x*cosYaw + y*sinYaw;
		double v = -x*sinYaw + y*cosYaw;
		
		double temp = sinc(u)*sinc(v);
		
		return temp;
	}

	/**
	 * The MTF is real, so the imaginary part is always zero.
	 */
	@Override
	public double imaginary(int row, int column)
	{
		return 0;
	}

}
