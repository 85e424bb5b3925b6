/*
 * Describes one image tile from a comma-separated record: a two-letter label, an id and the
 * longitude and latitude of four corners. contains and point place a geographic position in the
 * tile by expressing it in the basis spanned from the south-west corner towards the north-west and
 * south-east corners; the north-east corner is not used in that test. point then turns the
 * fractional position into pixel coordinates in a grid of tiles indexed by the label letters.
 */
package jhg.simulation4;

import java.awt.Point;

public class UsgsImageInfo
{
    private final String label;
    private final String id;
    private final double nwLongitude, nwLatitude;
    private final double neLongitude, neLatitude;
    private final double swLongitude, swLatitude;
    private final double seLongitude, seLatitude;

    public final String label() { return label; }
    /**
     * The first label letter gives the column and the second the row, counted from 'A': label "BC"
     * gives column 1 and row 2.
     */
    public int tileColumn() { return label.charAt(0) - 'A'; }
    public int tileRow() { return label.charAt(1) - 'A'; }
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
     * Expects at least ten fields in this order: label, id, then NW, NE, SW and SE corners, each
     * as longitude and latitude. Label and id are kept untrimmed.
     */
    public UsgsImageInfo(String line)
    {
        String[] fields = line.split(",");
        label = fields[0];
        id = fields[1];
        try
        {
            nwLongitude = Double.parseDouble(fields[2].trim());
            nwLatitude = Double.parseDouble(fields[3].trim());
            neLongitude = Double.parseDouble(fields[4].trim());
            neLatitude = Double.parseDouble(fields[5].trim());
            swLongitude = Double.parseDouble(fields[6].trim());
            swLatitude = Double.parseDouble(fields[7].trim());
            seLongitude = Double.parseDouble(fields[8].trim());
            seLatitude = Double.parseDouble(fields[9].trim());
        }
        catch (NumberFormatException nfe)
        {
            throw new IllegalArgumentException("UsgsImage");
        }
    }

    public boolean contains(double latitude, double longitude)
    {
        double x = longitude - swLongitude, x1 = nwLongitude - swLongitude, x2 = seLongitude - swLongitude;
        double y = latitude - swLatitude, y1 = nwLatitude - swLatitude, y2 = seLatitude - swLatitude;
        // Solves (x, y) = nx*(NW - SW) + ny*(SE - SW) by Cramer's rule, treating the tile as a
        // parallelogram.
        double det = x1*y2 - y1*x2;
        double nx = (y2*x - x2*y)/det;
        double ny = (-y1*x + x1*y)/det;
        // A 0.001 margin, in the same fractional units, accepts points just outside the edges so
        // that neighbouring tiles overlap slightly.
        double tol = 0.001;
        if ((nx >= -tol) && (nx <= 1.0 + tol) && (ny >= -tol) && (ny <= 1.0 + tol))
            return true;
        return false;
    }

    public Point point(double latitude, double longitude, int width, int length)
    {
        double x = longitude - swLongitude, x1 = nwLongitude - swLongitude, x2 = seLongitude - swLongitude;
        double y = latitude - swLatitude, y1 = nwLatitude - swLatitude, y2 = seLatitude - swLatitude;
        double det = x1*y2 - y1*x2;
        // Here ny is the fraction towards the NW corner and nx the fraction towards the SE corner.
        double ny = (y2*x - x2*y)/det;
        double nx = (x1*y - y1*x)/det;
        double tol = 0.001;
        if ((nx <= -tol) || (nx > 1.0 + tol) || (ny < -tol) || (ny > 1.0 + tol))
            return null;
        // Adds the tile's grid offset: tile "BC", nx 0.25, width 1000 gives px = floor(1.25*1000)
        // = 1250, and ny 0.5, length 800 gives py = floor(2.5*800) = 2000.
        int px = (int)Math.floor((tileColumn() + nx)*width);
        int py = (int)Math.floor((tileRow() + ny)*length);
        return new Point(px, py);
    }
}
