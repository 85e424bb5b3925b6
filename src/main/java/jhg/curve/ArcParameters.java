/*
 * Immutable holder for elliptic-arc settings: two radii, an angle, and the large-arc and sweep
 * flags; the package-private constructor means only jhg.curve code creates instances.
 */
package jhg.curve;

final public class ArcParameters
{
	private final double rx,ry,angle;
	private final boolean largeArcFlag,sweepFlag;

	public final double rx() { return rx; }
	public final double ry() { return ry; }
	public final double angle() { return angle; }
	public final boolean largeArcFlag() { return largeArcFlag; }
	public final boolean sweepFlag() { return sweepFlag; }

	ArcParameters(double rx, double ry, double angle, boolean largeArcFlag, boolean sweepFlag)
	{
		this.rx=rx;
		this.ry=ry;
		this.angle=angle;
		this.largeArcFlag=largeArcFlag;
		this.sweepFlag=sweepFlag;
	}
}
