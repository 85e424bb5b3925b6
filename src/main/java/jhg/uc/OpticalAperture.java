/*
 * Models a telescope pupil as a complex image whose value is amplitudeScale times e to the power i
 * times the aberration phase inside the annulus between the obstruction and the outer rim, and
 * zero elsewhere. The main constructor turns the physical sizes into a pixel scale and an
 * amplitude scale and logs the geometry. It ends the process when the obstruction is not smaller
 * than the optics. The other two constructors only collect the same arguments from Uc3Parameters
 * or from Uc3Core.
 */
package jhg.uc;

public class OpticalAperture extends ComplexImage
{
	private final Aberration aberration;
	private final double obstructionRatio;
	private final double xyScale;
	private final double amplitudeScale;

	public OpticalAperture(LogFile log, double opticsDiameter, double obstructDiameter,
		double orbitAltitude, double wavelength, double sceneScale, Aberration aberration, int originalImageSize)
	{
// Calculate values in mks units
		this.aberration = aberration;
		// Sets the size field inherited from ComplexImage.
		this.size = originalImageSize;
		double outerArea = Math.PI*opticsDiameter*opticsDiameter/4.0;
		double obstructArea = Math.PI*obstructDiameter*obstructDiameter/4.0;
		double collectionArea = outerArea - obstructArea;
		// The pupil coordinate puts the outer rim at radius 1, so this ratio is the obstruction's
		// radius in the same coordinate.
		obstructionRatio = obstructDiameter/opticsDiameter;
		// The logged maximum aperture is 0.5 times the image size times this value in metres, so
		// it is the pupil length covered by one pixel.
		double opticalApertureScale = wavelength*orbitAltitude/(sceneScale*originalImageSize);
		// Divides by the outer radius so that the rim lands at radius 1; for a pixel scale of
		// 2.5e-4 m and a 0.1 m diameter, xyScale is 5e-3 and the rim is 200 pixels from the
		// centre.
		xyScale = 2.0*opticalApertureScale/opticsDiameter;
		// Pixel area over collecting area, so the amplitude summed over the roughly
		// collectionArea/scale² pixels inside the annulus comes to about 1.
		amplitudeScale = opticalApertureScale*opticalApertureScale/collectionArea;
// Check on telescope size viability
		log.log(String.format("Warning: Maximum permitted telescope aperture is %f metres",
			0.5*originalImageSize*opticalApertureScale));
		log.log(String.format("Telescope outer diameter set to %g (m)", opticsDiameter));
		log.log(String.format("Obstruction diameter set to %g (m)", obstructDiameter));

		// System.exit(0) stops the whole program here after the message is logged.
		if (obstructDiameter >= opticsDiameter)
		{
			log.log("You're having a laugh!");
			System.exit(0);
		}
		else if (obstructDiameter >= 0.9*opticsDiameter)
		{
			log.log("WARNING: UNREASONABLE TELESCOPE GEOMETRY");
		}
		log.log(String.format("Optical aperture scale is %g ", opticalApertureScale));
		log.log(String.format("Collection Area = %g (square metres)", collectionArea));
		// Logs the diameter ratio squared, which is the ratio of the obstruction's area to the
		// full aperture's area.
		log.log(String.format("Obstruction area ratio = %g", obstructionRatio*obstructionRatio));
		log.log(String.format("Effective collection area = %g square metres", collectionArea));
	}

	public OpticalAperture(LogFile log, Uc3Parameters options, int originalImageSize)
	{
		this(log, options.opticsDiameter(), options.obstructDiameter(), options.orbitAltitude(),
			options.wavelength(), options.sceneScale(), new Aberration(options), originalImageSize);
	}

	public OpticalAperture(Uc3Core core, int originalImageSize)
	{
		this(core.logFile(), core.aperture().opticsDiameter(), core.aperture().obstructDiameter(),
			core.aperture().orbitAltitude(), core.aperture().wavelength(), core.global().sceneScale(),
			core.aperture().aberration(), originalImageSize);
	}

	@Override
	public double real(int row, int column)
	{
		double x = wrap(column)*xyScale;
		double y = wrap(row)*xyScale;
		double r = Math.sqrt(x*x + y*y);
		// Both edges of the annulus count as inside.
		if (r <= 1.0 && r >= obstructionRatio)
			return amplitudeScale*Math.cos(aberration.phase(x,y));
		else
			return 0.0;
	}

	@Override
	public double imaginary(int row, int column)
	{
		double x = wrap(column)*xyScale;
		double y = wrap(row)*xyScale;
		double r = Math.sqrt(x*x + y*y);
		// Uses sin where real uses cos, so the two together give the same amplitude and phase at
		// every point.
		if (r <= 1.0 && r >= obstructionRatio)
			return amplitudeScale*Math.sin(aberration.phase(x,y));
		else
			return 0.0;
	}
}
