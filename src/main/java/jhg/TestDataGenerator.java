package jhg;

import java.util.ArrayList;
import java.util.List;

import jhg.math.GeometricFit;
import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.Quaternion;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredPlane;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

/**
 * A utility to generate reference data for the unit tests from real measurement data.
 *
 */
public class TestDataGenerator {
	
	/**
	 * Run this test class to generate reference data from real measurement data.
	 * <p>
	 * The method is embedded in a main method, and is designed to 
	 * be viewed as straight code. The steps are:
	 * <p>
	 * <lu>
	 * <li>Load three measurement data files from the Faro 'Cam2 Export'. These consist of
	 *     measurements of the same set of spheres attached to the Tower.
	 * <li>Fit the measured point data to determine the centres of the spheres. That is, 
	 *     to determine the <i>x</i>, <i>y</i>, and <i>z</i> coordinates of the ball centres
	 *     in the Faro coordinate system.
	 * <li>Calculate the transform that can be applied to align the data from the three 
	 *     measurement files.
	 * <li>Fit the Caliball sphere and map its centre into the first data set.
	 * <li>Fit a plane to the measurement data points on the tower mirror, and find the
	 *     mirror rotation axis from the MTS spheres measured at two mirror positions.
	 * <li>Rotate the coordinate system to align it with the imager coordinate system. 
	 *     That is, to put the <i>z</i> axis along the normal to the mirror, with a 
	 *     non-positive <i>y</i> component, and the <i>y</i> axis perpendicular to it
	 *     in the plane of the mirror rotation axis.
	 * <li>Print the sphere centres in the imager coordinate system.
	 * </lu>
	 * <p>
	 * @param args not used
	 */
	public static void main(String[] args) {
		String directory = ".\\testdata\\";
		String fileName0 = "Tower+Mirror 30-09-2013 - mirror positions modified.txt";
		String fileName1 = "tower and barrel 3 30-4-14.txt";
		String fileName2 = "Tower and Caliball 2014-04-25.txt";
		
		MeasurementSet faro0 = Cam2ExportFile.load(directory + fileName0);
		MeasurementSet faro1 = Cam2ExportFile.load(directory + fileName1);
		MeasurementSet faro2 = Cam2ExportFile.load(directory + fileName2);
		
		// One slot per tower sphere; slot i holds the sphere numbered i + 1, so index 7 is sphere
		// 8.
		MeasuredSphere[] tower0 = new MeasuredSphere[17];
		MeasuredSphere[] tower1 = new MeasuredSphere[17];
		MeasuredSphere[] tower2 = new MeasuredSphere[17];
		
		// The 17 tower spheres have a radius of 7.5mm.
		
		for (int i = 0; i < 17; i++) {
			String name = "Sphere " + (i + 1);
			// The first file names the tower spheres "TS1".."TS17"; renaming them "Sphere n" gives
			// all three sets the same names.
			MeasuredFeature mf = faro0.get("TS" + (i + 1));
			mf = new MeasuredFeature(name, mf.points());
			// Each fit uses a nominal radius of 7.5 and a tolerance of 0.1; a failed fit leaves a
			// null slot, which the printing and alignment loops allow for.
			tower0[i] = MeasuredSphere.from(mf, 7.5, 0.1);
		}

		// The other two files already use "Sphere n", so the feature is looked up by that name
		// directly.
		for (int i = 0; i < 17; i++) {
			String name = "Sphere " + (i + 1);
			MeasuredFeature mf = faro1.get(name);
			mf = new MeasuredFeature(name, mf.points());
			tower1[i] = MeasuredSphere.from(mf, 7.5, 0.1);
		}
		
		for (int i = 0; i < 17; i++) {
			String name = "Sphere " + (i + 1);
			MeasuredFeature mf = faro2.get(name);
			mf = new MeasuredFeature(name, mf.points());
			tower2[i] = MeasuredSphere.from(mf, 7.5, 0.1);
		}
		
		// Write out the fit errors so we can check for gross problems (failed fits
		// or fit errors that are too large).
		
		System.out.println("Tower0 fit errors");
		// A null entry prints "null" so one failed fit does not stop the report.
		for (int i = 0; i < 17; i++) {
			MeasuredSphere ms = tower0[i];
			System.out.println(ms != null ? ms.fitError().toString("%9.3f") : "null");
		}
		System.out.println();
		
		System.out.println("Tower1 fit errors");
		for (int i = 0; i < 17; i++) {
			MeasuredSphere ms = tower1[i];
			System.out.println(ms != null ? ms.fitError().toString("%9.3f") : "null");
		}
		System.out.println();
		
		System.out.println("Tower2 fit errors");
		for (int i = 0; i < 17; i++) {
			MeasuredSphere ms = tower2[i];
			System.out.println(ms != null ? ms.fitError().toString("%9.3f") : "null");
		}
		System.out.println();
		
		// Discard the last point - all data sets are aligned on 
		// the first 16 points only.
		
		List<Point3> centres0 = new ArrayList<>();
		List<Point3> centres1 = new ArrayList<>();
		List<Point3> centres2 = new ArrayList<>();
		
		// A sphere is kept only if it fitted in all three sets, so the three lists stay the same
		// length and index i is the same physical sphere in each.
		for (int i = 0; i < 16; i++) {
			MeasuredSphere ms0 = tower0[i];
			MeasuredSphere ms1 = tower1[i];
			MeasuredSphere ms2 = tower2[i];
			
			if (ms0 != null && ms1 != null && ms2 != null) {
				centres0.add(ms0.sphere().centre());
				centres1.add(ms1.sphere().centre());
				centres2.add(ms2.sphere().centre());
			}
		}
		
		// Both transforms map into the frame of set 0, which is the common frame for every later
		// step.
		Transform3 oneToZero = GeometricFit.align(centres1, centres0);
		Transform3 twoToZero = GeometricFit.align(centres2, centres0);
		
		// Calculate the difference between the three data sets.
		
		System.out.println("Error in fit of the three data sets");
		// Each row gives the three pairwise distances for one sphere after mapping; values near
		// zero show that the sets agree.
		for (int i = 0; i < centres0.size(); i++) {
			Point3 centre0 = centres0.get(i);
			Point3 mapped1 = oneToZero.transform(centres1.get(i));
			Point3 mapped2 = twoToZero.transform(centres2.get(i));
			double d01 = centre0.minus(mapped1).length();
			double d12 = mapped1.minus(mapped2).length();
			double d20 = mapped2.minus(centre0).length();
			System.out.printf("%12.3f%12.3f%12.3f\n", d01, d12, d20);
		}
		
		// The Caliball appears only in set 2, so it is fitted there with radius 12.7 and moved
		// into set 0 by twoToZero.
		MeasuredSphere caliball2 = MeasuredSphere.from(faro2.get("Caliball"), 12.7, 0.1);
		Point3 caliball = twoToZero.transform(caliball2.sphere().centre());
		System.out.println("Caliball centre: " + caliball);
		
		// Find the normal in Faro coordinates along the imager Z axis.
		
		MeasuredPlane mp = MeasuredPlane.from(faro0.get("Mirror"), 0.1);
		Vector3 zAxis = mp.plane().normal();
		// Choose the normal direction with a non-positive y component.
		if (zAxis.y() > 0) zAxis = zAxis.negated();
		System.out.println("Mirror normal (imager Z axis): " + zAxis.toString("%.6f"));
		
		// Find the mirror rotation axis from the MTS balls at the two mirror positions.
		
		List<MeasuredSphere> mts0 = new ArrayList<>();
		List<MeasuredSphere> mts25 = new ArrayList<>();
		
		// Both lists keep the order MTS6, 7, 10, 11, so index i is the same ball at mirror
		// positions 0 and 25.
		mts0.add(MeasuredSphere.from(faro0.get("MTS6 - 0"), 7.5, 0.1));
		mts0.add(MeasuredSphere.from(faro0.get("MTS7 - 0"), 7.5, 0.1));
		mts0.add(MeasuredSphere.from(faro0.get("MTS10 - 0"), 7.5, 0.1));
		mts0.add(MeasuredSphere.from(faro0.get("MTS11 - 0"), 7.5, 0.1));
		
		mts25.add(MeasuredSphere.from(faro0.get("MTS6 - 25"), 7.5, 0.1));
		mts25.add(MeasuredSphere.from(faro0.get("MTS7 - 25"), 7.5, 0.1));
		mts25.add(MeasuredSphere.from(faro0.get("MTS10 - 25"), 7.5, 0.1));
		mts25.add(MeasuredSphere.from(faro0.get("MTS11 - 25"), 7.5, 0.1));
		
		List<Point3> points0 = new ArrayList<>(4);
		List<Point3> points25 = new ArrayList<>(4);
		
		for (MeasuredSphere s : mts0) {
			System.out.println(s.name());
			points0.add(s.sphere().centre());
		}
		
		for (MeasuredSphere s : mts25) {
			System.out.println(s.name());
			points25.add(s.sphere().centre());
		}
		
		// The rotation that carries the balls from position 0 to position 25 is the mirror
		// rotation; only its matrix is used here.
		Matrix33 r = GeometricFit.align(points0, points25).matrix();
		System.out.println(r);
		
		// Extract the rotation as a quaternion from the transform.
		// The rotation axis is the one left fixed by the transformation.
		
		Quaternion q = Quaternion.ofRotationMatrix(r);
		System.out.println("Quaternion: " + q);
		
		// The vector part of a unit quaternion lies along the rotation axis; normalising it gives
		// the axis and drops the angle.
		Vector3 mirrorAxis = Vector3.of(q.x(), q.y(), q.z()).normalised();
		
		// Do we need to flip the axis?
		Vector3 yTemp = centres0.get(8).minus(centres0.get(7));
		if (yTemp.dot(mirrorAxis) < 0) mirrorAxis = mirrorAxis.negated();
		
		System.out.println("Mirror rotation axis: " + mirrorAxis.toString("%9.4f"));
		
		// Define the imager coordinate system in Faro coordinates.
		// The mirror normal is along imager Z. The mirror rotation 
		// axis is used to fix imager Y. Thus the imager axes in 
		// Faro coordinates are:
		//
		// Z, along normal to mirror
		// X, perpendicular to the mirror rotation axis and Z
		// Y, defined by cross product
		
		Vector3 xAxis = mirrorAxis.cross(zAxis).normalised();
		Vector3 yAxis = zAxis.cross(xAxis);
		
		System.out.println("Imager axes in Faro coordinates");
		System.out.println("\tX axis: " + xAxis.toString("%9.4f"));
		System.out.println("\tY axis: " + yAxis.toString("%9.4f"));
		System.out.println("\tZ axis: " + zAxis.toString("%9.4f"));
		
		// With the axes as rows, the matrix maps Faro coordinates onto imager coordinates by dot
		// product with each axis.
		Matrix33 rotation = Matrix33.ofRows(xAxis, yAxis, zAxis);
		
		System.out.println("Rotation matrix Faro -> imager");
		System.out.println(rotation);
		
		// Apply the rotation to extract the sphere centres in the 
		// imager coordinate system.
		
		Transform3 t = Transform3.of(rotation, Vector3.of(0, 0, 0));

		Point3[] ts = new Point3[16];
		for (int i = 0; i < 16; i++) {
			// This reads tower0 directly and will throw if any of the first 16 fits failed.
			ts[i] = t.transform(tower0[i].sphere().centre());
			System.out.printf("Sphere %d,\t%9.3f,%9.3f,%9.3f\n",
				i + 1, ts[i].x(), ts[i].y(), ts[i].z());
		}
		
		System.out.println("Done");
	}
}
