/*
 * Represents the straight case of a curve segment, where each query reduces to linear
 * interpolation between the two end points. Straightness always holds, so asPolyLine returns just
 * the end points instead of running the halving loop of the base class, and intersection solves a
 * single linear equation in t.
 */
package jhg.curve;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jhg.math.Point2;
import jhg.math.Transform2;
import jhg.math.Vector2;

/** A line curve segment defined a start and end point. */
public final class LineSegment extends CurveSegment {
	/** Creates a new line segment with the specified start, end points. */
	public LineSegment(Point2 startPoint, Point2 endPoint) {
		super(startPoint, endPoint);
	} // LineSegment
	
	@Override
	public CurveSegment copy(Point2 startPoint, Point2 endPoint) {
		return new LineSegment(startPoint, endPoint);
	} // copy
	
	@Override
	public Point2 lastControlPoint() {
		return null;
	} // lastControlPoint

	@Override
	public final Point2 value(double t) {
		if (t == 0) return start;
		if (t == 1) return end;
		
		double s = 1.0 - t;
		double x = s * start.x() + t * end.x();
		double y = s * start.y() + t * end.y();
		return Point2.of(x, y);
	} // value
	
	@Override
	public final Vector2 tangent(double t) {
		// The tangent is the same for every t and is not normalised: its length is the segment
		// length.
		return end.minus(start);
	} // tangent
	
	@Override
	public final List<CurveSegment> keyPointSplit() {
		List<CurveSegment> result = new ArrayList<CurveSegment>(1);
		result.add(this);
		return result;
	} // keyPointSplit
	
	@Override
	public final List<CurveSegment> split(double t) {
		Point2 p10 = start.barycentric(end, t);
		
		List<CurveSegment> result = new ArrayList<CurveSegment>(2);
		result.add(new LineSegment(start, p10));		
		result.add(new LineSegment(p10, end));		
		return result;
	} // split
	
	@Override
	public final boolean isStraight(double tolerance) {
		return true;
	} // isStraight

	@Override
	public final List<Point2> asPolyLine(double tolerance) {
		List<Point2> result = new ArrayList<Point2>(2);
		result.add(start);
		result.add(end);
		return result;
	} // asPolyLine
	
	@Override
	public final CurveSegment transformedBy(Transform2 transform) {
		return new LineSegment(transform.transform(startPoint()), transform.transform(endPoint()));
	}

	@Override
	public List<IntersectionPoint> intersect(Point2 p, Vector2 v) {
		// Points on the segment are start + t(end - start), and their cross term with v is c +
		// t·b, which is zero where the point lies on the line. For example, start (0,0), end
		// (2,0), p (1,-1) and v (0,1) give t = 0.5, the hit point (1,0) and mu = 1.
		double c = start.minus(p).area(v);
		double b = end.minus(start).area(v);
		
		// A segment parallel to v (b = 0) gets a t far outside [0,1], so no intersection is
		// reported, even when it lies on the line.
		double t = (b != 0) ? -c/b : -1e10;
		
		List<IntersectionPoint> result = new LinkedList<>();
		if (0 <= t && t <= 1) {
			double mu = value(t).minus(p).dot(v) / v.dot(v);
			result.add(new IntersectionPoint(mu, tangent(t)));
		}
		return result;
	} // intersect

	@Override
	public final String toSvg(SvgDocumentFormat format) {
		// Only the end point is written; the start comes from the preceding path command.
		return "L" + format.format(end);
	} // toSvg

	@Override
	public final String toString(String format) {
		return start.toString("%.3f") + "\t" + end.toString("%.3f");
	} // toString

}
