/*
 * Builds a 2D path of line, quadratic, cubic and elliptic segments through chained SVG-style
 * commands, absolute "To" and relative "By", tracking the current end and the last control point
 * for smooth continuations. Degenerate commands become simpler segments or are dropped. check maps
 * any point equal to the start onto the start instance, so the identity tests in close and
 * asPolyLine work. Once close is called, no more segments can be added. A finished curve can be
 * transformed, split at key points, flattened, intersected with a line, or written as SVG path
 * data.
 */
package jhg.curve;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jhg.math.Point2;
import jhg.math.Transform2;
import jhg.math.Transformable2;
import jhg.math.Vector2;

final public class Curve implements Transformable2<Curve>
{
	/**
	 * Segments in order, each starting where the previous one ended.
	 */
	private List<CurveSegment> elements=new LinkedList<>();
	private final Point2 start;
	private Point2 end;
	private boolean closed;
	/**
	 * Used to reflect a control point for smooth commands; null after lines and arcs, so a
	 * following smooth command falls back to a simpler segment.
	 */
	private Point2 lastControlPoint;

	/**
	 * Returns a copy, so callers cannot change the curve's segments through it.
	 */
	public List<CurveSegment> elements() { ArrayList<CurveSegment> list=new ArrayList<>(elements.size()); list.addAll(elements); return list; }
	public final Point2 start() { return start; }
	public Point2 endPoint() { return end; }
	public boolean isClosed() { return closed; }
	private Curve(Point2 start)
	{
		this.start=start;
		end=start;
		closed=false;
		lastControlPoint=null;
	}

	public static Curve begin(Point2 start) { return new Curve(start); }
	public static Curve begin(double x, double y) { return new Curve(Point2.of(x,y)); }

	public boolean isEmpty()
	{
		if (elements.size()==0) return true;
		return false;
	}

	private Point2 check(Point2 p)
	{
		if (closed) throw new IllegalStateException("CurvePath is already closed");
		// Returning the start instance itself, not an equal copy, is what lets close detect a
		// return to the start with !=.
		if (p.equals(start)) return start;
		return p;
	}

	public Curve lineTo(Point2 endPoint)
	{
		Point2 ep=check(endPoint);
		// A zero-length line adds no segment, but the control point is still cleared.
		if (!ep.equals(end))
		{
			elements.add(new LineSegment(end,ep));
			end=ep;
		}
		lastControlPoint=null;
		return this;
	}

	public Curve lineBy(Vector2 offset) { return lineTo(end.plus(offset)); }

	public Curve lineTo(double x, double y)
	{
		return lineTo(Point2.of(x,y));
	}

	public Curve lineBy(double x, double y) { return lineBy(Vector2.of(x,y)); }

	public Curve quadraticTo(Point2 controlPoint, Point2 endPoint)
	{
		//Degenerate cases are handled before check is called
		if (endPoint.equals(end)) return this;
		// A control point on the end point makes the segment straight; a control point at the
		// start adds a line below but is still kept as lastControlPoint.
		if (controlPoint.equals(endPoint)) return lineTo(endPoint);
		Point2 ep=check(endPoint);

		if (controlPoint.equals(end))
		{
			elements.add(new LineSegment(end,ep));
		}
		else
		{
			elements.add(new QuadraticSegment(end,controlPoint,ep));
		}
		end=ep;
		lastControlPoint=controlPoint;
		return this;
	}

	public Curve quadraticBy(Vector2 controlPoint, Vector2 endPoint) { return quadraticTo(end.plus(controlPoint),end.plus(endPoint)); }
	public Curve quadraticTo(double x1, double y1, double x2, double y2) { return quadraticTo(Point2.of(x1,y1),Point2.of(x2,y2)); }
	public Curve quadraticBy(double x1, double y1, double x2, double y2) { return quadraticBy(Vector2.of(x1,y1),Vector2.of(x2,y2)); }

