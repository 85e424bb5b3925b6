/*
 * Pairs a named position and plane normal with optional measured points, and converts them to a
 * Plane3D. The three-argument factory gives a plane with null points.
 */
package jhg.metrology;

import java.util.List;

import jhg.math.Plane3D;
import jhg.math.Point3;
import jhg.math.Vector3;

public class CmmPlane extends OrientableCmmFeature {

	protected CmmPlane( String name, Point3 position, Vector3 normal, List<Point3> points ) {
		super( name, position, normal, points );
	}

	public static CmmPlane of( String name, Point3 position, Vector3 normal, List<Point3> points ) {
		return new CmmPlane( name, position, normal, points );
	}

	public static CmmPlane of( String name, Point3 position, Vector3 normal ) {
		return new CmmPlane( name, position, normal, null );
	}

	/**
	 * The normal is stored as the inherited direction, so asPlane passes direction() on as the
	 * normal.
	 */
	public Plane3D asPlane() {
		return Plane3D.of( position(), direction() );
	}

	@Override
	public String toString() {
		if( points() == null ) {
			return String.format( "CmmPlane %s %s %s", name(), position(), direction() );
		}
		return String.format( "CmmPlane %s %s %s %d", name(), position(), direction(), points().size() );
	}

}
