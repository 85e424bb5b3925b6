/*
 * Holds a fixed description of a ground area: a centre latitude and longitude as doubles and an
 * integer length and width, each set once by the constructor and read through final accessors.
 */
package jhg.simulation5;

//*****************************************************************************
//**
//**   GroundAreaParameters
//**
//*****************************************************************************

public class GroundAreaParameters {
	
	// members
	
	private final double centreLatitude;
	private final double centreLongitude;
	public final double centreLatitude() { return centreLatitude; }
	public final double centreLongitude() { return centreLongitude; }
	
	/**
	 * Length and width are stored exactly as given; the constructor does not check for zero or
	 * negative values.
	 */
	private final int groundLength;
	private final int groundWidth;
	public final int groundLength() { return groundLength; }
	public final int groundWidth() { return groundWidth; }
	
	// constructor
	
	public GroundAreaParameters(double centreLatitude, double centreLongitude, int groundLength, int groundWidth) {
		this.centreLatitude = centreLatitude;
		this.centreLongitude = centreLongitude;
		this.groundLength = groundLength;
		this.groundWidth = groundWidth;
	}

}
