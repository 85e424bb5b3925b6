package jhg.metrology;

import java.util.List;

import jhg.math.Point3;

/**
 * A named feature with its measured points. The point list is held as given and handed out
 * live, so callers may add to it. Features sort by name in FeatureNameComparator order.
 */
public class MeasuredFeature implements Comparable<MeasuredFeature> {

	private static final FeatureNameComparator NAME_ORDER = new FeatureNameComparator();

	private final String name;
	private final List<Point3> points;

	public final String name() {
		return name;
	}

	public final List<Point3> points() {
		return points;
	}

	public MeasuredFeature( String name, List<Point3> points ) {
		this.name = name;
		// The list is kept, not copied, so the caller's later changes show here.
		this.points = points;
	}

	@Override
	public int compareTo( MeasuredFeature other ) {
		// Compares by name alone, so features with the same name compare equal.
		return NAME_ORDER.compare( name, other.name );
	}

}
