/*
 * Parses one comma-separated record holding an image tile's label, id and four corner coordinates,
 * then maps latitude/longitude positions into that tile. Both contains and point express a
 * position in the basis spanned from the SW corner toward the NW and SE corners. Only those three
 * corners enter the math, so the NE corner is stored but never used. point then adds the tile's
 * grid position, taken from the label letters, to give a pixel in a mosaic.
 */
package jhg.simulation5;

import java.awt.Point;

public class UsgsImageInfo
{
    private final String label;
    public final String label() { return label; }
    /**
     * Letter 'A' gives 0 and 'B' gives 1; tileRow also needs the label to have at least two
     * characters.
     */
    public int tileColumn() { return (int)label.charAt(0) - 'A'; }

    public int tileRow() { return (int) label.charAt(1) - 'A'; }

    private final String id;
    public final String id() { return id; }

    private final double nwLongitude;
    public final double nwLongitude() { return nwLongitude; }

    private final double nwLatitude;
    public final double nwLatitude() { return nwLatitude; }

    private final double neLongitude;
    public final double neLongitude() { return neLongitude; }

    private final double neLatitude;
    public final double neLatitude() { return neLatitude; }

    private final double swLongitude;
    public final double swLongitude() { return swLongitude; }

    private final double swLatitude;
    public final double swLatitude() { return swLatitude; }

    private final double seLongitude;
    public final double seLongitude() { return seLongitude; }

    private final double seLatitude;
    public final double seLatitude() { return seLatitude; }

    /**
     * Expects at least ten comma-separated fields: label, id, then longitude/latitude pairs for
     * NW, NE, SW and SE in that order. Label and id are kept untrimmed. A non-numeric coordinate
     * becomes IllegalArgumentException, while too few fields throw ArrayIndexOutOfBoundsException.
     */
    public UsgsImageInfo(String line)
    {
        String[] s = line.split(",");
        label = s[0];
        id = s[1];
        try
        {
            nwLongitude = Double.parseDouble(s[2].trim());
            nwLatitude = Double.parseDouble(s[3].trim());
            neLongitude = Double.parseDouble(s[4].trim());
            neLatitude = Double.parseDouble(s[5].trim());
            swLongitude = Double.parseDouble(s[6].trim());
            swLatitude = Double.parseDouble(s[7].trim());
            seLongitude = Double.parseDouble(s[8].trim());
            seLatitude = Double.parseDouble(s[9].trim());
        }
        catch (NumberFormatException nfe) { throw new IllegalArgumentException("UsgsImage"); }
    }

    public boolean contains(double latitude, double longitude)
    {
        double x = longitude - swLongitude;
        double x1 = nwLongitude - swLongitude;
        double x2 = seLongitude - swLongitude;
        double y = latitude - swLatitude;
        double y1 = nwLatitude - swLatitude;
        double y2 = seLatitude - swLatitude;
        // Cramer's rule gives nx as the fraction along SW to NW and ny as the fraction along SW to
        // SE. Example: corners SW (10,50), NW (10,51) and SE (11,50) with the point lon 10.5, lat
        // 50.25 give det -1, nx 0.25 and ny 0.5.
        double det = x1 * y2 - y1 * x2;
        double nx = (y2 * x - x2 * y) / det;
        double ny = (-y1 * x + x1 * y) / det;
        // Accepts points up to 0.001 of a tile span outside each edge.
        double tol = 0.001;
        if ((nx < -tol) || (nx > (1 + tol)) ||
                (ny < -tol) || (ny > (1 + tol))) { return false; }
        return true;
    }

    public Point point(double latitude, double longitude, int width, int length)
    {
        double x = longitude - swLongitude;
        double x1 = nwLongitude - swLongitude;
        double x2 = seLongitude - swLongitude;
        double y = latitude - swLatitude;
        double y1 = nwLatitude - swLatitude;
        double y2 = seLatitude - swLatitude;
        double det = x1 * y2 - y1 * x2;
        // Here ny is the SW-to-NW fraction and nx the SW-to-SE fraction. With the corners from
        // contains, label "BC" and 100x100 tiles, lon 10.5 and lat 50.25 give px
        // floor(1.5*100)=150 and py floor(2.25*100)=225.
        double ny = (y2 * x - x2 * y) / det;
        double nx = (x1 * y - y1 * x) / det;
        double tol = 0.001;
        if ((nx <= -tol) || (nx > (1 + tol)) ||
                (ny < -tol) || (ny > (1 + tol))) { return null; }
        int px = (int) Math.floor((tileColumn() + nx) * width);
        int py = (int) Math.floor((tileRow() + ny) * length);
        return new Point(px, py);
    }
}