	public Curve smoothQuadraticTo(Point2 endPoint)
	{
		if (lastControlPoint==null) return lineTo(endPoint);
		// Reflects the previous control point through the current end, e.g. end (2,0) and last
		// control (1,1) give (3,-1).
		Point2 controlPoint=end.plus(end.minus(lastControlPoint));
		return quadraticTo(controlPoint,endPoint);
	}

	public Curve smoothQuadraticBy(Vector2 endPoint)
	{
		if (lastControlPoint==null) return lineBy(endPoint);
		// The same reflection expressed as an offset from the current end, as quadraticBy expects.
		Vector2 controlPoint=end.minus(lastControlPoint);
		return quadraticBy(controlPoint,endPoint);
	}

	public Curve smoothQuadraticTo(double x, double y) { return smoothQuadraticTo(Point2.of(x,y)); }
	public Curve smoothQuadraticBy(double x, double y) { return smoothQuadraticBy(Vector2.of(x,y)); }

	public Curve cubicTo(Point2 controlPoint0, Point2 controlPoint1, Point2 endPoint)
	{
		// A first control point on the start or on the second control point reduces the command to
		// a quadratic through the second control point.
		if (controlPoint0.equals(end)||controlPoint0.equals(controlPoint1)) return quadraticTo(controlPoint1,endPoint);
		if (controlPoint1.equals(endPoint)) return quadraticTo(controlPoint0,endPoint);

		Point2 ep=check(endPoint);
		elements.add(new CubicSegment(end,controlPoint0,controlPoint1,ep));
		end=ep;
		lastControlPoint=controlPoint1;
		return this;
	}

	public Curve cubicBy(Vector2 controlPoint0, Vector2 controlPoint1, Vector2 endPoint)
	{
		return cubicTo(end.plus(controlPoint0),end.plus(controlPoint1),end.plus(endPoint));
	}

	public Curve cubicTo(double x1, double y1, double x2, double y2, double x3, double y3)
	{
		return cubicTo(Point2.of(x1,y1),Point2.of(x2,y2),Point2.of(x3,y3));
	}

	public Curve cubicBy(double x1, double y1, double x2, double y2, double x3, double y3)
	{
		return cubicBy(Vector2.of(x1,y1),Vector2.of(x2,y2),Vector2.of(x3,y3));
	}

	public Curve smoothCubicTo(Point2 controlPoint2, Point2 endPoint)
	{
		// With no previous control point, the given control point is used as a quadratic's control
		// point.
		if (lastControlPoint==null) return quadraticTo(controlPoint2,endPoint);
		Point2 controlPoint1=end.plus(end.minus(lastControlPoint));
		return cubicTo(controlPoint1,controlPoint2,endPoint);
	}

	public Curve smoothCubicBy(Vector2 controlPoint2, Vector2 endPoint)
	{
		if (lastControlPoint==null) return quadraticBy(controlPoint2,endPoint);
		Vector2 controlPoint1=end.minus(lastControlPoint);
		return cubicBy(controlPoint1,controlPoint2,endPoint);
	}

	public Curve smoothCubicTo(double x1, double y1, double x2, double y2)
	{
		if (lastControlPoint==null) return quadraticTo(x1,y1,x2,y2);
		Point2 controlPoint1=end.plus(end.minus(lastControlPoint));
		return cubicTo(controlPoint1,Point2.of(x1,y1),Point2.of(x2,y2));
	}

	public Curve smoothCubicBy(double x1, double y1, double x2, double y2)
	{
		if (lastControlPoint==null) return quadraticBy(x1,y1,x2,y2);
		Vector2 controlPoint1=end.minus(lastControlPoint);
		return cubicBy(controlPoint1,Vector2.of(x1,y1),Vector2.of(x2,y2));
	}

