/*
 * Holds a named position with a direction and never any measured points, because it always passes
 * null points to the base.
 */
package jhg.metrology;

import jhg.math.Point3;
import jhg.math.Vector3;

public class CmmPoint extends OrientableCmmFeature {

	protected CmmPoint( String name, Point3 position, Vector3 direction ) {
		super( name, position, direction, null );
	}

	public static CmmPoint of( String name, Point3 position, Vector3 direction ) {
		return new CmmPoint( name, position, direction );
	}

	@Override
	public String toString() {
		return String.format( "CmmPoint %s %s %s", name(), position(), direction() );
	}

}
