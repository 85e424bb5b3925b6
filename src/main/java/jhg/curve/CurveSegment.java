package jhg.curve;

import static java.lang.Math.signum;
import static java.lang.Math.sqrt;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import jhg.math.Point2;
import jhg.math.Transform2;
import jhg.math.Transformable2;
import jhg.math.Vector2;

/** A segment of a parametrised curve segment in 2D geometry.  Parametrised segments, parametrised in
 * 't' are smooth and continuous over the range [0,1], where 0 is the start of the segment and
 * 1 is the end.  Segments are immutable. */
public abstract class CurveSegment implements Transformable2<CurveSegment> {
	/** The start point, at parameter t=0. */
	protected final Point2 start;

	/** The end point, at parameter t=1. */
	protected final Point2 end;

	/** Gets the start point, corresponding to parameter t=0. */
	public final Point2 startPoint() { return start; }

	/** Gets the end point, corresponding to parameter t=1. */
	public final Point2 endPoint() { return end; }

	/** Creates a new segment with the specified start, end points. */
	public CurveSegment(Point2 startPoint, Point2 endPoint) {
		start = startPoint;
		end = endPoint;
	} // CurveSegment
	
	/** Creates a new segment with the given start, end points, with the same shape 
	 * parameters (curve centre etc.). */
	public abstract CurveSegment copy(Point2 startPoint, Point2 endPoint);

	/** Returns the last control point used in this segment, or null if there is none to be used. */
	public abstract Point2 lastControlPoint();
	
	/** Gets the point on the curve associated with the parameter t in [0,1]. */
	public abstract Point2 value(double t);

	/** Gets the tangent vector at t in [0,1], not normalised, direction that t increases. */
	public abstract Vector2 tangent(double t);

	/** Splits the curve segment at its key points, where the tangent is horizontal or vertical. */
	public abstract List<CurveSegment> keyPointSplit();
	
	/** Splits the curve segment at the given parameter t in [0,1]. */
	public abstract List<CurveSegment> split(double t);
	
	/** Tests whether the curve segment is straight (within tolerance). */
	public abstract boolean isStraight(double tolerance);

	/** Gets a polyline approximation of the segment. */
	public List<Point2> asPolyLine(double tolerance) {
		// The polyline always starts with the start point, then gets one end point per straight
		// piece, so n pieces give n+1 points.
		List<Point2> polyLine = new ArrayList<Point2>();
		// Explicit stack rather than recursion, so deep subdivision cannot overflow the call
		// stack.
		Stack<CurveSegment> stack = new Stack<CurveSegment>();
		polyLine.add(start);
		stack.push(this);
		while (!stack.isEmpty()) {
			CurveSegment s = stack.pop();
	
			// Keeps halving the current piece until it is straight, so a segment whose isStraight
			// never holds loops without end.
			while (!s.isStraight(tolerance)) {
				List<CurveSegment> sList = s.split(0.5);
				
				// Continue refining the first half at once, so points are appended in increasing t
				// order.
				s = sList.get(0);
				// add sList.get(1), etc to stack in reverse order, so accessing with pop is in natural order
				for (int i = sList.size() - 1; i >= 1; i--) {
					CurveSegment bi = sList.get(i);
					
					stack.push(bi);
				} // for
			} // while

			// The start of s equals the end of the previous piece, so only its end is added.
			polyLine.add(s.end);
		} // while
		
		return polyLine;
	} // asPolyLine
	
	@Override
	public abstract CurveSegment transformedBy(Transform2 transform);

	/** Gets the line parameters and point tangents corresponding to intersections between this segment and 
	 * the line defined parametrically as point + lambda * direction, where 0&le;t&le;1 and lambda
	 * is &isin; (-&infin;, &infin;).  If the curves overlap exactly, then the returned list is empty.
	 */
	public abstract List<IntersectionPoint> intersect(Point2 point, Vector2 direction);

	/** Converts the curve segment string suitable for an svg path data, not including the initial 
	 * move to the start point.
	 * @param format The svg format to use. 
	 * @return A string suitable for an svg path data of this segment, e.g. "c 19.2,0 ... 19.2,-19.2". */
	public abstract String toSvg(SvgDocumentFormat format);

	/** Converts the segment to a human readable form.
	 * @param format The number format.
	 */
	public abstract String toString(final String format);
		
	//--- Helper functions ---
	
	/** Computes the real roots r, &isin; (-&infin;,&infin;), of the quadratic equation <code>
	 * ar<sup>2</sup> + br &plus; c = 0</code>, with &pm; real coefficients a&ne;0, b, c.
	 * @param a The quadratic coefficient, not equal to zero.
	 * @param b The coefficient of the term r.
	 * @param c The constant term.
	 * @return The real roots r such that <code>ar<sup>2</sup> + br &plus; c = 0</code> or an empty 
	 * array if there are no real roots.
	 */
	protected static final double[] solveQuadratic(double a, double b, double c) {
		// With b zero the roots are symmetric, plus and minus sqrt(-c/a); e.g. a=1, c=-4 gives
		// {-2, 2}.
		if (b == 0) {
			double v = -c/a;
			if (v >= 0) {
				v = sqrt(v);
				return new double[] {-v,v};
			}
				
		} else {
			// Discriminant: zero gives one repeated root, negative gives none.
			double qq = b*b - 4 * a * c;
		
			if (qq == 0) {
				// Single real root
				return new double[] {-b/(2*a)};
			} else if (qq > 0) {			
				// Use the stabilised formulations
				// Q = -1/2 [b + sign(b)sqrt(b^2 - 4ac)]
				// x1 = Q/a
				// x2 = c/Q
				qq = -.5 * (b + signum(b) * sqrt(qq));
				// Q/a and c/Q avoid subtracting nearly equal numbers when b*b is much larger than
				// 4ac, e.g. a=1, b=-3, c=2 gives Q=3 and roots {3, 2/3}, not sorted.
				return new double[] { qq/a, c/qq };
			} 
		}

		// No real roots, or b zero with -c/a negative.
		return new double[] {};
	} // solveQuadratic
}
