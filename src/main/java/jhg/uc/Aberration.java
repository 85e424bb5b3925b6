package jhg.uc;

/**
 * Class to represent the aberration of a lens or aperture in the 3-dimensional space of a pupil.
 * The amplitude of the aberration (i.e. for {@link #peakDefocus}, {@link #peakXComa} etc) is the distance
 * of the wavefront from the radius of the sphere of confusion that is centred at the centroid of the
 * pupil.
 */
public class Aberration {

	/** The defocus at the edge of the pupil. */
	private final double peakDefocus;

	/** The defocus-like aberration in the X direction. */
	private final double peakXDefocus;

	/** The defocus-like aberration in the Y direction. */
	private final double peakYDefocus;

	/** The amplitude of spherical aberration at the edge of the pupil. */
	private final double peakSphericalAberation;

	/** The amplitude of the coma-like aberation in the X direction. */
	private final double peakXComa;

	/** The amplitude of the coma-like aberation in the Y direction. */
	private final double peakYComa;

	/**
	 * Each accessor returns the amplitude at the edge of the unit pupil, where r, |x| or |y|
	 * equals 1.
	 */
	public final double peakDefocus() { return peakDefocus; }
	public final double peakXDefocus() { return peakXDefocus; }
	public final double peakYDefocus() { return peakYDefocus; }
	public final double peakSphericalAberation() { return peakSphericalAberation; }
	public final double peakXComa() { return peakXComa; }
	public final double peakYComa() { return peakYComa; }

	/**
	 * Copies the six amplitudes once, so later changes to the parameters object do not reach this
	 * aberration.
	 */
	public Aberration(Uc3Parameters options) {
		this.peakDefocus = options.peakDefocus();
		this.peakXDefocus = options.peakXDefocus();
		this.peakYDefocus = options.peakYDefocus();
		this.peakSphericalAberation = options.peakSphericalAberation();
		this.peakXComa = options.peakXComa();
		this.peakYComa = options.peakYComa();
	}

	/**
	 * All six values are stored as given; none is checked for sign or range.
	 */
	public Aberration(double peakDefocus, double peakXDefocus, double peakYDefocus, double peakSphericalAberation, double peakXComa,
			double peakYComa) {
		this.peakDefocus = peakDefocus;
		this.peakXDefocus = peakXDefocus;
		this.peakYDefocus = peakYDefocus;
		this.peakSphericalAberation = peakSphericalAberation;
		this.peakXComa = peakXComa;
		this.peakYComa = peakYComa;
	}

	/**
	 * Return the phase of this aperture at cartesian coordinates (x,y).
	 * The aperture is assumed to be a disc of radius 1 centred at the origin, so the
	 * edge of the pupil is given by cartesian coordinates x**2+y**2 == 1.0.
	 * <p>
	 * Each aberration contributes its peak value (peakXX) multiplied by the corresponding polynomial in x, y or r.
	 * </p>
	 */
	public double phase(double x, double y) {
		// Only r squared and r to the fourth are used, so x and y outside the unit disc are not
		// rejected; they give values beyond the edge-of-pupil amplitudes.
		final double r = Math.sqrt(x * x + y * y);
		return
			// defocus and spherical aberration
			peakDefocus * r * r + peakSphericalAberation * r * r * r * r +
			// defocus-like aberations in the x and y directions
			peakXDefocus * x * x + peakYDefocus * y * y +
			// coma-like aberations in the x and y directions
			peakXComa * x * x * x + peakYComa * y * y * y;
	}

}
