package jhg;

import java.util.ArrayList;
import java.util.List;

import jhg.alignment.task.SplitPrismReference;
import jhg.math.Matrix33;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.ToolingBall;
import jhg.pi.HexapodPosition;
import jhg.pi.HexapodTransformEstimator;

/**
 * Generate some simulated test data for the split prism transform estimation
 * method.
 *
 */
public class GenerateSplitPrismTransformTestData {

	private static final int measurementCount = 20;

	/**
	 * Noise spread passed to the export writer, 50/1000 = 0.05, assuming lengths are in
	 * millimetres.
	 */
	private static final double standardDeviation = 50 / 1000.0;

	public static void main(final String[] args) {
		final SplitPrismReference spr = new SplitPrismReference();
		spr.save("./testdata/SplitPrismReference.txt");
		// Each row is X, Y, Z, U, V, W in the order HexapodPosition.of takes them; the first row
		// is the home pose.
		final int[][] positionList = new int[][] {{0, 0, 0, 0, 0, 0}, {-20, 0, 0, +5, 0, 0}, {-20, 0, 0, -5, 0, 0},
				{-20, -10, 0, 0, +10, 0}, {-20, +10, 0, 0, -10, 0}};
		// Generate simulated imager camera
		// Rotation angle of the hexapod base (radians)
		final double angle = 1.6022122533307945;
		// Tilted axis (0.1, -0.05, 1.0) so the simulated base is not aligned with the imager axes.
		final Matrix33 hexapodBaseRotation = Matrix33.axisRotation(Vector3.of(0.1, -0.05, 1.0), -angle);
		System.out.print(hexapodBaseRotation.toString("%10.6f"));
		final Vector3 hexapodBaseTranslation = Vector3.of(7.0, -500.0, -199.0);
		System.out.println(hexapodBaseTranslation.toString("%10.6f"));

		final Transform3 hexapodBaseToImager = Transform3.of(hexapodBaseRotation, hexapodBaseTranslation);

		final HexapodTransformEstimator estimator = new HexapodTransformEstimator();

		for (final int[] h : positionList) {
			// Generate simulated hexapod position
			final HexapodPosition p = HexapodPosition.of(h[0], h[1], h[2], h[3], h[4], h[5]);
			// File name carries all six coordinates, e.g. {-20, 0, 0, 5, 0, 0} gives
			// E_X-20_Y0_Z0_U5_V0_W0.txt.
			final String name = String.format("E_X%d_Y%d_Z%d_U%d_V%d_W%d.txt", h[0], h[1], h[2], h[3], h[4], h[5]);

			// Delta transform = imager.T * hexapod.T * imager.inverse.T) *
			// spr-in-imager coordinates
			// where hexapod.T is for the current hexapod position.
			// The (imager.T * hexapod.T * imager.inverse.T) is recorded so that
			// this
			// can be compared with the computed version in later calculations.
			final jhg.math.Transform3 t = hexapodBaseToImager.multipliedBy(p.asTransform()).multipliedBy(hexapodBaseToImager.inverse());

			// Each hexapod transform is paired with the inverse of its conjugated motion (measured to
			// reference, as the estimator takes it), so the estimator can recover hexapodBaseToImager.
			estimator.add(p.asTransform(), t.inverse());

			// Create a list of the transformed tooling balls.
			final List<ToolingBall> spheres = new ArrayList<>();
			for (final ToolingBall tb : spr.toolingBalls()) {
				// Reference spheres are moved by t, so the exported positions are those after this
				// hexapod move.
				spheres.add(ToolingBall.of(tb.name(), t.transform(tb.sphere())));
			}

			Cam2ExportFile.Create(name, spheres, standardDeviation, measurementCount);
		}

		// Estimate is inverted, then inverted back, so both directions can be compared with the
		// printed hexapodBaseRotation and translation.
		final jhg.math.Transform3 result = estimator.transformEstimate().inverse();
		System.out.println();
		System.out.print(result.matrix().toString("%10.6f"));
		System.out.println(result.translation().toString("%10.6f"));

		final jhg.math.Transform3 iResult = result.inverse();
		System.out.println();
		System.out.print(iResult.matrix().toString("%10.6f"));
		System.out.println(iResult.translation().toString("%10.6f"));
	}

}
