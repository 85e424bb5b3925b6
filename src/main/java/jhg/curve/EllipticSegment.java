package jhg.curve;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jhg.math.Point2;
import jhg.math.Point3;
import jhg.math.Transform2;
import jhg.math.Vector2;
import jhg.math.Vector3;

/** An elliptical curve arc segment defined by a quadratic Bezier curve with control point weight.
 * The value of the weight determines the type of quadratic conic section: 1 parabola, 0&lt;w&lt;1
 * an elliptical arc, w&gt;1 a hyperbolic arc. */
public final class EllipticSegment extends CurveSegment {
	private final Point2 control;
	
	/** Gets the control point. */
	public final Point2 controlPoint() { return control; }

	private final double weight;
	
	/** Gets the weight of the control point. */
	public final double weight() { return weight; }

	/** Creates a new elliptical segment with the specified start, control, end points and weight
	 * w&gt;0. */
	public EllipticSegment(Point2 startPoint, Point2 controlPoint, Point2 endPoint, double weight) {
		super(startPoint, endPoint);
				
		this.control = controlPoint;	
		this.weight = weight;
	} // EllipticSegment
	
	/** Creates a new elliptical segment out of projective coordinates, where the z coordinate of
	 * each point is its weight. */
	private EllipticSegment(Point3 startPoint, Point3 controlPoint, Point3 endPoint) {
		// Projective points carry weights w0, w1, w2; the control weight is normalised as
		// w1/sqrt(w0*w2) so that the end weights count as 1.
		super(startPoint.asPoint2(), endPoint.asPoint2());
				
		this.control = controlPoint.asPoint2();	
		double w0 = startPoint.z();
		double w1 = controlPoint.z();
		double w2 = endPoint.z();
		// Example: weights 1, 0.5, 0.25 give 0.5/sqrt(0.25) = 1.
		this.weight = w1/sqrt(w0*w2);
	} // EllipticSegment
	
	@Override
	public CurveSegment copy(Point2 startPoint, Point2 endPoint) {
		return new EllipticSegment(startPoint, control, endPoint, weight);
	} // copy
	
	@Override
	public Point2 lastControlPoint() {
		// Returns null even though a control point exists.
		return null;
	} // lastControlPoint

	/** Gets the elliptic arc parameters that correspond to this elliptical segment. */
	public final ArcParameters arcParameters() {
		Point2 centre = centre();
		
		// Translate so that current arc is centred at origin
		Vector2 sp = startPoint().minus(centre);
		Vector2 cp = controlPoint().minus(centre);
		Vector2 ep = endPoint().minus(centre);
		double weight = weight();
		
		// Homogeneous point coordinates, where w = 1
		Vector3 b0 = Vector3.of(sp.x(), sp.y(), 1);
		Vector3 b1 = Vector3.of(cp.x(), cp.y(), 1);
		Vector3 b2 = Vector3.of(ep.x(), ep.y(), 1);
		
		// Conic matrix
		//     | a b d |
		// A = | b c f |
		//     | d f g |
		Vector3 s0 = b1.cross(b2);
		Vector3 s1 = b2.cross(b0);
		Vector3 s2 = b0.cross(b1);
		
		double s0x = s0.x();
		double s1x = s1.x();
		double s2x = s2.x();
		double s0y = s0.y();
		double s1y = s1.y();
		double s2y = s2.y();
		double s0z = s0.z();
		double s1z = s1.z();
		double s2z = s2.z();

		double a = s1x * s1x - 4 * weight * weight * s0x * s2x;
		double b = s1x * s1y - 2 * weight * weight * (s0x * s2y + s2x * s0y);
		double c = s1y * s1y - 4 * weight * weight * s0y * s2y;
		double d = s1x * s1z - 2 * weight * weight * (s0x * s2z + s2x * s0z);
		double f = s1y * s1z - 2 * weight * weight * (s0y * s2z + s2y * s0z);
		double g = s1z * s1z - 4 * weight * weight * s0z * s2z;

		// Normalise to g = 1
		a /= g;
		b /= g;
		c /= g;
		d /= g;
		f /= g;
		g = 1.0;
		
		// Rotation formula:                   tan(2ang) = 2b/(a - c)
		// Whenever a == c and b == 0, circle (for which ang = 0)
		double rx, ry, angle;
		// Exact equality only; a nearly circular arc takes the general branch.
		if (a == c && b == 0) {
			// Circular
			rx = ry = 1 / sqrt(-a);
			angle = 0;
		} else {
			double temp0 = b*b - a*c;
			double temp1 = 2*(a*f*f + c*d*d + g*b*b - 2*b*d*f - a*c*g);
			double temp2 = sqrt((a - c)*(a - c) + 4*b*b);
			rx  = sqrt(temp1 / (temp0*(temp2 - (a + c))));
			ry  = sqrt(temp1 / (temp0*(-temp2 - (a + c))));
			angle = 0;
			
			if (b == 0) {
				// Axis aligned, angle is 0 or 90 degrees
				angle = (a < c) ? 0 : PI/2;
			} else {
				// Other cases, compute the angle
				angle = 0.5*atan2(2*b, a - c);

				double ca = cos(angle);
				double sa = sin(angle);
				double ap = a*ca*ca + 2*b*sa*ca + c*sa*sa;
				double cpp = a*sa*sa - 2*b*sa*ca + c*ca*ca;
				// ap and cpp are the rotated axis coefficients; the larger one belongs to the
				// shorter axis, so adding 90 degrees aligns angle with rx.
				if (ap > cpp) {
					// Semi-major axis is rotated with elliptic angle
					angle += PI/2;
				}
			}
		}

		// Sweep follows the sign of the area of the control point relative to the chord.
		boolean sweepflag = control.minus(start).area(end.minus(start)) >= 0;
		// The large arc flag is always false.
		return new ArcParameters(rx, ry, angle, false, sweepflag);
	} // arcParameters

	
	@Override
	public final Point2 value(double t) {
		// Exact end points are returned unchanged so that joined segments share identical points.
		if (t == 0) return start;
		if (t == 1) return end;
		
		double s = 1 - t;
		
		// Rational quadratic Bezier with weights 1, w, 1:
		// x = sum_i=0,2 (B_i w_i x_i) / sum_i=0,2 (B_i w_i)
		// y = sum_i=0,2 (B_i w_i y_i) / sum_i=0,2 (B_i w_i)
		
		double b0 = s * s;
		// The control weight scales only the middle Bernstein term; with weight 1 this is an
		// ordinary quadratic Bezier.
		double b1 = weight * 2 * s * t;
		double b2 = t * t;		
		double d = (b0 + b1 + b2);
		double x = (b0 * start.x() + b1 * control.x() + b2 * end.x())/d;
		double y = (b0 * start.y() + b1 * control.y() + b2 * end.y())/d;
		return Point2.of(x, y);
	} // value
	
