package jhg.math;

/**
 * Immutable infinite 3D line, given by a point on it and a unit direction
 */

public final class Line3D implements Transformable3<Line3D>
{
	private final Point3 point;
	private final Vector3 direction;

	public final Point3 point() {return point;}
	public final Vector3 direction() {return direction;}

	private Line3D (Point3 point, Vector3 direction)
	{
		this.point = point;
		this.direction = direction;
	}

	/**
	 * Returns the line through the specified point with the specified direction, which is normalised
	 */

	public static final Line3D of (Point3 point, Vector3 direction) {return new Line3D (point, direction.normalised());}

	/**
	 * Returns the line through the two specified points, directed from the first to the second
	 */

	public static final Line3D of (Point3 first, Point3 second) {return of (first, second.minus (first));}

	/**
	 * Returns the point on {@code this} line nearest to the specified point
	 */

	public final Point3 closestPoint (Point3 p) {return point.plus (direction.multipliedBy (direction.dot (p.minus (point))));}

	/**
	 * Returns the (non-negative) distance from {@code this} line to the specified point
	 */

	public final double distanceTo (Point3 p) {return p.minus (point).cross (direction).length();}

	/**
	 * Returns the midpoint of the common perpendicular of {@code this} and the specified line, i.e. the point halfway between
	 * their points of closest approach; parallel lines give NaN coordinates
	 */

	public final Point3 midPoint (Line3D line)
	{
		// Minimises |point + s d - (line.point + t e)| over s and t.
		final Vector3 w = point.minus (line.point);
		final Vector3 e = line.direction;
		final double b = direction.dot (e), d = direction.dot (w), f = e.dot (w);
		// Both directions are unit length, so this is sin² of the angle between the lines. It is
		// zero for parallel lines.
		final double denominator = 1 - b * b;
		// s and t set both partial derivatives of the squared distance to zero.
		final double s = (b * f - d) / denominator;
		final double t = (f - b * d) / denominator;
		return point.plus (direction.multipliedBy (s)).barycentric (line.point.plus (e.multipliedBy (t)), 0.5);
	}

	/**
	 * of() normalises the transformed direction again, so a scaling transform still leaves a unit
	 * direction.
	 */
	@Override public Line3D transformedBy (Transform3 transform) {return of (transform.transform (point), transform.transform (direction));}
	public final String toString (String numberFormat) {return "Line3D P" + point.toString (numberFormat) + " D" + direction.toString (numberFormat);}
	/**
	 * Folds the 64-bit accumulator into 32 bits.
	 */
	@Override public int hashCode() {long h = 1; h = 31 * h + point.hashCode(); h = 31 * h + direction.hashCode(); return (int) (h ^ (h >> 32));}

	/**
	 * Compares the defining point and direction, so the same line given by another point or the opposite direction is not equal
	 */

	public final boolean equals (Line3D line)
	{
		if (line == null) return false;
		return point.equals (line.point) && direction.equals (line.direction);
	}

	public final boolean equals (Line3D line, double epsilon)
	{
		if (line == null) return false;
		// The point and the direction are each compared element by element within epsilon.
		return point.equals (line.point, epsilon) && direction.equals (line.direction, epsilon);
	}
}
