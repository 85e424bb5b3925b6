package jhg.math;

/**
 * Interface for 2D geometry that can be transformed
 */

public interface Transformable2<T>
{
	/**
	 * Returns {@code this} transformed by the specified transform
	 */

	T transformedBy (Transform2 transform);

	/**
	 * Returns {@code this} translated by the specified vector
	 */

	default T translateBy (Vector2 translation) {return transformedBy (Transform2.translate (translation));}

	/**
	 * Returns {@code this} translated by the specified vector
	 */

	default T translateBy (double x, double y) {return transformedBy (Transform2.translate (x, y));}

	/**
	 * Returns {@code this} rotated by the specified angle (radians) about the specified centre point
	 */

	default T rotate (Point2 centre, double angle) {return transformedBy (Transform2.rotate (centre, angle));}

	/**
	 * Returns {@code this} rotated by the specified angle (radians) about the specified centre point
	 */

	default T rotate (double x, double y, double angle) {return rotate (Point2.of (x, y), angle);}

	/**
	 * Returns {@code this} scaled by the specified scaling factor with the specified origin
	 */

	default T scale (Point2 origin, double scalingFactor) {return transformedBy (Transform2.scale (origin, scalingFactor));}

	/**
	 * Returns {@code this} scaled by the specified scaling factor with the specified origin
	 */

	default T scale (double xOrigin, double yOrigin, double scalingFactor) {return scale (Point2.of (xOrigin, yOrigin), scalingFactor);}

	/**
	 * Returns {@code this} reflected about the line through the specified pair of points.
	 * <p><b>Note: this method assumes (does not confirm) that the line extends infinitely</b>, which may conflict with intuitive expectations (that it would be reflected about the specified <i>line segment</i>).
	 */

	default T reflect (Point2 first, Point2 second) {return transformedBy (Transform2.reflect (first, second));}
}
