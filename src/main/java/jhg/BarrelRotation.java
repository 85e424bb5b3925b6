/*
 * Derives an angle about imager Z from the normals of up to four fitted planes. Two stored
 * transforms are composed into a Faro-to-imager transform and the split prism reference is loaded;
 * an IOException there prints its message and ends the run. The reference ball centres are
 * printed, then Planes 1 to 4 of the measurement file are fitted, their normals moved into imager
 * coordinates and passed to process, which prints each normal's angle and the mean.
 */
package jhg;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jhg.alignment.task.ToolingBallReference;
import jhg.alignment.task.Transform3DIO;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredPlane;
import jhg.metrology.MeasurementSet;
import jhg.metrology.ToolingBall;

public class BarrelRotation {

	// Split prism ball centres from the reference file.
	private static List<Point3> referenceCentres;

	// Transform Faro coordinates to Imager 3 coordinates.
	private static Transform3 faroToImagerTransform;

	public static void main(String[] args) {

		List<ToolingBall> balls = null;

		try {

			FileReader rd = new FileReader("./testdata/transform/20140805_164553_FaroToReference.txt");
			Transform3 faroToReferenceTransform = Transform3DIO.readFrom(rd);
			rd.close();

			rd = new FileReader("./testdata/transform/20140725_075622_ReferenceToImager.txt");
			Transform3 referenceToImagerTransform = Transform3DIO.readFrom(rd);
			rd.close();

			ToolingBallReference ref = ToolingBallReference.load("./testdata/reference/SplitPrismReference.txt");
			balls = ref.toolingBalls();

			faroToImagerTransform = referenceToImagerTransform.multipliedBy(faroToReferenceTransform);

		} catch (IOException e) {
			System.out.println(e.getMessage());
			return;
		}

		// Load references centes of the split prism tooling balls.
		referenceCentres = new ArrayList<Point3>(8);
		System.out.println("Split prism reference:");
		// Only the first eight reference balls are read; a reference with fewer raises an index
		// exception here.
		for (int i = 0; i < 8; i++) {
			ToolingBall ball = balls.get(i);

			String name = ball.name();
			Point3 centre = ball.centre();

			System.out.printf("%s\t%s%n", name, centre.toString("%8.3f"));

			referenceCentres.add(centre);
		}

		System.out.println();

		String fileName = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20140818 - faro edge measurements split prism balls (barrel in)/SP2/rla.txt";
		MeasurementSet ms = Cam2ExportFile.load(fileName);

		System.out.println("Faro Plane fit");

		List<Vector3> normals = new ArrayList<Vector3>(8);

		for (int i = 0; i < 4; i++) {
			String name = String.format("Plane %d", i + 1);

			Vector3 normal = null;

			MeasuredFeature mf = ms.get(name);
			// A missing feature or failed fit is skipped without a message, so normals can hold
			// fewer than four entries.
			if (mf != null) {

				MeasuredPlane plane = MeasuredPlane.from(mf, 0.1);

				if (plane != null) {
					System.out.printf("%s\t%s%n", name, plane.fitError().toString("%7.3f"));
					normal = plane.plane().normal();
					normal = normal.transformedBy(faroToImagerTransform);
					// Flipping each normal to y ≥ 0 keeps the angles near zero rather than near
					// ±180: (0.01, -1) would give about 179.43°, its flip (-0.01, 1) about -0.57°,
					// and mixed signs would spoil the mean.
					if (normal.y() < 0.0) {
						normal = normal.negated();
					}
					normals.add(normal);
				}
			}
		}

		System.out.println("");

		process(normals);

	}

	private static void process(List<Vector3> normals) {
		// Print the plane fit normals and the mean of their angles about Z.
		for (Vector3 n : normals) {
			System.out.println(n.toString("%8.6f"));
		}

		// With no normals the sum is divided by zero and NaN is printed.
		double mean = 0.0;
		for (Vector3 n : normals) {
			double x = n.x();
			double y = n.y();
			// 57.29577951308232 = 180 / Math.PI
			double angle = 57.29577951308232 * Math.atan2(x, y);
			System.out.println(angle);
			mean += angle;
		}

		System.out.println();

		// The sum is divided by the number of planes that were fitted.
		System.out.println(mean / normals.size());
	}
}
