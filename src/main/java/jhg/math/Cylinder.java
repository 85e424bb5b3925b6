/*
 * Models an infinite circular cylinder as an axis line plus a non-negative radius. The factories
 * build the axis from a line, from a point and direction, or from two points. Distance,
 * transformation, equality and hashing pass the axis to Line3D and handle the radius here.
 */
package jhg.math;

public class Cylinder implements Transformable3<Cylinder> {
	private final Line3D axis;
	private final double radius;
	
	public Line3D axis() { return axis; }
	public Point3 point() { return axis.point(); }
	public Vector3 direction() { return axis.direction(); }
	public double radius() { return radius; }
	
	private Cylinder(Line3D axis, double radius) {
		this.axis = axis;
		// The radius is stored as its magnitude, so a radius of -2 and a radius of 2 give equal
		// cylinders.
		this.radius = Math.abs(radius);
	}
	
	public static Cylinder of(Line3D axis, double radius) {
		return new Cylinder(axis, radius);
	}
	public static Cylinder of(Point3 point, Vector3 direction, double radius) {
		return new Cylinder(Line3D.of(point, direction), radius);
	}
	public static Cylinder of(Point3 p0, Point3 p1, double radius) {
		return new Cylinder(Line3D.of(p0, p1), radius);
	}
	
	/**
	 * Signed distance to the surface of the cylinder measured along the normal.
	 * 
	 * @param p point to measure distance to
	 * @return distance (negative inside)
	 */
	public final double distanceTo(Point3 p) {
		// The radius is subtracted from the axis distance that Line3D reports, so an axis distance
		// of 3 with radius 5 gives -2 (inside).
		return axis.distanceTo(p) - radius;
	}
	
	@Override
	public Cylinder transformedBy(Transform3 transform) {
		// A non-rigid transform only prints a warning. The axis is still transformed and the
		// radius is kept, so scaling does not resize the cylinder.
		if(!transform.isRigidBody())
			System.out.println("Cylinder may not have been transformed as a rigid body");
		
		return of(axis.transformedBy(transform), radius);
	}
	
	@Override
	public String toString() {
		return "Cylinder P" + point().toString()
		+ " D" + direction().toString()
		+ " R" + radius;
	}
	
	public final String toString(String numberFormat) {
		return "Cylinder P" + point().toString(numberFormat)
		+ " D" + direction().toString(numberFormat)
		+ " R" + String.format(numberFormat, radius);
	}
	
	@Override
	public int hashCode() {
		long bits = 1L;
		bits = 31L * bits + axis.hashCode();
		bits = 31L * bits + (radius == 0 ? 0 : Double.doubleToLongBits(radius));
		return (int)(bits ^ (bits >> 32));
	}
	
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Cylinder)) return false;
		Cylinder c = (Cylinder)object;
		if (c.radius != radius) return false;
		if (!c.axis.equals(axis)) return false;
		return true; 
	}
	
	public final boolean equals(Cylinder c) {
		if (c == null) 							return false;
		if (c.radius != radius)					return false;
		if (!c.axis.equals(axis))	return false;
		return true; 
	}
	
	public final boolean equals(Cylinder c, double epsilon) {
		if (c == null)								return false;
		// The tolerance is strict: a radius difference exactly equal to epsilon already counts as
		// unequal.
		if (Math.abs(c.radius-radius) >= epsilon)		return false;
		if (!c.axis.equals(axis, epsilon))		return false;
		return true; 
	}
}
