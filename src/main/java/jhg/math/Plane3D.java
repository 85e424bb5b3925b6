package jhg.math;

/**
 * Immutable 3D plane, given by a point on it and a unit normal
 */

public final class Plane3D implements Transformable3<Plane3D>
{
	private final Point3 point;
	private final Vector3 normal;

	public final Point3 point() {return point;}
	public final Vector3 normal() {return normal;}

	private Plane3D (Point3 point, Vector3 normal)
	{
		this.point = point;
		this.normal = normal;
	}

	/**
	 * Returns the plane through the specified point with the specified normal, which is normalised
	 */

	public static final Plane3D of (Point3 point, Vector3 normal) {return new Plane3D (point, normal.normalised());}

	/**
	 * Returns the plane through the three specified (non-colinear) points, through the first one, with normal
	 * (second - first) x (third - first), so that the points run anticlockwise seen from the positive side
	 */

	public static final Plane3D of (Point3 first, Point3 second, Point3 third) {return of (first, second.minus (first).cross (third.minus (first)));}

	/**
	 * Returns the perpendicular bisector of the two specified points: the plane of points equidistant from both,
	 * through their midpoint, with its normal towards the second point
	 */

	public static final Plane3D midPlane (Point3 first, Point3 second) {return of (first.barycentric (second, 0.5), second.minus (first));}

	/**
	 * Returns the signed distance from {@code this} plane to the specified point, positive on the side the normal points to
	 */

	public final double distanceTo (Point3 p) {return normal.dot (p.minus (point));}

	/**
	 * Returns the point where the specified line meets {@code this} plane; a parallel line gives infinite or NaN coordinates
	 */

	public final Point3 intersection (Line3D line)
	{
		// t makes the distance of point + t·direction zero. normal·direction is zero for a line
		// parallel to the plane.
		final double t = -distanceTo (line.point()) / normal.dot (line.direction());
		return line.point().plus (line.direction().multipliedBy (t));
	}

	/**
	 * Returns the line where {@code this} meets the specified plane, with direction {@code this.normal x plane.normal};
	 * parallel planes give NaN coordinates
	 */

	public final Line3D intersection (Plane3D plane)
	{
		// With planes n1.p = d1 and n2.p = d2 and u = n1 x n2, the point (d1 (n2 x u) + d2 (u x n1)) / u.u
		// lies on both, and is the point of the line nearest the origin.
		final Vector3 u = normal.cross (plane.normal);
		// d1 and d2 write each plane as n·p = d.
		final double d1 = normal.dot (point.minus (Point3.ORIGIN));
		final double d2 = plane.normal.dot (plane.point.minus (Point3.ORIGIN));
		// u is not unit length, so this divides by u·u, which is zero for parallel planes.
		final Vector3 p = plane.normal.cross (u).multipliedBy (d1).plus (u.cross (normal).multipliedBy (d2)).multipliedBy (1 / u.lengthSquared());
		// Line3D.of normalises u.
		return Line3D.of (Point3.ORIGIN.plus (p), u);
	}

	/**
	 * Returns the point where {@code this} and the two specified planes meet; if they share no single point the result has
	 * infinite or NaN coordinates
	 */

	public final Point3 intersection (Plane3D second, Plane3D third)
	{
		final Vector3 n1 = normal, n2 = second.normal, n3 = third.normal;
		// Each plane is written as n·p = d for the Cramer's rule step below.
		final double d1 = n1.dot (point.minus (Point3.ORIGIN));
		final double d2 = n2.dot (second.point.minus (Point3.ORIGIN));
		final double d3 = n3.dot (third.point.minus (Point3.ORIGIN));
		// Cramer's rule: p = (d1 (n2 x n3) + d2 (n3 x n1) + d3 (n1 x n2)) / (n1 . (n2 x n3)).
		final Vector3 p = n2.cross (n3).multipliedBy (d1).plus (n3.cross (n1).multipliedBy (d2)).plus (n1.cross (n2).multipliedBy (d3));
		// The triple product is zero when the three normals lie in one plane.
		return Point3.ORIGIN.plus (p.multipliedBy (1 / n1.dot (n2.cross (n3))));
	}

	/**
	 * Delegates to Transform3, which decides how the point and the normal map.
	 */
	@Override public Plane3D transformedBy (Transform3 transform) {return transform.transform (this);}
	@Override public String toString() {return "Plane3D P" + point + " N" + normal;}
	public final String toString (String numberFormat) {return "Plane3D P" + point.toString (numberFormat) + " N" + normal.toString (numberFormat);}
}
