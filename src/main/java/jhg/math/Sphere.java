package jhg.math;

/** Sphere class, providing immutable spheres and their manipulation */
public final class Sphere implements Transformable3<Sphere>
{
	private final Point3 centre;
	private final double radius;
	
	/** Gets the centre point of this sphere
	 * @return Centre point */
	public final Point3 centre() { return centre; }
	
	/** Gets the radius of this sphere
	 * @return Radius */
	public final double radius() { return radius; }
	
	private Sphere(Point3 centre, double radius)
	{
		this.centre = centre;
		// The radius is stored as its absolute value, so a negative radius gives the same sphere
		// as its positive one.
		this.radius = Math.abs(radius);
	}
	
	/** Creates a sphere from a centre point and radius
	 * @param centre Centre point
	 * @param radius Radius
	 * @return Sphere */
	public static final Sphere of(Point3 centre, double radius)
	{
		return new Sphere(centre, radius);
	}
	
	/** Creates a sphere from four points on its surface
	 * @param first First point on sphere surface
	 * @param second Second point on sphere surface
	 * @param third Third point on sphere surface
	 * @param fourth Fourth point on sphere surface
	 * @return Sphere */
	public static final Sphere of(Point3 first, Point3 second, Point3 third, Point3 fourth)
	{
		final Plane3D p1 = Plane3D.midPlane(first, second); //Perp bisector 1
		final Plane3D p2 = Plane3D.midPlane(first, third); //Perp bisector 2
		final Plane3D p3 = Plane3D.midPlane(first, fourth); //Perp bisector 3
		// The four points must not be coplanar; otherwise the three bisector planes do not meet in
		// a single point.
		final Point3 c = p1.intersection(p2, p3); //Point of concurrency
		final double r = first.minus(c).length(); //Radius...
		return new Sphere(c, r);
	}
	
	/** Creates a sphere from three points on its surface, a radius, and a point selecting between the two candidate centres
	 * @param positive Point used to choose the nearer of the two candidate centres
	 * @return Sphere, or null if no such sphere exists */
	public static final Sphere of(Point3 p0, Point3 p1, Point3 p2, double radius, Point3 positive)
	{
		final Plane3D pp = Plane3D.midPlane(p0, p1); //Perpendicular bisector of p0p1
		final Plane3D bp = Plane3D.midPlane(p0, p2); //Bisector of p0p2
		final Plane3D tp = Plane3D.of(p0, p1, p2); //Plane containing triangle p0p1p2
		final Line3D l = pp.intersection(bp); //Axis through the circumcentre
		final Point3 ct = tp.intersection(l); //Centre of p0p1p2's circumcircle
		final Vector3 n = l.direction(); //Direction of l
		final Vector3 v = ct.minus(p0);
		// Solves |ct + s*n - p0|^2 = radius^2 for s along the axis; this assumes n is of unit
		// length, so the s^2 coefficient is one.
		final double b = 2 * n.dot(v);
		final double c = v.lengthSquared() - radius*radius;
		
		//Numerically stable roots of x^2 + bx + c = 0; a negative discriminant or degenerate case gives NaN
		final double x1 = -0.5*(b + (b >= 0? 1 : -1) * Math.sqrt(b*b - 4*c));
		final double x2 = c / x1;
		// A radius smaller than the circumradius makes the discriminant negative and gives NaN, so
		// null is returned.
		if (Double.isNaN(x1) || Double.isNaN(x2)) { return null; }
		final Point3 c1 = ct.plus(n.multipliedBy(x1));
		final Point3 c2 = ct.plus(n.multipliedBy(x2));
		
		//Select the closer of the two candidate centres
		final double d1 = positive.minus(c1).lengthSquared();
		final double d2 = positive.minus(c2).lengthSquared();
		// On a tie the first candidate is chosen.
		final Point3 centre = d1 <= d2? c1 : c2;
		
		return new Sphere(centre, radius);
	}
	
	//Basics ------------------------------------------------------------------------------
	
	/** Calculates and returns the signed distance between this sphere's surface and point p, negative if inside
	 * @param p Point p
	 * @return Signed distance */
	public final double distanceTo(Point3 p)
	{
		// Positive outside, zero on the surface, and down to -radius at the centre.
		return p.minus(centre).length()-radius;
	}
	
	//Additional methods ----------------------------------------------------------------------------
	
	@Override public Sphere transformedBy(Transform3 transform)
	{
		// The radius is kept unchanged, which holds only for rigid transforms; otherwise a warning
		// is printed and the result is still returned.
		if (!transform.isRigidBody()) { System.out.println("Sphere may not have been transformed as a rigid body"); }
		return Sphere.of(transform.transform(centre), radius);
	}
	
	//Easy output -------------------------------------------------------------------------
	
	/** Gets a string representation of this sphere in origin-radius form
	 * @return String representation of this sphere */
	@Override public String toString()
	{
		return new StringBuilder().append("Sphere").append(" P").append(centre.toString()).append(" R").append(radius).toString();
	}
	
	/** Gets a formatted string representation of this sphere in origin-radius form
	 * @param numberFormat Format of the numbers e.g. "%7.2f" or "%.6e"
	 * @return String representation of this sphere */
	public final String toString(String numberFormat)
	{
		return new StringBuilder().append("Sphere").append(" P").append(centre.toString(numberFormat)).append(" R").append(String.format(numberFormat, radius)).toString();
	}
	
	//Hashcode and equals -----------------------------------------------------------------
	
	/** Gets the hash code of this sphere
	 * @return Hash code */
	@Override public int hashCode()
	{
		long result = 1;
		result = 31L * result + centre.hashCode();
		// Zero is mapped to 0 so +0.0 and -0.0 hash alike.
		result = 31L * result + (radius == 0? 0 : Double.doubleToLongBits(radius));
		return (int)(result ^ (result >> 32));
	}
	
	/** Tests this sphere for equality with another object of the same type
	 * @return true if the other object exists and has exactly the same values */
	@Override public boolean equals(Object object)
	{
		if (!(object instanceof Sphere)) { return false; }
		final Sphere s = (Sphere)object;
		if (s.radius != this.radius || !s.centre.equals(this.centre)) { return false; }
		return true;
	}
	
	/** Tests this sphere for equality with another sphere
	 * @return true if the other object exists and has exactly the same values */
	public final boolean equals(Sphere s)
	{
		if (s == null || s.radius != this.radius || !s.centre.equals(this.centre)) { return false; }
		return true;
	}
	
	/** Tests this sphere for equality with another sphere
	 * @param epsilon Maximum displacement of another quantity's component allowed to be considered equal
	 * @return true if the other object exists and has absolutely differences in all components less than epsilon */
	public final boolean equals(Sphere s, double epsilon)
	{
		// The radius check is strict: a difference exactly equal to epsilon counts as unequal.
		if (s == null || Math.abs(s.radius - this.radius) >= epsilon || !s.centre.equals(this.centre, epsilon)) { return false; }
		return true;
	}
}
