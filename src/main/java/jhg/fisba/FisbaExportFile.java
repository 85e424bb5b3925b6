package jhg.fisba;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * A FisbaExportFile object encapsulates the data that is stored in a single file produced by the FISBA phase shift interferometer.
 * The value data is resampled from square row-column pixels to an array aligned with the physical mirror's border.
 * 
 */
public class FisbaExportFile
{
    // deviation from sphere resolution
    private double pixelSize = 0d;
    
    // deviation from sphere array dimensions
    private int rows = 0;
    private int columns = 0;
    
    // deviation from sphere (in fragment-local units)
    private int[][] data = null;

    private double[][] resampledData = null;

    // measurement location on mirror (in global units)
    private double xOrigin = 0d;
    private double yOrigin = 0d;
    
    // measurement rotation on mirror
    private double cosRotation;
    private double sinRotation;
    
    // sampling resolution for each fragment in combined-pixel units
    private double gridSize;
    
    /**
     * These bounds start inverted so that a fragment which never loads reports an empty extent;
     * load sets them to the floor and ceiling of its resampled coverage.
     */
    private int cpMin = Integer.MAX_VALUE;
    /**
     * The lower bound is inclusive and the upper bound is exclusive, as in value.
     */
    public int cpMin() { return cpMin; }
    private int cpMax = Integer.MIN_VALUE;
    public int cpMax() { return cpMax; }
    private int rpMin = Integer.MAX_VALUE;
    public int rpMin() { return rpMin; }
    private int rpMax = Integer.MIN_VALUE;
    public int rpMax() { return rpMax; }

    /**
     * Converts a local row-column coordinate pair to a combined row-column coordinate pair.
     * 
     * @param r The local row number.
     * @param c The local column number.
     * 
     * @return The combined row-column pair as a RowColumn<Double> object.
     */
    private RowColumn<Double> toCombined(int r, int c)
    {
        // The local pixel is centred on the fragment, scaled into grid cells and rotated. For
        // example, with columns=100, pixelSize=0.1, gridSize=0.5 and c=60, tc is (60-50)*0.1/0.5 =
        // 2.
        double tc = ((double)c - 0.5d * (double)columns) * pixelSize / gridSize;
        double tr = ((double)r - 0.5d * (double)rows) * pixelSize / gridSize;
        // The origin is in global units, so it is divided by gridSize before the rotated offset is
        // added. With xOrigin=10 and no rotation, cp = 20 + 2 = 22.
        double cp = xOrigin / gridSize + tc * cosRotation - tr * sinRotation;
        double rp = yOrigin / gridSize + tc * sinRotation + tr * cosRotation;
        
        return new RowColumn<Double>(rp, cp);
    }
    
    /**
     * Converts a combined row-column pair to a local row-column pair.
     * 
     * @param rp The combined row number.
     * @param cp The combined column number.
     * 
     * @return The local row-column pair as a RowColumn<Double> object.
     */
    private RowColumn<Double> fromCombined(int rp, int cp)
    {
        // This is the exact inverse of toCombined: remove the origin, rotate by the negative
        // angle, rescale to pixels and re-centre.
        double tcp = (double)cp - xOrigin / gridSize;
        double trp = (double)rp - yOrigin / gridSize;
        
        double c = (tcp * cosRotation + trp * sinRotation) * gridSize / pixelSize + 0.5d * (double)columns;
        double r = (-tcp * sinRotation + trp * cosRotation) * gridSize / pixelSize + 0.5d * (double)rows;
        
        return new RowColumn<Double>(r, c);
    }
    
    /**
     * Measured deviations are stored in a signed integer. Value 0x80000000 is reserved
     * for NULL (representing no coverage at a point).
     * Returns a NaN breadcrumb in cases of coverage outside the dimensions of the local data.
     * 
     * @param r The local row number.
     * @param c The local column number.
     * 
     * @return The deviation from sphere in microns.
     */
    private double deviation(int r, int c)
    {
        // Out-of-range indices yield NaN rather than throwing, because bilinear lookups at the
        // fragment edge probe one pixel beyond the data.
        if (r < 0 || r >= rows || c < 0 || c >= columns)
            return Double.NaN;
        else
        {
            int v  = data[r][c];

            double result = Double.NaN;
            // 0x80000000 is Integer.MIN_VALUE, so only the no-coverage sentinel is excluded. Every
            // other value is scaled by 0.0001, so 12345 becomes 1.2345 microns.
            if (v > 0x80000000)
                result = (double)v * 0.0001d;
            
            return result;
        }
    }
    
