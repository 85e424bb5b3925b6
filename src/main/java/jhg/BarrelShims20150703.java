/*
 * Compares three Faro tooling-ball sessions and locates a calibration ball against fitted planes.
 * Spheres 1 to 12 are fitted in each of the first three sets, and a best-fit alignment between the
 * first two sets' centres is applied to two caliball centres, one from the first set and one from
 * the fourth. The distance of the first to a plane from the second set, and of both to a plane
 * fitted through four planes of the third set, are then printed.
 */
package jhg;

import java.util.ArrayList;
import java.util.List;

import jhg.math.GeometricFit;
import jhg.math.Plane3D;
import jhg.math.Point3;
import jhg.math.Sphere;
import jhg.math.Transform3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredPlane;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

public class BarrelShims20150703 {

	public static void main(String[] args) {

		String file1 = "U:\\Faro\\Imager4\\20150619 Toer balls and caliball.txt";
		String file2 = "U:\\Faro\\Imager4\\TowerBallsMirrorBallsBarrelPads.txt";
		String file3 = "U:\\Faro\\Imager4\\spa cleats and tower balls.txt";

		String file4 = "U:\\Faro\\Imager4\\2015-07-08-caliball.txt";

		MeasurementSet ms1 = Cam2ExportFile.load(file1);
		MeasurementSet ms2 = Cam2ExportFile.load(file2);
		MeasurementSet ms3 = Cam2ExportFile.load(file3);

		MeasurementSet ms4 = Cam2ExportFile.load(file4);

		ArrayList<MeasuredSphere> toolingBalls1 = new ArrayList<>(12);

		ArrayList<Point3> centres1 = new ArrayList<>(12);
		ArrayList<Point3> centres2 = new ArrayList<>(12);
		ArrayList<Point3> centres3 = new ArrayList<>(12);

		// Every set must hold Spheres 1 to 12, as the centre lists are paired by position in align
		// and in the comparison loop below.
		for (int i = 0; i < 12; i++) {
			String name = String.format("Sphere %d", i+1);
			MeasuredSphere s1 = MeasuredSphere.from(ms1.get(name));
			MeasuredSphere s2 = MeasuredSphere.from(ms2.get(name));
			MeasuredSphere s3 = MeasuredSphere.from(ms3.get(name));

			toolingBalls1.add(s1);
			toolingBalls1.add(s2);
			toolingBalls1.add(s3);

			centres1.add(s1.sphere().centre());
			centres2.add(s2.sphere().centre());
			centres3.add(s3.sphere().centre());
		}


		Transform3 transform = GeometricFit.align(centres1, centres2);

		MeasuredPlane mp  = MeasuredPlane.from(ms2.get("Plane 1"));
		Plane3D plane = mp.plane();

		System.out.println(plane.toString("%.3f"));

		System.out.println(GeometricFit.planeFitError(plane, mp.points()).toString("%.3f"));

		// Spheres 13 and 14 are pooled into one point list so a single caliball sphere is fitted
		// through both.
		List<Point3> points = ms1.get("Sphere 13").points();
		points.addAll(ms1.get("Sphere 14").points());

		Sphere caliball = GeometricFit.fitSphere(points);

		List<Point3> points2 = ms4.get("Sphere 1").points();

		Sphere caliball2 = GeometricFit.fitSphere(points2);

		Point3 p2 = caliball2.centre().transformedBy(transform);

		System.out.println(caliball.toString("%.3f"));

		System.out.println(GeometricFit.sphereFitError(caliball, points).toString("%.3f"));

		Point3 p = caliball.centre().transformedBy(transform);

		double distance = plane.distanceTo(p);

		System.out.println(distance);





		// Sets 2 and 3 are compared with no transform between them, so each printed value is the
		// raw distance between matching centres, with a zero-based index.
		for (int i = 0; i < 12; i++) {
			Point3 p3 = centres3.get(i);
			double e = centres2.get(i).minus(p3).length();

			System.out.print(String.format("%d\t%.3f%n", i, e));
		}

		List<Point3> spa = ms3.get("Plane 1").points();
		spa.addAll(ms3.get("Plane 2").points());
		spa.addAll(ms3.get("Plane 3").points());
		spa.addAll(ms3.get("Plane 4").points());
		Plane3D spaPlane = GeometricFit.fitPlane(spa);

		double distance3 = spaPlane.distanceTo(p);
		System.out.println(distance3);


		double distance4 = spaPlane.distanceTo(p2);
		System.out.println(distance4);

	}

}
