/*
 * Groups a colour plane, a weight and a ComplexImage2 held as blurFt. The fields are set only by
 * the constructor, and there are no setters.
 */
package jhg.simulation5;

public class Blur {
    private ColourPlane plane;
    public ColourPlane plane() {
        return plane;
    }

    private double weight;
    public double weight() {
        return weight;
    }

    private ComplexImage2 blurFt;
    public ComplexImage2 blurFt() {
        return blurFt;
    }

    public Blur(ColourPlane plane, double weight, ComplexImage2 blurFt) {
        this.plane = plane;
        this.weight = weight;
        this.blurFt = blurFt;
    }
}
