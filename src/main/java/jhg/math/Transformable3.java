package jhg.math;

/**
 * Interface for 3D geometry that can be transformed
 */

public interface Transformable3<T>
{
	/**
	 * Returns {@code this} transformed by the specified transform
	 */

	T transformedBy (Transform3 transform);

	/**
	 * Returns {@code this} translated by the specified vector
	 */

	default T translateBy (Vector3 translation) {return transformedBy (Transform3.translate (translation));}

	/**
	 * Returns {@code this} translated by the specified vector
	 */

	default T translateBy (double x, double y, double z) {return transformedBy (Transform3.translate (x, y, z));}

	/**
	 * Returns {@code this} rotated about the axis through the specified centre point with the specified direction by the specified angle (radians)
	 */

	default T rotate (Point3 centre, Vector3 axis, double angle) {return transformedBy (Transform3.rotate (centre, axis, angle));}

	/**
	 * Returns {@code this} scaled by the specified scaling factor with the specified origin
	 */

	default T scale (Point3 origin, double scalingFactor) {return transformedBy (Transform3.scale (origin, scalingFactor));}

	/**
	 * Returns {@code this} scaled by the specified scaling factor with the specified origin
	 */

	default T scale (double xOrigin, double yOrigin, double zOrigin, double scalingFactor) {return scale (Point3.of (xOrigin, yOrigin, zOrigin), scalingFactor);}

	/**
	 * Returns {@code this} reflected about the specified plane
	 */

	default T reflect (Plane3D plane) {return transformedBy (Transform3.reflect (plane));}

	/**
	 * Returns {@code this} reflected about the plane with the specified point and normal
	 */

	default T reflect (Point3 point, Vector3 normal) {return transformedBy (Transform3.reflect (Plane3D.of (point, normal)));}

	/**
	 * Returns {@code this} reflected about the plane defined by the specified 3 non-colinear points
	 */

	default T reflect (Point3 p1, Point3 p2, Point3 p3) {return transformedBy (Transform3.reflect (Plane3D.of (p1, p2, p3)));}
}
