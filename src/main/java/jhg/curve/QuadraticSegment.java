/*
 * Models a quadratic Bezier curve pulled from start toward one control point and on to end. Points
 * come from the Bernstein form, and both split and keyPointSplit cut the curve by de Casteljau
 * subdivision, the latter where x' or y' vanish. isStraight measures how far the midpoint strays
 * from the chord, which drives the halving loop of the base-class polyline approximation.
 * intersect reduces a line crossing to a quadratic in t.
 */
package jhg.curve;

import static java.lang.Math.abs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jhg.math.Point2;
import jhg.math.Transform2;
import jhg.math.Vector2;

/** A quadratic Bezier curve segment defined by a start point, a control point and end point. */
public final class QuadraticSegment extends CurveSegment {
	private final Point2 control;
	
	/** Gets the control point. */
	public final Point2 controlPoint() { return control; }

	/** Creates a new quadratic segment with the specified start, control, end points. */
	public QuadraticSegment(Point2 startPoint, Point2 controlPoint, Point2 endPoint) {
		super(startPoint, endPoint);

		this.control = controlPoint;	
	} // QuadraticSegment
	
	@Override
	public CurveSegment copy(Point2 startPoint, Point2 endPoint) {
		return new QuadraticSegment(startPoint, control, endPoint);
	} // copy
	
	@Override
	public Point2 lastControlPoint() {
		return control;
	} // lastControlPoint

	@Override
	public final Point2 value(double t) {
		if (t == 0) return start;
		if (t == 1) return end;
		
		double s = 1 - t;
		
		// T_2(t) = (1-t)^2 P_0 + 2 (1-t) t P1 + t^2 P_2
		
		double b0 = s * s;
		// The three weights always sum to 1; at t = 0.5 they are 0.25, 0.5 and 0.25.
		double b1 = 2 * s * t;
		double b2 = t * t;
		double x = b0 * start.x() + b1 * control.x() + b2 * end.x();
		double y = b0 * start.y() + b1 * control.y() + b2 * end.y();
		return Point2.of(x, y);
	} // value
	
	@Override
	public final Vector2 tangent(double t) {
		double v01x = control.x() - start.x();
		double v01y = control.y() - start.y();
		if (t == 0) return Vector2.of(v01x, v01y);

		double v12x = end.x() - control.x();
		double v12y = end.y() - control.y();
		if (t == 1) return Vector2.of(v12x, v12y);
				
		double b0 = 2 * (1 - t);
		double b1 = 2 * t;
		
		double x = b0 * v01x + b1 * v12x;
		double y = b0 * v01y + b1 * v12y;
		return Vector2.of(x, y);
	} // tangent
	
	@Override
	public final List<CurveSegment> keyPointSplit() {
		Vector2 v01 = control.minus(start);
		Vector2 v12 = end.minus(control);
		// x' is zero where (1-t)·v01.x + t·v12.x = 0. For start (0,0), control (1,2), end (2,0),
		// tx = 1/0 = infinity and ty = 2/4 = 0.5, so only the split at 0.5 survives; infinite or
		// NaN values from a zero denominator fail the range tests below.
		double tx = v01.x()/(v01.x() - v12.x());
		double ty = v01.y()/(v01.y() - v12.y());
		
		List<Double> tList = new ArrayList<>(2);
		if (tx > 0 && tx < 1) tList.add(tx);
		// The tx != ty test keeps a point where both derivatives vanish from being split twice.
		if (ty > 0 && ty < 1 && tx != ty) tList.add(ty);
		Collections.sort(tList);
		
		List<CurveSegment> result = new ArrayList<CurveSegment>(tList.size() + 1);
    	
    	Point2 p00 = start;
    	Point2 p01 = control;
    	
    	double tPrevious = 0;
		// Each tp rescales a t on the whole curve onto the remaining piece, which spans
		// [tPrevious,1]; for splits at 0.25 and 0.5, the second tp is 0.25/0.75 = 1/3.
		for (double t : tList) {
			// Increase of next segment, from previous, until end
			double tp = (t - tPrevious) / (1 - tPrevious);
			tPrevious = t;
			
			// n = 2
			// Pij = (1-t)P_i,j + t P_i,j+1, j = 0, ..., n-1
			Point2 p10 = p00.plus(v01.multipliedBy(tp));
			Point2 p11 = p01.plus(v12.multipliedBy(tp));
			// Pij = (1-t)P_i,j + t P_i,j+1, j = 0, ..., n-2
			Point2 p20 = p10.plus(p11.minus(p10).multipliedBy(tp));
			result.add(new QuadraticSegment(p00, p10, p20));
			p00 = p20;
			p01 = p11;
			// The remaining piece has the control polygon (p00, p01, end), so its edge vectors are
			// rebuilt before the next cut.
			v01 = p01.minus(p00);
			v12 = end.minus(p01);
		} // for
		result.add(new QuadraticSegment(p00, p01, end));

		return result;						
	} // keyPointSplit
	
	@Override
	public final List<CurveSegment> split(double t) {
    	Point2 p10 = start.barycentric(control, t);
    	Point2 p11 = control.barycentric(end, t);
    	// p20 is the point value(t), shared as the end of the first half and the start of the
    	// second.
    	Point2 p20 = p10.barycentric(p11, t);

		List<CurveSegment> result = new ArrayList<CurveSegment>(2);
		result.add(new QuadraticSegment(start, p10, p20));		
		result.add(new QuadraticSegment(p20, p11, end));		
		return result;
	} // split
	
	@Override
	public final boolean isStraight(double tolerance) {
		Point2 p = value(0.5);
		
		// Crossing with the unit chord gives the perpendicular distance of the midpoint from the
		// chord line.
		if (abs(p.minus(start).area(end.minus(start).normalised())) <= tolerance)
			return true;
		else
			return false;
	} // isStraight
	
	@Override
	public final CurveSegment transformedBy(Transform2 transform) {
		return new QuadraticSegment(start.transformedBy(transform), control.transformedBy(transform), end.transformedBy(transform));
	} // transformedBy

	@Override
	public List<IntersectionPoint> intersect(Point2 p, Vector2 v) {
		double c = start.minus(p).area(v);
		// Since Q(t) - p = (start - p) + 2t(control - start) + t²((end - control) - (control -
		// start)), crossing with v gives c + 2b·t + (a - b)·t², which is zero where the curve
		// meets the line.
		double b = control.minus(start).area(v);
		double a = end.minus(control).area(v);
		
		double C = c;
		double B = 2 * b;
		double A = a - b;
		
		double[] lambda = solveQuadratic(A, B, C);
		
		List<IntersectionPoint> result = new LinkedList<>();
		for (double t : lambda) {
			// Roots outside [0,1] lie off the segment and are dropped; mu then projects the hit
			// point onto v, divided by |v|².
			if (!(0 <= t && t <= 1)) continue;
			
			double mu = value(t).minus(p).dot(v) / v.dot(v);
			result.add(new IntersectionPoint(mu, tangent(t)));
		}
		return result;
	} // intersect

	@Override
	public final String toSvg(SvgDocumentFormat format) {
		return "Q" + format.format(control) + " " + format.format(end);
	} // toSvg

	@Override
	public final String toString(String format) {
		return start.toString("%.3f") + "\t" + control.toString("%.3f") + "\t" + end.toString("%.3f");
	} // toString

}
