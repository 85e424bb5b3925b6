package jhg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jhg.math.Circle;
import jhg.math.GeometricFit;
import jhg.math.Point2;
import jhg.math.Point3;
import jhg.math.Vector2;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredPlane;
import jhg.metrology.MeasurementSet;

/**
 * Analyses Faro measurements of bulkhead 3.
 */
public class Barrel3Bulkhead {

	/**
	 * Main method that runs the analysis.
	 *
	 * @param args the command line arguments.
	 */
	public static void main(String[] args) {

		String directory = "Z:\\543-S1\\Technical\\AIT\\Tower\\Imager 3\\20140528 - Faro Edge Measurements of Bulkhead 3\\";
		String fileName = "Bulkhead 3 Cleat Hole Positions.txt";

		// Load Faro export file.
		MeasurementSet measurements = Cam2ExportFile.load(directory + fileName);

		// Get plane representing all of the cleat upper planes.
		MeasuredFeature topPadFeature = measurements.get("Top of all pads plane");
		MeasuredPlane topPadPlane = MeasuredPlane.from(topPadFeature);

		// Get Z axis (cross beam suport frame coordinates) from normal of cleat pad upper plane.
		Vector3 zAxis = topPadPlane.plane().normal();

		// Get point lying in plane
		Point3 planePoint = topPadPlane.plane().point();

		// Get all of the cleat hole measured feaatures.
		List<MeasuredFeature> cleats = measurements.featuresWithPrefix("Cleat Hole");
		// Sorting fixes the cleat order, so the Y axis below points at the first cleat after
		// sorting and centres.get(1), get(3) etc. refer to the same holes on every run.
		Collections.sort(cleats);

		// Alculate list of cleat hole centres from all cleat hole feature points.
		List<Point3> cleatCentroids = new ArrayList<>(cleats.size());

		for (MeasuredFeature mf: cleats) {
			cleatCentroids.add(Point3.centroid(mf.points()));
		}

		// Find centroid of all-cleat centroids
		Point3 cleatCentre = Point3.centroid(cleatCentroids);

		// Translate cleatCentre to be in plane.
		cleatCentre = cleatCentre.plus(zAxis.multipliedBy(zAxis.dot(planePoint.minus(cleatCentre))));

		// Get Y axis from cleat centre to first cleather centroid.
		Vector3 yAxis = cleatCentroids.get(0).minus(cleatCentre);

		// Calculate X axis.
		Vector3 xAxis = yAxis.cross(zAxis).normalised();

		// Recacluate Y axis as cross product of Z and new X axis to ensure both axes are perpendicular
		yAxis = zAxis.cross(xAxis).normalised();

		// Fit circles to each cleat hole in turn and calculate the circle
		// centre in cage coordinates.
		List<Point2> centres = new ArrayList<>(6);

		for (MeasuredFeature mf: cleats) {
			// Extract points for this cleat hole
			List<Point3> p3s = mf.points();

			// Projecxt to the same plane as the origin, and record circle for this cleat hole.
			List<Point2> p2s = new ArrayList<>(p3s.size());

			for (Point3 p3: p3s) {
				// Project in cage X axis.
				double x = p3.minus(cleatCentre).dot(xAxis);
				double y = p3.minus(cleatCentre).dot(yAxis);
				p2s.add(Point2.of(x, y));
			}

			@SuppressWarnings("unused")
			Circle c;
			c = GeometricFit.fitCircle(p2s);

			// The first fit result is overwritten, so only this second fit is used.
			c = GeometricFit.fitCircle(p2s);
			System.out.printf("%.3f\t%s\n", c.radius(), c.centre().toString("%.3f"));

			centres.add(c.centre());
		}


		// Calculate key dimensions of interest: 224mm radius
		List<Point2> centresGood = new ArrayList<>(4);
		// Holes 1, 3, 4 and 5 in sorted order make up the reduced set for the second pitch circle
		// fit. At least six holes must be measured or get(5) throws.
		centresGood.add(centres.get(1));
		centresGood.add(centres.get(3));
		centresGood.add(centres.get(4));
		centresGood.add(centres.get(5));

		Circle pcd = GeometricFit.fitCircle(centres);
		System.out.printf("%.3f\t%s\n", pcd.radius(), pcd.centre().toString("%.3f"));

		Circle pcdGood = GeometricFit.fitCircle(centresGood);
		System.out.printf("%.3f\t%s\n", pcdGood.radius(), pcdGood.centre().toString("%.3f"));

		Point2 goodCentre = pcdGood.centre();
		// Reference direction for the arc offsets, taken between two holes of the reduced set.
		Vector2 chordDirection = centres.get(4).minus(centres.get(1)).normalised();

		System.out.println();

		int i = 1;
		for (Point2 q: centres) {
			Vector2 vq = q.minus(goodCentre);
			double qr = vq.length() - 224.0;
			vq = vq.normalised();
			double angle = 180.0 * Math.acos(vq.dot(chordDirection)) / Math.PI;
			// Keeps only the angle's distance from the nearest whole degree, for example 60.3
			// becomes 0.3 and 59.8 becomes -0.2. Holes that are on a whole-degree spacing
			// therefore give an arc offset near zero.
			angle -= (int) (angle + 0.5);
			// Converts the angular residual into a distance on the 224 radius. A residual of 0.3
			// degrees gives about 1.173.
			double arcOffset = 224.0 * Math.sin(Math.PI * angle / 180.0);
			System.out.printf("%d\t%8.3f\t%8.3f\n", i++, qr, arcOffset);
		}
	}
}
