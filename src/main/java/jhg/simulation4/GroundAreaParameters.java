/*
 * Immutable value grouping a centre position, as separate latitude and longitude, with an integer
 * length and width for a ground area; the constructor stores the values as given, with no range
 * checks, and the accessors return them unchanged.
 */
package jhg.simulation4;

/**
 * 
 * GroundAreaParameters holds the centre and dimensions of a ground area.
 * 
 */
public class GroundAreaParameters
	{
	private final double centreLatitude;
	private final double centreLongitude;
	private final int groundLength;
	private final int groundWidth;

	public final double centreLatitude()
		{
		return centreLatitude;
		}
	
	public final double centreLongitude()
		{		
		return centreLongitude;
		}
	
	public final int groundLength()
		{
		return groundLength;
		}

	public final int groundWidth()
		{
		return groundWidth;
		}
	
	public GroundAreaParameters(double centreLatitude, double centreLongitude, int groundLength, int groundWidth)
		{
		this.centreLatitude = centreLatitude;
		this.centreLongitude = centreLongitude;

		this.groundLength = groundLength;
		this.groundWidth = groundWidth;
		}
	}
