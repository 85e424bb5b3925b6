package jhg.math;

/**
 * Immutable infinite 2D line, given by a point on it and a unit direction
 */

public final class Line2D
{
	private final Point2 point;
	private final Vector2 direction;

	private Line2D (Point2 point, Vector2 direction)
	{
		this.point = point;
		this.direction = direction;
	}

	/**
	 * Returns the perpendicular bisector of the two specified points: the line of points equidistant from both
	 */

	public static final Line2D midLine (Point2 first, Point2 second)
	{
		final Vector2 d = second.minus (first);
		// The direction is d turned 90 degrees anticlockwise, placed through the midpoint.
		return new Line2D (first.barycentric (second, 0.5), Vector2.of (-d.y(), d.x()).normalised());
	}

	/**
	 * Returns the point where {@code this} meets the specified line; parallel lines give infinite or NaN coordinates
	 */

	public final Point2 intersection (Line2D line)
	{
		// Solves point + s * direction = line.point + t * line.direction for s.
		final double s = line.point.minus (point).area (line.direction) / direction.area (line.direction);
		// The area product with line.direction removes t. Its denominator is zero for parallel
		// lines.
		return point.plus (direction.multipliedBy (s));
	}
}
