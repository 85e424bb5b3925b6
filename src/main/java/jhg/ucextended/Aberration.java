/*
 * Holds six fixed polynomial coefficients and evaluates them as a phase value at a pupil point (x,
 * y). The values are set once in the constructor and read back through the accessors. phase adds
 * radial terms in r squared and r to the fourth to separate x and y terms of second and third
 * order.
 */
package jhg.ucextended;

public class Aberration{
    public final double peakDefocus(){return peakDefocus;}
    public final double peakXDefocus(){return peakXDefocus;}
    public final double peakYDefocus(){return peakYDefocus;}
    public final double peakSphericalAberation(){return peakSphericalAberation;}
    public final double peakXComa(){return peakXComa;}
    public final double peakYComa(){return peakYComa;}

    private final double peakDefocus;
    private final double peakXDefocus;
    private final double peakYDefocus;
    private final double peakSphericalAberation;
    private final double peakXComa;
    private final double peakYComa;

    public Aberration(double peakDefocus, double peakXDefocus, double peakYDefocus, double peakSphericalAberation, double peakXComa, double peakYComa){
    	this.peakDefocus = peakDefocus;
    	this.peakXDefocus = peakXDefocus;
    	this.peakYDefocus = peakYDefocus;
    	this.peakSphericalAberation = peakSphericalAberation;
    	this.peakXComa = peakXComa;
    	this.peakYComa = peakYComa;
    }
    
    /**
     * r is derived again on each call, so r*r equals x*x+y*y. Example: peakDefocus 1 and every
     * other coefficient 0 at (3, 4) gives r = 5 and a phase of 25.
     */
    public double phase(double x, double y){
        double r = Math.sqrt(x*x+y*y);
        return peakDefocus*r*r + peakSphericalAberation*r*r*r*r + peakXDefocus*x*x + peakYDefocus*y*y + peakXComa*x*x*x + peakYComa*y*y*y;
    }
}
