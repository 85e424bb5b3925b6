/*
 * Parses one comma-separated record holding a tile label, an id and the longitude and latitude of
 * four corners, then maps geographic points into that tile. Both contains and point treat the tile
 * as the parallelogram spanned from the south-west corner by the vectors to the north-west and
 * south-east corners, and solve for a point's fractional position along those two edges. contains
 * only tests that position against the unit square with a small tolerance, while point also scales
 * it into pixel coordinates in a larger mosaic, where the label's two letters give the tile's
 * column and row.
 */
package jhg.simulation;

import java.awt.Point;

public class UsgsImageInfo {
	private final String label;
	private final String id;
	private final double nwLongitude;
	private final double nwLatitude;
	private final double neLongitude;
	private final double neLatitude;
	private final double swLongitude;
	private final double swLatitude;
	private final double seLongitude;
	private final double seLatitude;

	public final String label() { return label; }
	/**
	 * The first letter of the label minus 65 ('A') gives the mosaic column and the second letter
	 * gives the row, so a label "BC" is column 1, row 2.
	 */
	public int tileColumn() { return label.charAt(0) - 65; }
	public int tileRow() { return label.charAt(1) - 65; }
	public final String id() { return id; }
	public final double nwLongitude() { return nwLongitude; }
	public final double nwLatitude() { return nwLatitude; }
	public final double neLongitude() { return neLongitude; }
	public final double neLatitude() { return neLatitude; }
	public final double swLongitude() { return swLongitude; }
	public final double swLatitude() { return swLatitude; }
	public final double seLongitude() { return seLongitude; }
	public final double seLatitude() { return seLatitude; }

	/**
	 * Needs at least ten comma-separated fields; label and id are stored untrimmed, and an
	 * unparsable coordinate is rethrown as IllegalArgumentException.
	 */
	public UsgsImageInfo(final String line) {
		final String[] s = line.split(",");

		label = s[0];
		id = s[1];
		try {
			nwLongitude = Double.parseDouble(s[2].trim());
			nwLatitude = Double.parseDouble(s[3].trim());
			neLongitude = Double.parseDouble(s[4].trim());
			neLatitude = Double.parseDouble(s[5].trim());
			swLongitude = Double.parseDouble(s[6].trim());
			swLatitude = Double.parseDouble(s[7].trim());
			seLongitude = Double.parseDouble(s[8].trim());
			seLatitude = Double.parseDouble(s[9].trim());
		}
		catch(final NumberFormatException nfe) {
			throw new IllegalArgumentException("UsgsImage");
		}
	}

	public boolean contains(final double latitude, final double longitude) {
		final double x = longitude - swLongitude;
		final double x1 = nwLongitude - swLongitude;
		final double x2 = seLongitude - swLongitude;
		final double y = latitude - swLatitude;
		final double y1 = nwLatitude - swLatitude;
		final double y2 = seLatitude - swLatitude;
		// By Cramer's rule, nx is the point's fraction along the south-west to north-west edge and
		// ny its fraction along the south-west to south-east edge.
		final double det = (x1 * y2) - (y1 * x2);
		final double nx = (y2*x - x2*y) / det;
		final double ny = (-y1*x + x1*y) / det;

		// Accepts points up to 0.001 of the tile's extent outside each edge.
		final double tol = 0.001;

		if(nx >= -tol && nx <= 1. + tol && ny >= -tol && ny <= 1. + tol)
			return true;

		return false;
	}

	public Point point(final double latitude, final double longitude, final int width, final int length) {
		final double x = longitude - swLongitude;
		final double x1 = nwLongitude - swLongitude;
		final double x2 = seLongitude - swLongitude;
		final double y = latitude - swLatitude;
		final double y1 = nwLatitude - swLatitude;
		final double y2 = seLatitude - swLatitude;
		final double det = (x1 * y2) - (y1 * x2);
		// Here the names swap relative to contains: ny is the northward fraction and nx the
		// eastward fraction.
		final double ny = (y2*x - x2*y) / det;
		final double nx = (x1*y - y1*x) / det;

		final double tol = 0.001;

		if(nx <= -tol || nx > 1. + tol || ny < -tol || ny > 1. + tol)
			return null;

		// Example: label "BC", nx 0.5, ny 0.25 and a width and length of 1000 give px = floor(1.5
		// * 1000) = 1500 and py = floor(2.25 * 1000) = 2250.
		int px = (int)Math.floor((tileColumn() + nx) * width);
		int py = (int)Math.floor((tileRow() + ny) * length);

		return new Point(px, py);
	}
}