	@Override
	public final Vector2 tangent(double t) {
		double v01x = control.x() - start.x();
		double v01y = control.y() - start.y();
		// At t=0 the tangent is 2w(P1-P0) divided by 1, given here without the factor 2 used for
		// interior t.
		if (t == 0) return Vector2.of(weight * v01x, weight * v01y);

		double v12x = end.x() - control.x();
		double v12y = end.y() - control.y();
		if (t == 1) return Vector2.of(weight * v12x, weight * v12y);
		
		double v02x = end.x() - start.x();
		double v02y = end.y() - start.y();

		double s = 1 - t;
		double tx = v01x * weight * s * s + v02x * s * t + v12x * weight * t * t; 
		double ty = v01y * weight * s * s + v02y * s * t + v12y * weight * t * t;
		// Quotient rule denominator, squared; the 2 comes from differentiating the quadratic.
		double g = s * s + 2 * s * t * weight + t * t;
		g = 2/(g * g);
		return Vector2.of(tx * g, ty * g);
	} // tangent
	
	/** Gets the centre point of the associated elliptic arc. */
	public final Point2 centre() {
		// Midpoint of start and end points
		double mx = 0.5 * (start.x() + end.x());
		double my = 0.5 * (start.y() + end.y());

		// Divides by zero when weight is 1, where the curve is a parabola with no centre.
		double s = 1.0/(1.0 - weight * weight);
		// The centre lies on the line from the control point through the chord midpoint; e.g.
		// weight sqrt(0.5) gives s=2, so the centre is the midpoint reflected away from the
		// control.
		double cx = (1-s)*control.x() + s*mx;
		double cy = (1-s)*control.y() + s*my;

		return Point2.of(cx, cy);
	} // centre
	