    /**
     * Converts global deviation data to a bilinearly interpolated deviation value in microns.
     * Returns a NaN breadcrumb in locations with no data coverage.
     * 
     * @param rp The combined row number.
     * @param cp The combined column number.
     * 
     * @return The deviation from sphere in microns.
     */
    private double fisbaDataValue(int rp, int cp)
    {
        RowColumn<Double> rc = fromCombined(rp, cp);
        
        double r = rc.r().doubleValue();
        double c = rc.c().doubleValue();
        
        // Floor, not a cast, so negative local coordinates round down and fall outside the data.
        int r0 = (int)Math.floor(r);
        int c0 = (int)Math.floor(c);
        
        double dr = r - r0;
        double dc = c - c0;
        
        double v00 = deviation(r0, c0);
        double v10 = deviation(r0 + 1, c0);
        double v01 = deviation(r0, c0 + 1);
        double v11 = deviation(r0 + 1, c0 + 1);
        
        // A point is covered only when all four neighbours are covered; one missing pixel makes
        // the whole cell NaN.
        if (Double.isNaN(v00) || Double.isNaN(v10) || Double.isNaN(v01) || Double.isNaN(v11))
            return Double.NaN;
        
        // The weights sum to 1. With dr=0.25 and dc=0.5, v00 and v01 each get 0.375, and v10 and
        // v11 each get 0.125.
        return v00 * (1d - dr) * (1d - dc) + v10 * dr * (1d - dc) + v01 * (1d - dr) * dc + v11 * dr * dc;
    }
    
    /**
     * Gets the resampled deviation value from this local data fragment at the requested global pixel index pair.
     * 
     * @param rp The requested combined row pixel index.
     * @param cp The requested combined column pixel index
     * 
     * @return The deviation from sphere in microns.
     */
    public double value(int rp, int cp)
    {
        // Anything outside the resampled rectangle, including every call before a successful load,
        // returns NaN.
        if (rp < rpMin || rp >= rpMax || cp < cpMin || cp >= cpMax)
            return Double.NaN;
        else
            return resampledData[rp - rpMin][cp - cpMin];
    }
    
    /**
     * Initializes the local data to a null-object state.
     */
    private void clear()
    {
        data = null;
        
        rows = 0;
        columns = 0;
        
        pixelSize = 0d;
        
        xOrigin = 0d;
        yOrigin = 0d;
        // Rotation is reset to identity rather than zero so that the transform stays well formed.
        cosRotation = 1d;
        sinRotation = 0d;
        
        gridSize = 0d;
        
        resampledData = null;
        cpMin = Integer.MAX_VALUE;
        cpMax = Integer.MIN_VALUE;
        rpMin = Integer.MAX_VALUE;
        rpMax = Integer.MIN_VALUE;
    }

