/*
 * Builds vector shapes from straight, quadratic, cubic and elliptic-arc pieces, collects them in a
 * shape group and writes the group to an SVG file sized for portrait A4. Only test13 runs from
 * main: it casts a family of parallel lines across a two-outline shape, prints where each line
 * crosses it, and draws the spans between crossings back into the shape. The other tests cover
 * affine transforms, rotation, key-point splitting, shapes assembled from separately built curves,
 * and circles and ellipses.
 */
package jhg;

import java.awt.Color;
import java.util.List;

import jhg.curve.Curve;
import jhg.curve.Shape;
import jhg.curve.ShapeGroup;
import jhg.curve.SvgDocumentFormat;
import jhg.math.Point2;
import jhg.math.Transform2;
import jhg.math.Vector2;

public class SegmentTest {

	public static void main(String[] args) {
		test13();
	}

	private static void test13() {
		Shape s0 = new Shape(Color.yellow, Color.green, 0.3);
		// The outer outline is made of lines joined by two elliptic arcs and a quadratic corner,
		// closed back to its start; after the next moveTo comes a second outline of two cubics
		// joined by a line.
		s0.moveTo(40, 20);
		s0.lineBy(40, 0);
		s0.ellipticArcBy(20, 0, 20, 20);
		s0.lineBy(0, 40);
		s0.quadraticBy(0, 20, -20, 20);
		s0.lineBy(-20, 0);
		s0.ellipticArcBy(-40, 0, -40, -20);
		s0.lineBy(0, -40);
		s0.closeCurve();
		s0.moveTo(40, 40);
		s0.cubicBy(10, 10, 30, -10, 40, 0);
		s0.lineBy(0, 20);
		s0.cubicBy(-40, 20, 0, 20, -40, 0);
		s0.closeCurve();

		ShapeGroup sg = new ShapeGroup();
		sg.add(s0);

		// Each j shifts the start point by (j, j), which is perpendicular to the fixed direction
		// (1,-1), so the 151 lines are parallel and sweep across both outlines.
		for(int j = -100; j <= 50; j++) {
			System.out.printf("%d\t", j);
			Point2 p = Point2.of(30+j, 100+j);
			Vector2 d = Vector2.of(1, -1);
			// Each returned value m marks the crossing point p + m*d, and the row printed for j
			// lists them in the order returned.
			List<Double> mList = s0.intersect(p, d);
			for(int i = 0; i < mList.size(); i++) {
				System.out.printf(" %9.4f", mList.get(i));
			}
			System.out.println();
			// Values are taken in pairs as spans from one crossing to the next; stopping at size-1
			// drops a last unpaired value when the count is odd, and fewer than two values draw
			// nothing.
			for(int i = 0; i < mList.size()-1; i += 2) {
				double m0 = mList.get(i);
				double m1 = mList.get(i+1);
				// For example, at j = 0 the start is (30,100), so m = 20 gives q = (50,80).
				Point2 q0 = p.plus(d.multipliedBy(m0));
				Point2 q1 = p.plus(d.multipliedBy(m1));
				// Each span becomes a separate open path added to s0 itself, so it appears in the
				// saved group.
				s0.moveTo(q0);
				s0.lineTo(q1);
			}
		}

		sg.saveAs("t12.svg", SvgDocumentFormat.portraitA4());
	}

	private static void test12() {
		Shape s0 = new Shape(Color.yellow, Color.green, 0.3);
		s0.moveTo(40, 20);
		s0.lineBy(40, 0);
		s0.ellipticArcBy(20, 0, 20, 20);
		s0.lineBy(0, 40);
		s0.quadraticBy(0, 20, -20, 20);
		s0.lineBy(-20, 0);
		s0.ellipticArcBy(-40, 0, -40, -20);
		s0.lineBy(0, -40);
		s0.closeCurve();
		s0.moveTo(40, 40);
		s0.cubicBy(10, 10, 30, -10, 40, 0);
		s0.lineBy(0, 20);
		s0.cubicBy(-40, 20, 0, 20, -40, 0);
		s0.closeCurve();

		ShapeGroup sg = new ShapeGroup();
		sg.add(s0);

		// Same sweep as test13, but with direction (1,1) and the start shifted by (j,-j), again
		// perpendicular to the direction, giving 69 lines.
		for(int j = -28; j <= 40; j++) {
			System.out.printf("%d\t", j);
			Point2 p = Point2.of(20+j, 30-j);
			Vector2 d = Vector2.of(1, 1);
			List<Double> mList = s0.intersect(p, d);
			for(int i = 0; i < mList.size(); i++) {
				System.out.printf(" %9.4f", mList.get(i));
			}
			System.out.println();
			for(int i = 0; i < mList.size()-1; i += 2) {
				double m0 = mList.get(i);
				double m1 = mList.get(i+1);
				Point2 q0 = p.plus(d.multipliedBy(m0));
				Point2 q1 = p.plus(d.multipliedBy(m1));
				s0.moveTo(q0);
				s0.lineTo(q1);
			}
		}

		sg.saveAs("t12.svg", SvgDocumentFormat.portraitA4());
	}

	private static void test11() {
		Shape s0 = new Shape(null, Color.green, 0.1);

		s0.circle(50, 50, 40);
		// keyPointSplit returns a separate shape, which is restroked red and saved alongside the
		// original.
		Shape s1 = s0.keyPointSplit();
		s1.setStokeColour(Color.red);
		ShapeGroup sg = new ShapeGroup();
		sg.add(s0);
		sg.add(s1);
		sg.saveAs("t10.svg", SvgDocumentFormat.portraitA4());
		
	}

