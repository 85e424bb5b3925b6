/*
 * Pairs a hexapod pose with an ensemble position and extrapolates the next pair linearly from two
 * earlier ones, applying the same step to every coordinate of both.
 */
package jhg.alignment.task;

import jhg.alignment.ensemble.EnsemblePosition;
import jhg.pi.HexapodPosition;

public class ActuatorsPosition
{
	public HexapodPosition hexapodPosition() { return hexapodPosition; }
	public EnsemblePosition ensemblePosition() { return ensemblePosition; }

	public ActuatorsPosition(HexapodPosition hexapodPosition, EnsemblePosition ensemblePosition)
	{
		this.hexapodPosition = hexapodPosition;
		this.ensemblePosition = ensemblePosition;
	}

	private final HexapodPosition hexapodPosition;
	private final EnsemblePosition ensemblePosition;

	/**
	 * Generate next actuators position based on two previous, by linear extrapolation.
	 *
	 * @param actuators0 value #0 for extrapolation
	 * @param actuators1 value #1 for extrapolation
	 * @return Next actuators position
	 */
	public static ActuatorsPosition next(ActuatorsPosition actuators0, ActuatorsPosition actuators1)
	{
		HexapodPosition hp0 = actuators0.hexapodPosition();
		HexapodPosition hp1 = actuators1.hexapodPosition();
		// Each coordinate continues the step from 0 to 1, so p2 = p1 + (p1 - p0) = 2*p1 - p0; for
		// example, x0 = 1.0 and x1 = 1.5 give x2 = 2.0.
		double x = 2.0 * hp1.x() - hp0.x();
		double y = 2.0 * hp1.y() - hp0.y();
		double z = 2.0 * hp1.z() - hp0.z();
		double u = 2.0 * hp1.u() - hp0.u();
		double v = 2.0 * hp1.v() - hp0.v();
		double w = 2.0 * hp1.w() - hp0.w();
		HexapodPosition hp2 = HexapodPosition.of(x, y, z, u, v, w);

		EnsemblePosition ep0 = actuators0.ensemblePosition();
		EnsemblePosition ep1 = actuators1.ensemblePosition();
		// The ensemble stage uses the same rule on its three axes, so both actuators advance by
		// their last step together.
		double ex = 2.0 * ep1.x() - ep0.x();
		double ey = 2.0 * ep1.y() - ep0.y();
		double ez = 2.0 * ep1.z() - ep0.z();
		EnsemblePosition ep2 = EnsemblePosition.of(ex, ey, ez);

		return new ActuatorsPosition(hp2, ep2);
	}
}
