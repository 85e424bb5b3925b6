package jhg.math;

public class Circle {
	private final Point2 centre;
	private final double radius;

	public final Point2 centre() {
		return centre;
	}
	public final double radius() {
		return radius;
	}
	
	private Circle(Point2 centre, double radius) {
		this.centre = centre;
		this.radius = Math.abs(radius);
	}
	
	public static final Circle of(Point2 centre, double radius) {
		return new Circle(centre, radius);
	}
	
	public static final Circle of(Point2 first, Point2 second, Point2 third) {
		Line2D firstSecond = Line2D.midLine(first, second);
		Line2D firstThird = Line2D.midLine(first, third);
		Point2 c = firstSecond.intersection(firstThird);
		// The centre is found where the perpendicular bisectors of the chords from the first point
		// meet; collinear points give bisectors that do not meet.
		double r = first.minus(c).length();
		return new Circle(c, r);
	}
	
	/**
	 * Return a circle fit to the given first and second points by assuming the specified radius.
	 * <p>
	 * The centre may lie on either side of the line connecting the two given points, so
	 * the candidate centre nearest to the third point is chosen.
	 * 
	 * @param first first point
	 * @param second second point
	 * @param radius circle radius
	 * @param third point used to choose between the two candidate centres
	 */
	public static final Circle of(Point2 first, Point2 second, double radius, Point2 third) {
		double x0 = first.x();
		double y0 = first.y();
		double x1 = second.x();
		double y1 = second.y();
		double dx = x1-x0;
		double dy = y1-y0;
		Point2 m = Point2.of(0.5*(x0+x1), 0.5*(y0+y1));
		// This is the distance from the chord midpoint to the centre. If the radius is less than
		// half the chord, it is NaN.
		double d = Math.sqrt(radius*radius - 0.25*(dx*dx+dy*dy));
		Vector2 v = Vector2.of(dy, -dx).normalised().multipliedBy(d);
		Point2 c0 = m.plus(v);
		Point2 c1 = m.minus(v);
		double d1 = third.minus(c0).lengthSquared();
		double d2 = third.minus(c1).lengthSquared();
		// Ties go to c0.
		Point2 centre = (d1 <= d2) ? c0 : c1;
		return new Circle(centre, radius);
	}
	
	public final double distanceTo(Point2 p) {
		return p.minus(centre).length() - radius;
	}
	
	@Override
	public String toString() {
		return "Circle C" + centre.toString() + " R" + radius;
	}
	
	public final String toString(String numberFormat) {
		return "Circle C" + centre.toString(numberFormat)
		+ " R" + String.format(numberFormat, radius);
	}
	
	@Override
	public int hashCode() {
		long bits = 1L;
		bits = 31L * bits + centre.hashCode();
		// Zero is mapped to 0 bits so that 0.0 and -0.0, which compare equal, hash alike.
		bits = 31L * bits + (radius == 0 ? 0 : Double.doubleToLongBits(radius));
		return (int)(bits ^ (bits >> 32));
	}
	
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Circle)) return false;
		Circle c = (Circle)object;
		if (c.radius != radius)			return false;
		if (!c.centre.equals(centre))	return false;
		return true; 
	}
	
	public final boolean equals(Circle c) {
		if (c == null) 					return false;
		if (c.radius != radius)			return false;
		if (!c.centre.equals(centre))	return false;
		return true; 
	}
	
	public final boolean equals(Circle c, double epsilon) {
		if (c == null)								return false;
		if (Math.abs(c.radius-radius) >= epsilon)	return false;
		if (!c.centre.equals(centre, epsilon))		return false;
		return true; 
	}
}