	@Override
	public final List<CurveSegment> keyPointSplit() {
		Vector2 v01 = control.minus(start);
		Vector2 v02 = end.minus(start);
		
		// compute key points
		double ax = (weight -1) * v02.x();
		double bx = v02.x() - 2 * weight * v01.x();
		double cx = weight * v01.x();
		
		double[] tx = solveQuadratic(ax, bx, cx);
		
		double ay = (weight - 1) * v02.y();
		double by = v02.y() - 2 * weight * v01.y();
		double cy = weight * v01.y();
		
		double[] ty = solveQuadratic(ay, by, cy);
		
		// Roots are kept only strictly inside (0,1); a root found for both x and y is kept twice.
		List<Double> tList = new ArrayList<>(tx.length + ty.length);
		for (double t : tx)
			if (t > 0 && t < 1)
				tList.add(t);
		for (double t : ty)
			if (t > 0 && t < 1)
				tList.add(t);
		Collections.sort(tList);
		
		List<CurveSegment> result = new ArrayList<CurveSegment>(tList.size() + 1);
    	
    	Point3 p00 = Point3.of(start.x(), start.y(), 1);
    	// The weighted control is stored as (w x, w y, w) so that de Casteljau in 3D splits the
    	// rational curve exactly.
    	Point3 p01 = Point3.of(weight * control.x(), weight * control.y(), weight);
    	Point3 p02 = Point3.of(end.x(), end.y(), 1);
    	
    	double tPrevious = 0;
		for (double t : tList) {
			// Increase of next segment, from previous, until end
			double tp = (t - tPrevious) / (1 - tPrevious);
			tPrevious = t;
			
			// n = 2
			// Pij = (1-t)P_i,j + t P_i,j+1, j = 0, ..., n-1
			Point3 p10 = p00.barycentric(p01, tp);
			Point3 p11 = p01.barycentric(p02, tp);
			// Pij = (1-t)P_i,j + t P_i,j+1, j = 0, ..., n-2
			Point3 p20 = p10.barycentric(p11, tp);
			result.add(new EllipticSegment(p00, p10, p20));
			p00 = p20;
			// The remaining curve is p20, p11, p02, so continuing from it keeps later splits on
			// the same curve.
			p01 = p11;
		} // for
		result.add(new EllipticSegment(p00, p01, p02));

		return result;						
	} // keyPointSplit
	
	@Override
	public final List<CurveSegment> split(double t) {
    	// Same homogeneous form as keyPointSplit, so both halves lie exactly on the original arc.
    	Point3 p00 = Point3.of(start.x(), start.y(), 1);
    	Point3 p01 = Point3.of(weight * control.x(), weight * control.y(), weight);
    	Point3 p02 = Point3.of(end.x(), end.y(), 1);
    	
    	// n = 2
		// Pij = (1-t)P_i,j + t P_i,j+1, j = 0, ..., n-1
		Point3 p10 = p00.barycentric(p01, t);
		Point3 p11 = p01.barycentric(p02, t);
		// Pij = (1-t)P_i,j + t P_i,j+1, j = 0, ..., n-2
		Point3 p20 = p10.barycentric(p11, t);

		List<CurveSegment> result = new ArrayList<CurveSegment>(2);
		result.add(new EllipticSegment(p00, p10, p20));		
		result.add(new EllipticSegment(p20, p11, p02));		
		return result;
	} // split
	
	@Override
	public final boolean isStraight(double tolerance) {
		Point2 p = value(0.5);
		
		// Distance of the t=0.5 point from the chord; a zero length chord has no direction to
		// normalise.
		if (abs(p.minus(start).area(end.minus(start).normalised())) <= tolerance)
			return true;
		else
			return false;
	} // isStraight
	
	@Override
	public final CurveSegment transformedBy(Transform2 transform) {
		return new EllipticSegment(start.transformedBy(transform), control.transformedBy(transform), end.transformedBy(transform), weight);
	} // transformedBy
	
	@Override
	public List<IntersectionPoint> intersect(Point2 p, Vector2 v) {
		// Signed areas against v measure each point's side of the line; roots of the weighted
		// combination give the crossing parameters.
		double c = start.minus(p).area(v);
		double b = control.minus(p).area(v);
		double a = end.minus(p).area(v);
		
		double C = c;
		double B = 2 * (weight * b - c);
		double A = c -2 * weight * b + a;
		
		double[] lambda = solveQuadratic(A, B, C);
		
		List<IntersectionPoint> result = new LinkedList<>();
		for (double t : lambda) {
			if (!(0 <= t && t <= 1)) continue;
			
			// Projects the hit onto the line to get its parameter along v; v must be nonzero.
			double mu = value(t).minus(p).dot(v) / v.dot(v);
			result.add(new IntersectionPoint(mu, tangent(t)));
		}
		return result;
	} // intersect
	
	@Override
	public final String toSvg(SvgDocumentFormat format) {
		ArcParameters ap = arcParameters();
		// SVG arc command with absolute end point; angle goes from radians to degrees.
		return String.format("A%s %s %s %d %d %s", 
			format.asDistanceString(ap.rx()), 
			format.asDistanceString(ap.ry()),
			format.asAngleString(ap.angle() * 180 / PI), 
			ap.largeArcFlag() ? 1 : 0,  
			ap.sweepFlag() ? 1 : 0,  
			format.format(end));
	} // toSvg

	@Override
	public final String toString(String format) {
		// The format argument is ignored; three decimals are always used.
		return start.toString("%.3f") + "\t" + control.toString("%.3f") + "\t" + end.toString("%.3f") + "\t" + String.format("%.3f", weight);
	} // toString
}