	//Adds an elliptic segment of the given weight, or a line if the control point is degenerate
	Curve arcTo(Point2 controlPoint, Point2 endPoint, double weight)
	{
		// A control point on either end makes the arc straight, so a line is added instead.
		if (controlPoint.equals(end)||controlPoint.equals(endPoint)) return lineTo(endPoint);
		Point2 ep=check(endPoint);
		elements.add(new EllipticSegment(end,controlPoint,ep,weight));
		end=ep;
		lastControlPoint=null;
		return this;
	}

	/**
	 * Each call uses a weight of √0.5 ≈ 0.7071; ellipse builds its four quarters with it.
	 */
	public Curve ellipticArcTo(Point2 controlPoint, Point2 endPoint) { return arcTo(controlPoint,endPoint,Math.sqrt(0.5)); }

	public Curve ellipticArcBy(Vector2 controlPoint, Vector2 endPoint) { return ellipticArcTo(end.plus(controlPoint),end.plus(endPoint)); }
	public Curve ellipticArcTo(double x1, double y1, double x2, double y2) { return ellipticArcTo(Point2.of(x1,y1),Point2.of(x2,y2)); }
	public Curve ellipticArcBy(double x1, double y1, double x2, double y2) { return ellipticArcBy(Vector2.of(x1,y1),Vector2.of(x2,y2)); }

	public Curve close()
	{
		if (!closed)
		{
			// A reference comparison, which works because check stores the start instance whenever
			// a point equals the start.
			if (end!=start) elements.add(new LineSegment(end,start));
			closed=true;
		}
		return this;
	}
	public static Curve circle(Point2 centre, double radius)
	{
		Vector2 x=Vector2.X.multipliedBy(radius),y=Vector2.Y.multipliedBy(radius);
		return ellipse(centre,x,y);
	}
	public static Curve circle(double x, double y, double radius) { return circle(Point2.of(x,y),radius); }

	public static Curve ellipse(Point2 centre, Vector2 x, Vector2 y)
	{
		// x and y are the two semi-axis vectors; the even-numbered points lie on the curve and the
		// odd ones are the corners used as arc control points. For a unit circle at the origin the
		// path starts at (0,1), passes through (-1,0), (0,-1) and (1,0) with controls (-1,1),
		// (-1,-1) and (1,-1), then returns to (0,1) via control (1,1).
		Point2 p0=centre.plus(x);
		Point2 p1=p0.plus(y);
		Point2 p2=centre.plus(y);
		Point2 p3=p2.minus(x);
		Point2 p4=centre.minus(x);
		Point2 p5=p4.minus(y);
		Point2 p6=centre.minus(y);
		Point2 p7=p6.plus(x);
		Curve c=begin(p2);
		c.ellipticArcTo(p3,p4);
		c.ellipticArcTo(p5,p6);
		c.ellipticArcTo(p7,p0);
		c.ellipticArcTo(p1,p2);
		c.close();
		return c;
	}

	public static Curve ellipse(Point2 centre, double xRadius, double yRadius, double angle)
	{
		double c=Math.cos(angle);
		double s=Math.sin(angle);
		// At angle 0 this gives x=(xRadius,0) and y=(0,-yRadius).
		Vector2 x=Vector2.of(c*xRadius,s*xRadius), y=Vector2.of(s*yRadius,-c*yRadius);
		return ellipse(centre,x,y);
	}

	public static Curve rectangle(Point2 centre, double width, double height)
	{
		//x1 y1 is bottom left
		double x1=centre.x()-width/2;
		// For centre (0,0), width 4 and height 2, the path starts at (-2,-1), goes to (-2,1),
		// (2,1) and (2,-1), then closes.
		double y1=centre.y()-height/2;

		return begin(x1,y1)
				.lineBy(0,height)
				.lineBy(width,0)
				.lineBy(0,-height)
				.close();
	}

