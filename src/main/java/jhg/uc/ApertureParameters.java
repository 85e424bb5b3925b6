package jhg.uc;

/**
 * Some of the parameters used in UC3 algorithms.
 */
public class ApertureParameters {

	/** The wavelength of the light. */
	private double wavelength;

	/** The altitude of the satellite in its nominal orbit. */
	private double orbitAltitude;

	/** The diameter of the telescope's main mirror. */
	private double opticsDiameter;

	/**
	 * The diameter of the central obstruction.
	 * The "diameter" is as seen by an imaginary fibre loop normal to the telescope's axis.
	 */
	private double obstructDiameter;

	/** The aberration of the pupil. */
	private Aberration aberration;

	public double wavelength() {
		return wavelength;
	}

	public double orbitAltitude() {
		return orbitAltitude;
	}

	public double opticsDiameter() {
		return opticsDiameter;
	}

	public double obstructDiameter() {
		return obstructDiameter;
	}

	public Aberration aberration() {
		return aberration;
	}

	/**
	 * The aberration reference is stored, not copied, and may be null; no argument is checked, so
	 * diameters and wavelength must be given in whatever units the UC3 algorithms expect.
	 */
	public ApertureParameters(double wavelength, double orbitAltitude, double opticsDiameter, double obstructDiameter, Aberration aberration) {
		this.wavelength =wavelength;
		this.orbitAltitude = orbitAltitude;
		this.opticsDiameter = opticsDiameter;
		this.obstructDiameter = obstructDiameter;
		this.aberration = aberration;
	}

}
