/*
 * Holds the page size and the number formatting for SVG output, and makes A4 pages in millimetres
 * in portrait or landscape orientation. Shapes use it to format coordinates and stroke widths, to
 * decide where to wrap path data, and to get the document header and footer.
 */
package jhg.curve;

import java.util.Locale;

import jhg.math.Point2;
import jhg.math.Vector2;

public class SvgDocumentFormat {
	/**
	 * A4 sheet sides in millimetres.
	 */
	private static final double longA4 = 297.0;
	private static final double shortA4 = 210.0;

	public static SvgDocumentFormat portraitA4() {
		return new SvgDocumentFormat(shortA4, longA4);
	}

	public static SvgDocumentFormat landscapeA4() {
		return new SvgDocumentFormat(longA4, shortA4);
	}

	/**
	 * Scales only the viewBox, so there are scale user units per millimetre; at 1.0 one unit is
	 * one millimetre.
	 */
	private double scale = 1.0;
	private final int fileLineWidth;
	public final int fileLineWidth() { return fileLineWidth; }

	private final double documentWidth;
	private final double documentHeight;
	private final String distanceFormat;
	private final String angleFormat;

	private SvgDocumentFormat(double documentWidth, double documentHeight) {
		this.documentWidth = documentWidth;
		this.documentHeight = documentHeight;
		this.distanceFormat = "%.3f";
		this.angleFormat = "%.3f";
		// Shape.toSvg starts a new line of path data once a line reaches this many characters.
		this.fileLineWidth = 50;
	}

	/**
	 * Width and height are given in mm, and the viewBox spans the same size times scale; for
	 * portrait A4 at scale 1.0 that is 0 0 210 297.
	 */
	public String fileStart() {
		return String.format(
			  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>%n"
			+ "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">%n"
			+ "<svg xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\" width=\"%smm\" height=\"%smm\"%n"
			+ "style=\"shape-rendering:geometricPrecision; text-rendering:geometricPrecision; image-rendering:optimizeQuality; fill-rule:evenodd; clip-rule:evenodd\"%n"
			+ "viewBox=\"0 0 %s %s\">%n",
			asDistanceString(documentWidth),
			asDistanceString(documentHeight),
			asDistanceString(documentWidth * scale),
			asDistanceString(documentHeight * scale));
	}

	public String fileEnd() {
		return new StringBuilder("</svg>").append(System.lineSeparator()).toString();
	}

	public String asDistanceString(double x) {
		// Locale.ROOT keeps '.' as the decimal separator, as SVG requires, whatever the default
		// locale.
		return shorten(String.format(Locale.ROOT, distanceFormat, x));
	}

	public String asAngleString(double x) {
		return shorten(String.format(Locale.ROOT, angleFormat, x));
	}

	/**
	 * Strips trailing zeros and then a bare trailing point, so "2.500" becomes "2.5" and "3.000"
	 * becomes "3". The fixed-decimal format always contains a point, so the loop stops at '.' at
	 * the latest.
	 */
	private String shorten(String number) {
		int i = number.length() - 1;
		while (number.charAt(i) == '0') { i -= 1; }
		if (number.charAt(i) == '.') { return number.substring(0, i); }
		else { return number.substring(0, i + 1); }
	}

	/**
	 * Writes "x,y"; for example, (1.5, 2) becomes "1.5,2".
	 */
	public final String format(Vector2 v) { return new StringBuilder(asDistanceString(v.x())).append(",").append(asDistanceString(v.y())).toString(); }
	public final String format(Point2 p) { return new StringBuilder(asDistanceString(p.x())).append(",").append(asDistanceString(p.y())).toString(); }
}