	private static void test10() {
		Shape s0 = new Shape(Color.yellow, Color.green, 0.3);
		s0.moveTo(40, 20);
		s0.lineBy(40, 0);
		s0.ellipticArcBy(20, 0, 20, 20);
		s0.lineBy(0, 40);
		s0.quadraticBy(0, 20, -20, 20);
		s0.lineBy(-20, 0);
		s0.ellipticArcBy(-40, 0, -40, -20);
		s0.lineBy(0, -40);
		s0.closeCurve();
		s0.moveTo(40, 40);
		s0.cubicBy(10, 10, 30, -10, 40, 0);
		s0.lineBy(0, 20);
		s0.cubicBy(-40, 20, 0, 20, -40, 0);
		s0.closeCurve();

		// Four elliptic arcs pass through (50,120), (40,140) and (30,120) and end back at
		// (40,100), forming a loop without a closeCurve call.
		s0.moveTo(40, 100);
		s0.ellipticArcTo(Point2.of(50, 100), Point2.of(50, 120));
		s0.ellipticArcTo(Point2.of(50, 140), Point2.of(40, 140));
		s0.ellipticArcTo(Point2.of(30, 140), Point2.of(30, 120));
		s0.ellipticArcTo(Point2.of(30, 100), Point2.of(40, 100));

		Transform2 t = Transform2.affine(Point2.of(0,0), Vector2.of(1,0), Vector2.of(0.5, 0.5));
		// transformedBy returns a separate shape; its colours, circle and rectangle are set after
		// the transform, so they are not sheared.
		Shape s1 = s0.transformedBy(t);
		s1.setStokeColour(Color.red);
		s1.setFillColour(null);
		s1.circle(20, 20, 10);
		s1.rectangle(Point2.of(20, 20), 5, 15);
		// rotate returns a shape that replaces s1 before s1 is split and added to the group.
		s1 = s1.rotate(20, 20, 0.7);
		ShapeGroup sg = new ShapeGroup();
		sg.add(s0.keyPointSplit());
		sg.add(s1.keyPointSplit());
		sg.saveAs("t10.svg", SvgDocumentFormat.portraitA4());
	}

	private static void test9() {
		// The same outlines as test10, built here as standalone Curve objects with vector
		// arguments and then added to one shape.
		Curve c0 = Curve.begin(40, 20);
		c0.lineBy(40, 0);
		c0.ellipticArcBy(Vector2.of(20, 0), Vector2.of(20, 20));
		c0.lineBy(0, 40);
		c0.quadraticBy(0, 20, -20, 20);
		c0.lineBy(-20, 0);
		c0.ellipticArcBy(Vector2.of(-40, 0), Vector2.of(-40, -20));
		c0.lineBy(0, -40);
		c0.close();

		Curve c1 = Curve.begin(40, 40);
		c1.cubicBy(10, 10, 30, -10, 40, 0);
		c1.lineBy(0, 20);
		c1.cubicBy(-40, 20, 0, 20, -40, 0);
		c1.close();

		Curve c2 = Curve.begin(40, 100);
		c2.ellipticArcTo(Point2.of(50, 100), Point2.of(50, 120));
		c2.ellipticArcTo(Point2.of(50, 140), Point2.of(40, 140));
		c2.ellipticArcTo(Point2.of(30, 140), Point2.of(30, 120));
		c2.ellipticArcTo(Point2.of(30, 100), Point2.of(40, 100));

		Shape s0 = new Shape(Color.yellow, Color.green, 1.0);
		s0.add(c0);
		s0.add(c1);
		s0.add(c2);

		Transform2 t = Transform2.affine(Point2.of(0,0), Vector2.of(1,0), Vector2.of(0.5, 0.5));
		Shape s1 = s0.transformedBy(t);
		s1.setStokeColour(Color.red);
		s1.setFillColour(null);
		ShapeGroup sg = new ShapeGroup();
		sg.add(s0);
		sg.add(s1);

		Shape s2 = new Shape(null, Color.blue, 0.3);
		// moveTo and lineTo return the shape, so the triangle is built in one chained statement.
		s2.moveTo(10, 10).lineTo(15, 10).lineTo(10, 15).closeCurve();
		sg.add(s2);
		sg.saveAs("t9.svg", SvgDocumentFormat.portraitA4());
	}

	private static void test8() {
		Curve c = Curve.circle(Point2.of(100, 50), 30);
		Curve e0 = Curve.ellipse(Point2.of(100, 50), 30, 10, Math.PI/4);
		Curve e1 = Curve.ellipse(Point2.of(100, 50), 10, 30, Math.PI/2);

		Shape sc = new Shape(null, Color.RED, 0.1);
		sc.add(c);

		Shape se0 = new Shape(null, Color.BLUE, 0.1);
		se0.add(e0);

		Shape se1 = new Shape(null, Color.GREEN, 0.1);
		se1.add(e1);

		ShapeGroup shapes = new ShapeGroup();
		shapes.add(sc);
		shapes.add(se0);
		shapes.add(se1);

		Transform2 t = Transform2.affine(Point2.of(0,0), Vector2.of(1,1), Vector2.of(0, 0.5));
		// add returns the group that replaces shapes, with the transformed copies of the circle
		// and two ellipses added.
		shapes = shapes.add(shapes.transformedBy(t));

		shapes.saveAs("t8.svg", SvgDocumentFormat.portraitA4());
	}

}
