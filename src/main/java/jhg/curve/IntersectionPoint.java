package jhg.curve;

import jhg.math.Vector2;

/** An intersection point, containing the intersection parameter and line tangent. */
public class IntersectionPoint implements Comparable<IntersectionPoint> {
	private final double mu;
	public double mu() { return mu; }
	
	private final Vector2 tangent;	
	public Vector2 tangent() { return tangent; }
	
	/** Creates a new intersection point at the given parameter with the given tangent. */
	public IntersectionPoint(double mu, Vector2 tangent) {
		this.mu = mu;
		this.tangent = tangent;
	} // IntersectionPoint
	
	@Override
	public int compareTo(IntersectionPoint other) {
		// Orders intersections by line parameter, so sorting gives them in order along the line.
		return Double.compare(mu, other.mu);
	} // compareTo 
}
