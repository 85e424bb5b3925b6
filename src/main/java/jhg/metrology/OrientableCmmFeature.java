package jhg.metrology;

import java.util.List;

import jhg.math.Point3;
import jhg.math.Vector3;

/**
 * Base for CMM features that have a direction as well as a position: points, lines, planes
 * (whose direction is the normal) and cylinders (whose direction is the axis).
 */
public class OrientableCmmFeature extends CmmFeature {

	protected final Vector3 direction;

	public Vector3 direction() {
		return direction;
	}

	protected OrientableCmmFeature( String name, Point3 position, Vector3 direction, List<Point3> points ) {
		super( name, position, points );
		// The direction is stored as given.
		this.direction = direction;
	}

}