    /**
     * Loads the local data fragment from a disk file.
     * Data is interpolated from a rows*columns array to a grid with specified measurement origin and orientation.
     * 
     * @param x The global x-coordinate of the center of the measured data.
     * @param y The global y-coordinate of the center of the measured data.
     * @param rotation The orientation (in degrees) of the measurement fragment about the axis perpendicular to the global x,y plane.
     * @param gridSize The size of the resampled grid cells in global units.
     * @param fileName The path of the exported file.
     * 
     * @return whether the operation was successful.
     */
    public boolean load(double x, double y, double rotation, double gridSize, String fileName)
    {
        // State is reset first so that a failed load leaves no data from an earlier file.
        clear();

        xOrigin = x;
        yOrigin = y;
        cosRotation = Math.cos(rotation * Math.PI / 180d);
        sinRotation = Math.sin(rotation * Math.PI / 180d);        
        // gridSize must be non-zero; the coordinate conversions divide by it.
        this.gridSize = gridSize;
        
        BufferedReader br = null;
        
        try
        {
            br = new BufferedReader(new FileReader(fileName));
            
            int lineNumber = 0;
            String line;
            int r = 0;
            while ((line = br.readLine()) != null)
            {
                switch (lineNumber)
                {
                case 0:
                    // first line of file should be "Measurement results - Surface Deviation"
                    if (!line.startsWith("Measurement results - Surface Deviation"))
                    {
                        clear();
                        return false;
                    }
                    break;
                    
                case 1:
                    // second line of file should be "PixelSize=value"
                    if (!line.startsWith("PixelSize="))
                    {
                        clear();
                        return false;
                    }
                    // The text after the 10-character "PixelSize=" prefix must parse as a double,
                    // otherwise the NumberFormatException is caught below and load returns false.
                    pixelSize = Double.parseDouble(line.substring(10));
                    break;
                    
                case 2:
                    // third line of file should be empty
                    if (!line.trim().equals(""))
                    {
                        clear();
                        return false;
                    }
                    break;
                
                case 3:
                    // fourth line of file should be "Row=value <tab> Col=value"
                    String[] s = line.split("\t", -1);
                    // The Row= and Col= fields may appear in either order, and unknown fields are
                    // ignored.
                    for (int i = 0; i < s.length; i++)
                    {
                        String t = s[i];
                        if (t.startsWith("Row="))
                            rows = Integer.parseInt(t.substring(4));
                        else if (t.startsWith("Col="))
                            columns = Integer.parseInt(t.substring(4));
                    }
                    // Both dimensions must be positive before the data array is allocated; a
                    // missing field leaves it at 0 and fails here.
                    if (rows <= 0 || columns <= 0)
                    {
                        clear();
                        return false;
                    }
                    else
                        data = new int[rows][columns];
                    break;
                    
                case 4:
                    // fifth line of file should be "Row\Col <tab> 0 <tab> 1 <tab> ..."
                    if (!line.startsWith("Row\\Col"))
                    {
                        clear();
                        return false;
                    }
                    break;
                    
                default:
                    // deviation data
                    s = line.split("\t", -1);
                    // The first field is the row index and chooses which row is filled, so rows
                    // may arrive in any order. Rows that never appear stay 0, not the sentinel.
                    r = Integer.parseInt(s[0]);
                    // Extra columns beyond Col= are ignored, and a short line leaves the remaining
                    // cells untouched.
                    for (int c = 0; c < Math.min(columns, s.length - 1); c++)
                    {
                        String t = s[c + 1];
                        // An empty field means no coverage and is stored as the same sentinel that
                        // deviation treats as NaN.
                        data[r][c] = (!t.equals("") ? Integer.parseInt(t) : Integer.MIN_VALUE);
                    }
                    break;
                }
                lineNumber++;
            }
            if (lineNumber < 6)
            {
                clear();
                return false;
            }
        }
        catch (FileNotFoundException e)
        {
            System.out.println(e);
            clear();
            return false;
        }
        catch (IOException e)
        {
            System.out.println(e);
            clear();
            return false;
        }
        catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
        {
            System.out.println(e);
            clear();
            return false;
        }
        finally
        {
            // The reader is closed on every path, including the early returns inside the switch.
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e) {}
            }
        }
        
        // we calculate the extent of coverage of the resampled data
        double dcpMin =  Double.MAX_VALUE;
        double dcpMax = -Double.MAX_VALUE;
        double drpMin =  Double.MAX_VALUE;
        double drpMax = -Double.MAX_VALUE;
        for (int r = 0; r < rows; r++)
        {
            for (int c = 0; c < columns; c++)
            {
                // The extent is found from the transformed corners of every pixel, which also
                // covers rotated fragments.
                RowColumn<Double> drc = toCombined(r, c);
                double drp = drc.r().doubleValue();
                double dcp = drc.c().doubleValue();
                
                dcpMin = Math.min(dcpMin, dcp);
                dcpMax = Math.max(dcpMax, dcp);
                drpMin = Math.min(drpMin, drp);
                drpMax = Math.max(drpMax, drp);
            }
        }
        cpMin = (int)Math.floor(dcpMin);
        cpMax = (int)Math.ceil(dcpMax);
        rpMin = (int)Math.floor(drpMin);
        rpMax = (int)Math.ceil(drpMax);
        // The resampled array covers the bounding rectangle; points the fragment does not reach
        // hold NaN.
        resampledData = new double[rpMax - rpMin][cpMax - cpMin];
        
        // we calculate our resampled data
        for (int rp = rpMin; rp < rpMax; rp++)
        {
            for (int cp = cpMin; cp < cpMax; cp++)
            {
                resampledData[rp - rpMin][cp - cpMin] = fisbaDataValue(rp, cp);
            }
        }
        
        // clear original sample data
        data = null;

        return true;
    }
}
