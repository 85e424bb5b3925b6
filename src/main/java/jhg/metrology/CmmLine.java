/*
 * Pairs a named position and direction with optional measured points, and converts them to a
 * Line3D. The three-argument factory gives a line with null points, and toString adds the point
 * count only when points exist.
 */
package jhg.metrology;

import java.util.List;

import jhg.math.Line3D;
import jhg.math.Point3;
import jhg.math.Vector3;

public class CmmLine extends OrientableCmmFeature {

	protected CmmLine( String name, Point3 position, Vector3 direction, List<Point3> points ) {
		super( name, position, direction, points );
	}

	public static CmmLine of( String name, Point3 position, Vector3 direction, List<Point3> points ) {
		return new CmmLine( name, position, direction, points );
	}

	public static CmmLine of( String name, Point3 position, Vector3 direction ) {
		return new CmmLine( name, position, direction, null );
	}

	public Line3D asLine() {
		return Line3D.of( position(), direction() );
	}

	@Override
	public String toString() {
		if( points() == null ) {
			return String.format( "CmmLine %s %s %s", name(), position(), direction() );
		}
		return String.format( "CmmLinee %s %s %s %d", name(), position(), direction(), points().size() );
	}

}
