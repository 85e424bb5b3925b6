/*
 * Groups wavelength, orbit altitude, optics and obstruction diameters and an Aberration into one
 * value passed around together. Nothing here checks units, ranges or a null aberration, so callers
 * own those rules.
 */
package jhg.ucextended;

public class ApertureParameters{
    public double wavelength(){return wavelength;}
    public double orbitAltitude(){return orbitAltitude;}
    public double opticsDiameter(){return opticsDiameter;}
    public double obstructDiameter(){return obstructDiameter;}
    public Aberration aberration(){return aberration;}
    
	private double wavelength;
	private double orbitAltitude;
	private double opticsDiameter;
	private double obstructDiameter;
	private Aberration aberration;

	/**
	 * The Aberration reference is stored as given; its fields are final, so sharing it cannot
	 * change the values seen here.
	 */
	public ApertureParameters(double wavelength, double orbitAltitude, double opticsDiameter, double obstructDiameter, Aberration aberration){
		this.wavelength = wavelength;
		this.orbitAltitude = orbitAltitude;
		this.opticsDiameter = opticsDiameter;
		this.obstructDiameter = obstructDiameter;
		this.aberration = aberration;
	}
}
