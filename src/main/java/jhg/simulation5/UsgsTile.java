/*
 * Holds four bands of one tile (blue, green, red, near-infrared) as double grids and lets callers
 * pick one by ColourPlane; the arrays are stored and returned as given, not copied.
 */
package jhg.simulation5;

public class UsgsTile
{
    private final double[][] blue;
    private final double[][] green;
    private final double[][] red;
    private final double[][] nir;

    public double[][] blue() { return blue; }
    public double[][] green() { return green; }
    public double[][] red() { return red; }
    public double[][] nir() { return nir; }

    public double[][] image(ColourPlane cp)
    {
        switch (cp)
        {
            case B: return blue;
            case G: return green;
            case R: return red;
            case N: return nir;
            // Any ColourPlane constant other than B, G, R or N yields null.
            default: return null;
        }
    }

    public UsgsTile(double[][] blue, double[][] green, double[][] red, double[][] nir)
    {
        this.blue = blue;
        this.green = green;
        this.red = red;
        this.nir = nir;
    }
}
