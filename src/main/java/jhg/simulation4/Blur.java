/*
 * Bundles a colour plane, a numeric weight and a ComplexImage2, which are set only by the
 * constructor and exposed through read-only accessors.
 */
package jhg.simulation4;

public class Blur {
	private ColourPlane plane;
	private double weight;
	private ComplexImage2 blurFt;

	public ColourPlane plane() { return plane; }
	public double weight() { return weight; }
	public ComplexImage2 blurFt() { return blurFt; }

	public Blur(final ColourPlane plane, final double weight, final ComplexImage2 blurFt) {
		this.plane = plane;
		this.weight = weight;
		this.blurFt = blurFt;
	}
}