	public List<Point2> asPolyLine(double tolerance)
	{
		List<Point2> result=new ArrayList<>();
		Point2 lastPoint=null;
		for (CurveSegment cs:elements)
		{
			for (Point2 p:cs.asPolyLine(tolerance))
			{
				// Skips a point only when it is the same instance as the last one, which removes
				// the shared end and start at joins between segments.
				if (p!=lastPoint) result.add(p);
				lastPoint=p;
			}
		}
		return result;
	}

	private void add(CurveSegment cs)
	{
		Point2 sp=check(cs.startPoint());
		Point2 ep=check(cs.endPoint());
		// Reuses the existing end instance when equal, so adjacent segments share their join point
		// and the identity tests elsewhere keep working.
		if (ep.equals(end)) ep=end; else end=ep;
		elements.add(cs.copy(sp,ep));
		lastControlPoint=cs.lastControlPoint();
	}

	@Override public Curve transformedBy(Transform2 transform)
	{
		// The closing line was stored as a segment and is transformed with the rest; close then
		// adds another line only if the transformed end is not the start instance.
		Curve result=new Curve(start.transformedBy(transform));
		for (CurveSegment s:elements) result.add(s.transformedBy(transform));
		if (closed) result.close();
		return result;
	}

	public Curve keyPointSplit()
	{
		Curve result=new Curve(start);
		// Each piece goes through add, so joins share point instances and the control point is
		// taken from the last piece.
		for (CurveSegment s:elements) for (CurveSegment cs:s.keyPointSplit()) result.add(cs);
		if (closed) result.close();
		return result;
	}

	public void intersect(Point2 p, Vector2 v, List<Double> result)
	{
		// Open or empty curves leave result unchanged.
		if (isEmpty()||!isClosed()) return;
		List<IntersectionPoint> ipTemp=new ArrayList<>();
		for (int i=0;i<elements.size();i++)
		{
			CurveSegment pe=elements.get(i);
			List<IntersectionPoint> r=pe.intersect(p,v);
			for (IntersectionPoint ip:r) ipTemp.add(ip);
		}
		Collections.sort(ipTemp);
		List<Double> culled=cullIntersections(v,ipTemp);
		result.addAll(culled);
	}

	private List<Double> cullIntersections(Vector2 v, List<IntersectionPoint> ipTemp)
	{
		//Cull out "double intersections" due to tangency
		boolean sideFound=false;
		boolean onLeft=false;
		// v rotated a quarter turn counter-clockwise, e.g. v=(1,0) gives (0,1).
		Vector2 left=Vector2.of(-v.y(),v.x());
		List<Double> result=new ArrayList<>(ipTemp.size());
		for (IntersectionPoint ip:ipTemp)
		{
			// The sign shows which way the curve crosses the line. After sorting, a crossing in
			// the same direction as the one kept before it, such as a hit at a join reported by
			// both segments, is dropped, and a tangent parallel to v contributes nothing.
			double offset=left.dot(ip.tangent());
			if (offset>0)
			{
				if (sideFound&&onLeft) continue;//skip redundant left tangents
				onLeft=true;
				sideFound=true;
				result.add(ip.mu());
			}
			else if (offset<0)
			{
				if ((sideFound&&!onLeft)) continue;
				onLeft=false;
				sideFound=true;
				result.add(ip.mu());
			}
			//Otherwise the point is coincident, so skip it
		}
		return result;
	}

	public String toSvg(SvgDocumentFormat format)
	{
		StringBuilder sb=new StringBuilder();
		sb.append(new StringBuilder("M").
					append(format.format(start))
					.toString());
		// Counts the characters on the current output line, so a newline replaces the separating
		// space once fileLineWidth is reached.
		int length=sb.length();
		for (CurveSegment sp:elements)
		{
			if (length>0)
			{
				if (length<format.fileLineWidth()) sb.append(' ');
				else { sb.append(System.lineSeparator()); length=0; }	
			}
			String s=sp.toSvg(format);
			sb.append(s);
			length+=s.length()+1;//+1 for preceding whitespace
		}
		if (closed) sb.append(" Z");
		return sb.toString();
	}
}
