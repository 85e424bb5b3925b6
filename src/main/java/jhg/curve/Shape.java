/*
 * Builds a styled 2D path as an ordered list of Curve objects and writes it out as one SVG path
 * element. Drawing calls such as lineTo, quadraticTo, cubicTo and ellipticArcTo add a segment to
 * the newest open curve, or start a new curve when there is none. A pending start point set by
 * moveTo is shared state: the next drawing call uses it to begin a curve there, while add and
 * closeCurve throw it away. Whole curves such as circles go in through add. Transforming or
 * splitting returns a new Shape with the same fill, stroke colour and width.
 */
package jhg.curve;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import jhg.math.Point2;
import jhg.math.Transform2;
import jhg.math.Transformable2;
import jhg.math.Vector2;

public class Shape
implements Iterable<Curve>
, Transformable2<Shape>
{
	/**
	 * A null fill is written as "none" by colourString, so new shapes are unfilled unless a fill
	 * is set.
	 */
	private static final Color defaultFillColour = null;
	private static final Color defaultStrokeColour = Color.black;
	private static final double defaultStrokeWidth = 0.1;

	/**
	 * Curves in drawing order; drawing calls extend the last entry while it is still open.
	 */
	private List<Curve> elements;

	/**
	 * Returns a snapshot, so changing the returned list leaves this shape unchanged; the Curve
	 * objects inside are shared, not copied.
	 */
	public List<Curve> elements() {
		ArrayList<Curve> copy = new ArrayList<Curve>(elements.size());
		copy.addAll(elements);
		return copy;
	}

	private Color fillColour = defaultFillColour;

	public Color fillColour() {
		return fillColour;
	}

	public void setFillColour(Color colour) {
		fillColour = colour;
	}

	private Color strokeColour = defaultStrokeColour;

	public Color strokeColour() {
		return strokeColour;
	}

	public void setStokeColour(Color colour) {
		strokeColour = colour;
	}

	private double strokeWidth = defaultStrokeWidth;

	public double strokeWidth() { return strokeWidth; }
	public void setStrokeWidth(double width) { strokeWidth = width; }

	public Shape() {
		curveStart = null;
		elements = new LinkedList<Curve>();
	}

	public Shape(Color fillColour, Color strokeColour, double strokeWidth) {
		this();
		this.fillColour = fillColour;
		this.strokeColour = strokeColour;
		this.strokeWidth = strokeWidth;
	}

	/**
	 * Clears any pending moveTo point, so a moveTo followed by add, circle, ellipse or rectangle
	 * has no effect on later drawing calls.
	 */
	public final Shape add(Curve e) {
		elements.add(e);
		curveStart = null;
		return this;
	}

	/**
	 * Chooses the curve the next segment extends. A pending moveTo point starts a fresh curve at
	 * that point; otherwise the last curve is reused if it is open; otherwise, with no curves or a
	 * closed last curve, a new curve starts at Point2.ORIGIN. For example, lineTo(1, 1) on an
	 * empty shape draws from (0, 0) to (1, 1).
	 */
	private Curve lastCurve() {
		if (curveStart != null) {
			Curve c = Curve.begin(curveStart);
			curveStart = null;
			add(c);
			return c;
		}

		else {
			int size = elements.size();
			if (size != 0) {
				Curve c = elements.get(size - 1);
				if (!c.isClosed()) {
					return c;
				}
			}

			Curve c = Curve.begin(Point2.ORIGIN);
			add(c);
			return c;
		}
	}

	/**
	 * Start point recorded by moveTo, or null when none is pending; only lastCurve uses it, and
	 * add and closeCurve clear it.
	 */
	private Point2 curveStart;

	/**
	 * Only records the point and creates no curve, so of several moveTo calls in a row only the
	 * last counts, and a trailing moveTo adds nothing.
	 */
	public final Shape moveTo(Point2 start) {
		curveStart = start;
		return this;
	}   
	public final Shape moveTo(double x, double y) {
		curveStart = Point2.of(x, y);
		return this; }

	/**
	 * With a pending moveTo or no curves this just drops the pending point; otherwise it closes
	 * the last curve if it is open. After that, a drawing call without a moveTo starts a new curve
	 * at the origin, because lastCurve never extends a closed curve.
	 */
	public final Shape closeCurve() {
		int size = elements.size();
		if (curveStart != null || size == 0) {
			curveStart = null;
		} else { 
			Curve c = elements.get(size - 1);
			if (!c.isClosed()) {
				c.close();
			}
		}

		return this;
	}

	/**
	 * Every segment method follows one pattern: lastCurve picks or creates the curve, and the
	 * Point2 (To) or Vector2 (By) arguments are passed unchanged to the matching Curve method.
	 */
	public final Shape lineTo(Point2 endPoint) {
		Curve c = lastCurve();
		c.lineTo(endPoint);
		return this;
	}
	public final Shape lineBy(Vector2 endPoint) {
		Curve c = lastCurve();
		c.lineBy(endPoint);
		return this;
	}
	public final Shape lineTo(double x, double y) {
		return lineTo(Point2.of(x, y)); }
	public final Shape lineBy(double x, double y) {
		return lineBy(Vector2.of(x, y)); }

	public Shape quadraticTo(Point2 controlPoint, Point2 endPoint) {
		Curve c = lastCurve();
		c.quadraticTo(controlPoint, endPoint);
		return this;
	}

	public Shape quadraticBy(Vector2 controlPoint, Vector2 endPoint) {
		Curve c = lastCurve();
		c.quadraticBy(controlPoint, endPoint);
		return this;
	}

	public Shape quadraticTo(double x1, double y1, double x2, double y2) {
		return quadraticTo(Point2.of(x1, y1), Point2.of(x2, y2));
	}

	public Shape quadraticBy(double x1, double y1, double x2, double y2) {
		return quadraticBy(Vector2.of(x1, y1), Vector2.of(x2, y2));
	}

	public Shape smoothQuadraticTo(Point2 endPoint) {
		Curve c = lastCurve();
		c.smoothQuadraticTo(endPoint);
		return this;
	}

	public Shape smoothQuadraticBy(Vector2 endPoint) {
		Curve c = lastCurve();
		c.smoothQuadraticBy(endPoint);
		return this;
	}

	public Shape smoothQuadraticTo(double x, double y) {
		return smoothQuadraticTo(Point2.of(x, y));
	}

	public Shape smoothQuadraticBy(double x, double y) {
		return smoothQuadraticBy(Vector2.of(x, y));
	}

	public Shape cubicTo(Point2 controlPoint0, Point2 controlPoint1, Point2 endPoint) {
		Curve c = lastCurve();
		c.cubicTo(controlPoint0, controlPoint1, endPoint);
		return this;
	}

	public Shape cubicBy(Vector2 controlPoint0, Vector2 controlPoint1, Vector2 endPoint) {
		Curve c = lastCurve();
		c.cubicBy(controlPoint0, controlPoint1, endPoint);
		return this;
	}

	public Shape cubicTo(double x1, double y1, double x2, double y2, double x3, double y3) {
		return cubicTo(Point2.of(x1, y1), Point2.of(x2, y2), Point2.of(x3, y3));	
	}

	public Shape cubicBy(double x1, double y1, double x2, double y2, double x3, double y3) {
		return cubicBy(Vector2.of(x1, y1), Vector2.of(x2, y2), Vector2.of(x3, y3));	
	}

	public Shape smoothCubicTo(Point2 controlPoint2, Point2 endPoint) {
		Curve c = lastCurve();
		c.smoothCubicTo(controlPoint2, endPoint);
		return this;
	}

	public Shape smoothCubicBy(Vector2 controlPoint2, Vector2 endPoint) {
		Curve c = lastCurve();
		c.smoothCubicBy(controlPoint2, endPoint);
		return this;
	}

	public Shape smoothCubicTo(double x1, double y1, double x2, double y2) {
		return smoothCubicTo(Point2.of(x1, y1), Point2.of(x2, y2));
	}

	public Shape smoothCubicBy(double x1, double y1, double x2, double y2) {
		return smoothCubicBy(Vector2.of(x1, y1), Vector2.of(x2, y2));
	}

	public Shape ellipticArcTo(Point2 controlPoint, Point2 endPoint) {
		Curve c = lastCurve();
		c.ellipticArcTo(controlPoint, endPoint);
		return this;
	}

	public Shape ellipticArcBy(Vector2 controlPoint, Vector2 endPoint) {
		Curve c = lastCurve();
		c.ellipticArcBy(controlPoint, endPoint);
		return this;
	}

	public Shape ellipticArcTo(double x1, double y1, double x2, double y2) {
		return ellipticArcTo(Point2.of(x1, y1), Point2.of(x2, y2));
	}

	public Shape ellipticArcBy(double x1, double y1, double x2, double y2) {
		return ellipticArcBy(Vector2.of(x1, y1), Vector2.of(x2, y2));
	}

	/**
	 * The whole-curve helpers go through add, so they come after existing curves and drop any
	 * pending moveTo.
	 */
	public Shape circle(Point2 centre, double radius) {
		return add(Curve.circle(centre, radius));
	}

	public Shape circle(double x, double y, double radius) {
		return add(Curve.circle(x, y, radius));
	}

	public Shape ellipse(Point2 centre, Vector2 x, Vector2 y) {
		return add(Curve.ellipse(centre, x, y));
	}

	public Shape ellipse(Point2 centre, double xRadius, double yRadius, double angle) {
		return add(Curve.ellipse(centre, xRadius, yRadius, angle));
	}

	public Shape rectangle(Point2 centre, double width, double height) {
		return add(Curve.rectangle(centre, width, height));
	}

	public final int size() {
		return elements.size();
	}

	/**
	 * The list is a LinkedList, so each get walks the list; iterating is cheaper than an indexed
	 * loop.
	 */
	public final Curve get(int index) {
		return elements.get(index);
	}

	@Override
	public final Shape transformedBy(Transform2 transform) {
		// The copy keeps the style but not a pending moveTo point, since a new Shape starts with
		// none.
		Shape result = new Shape(fillColour, strokeColour, strokeWidth);
		for (Curve e : elements) {
			result.add(e.transformedBy(transform));
		}
		return result;
	}

	public Shape keyPointSplit() {
		// Same style is copied; each curve is replaced by what its keyPointSplit returns.
		Shape result = new Shape(fillColour, strokeColour, strokeWidth);
		for (Curve e : elements) {
			result.add(e.keyPointSplit());
		}
		return result;
	}

	// Intersections with the closed, non-empty curves, in ascending order.
	public List<Double> intersect(Point2 p, Vector2 v) {
		// Each qualifying curve appends its own values to this shared list, and sorting after the
		// loop orders the values from all curves together.
		List<Double> result = new LinkedList<Double>();
		for (Curve sp : elements) {
			if (sp.isClosed() && !sp.isEmpty()) {
				sp.intersect(p, v, result);
			}
		}
		Collections.sort(result);
		return result;
	}

	@Override
	public Iterator<Curve> iterator() {
		// Walks the internal list directly, unlike elements(), which copies it.
		return elements.iterator();
	}

	public final String toSvg(SvgDocumentFormat format) {
		StringBuilder sb = new StringBuilder();
		sb.append("<path d=\"");
		sb.append(System.lineSeparator());
		// Characters on the current output line, counting one separator per curve.
		int length = 0;
		for (Curve sp : elements) {
			// Between curves, a space is written while the line is shorter than fileLineWidth, and
			// a line break otherwise. With width 50 and curves of 30, 25 and 10 characters, length
			// is 31 after the first curve; the second gets a space and brings length to 57, so the
			// third starts a new line.
			if (length > 0) {
				if (length < format.fileLineWidth()) {
					sb.append(' ');
				} else {
					sb.append(System.lineSeparator());
					length = 0;
				}
			}

			String s = sp.toSvg(format);
			sb.append(s);
			// The +1 counts the separator that will come before the next curve.
			length += s.length() + 1;
		}
		sb.append(System.lineSeparator());
		// With the default style this gives fill:none; stroke:black; stroke-width:0.1, because
		// asDistanceString turns 0.100 into 0.1.
		sb.append(String.format("\" style=\"fill:%s; stroke:%s; stroke-width:%s\" />%n", colourString(fillColour), colourString(strokeColour), format.asDistanceString(strokeWidth)));

		return sb.toString();
	}

	/**
	 * Maps the named java.awt colours to SVG keywords and any other colour to #RRGGBB, dropping
	 * alpha; for example, new Color(255, 128, 0) gives "#FF8000". Color.equals includes alpha, so
	 * a translucent black takes the hex branch.
	 */
	private static final String colourString(Color colour) {
		if (colour == null) {
			return "none";
		} else if (colour.equals(Color.BLACK)) {
			return "black";
		} else if (colour.equals(Color.GRAY)) {
			return "gray";
		} else if (colour.equals(Color.WHITE)) {
			return "white";
		} else if (colour.equals(Color.RED)) {
			return "red";
		} else if (colour.equals(Color.GREEN)) {
			// Color.GREEN is (0,255,0), which SVG calls lime; the SVG keyword green means
			// (0,128,0).
			return "lime";
		} else if (colour.equals(Color.BLUE)) {
			return "blue";
		} else if (colour.equals(Color.CYAN)) {
			return "cyan";
		} else if (colour.equals(Color.YELLOW)) {
			return "yellow";
		} else if (colour.equals(Color.MAGENTA)) {
			return "magenta";
		} else {
			return String.format("#%02X%02X%02X", colour.getRed(), colour.getGreen(), colour.getBlue());
		}
	}
}
