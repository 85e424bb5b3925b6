/*
 * Represents a sphere from an export as a named centre and radius, with optional measured points.
 * The centre is stored as the inherited position, and asSphere turns the pair into a math Sphere.
 */
package jhg.metrology;

import java.util.List;

import jhg.math.Point3;
import jhg.math.Sphere;

public class CmmSphere extends CmmFeature {

	protected final double radius;

	public double radius() {
		return radius;
	}

	/**
	 * Returns the inherited position, which holds the centre.
	 */
	public Point3 centre() {
		return position();
	}

	protected CmmSphere( String name, Point3 centre, double radius, List<Point3> points ) {
		super( name, centre, points );
		this.radius = radius;
	}

	/**
	 * The factories that take x, y and z build the centre Point3 from them. The factories without
	 * a point list store null points, and toString then leaves out the count.
	 */
	public static CmmSphere of( String name, Point3 centre, double radius, List<Point3> points ) {
		return new CmmSphere( name, centre, radius, points );
	}

	public static CmmSphere of( String name, Point3 centre, double radius ) {
		return new CmmSphere( name, centre, radius, null );
	}

	public static CmmSphere of( String name, double x, double y, double z, double radius, List<Point3> points ) {
		return new CmmSphere( name, Point3.of( x, y, z ), radius, points );
	}

	public static CmmSphere of( String name, double x, double y, double z, double radius ) {
		return new CmmSphere( name, Point3.of( x, y, z ), radius, null );
	}

	public Sphere asSphere() {
		return Sphere.of( centre(), radius );
	}

	@Override
	public String toString() {
		if( points() == null ) {
			return String.format( "CmmSphere %s %s %f", name(), centre(), radius );
		}
		return String.format( "CmmSphere %s %s %f %d", name(), centre(), radius, points().size() );
	}

}
