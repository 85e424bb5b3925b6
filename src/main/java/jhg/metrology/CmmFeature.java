/*
 * Base for features read from a measuring-machine export, holding a name, a position and an
 * optional list of measured points.
 */
package jhg.metrology;

import java.util.ArrayList;
import java.util.List;

import jhg.math.Point3;

public class CmmFeature {

	private final String name;
	private final Point3 position;
	/**
	 * Null means there is no point table; otherwise the list is copied on the way in and on each
	 * points() call.
	 */
	private List<Point3> points;

	public String name() {
		return name;
	}

	public Point3 position() {
		return position;
	}

	public List<Point3> points() {
		return points != null ? new ArrayList<>( points ) : null;
	}

	protected CmmFeature( String name, Point3 position, List<Point3> points ) {
		this.name = name;
		this.position = position;
		this.points = points != null ? new ArrayList<>( points ) : null;
	}

}
