/*
 * Parses SVG path strings containing an elliptical arc, draws each parsed curve again as straight
 * lines through its segment end points, and saves the original and redrawn shapes together to
 * "out.svg" on a portrait A4 page. main parses two paths and colours them green, red and red,
 * while main1 does the same for a single path and only draws when parsing succeeded.
 */
package jhg;

import java.awt.Color;
import java.io.IOException;
import java.io.StringReader;

import jhg.curve.Curve;
import jhg.curve.CurveSegment;
import jhg.curve.Shape;
import jhg.curve.ShapeGroup;
import jhg.curve.SvgDocumentFormat;
import jhg.curve.SvgParse;
import jhg.curve.SvgParseException;

public class ParseTest {

	
	public static void main(String[] args) {

		String sb = "M 10 0 A 60 180 20 0 0 20 40 Z";
		// Same start and end point as sb, but the radii are swapped and the rotation differs by 90
		// degrees (20 - 90 = -70), which by SVG arc rules describes the same ellipse.
		String sg = "M 10 0 A 180 60 -70 0 0 20 40 Z";
		
		Shape shapeBad = null;
		Shape shapeGood = null;
		
		try {
			StringReader srb = new StringReader(sb);
			shapeBad = SvgParse.parse(srb);
			StringReader srg = new StringReader(sg);
			shapeGood = SvgParse.parse(srg);
		} catch (SvgParseException e) {
			System.out.println(e.getMessage());
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
		
		Shape shape2 = new Shape();
		for (Curve c : shapeBad.elements()) {
			// Each segment is copied as a straight chord to its end point, so the red polyline
			// shows where the parsed segments end.
			Curve nc = Curve.begin(c.start());
			for (CurveSegment cs : c.elements()) {
				nc.lineTo(cs.endPoint());
			}
			shape2.add(nc).setStokeColour(Color.RED);
		}

		ShapeGroup shapes = new ShapeGroup();
		shapeGood.setStokeColour(Color.GREEN);
		shapeBad.setStokeColour(Color.RED);
		shapes.add(shapeGood);
		shapes.add(shapeBad);
		shapes.add(shape2);
		shapes.saveAs("out.svg", SvgDocumentFormat.portraitA4());

		
		System.out.println("Done");
	}
	
	public static void main1(String[] args) {

		String s = "M 40 45 A 50 25 0 0 0 30 10 Z";
		StringReader sr = new StringReader(s);
		
		Shape shape = null;
		
		try {
			shape = SvgParse.parse(sr);
		} catch (SvgParseException e) {
			System.out.println(e.getMessage());
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}

		
		// The null check lets a failed parse print its message and skip drawing.
		if (shape != null) {
			
			Shape shape2 = new Shape();
			for (Curve c : shape.elements()) {
				Curve nc = Curve.begin(c.start());
				for (CurveSegment cs : c.elements()) {
					nc.lineTo(cs.endPoint());
				}
				shape2.add(nc).setStokeColour(Color.RED);
			}

			ShapeGroup sg = new ShapeGroup();
			sg.add(shape);
			sg.add(shape2);
			sg.saveAs("out.svg", SvgDocumentFormat.portraitA4());
			
		}
		System.out.println("Done");
	}
}
