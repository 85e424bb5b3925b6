/*
 * Holds a cylinder read from an export as a name, position, axis direction and radius, with
 * optional measured points. asCylinder turns these into a math Cylinder.
 */
package jhg.metrology;

import java.util.List;

import jhg.math.Cylinder;
import jhg.math.Point3;
import jhg.math.Vector3;

public class CmmCylinder extends OrientableCmmFeature {

	protected final double radius;

	public double radius() {
		return radius;
	}

	protected CmmCylinder( String name, Point3 position, Vector3 direction, double radius, List<Point3> points ) {
		super( name, position, direction, points );
		this.radius = radius;
	}

	public static CmmCylinder of( String name, Point3 position, Vector3 direction, double radius, List<Point3> points ) {
		return new CmmCylinder( name, position, direction, radius, points );
	}

	public Cylinder asCylinder() {
		return Cylinder.of( position(), direction, radius );
	}

	@Override
	public String toString() {
		if( points() == null ) {
			// Without points the direction is left out of the text, and the count is shown only
			// when points exist.
			return String.format( "CmmCylinder %s %s %f", name(), position(), radius );
		}
		return String.format( "CmmCylinder %s %s %s %f %d", name(), position(), direction(), radius, points().size() );
	}

}
