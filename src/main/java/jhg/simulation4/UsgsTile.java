/*
 * Holds four 2-D sample grids, one each for blue, green, red and nir, and image(cp) picks one of
 * them by ColourPlane constant. The arrays are stored and returned as given, not copied, so
 * callers share and can change them.
 */
package jhg.simulation4;

public class UsgsTile {
    private final double[][] blue;
    public double[][] blue() {
        return this.blue;
    }

    private final double[][] green;
    public double[][] green() {
        return this.green;
    }

    private final double[][] red;
    public double[][] red() {
        return this.red;
    }

    private final double[][] nir;
    public double[][] nir() {
        return this.nir;
    }

    /**
     * Returns null if cp matches none of the four cases; a null cp throws NullPointerException at
     * the switch.
     */
    public double[][] image(ColourPlane cp) {
        double[][] result = null;
        switch (cp) {
            case B: result = blue; break;
            case G: result = green; break;
            case R: result = red; break;
            case N: result = nir; break;
        }
        return result;
    }

    public UsgsTile(double[][] blue, double[][] green, double[][] red, double[][] nir) {
        this.blue = blue;
        this.green = green;
        this.red = red;
        this.nir = nir;
    }
}
