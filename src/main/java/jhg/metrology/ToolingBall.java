/*
 * Wraps a named sphere, answering radius and centre from it; every factory funnels into the one
 * private constructor, and ordering looks only at the name.
 */
package jhg.metrology;

import jhg.math.Point3;
import jhg.math.Sphere;

/**
 * A named reference ball: a radius and a centre. Balls sort by name in FeatureNameComparator
 * order, so "Sphere 2" comes before "Sphere 10".
 */
public final class ToolingBall implements Comparable<ToolingBall> {

	private static final FeatureNameComparator NAME_ORDER = new FeatureNameComparator();

	private final String name;
	private final Sphere sphere;

	public final String name() {
		return name;
	}

	public final double radius() {
		return sphere.radius();
	}

	public final Point3 centre() {
		return sphere.centre();
	}

	public final Sphere sphere() {
		return sphere;
	}

	private ToolingBall( String name, Sphere sphere ) {
		this.name = name;
		this.sphere = sphere;
	}

	public static ToolingBall of( String name, Sphere sphere ) {
		return new ToolingBall( name, sphere );
	}

	public static ToolingBall of( String name, double radius, Point3 centre ) {
		// Sphere.of takes the centre first and the radius second, the reverse of this method's
		// parameter order.
		return new ToolingBall( name, Sphere.of( centre, radius ) );
	}

	public static ToolingBall of( String name, double radius, double x, double y, double z ) {
		return new ToolingBall( name, Sphere.of( Point3.of( x, y, z ), radius ) );
	}

	@Override
	public int compareTo( ToolingBall other ) {
		// Only names are compared, so two balls with the same name but different spheres compare
		// as 0.
		return NAME_ORDER.compare( name, other.name );
	}

}
