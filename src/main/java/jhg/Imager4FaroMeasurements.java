/*
 * Loads two exported measurement sets and works out the positions of 16 imager balls in a frame
 * fixed to a mirror. From the first set, it fits 7.5-radius spheres to four mirror balls measured
 * in five mirror positions. Rigid alignment between positions gives the mirror's rotation axis.
 * Each position is aligned onto position 0 and averaged. The result is expressed in axes built
 * from the mirror normal and that axis, centred on the balls' centroid. From the second set, the
 * mirror balls are aligned onto that frame, the fitted calibration-ball centre becomes the origin,
 * and the tower ball positions are printed.
 */
package jhg;

import java.util.ArrayList;
import java.util.List;

import jhg.math.GeometricFit;
import jhg.math.Line3D;
import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.Sphere;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredPlane;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

public class Imager4FaroMeasurements {

	public static void main(String[] args) {
		Imager4FaroMeasurements i4fm = new Imager4FaroMeasurements();
		i4fm.tower20131014();
	}
	
	private void tower20131014() {
		String faroPath20131014 = "U:/workspaceJhg/DMC3Alignment/testdata/Imager4/20131014/";
		MeasurementSet ms20131014 = Cam2ExportFile.load(faroPath20131014 + "Tower+Mirror 30-09-2013 - mirror positions modified.txt");

		// Each measurement name is a prefix followed by a suffix, so mtb is indexed
		// [position][ball]; for example, "MTS10 - 25" goes to mtb.get(3).get(2).
		String[] prefix = {"MTS6", "MTS7", "MTS10", "MTS11"};
		String[] suffix = {"", " - 0", " - 14.38 - 1", " - 25", " - 14.38 - 2"};
		ArrayList<ArrayList<MeasuredSphere>> mtb = new ArrayList<>(suffix.length); // measurements to balls
		for (int j = 0; j < suffix.length; j++) {
			ArrayList<MeasuredSphere> temp = new ArrayList<>(prefix.length);
			for (int i = 0; i < prefix.length; i++) {
				temp.add(MeasuredSphere.from(ms20131014.get(prefix[i] + suffix[j]), 7.5));
			}
			mtb.add(temp);
		}

		MeasuredPlane mirror = MeasuredPlane.from(ms20131014.get("Mirror"));
		Vector3 mirrorNormal = mirror.plane().normal();
		// The fitted plane normal can come out with either sign, so it is flipped to have a
		// non-negative y, which fixes the direction of zAxis below.
		if (mirrorNormal.y() < 0.0D) {
			mirrorNormal = mirrorNormal.negated();
		}

		// Index pairs into mtb, that is, two mirror positions; only the first pair, positions 1
		// and 3, sets mirrorRotationAxis.
		int[][] mirrorPairs = {
				{1, 3}, {1, 0}, {1, 2}, {1, 4}, 
				{3, 0}, {3, 2}, {3, 4}};

		Vector3 mirrorRotationAxis = null;
		for (int i = 0; i < mirrorPairs.length; i++) {
			// align the four ball centres of one measurement set to those of another
			int[] pair = mirrorPairs[i];
			List<MeasuredSphere> msp = mtb.get(pair[0]);
			List<MeasuredSphere> msq = mtb.get(pair[1]);
			List<Point3> p = new ArrayList<>(4);
			List<Point3> q = new ArrayList<>(4);
			for (int j = 0; j < 4; j++) {
				p.add(msp.get(j).sphere().centre());
				q.add(msq.get(j).sphere().centre());
			}

			Transform3 t = GeometricFit.align(p, q);
			Line3D line = t.rotationAxis();
			Vector3 v = line.direction();
			// A rotation axis is equally valid in both directions, so it is forced to a
			// non-negative z to give xAxis a definite sign.
			if (v.z() < 0.0D) {
				v = v.negated();
			}
			if (i == 0) {
				// Only the axis of the first pair is kept.
				// The others should be nearly the same.
				mirrorRotationAxis = v;
			}
		}


		List<List<Point3>> aligned = new ArrayList<>(suffix.length);
		// Position 0 is the reference and is added unchanged; each other position's four centres
		// are moved onto it, so aligned is indexed [position][ball].
		for (int i = 0; i < 5; i++) {
			List<MeasuredSphere> msp = mtb.get(i);
			List<MeasuredSphere> msq = mtb.get(0);
			List<Point3> p = new ArrayList<>(4);
			List<Point3> q = new ArrayList<>(4);
			for (int j = 0; j < 4; j++) {
				p.add(msp.get(j).sphere().centre());
				q.add(msq.get(j).sphere().centre());
			}

			// align each measurement set to the first one
			if (i != 0) {
				Transform3 t = GeometricFit.align(p, q);
				p = t.transform(p);
			}
			aligned.add(p);
		}


		List<Point3> mirrorBallCentres = new ArrayList<>(4);
		for (int i = 0; i < 4; i++) {
			List<Point3> group = new ArrayList<>(5);
			// Collects the same ball across all five aligned positions and replaces it with their
			// centroid.
			for (int j = 0; j < 5; j++) {
				Point3 p = aligned.get(j).get(i);
				group.add(p);
			}
			mirrorBallCentres.add(Point3.centroid(group));
		}

		// The next three directions are parallel and perpendicular to the mirror plane.		
		Vector3 zAxis = mirrorNormal.negated();
		// xAxis is perpendicular to both the mirror normal and the rotation axis, and yAxis =
		// zAxis × xAxis completes a right-handed set.
		Vector3 xAxis = zAxis.cross(mirrorRotationAxis);
		Vector3 yAxis = zAxis.cross(xAxis);

		List<Vector3> mirrorBallCentresRelative = new ArrayList<>(4);
		Point3 mirrorBallsCentroid = Point3.centroid(mirrorBallCentres);
		for (int i = 0; i < 4; i++) {
			mirrorBallCentresRelative.add(mirrorBallCentres.get(i).minus(mirrorBallsCentroid));
		}

		// With the axes as rows, multiplying a vector gives its components along xAxis, yAxis and
		// zAxis.
		Matrix33 rotation = Matrix33.ofRows(xAxis, yAxis, zAxis);

		System.out.println();
		List<Point3> mirrorBallCentresFinal = new ArrayList<>(4);
		for (int i = 0; i < 4; i++) {
			Vector3 v = rotation.multipliedBy(mirrorBallCentresRelative.get(i));
			mirrorBallCentresFinal.add(Point3.ORIGIN.plus(v));
			System.out.println(v.toString("%6f"));
		}
		System.out.println();

		
		
		// Find Tower ball centres
		
		String faroPath20151012 = "U:/workspaceJhg/DMC3Alignment/testdata/Imager4/20151012 - Faro Measurements - Tower/";
		MeasurementSet ms20151012 = Cam2ExportFile.load(faroPath20151012 + "20151012.txt");

		ArrayList<MeasuredSphere> towerBalls = new ArrayList<>(16);
		// Sphere ids from 1 to 16 are on the imager
		for (int i = 0; i < 16; i++) {
			String name = String.format("Sphere %d", i + 1);
			// Imager balls are fitted with radius 7.5; the calibration balls below use 12.7.
			towerBalls.add(MeasuredSphere.from(ms20151012.get(name), 7.5));
		}

		// Sphere ids from 17 to 20 are on the mirror
		ArrayList<MeasuredSphere> mirrorBalls = new ArrayList<>(16);
		for (int i = 16; i < 20; i++) {
			String name = String.format("Sphere %d", i + 1);
			mirrorBalls.add(MeasuredSphere.from(ms20151012.get(name), 7.5));
		}
		
		// Sphere ids from 21 to 22 are two different calibration balls
		ArrayList<MeasuredSphere> caliballs = new ArrayList<>(16);
		for (int i = 20; i < 22; i++) {
			String name = String.format("Sphere %d", i + 1);
			caliballs.add(MeasuredSphere.from(ms20151012.get(name), 12.7));
		}

		for (MeasuredSphere tb : towerBalls) {
			System.out.printf("%s\t%s%n", tb.sphere().toString("%6f"), tb.fitError().toString("%6f"));
		}
		
		System.out.println();
		
		for (MeasuredSphere mb : mirrorBalls) {
			System.out.printf("%s\t%s%n", mb.sphere().toString("%6f"), mb.fitError().toString("%6f"));
		}
		
		System.out.println();
		
		ArrayList<Point3> caliballsPoints = new ArrayList<>(16);
		for (MeasuredSphere cb : caliballs) {
			System.out.printf("%s\t%s%n", cb.sphere().toString("%6f"), cb.fitError().toString("%6f"));
			// The points of both calibration spheres are pooled, so the fit below treats them as
			// one sphere of radius 12.7.
			caliballsPoints.addAll(cb.points());
		}

		Sphere s = GeometricFit.fitSphere(caliballsPoints, 12.7D);
		System.out.println();
		System.out.println(s.centre().toString("%6f"));
		System.out.println(GeometricFit.sphereFitError(s, caliballsPoints).toString("%6f"));
		Point3 caliballCentre = s.centre();
		
		System.out.println();
		
		List<Point3> mirrorBallsCentres = new ArrayList<>(4);
		for (MeasuredSphere ss : mirrorBalls) {
			mirrorBallsCentres.add(ss.sphere().centre());
		}
		// The centres of spheres 17 to 20 are paired by list order with the MTS6, MTS7, MTS10 and
		// MTS11 centres, so those two orders must match.
		Transform3 faroToReferenceOrientation = GeometricFit.align(mirrorBallsCentres, mirrorBallCentresFinal);
		
		Point3 caliballPosition = faroToReferenceOrientation.transform(caliballCentre);
		// After rotation, adding this offset moves the calibration ball centre to the origin.
		Vector3 offset = Point3.ORIGIN.minus(caliballPosition); // puts calibration ball at origin of mirror reference system
		
		List<Point3> mirrorBallPositions = new ArrayList<>(4);
		for (MeasuredSphere ms : mirrorBalls) {
			mirrorBallPositions.add(faroToReferenceOrientation.transform(ms.sphere().centre()).plus(offset));
		}

		List<Point3> towerBallPositions = new ArrayList<>(towerBalls.size());
		for (MeasuredSphere ms : towerBalls) {
			// Every tower ball gets the same rotation and offset, so these positions are relative
			// to the calibration ball in the mirror's axes.
			towerBallPositions.add(faroToReferenceOrientation.transform(ms.sphere().centre()).plus(offset));
		}
		
		System.out.println();
		System.out.println("Reference positions");
		for (Point3 p : towerBallPositions) {
			System.out.println(p.toString("%6f"));
		}
	}
}
