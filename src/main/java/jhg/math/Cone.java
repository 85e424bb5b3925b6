package jhg.math;

/**
 * Cone
 */
public final class Cone implements Transformable3<Cone> {
	private final Point3 apex;
	private final Vector3 direction;
	private final double halfAngle;
	
	public final Point3 apex() {
		return apex;
	}
	public final Vector3 direction() {
		return direction;
	}
	public final double halfAngle() {
		return halfAngle;
	}
	
	
	private Cone(Point3 apex, Vector3 direction, double halfAngle) {
		super();
		this.apex = apex;
		// The direction is stored normalised, so the axial distance d1 in distanceTo is a true
		// length along the axis.
		this.direction = direction.normalised();
		this.halfAngle = halfAngle;
	}
	
	public static Cone of(Point3 apex, Vector3 direction, double halfAngle) {
		return new Cone(apex, direction, halfAngle);
	}
	
	/**
	 * Signed distance to the surface of the cone measured along the normal.
	 * <br>
	 * This is not the minimum euclidean distance.
	 * 
	 * @param p point to measure distance to
	 * @return distance (negative inside)
	 */
	public final double distanceTo(Point3 p) {
		Vector3 ap = p.minus(apex);
		double d1 = ap.dot(direction);
		// d2 is the cone radius at the axial position d1, and d3 is the radial distance of p from
		// the axis. Multiplying their difference by cos(halfAngle) projects the gap onto the
		// surface normal.
		double d2 = d1 * Math.tan(halfAngle);
		double d3 = p.minus(apex.plus( direction.multipliedBy(d1) )).length();
		return (d3 - d2) * Math.cos(halfAngle);
	}
	
	@Override
	public Cone transformedBy(Transform3 transform) {
		// Only warns, then still transforms. The half angle is kept unchanged, which holds only
		// for rigid-body transforms.
		if(!transform.isRigidBody())
			System.out.println("Cone may not have been transformed as a rigid body");
		
		return of(apex.transformedBy(transform),
				  direction.transformedBy(transform),
				  halfAngle);
	}
	
	
	@Override
	public String toString() {
		return "Cone P" + apex.toString()
		+ " D" + direction().toString()
		+ " A" + halfAngle;
	}
	
	public final String toString(String numberFormat) {
		return "Cone P" + apex.toString(numberFormat)
		+ " D" + direction.toString(numberFormat)
		+ " A" + String.format(numberFormat, halfAngle);
	}
	
	@Override
	public int hashCode() {
		long bits = 1L;
		bits = 31L * bits + apex.hashCode();
		bits = 31L * bits + direction.hashCode();
		bits = 31L * bits + (halfAngle == 0 ? 0 : Double.doubleToLongBits(halfAngle));
		return (int)(bits ^ (bits >> 32));
	}
	
	/**
	 * Test if the given object is equal to this.
	 * 
	 * @param object object to test for equality
	 * @return true if 'object' is the same as this
	 */
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Cone)) return false;
		Cone c = (Cone)object;
		if (c.halfAngle != halfAngle)			return false;
		if (!c.apex.equals(apex))				return false;
		if (!c.direction.equals(direction))		return false;
		return true; 
	}
	
	public final boolean equals(Cone c) {
		if (c == null) 							return false;
		if (c.halfAngle != halfAngle)			return false;
		if (!c.apex.equals(apex))				return false;
		if (!c.direction.equals(direction))		return false;
		return true; 
	}
	
	public final boolean equals(Cone c, double epsilon) {
		if (c == null)								return false;
		if (Math.abs(c.halfAngle-halfAngle) >= epsilon)	return false;
		if (!c.apex.equals(apex, epsilon))				return false;
		if (!c.direction.equals(direction, epsilon))		return false;
		return true; 
	}
}
