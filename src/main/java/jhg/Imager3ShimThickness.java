/*
 * Computes the distance from a plane fitted to four measured pads to the centre of a reference
 * sphere, in the frame of the second measurement set. Two export files are loaded. Sphere features
 * with the same name in both files give matching pairs of centres, from which GeometricFit.align
 * builds the transform that carries the pad plane across. The reference sphere "Sphere 18" is also
 * refitted several ways, whole and in two halves, and per-point residuals and fit summaries are
 * printed for comparison before the final distance.
 */
package jhg;

import java.util.ArrayList;
import java.util.List;

import jhg.math.FitError;
import jhg.math.GeometricFit;
import jhg.math.Plane3D;
import jhg.math.Point3;
import jhg.math.Sphere;
import jhg.math.Transform3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredPlane;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

public class Imager3ShimThickness {

	public static void main(String[] args) {
		/* Top level routine for calculating shim thickness for CoDMM, Imager 3 */
		barrelShimHeight();
	}
	
	public static void barrelShimHeight() {
		System.out.println("**** barrelShimHeight start ****");

		// This value is passed to every MeasuredSphere and MeasuredPlane construction and every
		// constrained sphere fit here, so changing it affects all of them together.
		double tolerance = 0.01;
		
		String path = "./testData/faro/";
		
		/* Load Faro spheres pattern (from arm) first */
		String name1 = "20140430 - Faro arm measurements of top of barrel/tower and barrel 3 30-4-14.csv";
		MeasurementSet features1 = Cam2ExportFile.load(path + name1);
		// An empty set is taken as a load failure, and nothing further is computed.
		if(features1.size() == 0) {
			System.out.println("Failed to load " + name1);
			return;
		}

		/* Load spheres pattern (from tracker) */
		String name2 = "20140425 - Faro measurments of tower and Caliball/Tower and Caliball 2014-04-25.csv";
		MeasurementSet features2 = Cam2ExportFile.load(path + name2);
		if(features2.size() == 0) {
			System.out.println("Failed to load " + name2);
			return;
		}
		
		/* Create an alignment, assuming the measurements are aligned to the 
		 * tower (tracker) frame but not to the barrel (arm) frame. 
		 */
		List<Point3> centres1 = new ArrayList<Point3>();
		List<Point3> centres2 = new ArrayList<Point3>();
		// Pairs are formed by exact name match on features whose names start with "Sphere". A name
		// missing from the second set is skipped, and break keeps only the first match, so
		// centres1 and centres2 stay index-aligned.
		for(MeasuredFeature f1 : features1) {
			String name = f1.name();
			if(name.startsWith("Sphere")) {
				for(MeasuredFeature f2 : features2) {
					if(name.equals(f2.name())) {
						centres1.add(MeasuredSphere.from(f1, tolerance).sphere().centre());
						centres2.add(MeasuredSphere.from(f2, tolerance).sphere().centre());
						break;
					}
				}
			}
		}
		// The resulting transform is applied below to the plane fitted to points from the first
		// set.
		Transform3 alignment = GeometricFit.align(centres1, centres2);
		
		/* Identify the 4 pads. */
		List<MeasuredFeature> pads = new ArrayList<MeasuredFeature>(4);
		// Pads are looked up by name, so the first file must contain features named Plane 1 to
		// Plane 4.
		pads.add(features1.get("Plane 1"));
		pads.add(features1.get("Plane 2"));
		pads.add(features1.get("Plane 3"));
		pads.add(features1.get("Plane 4"));
		
		/* Fit a plane to the shim pads */
		List<Point3> points = new ArrayList<Point3>();
		// Each pad's own plane fit is printed only as a check. The combined plane is fitted to all
		// raw pad points together, so a pad with more points carries more weight.
		for(MeasuredFeature f : pads) {
			System.out.println("Pad:" + MeasuredPlane.from(f, tolerance).plane().point().toString("%.3f"));
			points.addAll(f.points());
		}
		Plane3D cleatPlane = GeometricFit.fitPlane(points);
		System.out.println(cleatPlane.point());
		// Range is the maximum minus the minimum of the fit error. For example, values from -0.012
		// to 0.008 give a range of 0.020.
		FitError fe = GeometricFit.planeFitError(cleatPlane, points);
		System.out.println("Cleat plane fit error: " + fe.toString("%7.4f")
				+ String.format(" Range %7.4f ", fe.maximum() - fe.minimum()));
		
		/* Convert plane to tower frame */
		cleatPlane = alignment.transform(cleatPlane);
		
		/* Fit sphere to Caliball */
		MeasuredFeature mfc = features2.get("Sphere 18");
		
		// The sphere is fitted with the extra arguments 12.7 and tolerance. Its centre is the one
		// used for the final distance.
		MeasuredSphere caliball = MeasuredSphere.from(mfc, 12.7, tolerance);
		
		System.out.println(caliball.sphere().centre());
		System.out.println(caliball.sphere().radius());
		System.out.println("Caliball fit error:     " + caliball.fitError().toString("%7.4f"));
		List<Point3> ferhatPoints = new ArrayList<Point3>(20);
		List<Point3> myPoints = new ArrayList<Point3>(20);
		List<Point3> allPoints = new ArrayList<Point3>(40);
		// Points are split by position: the first 20 go into one subset and the rest into the
		// other, so 40 points give two halves of 20. allPoints receives every point in order.
		for(int i = 0; i < mfc.points().size(); i++) {
			Point3 p = mfc.points().get(i);
			allPoints.add(p);
			if(i < 20) {
				ferhatPoints.add(p);
			} else {
				myPoints.add(p);			
			}
		}
		
		// These are four fits of the same points: the single-argument fit on all points, labelled
		// LS in the output, then the 12.7/tolerance fit on all points, on the first 20, and on the
		// rest.
		Sphere lsSphere = GeometricFit.fitSphere(allPoints);
		Sphere allSphere = GeometricFit.fitSphere(allPoints, 12.7, tolerance);
		Sphere ferhatSphere = GeometricFit.fitSphere(ferhatPoints, 12.7, tolerance);
		Sphere mySphere = GeometricFit.fitSphere(myPoints, 12.7, tolerance);
		
		// Prints one row per measured point, giving its distance to each of the four spheres in
		// the order they were fitted. Every point is checked against every fit, including the
		// subset fits that did not use it.
		for(Point3 p : mfc.points()) {
			double lsError = lsSphere.distanceTo(p);
			double allError = allSphere.distanceTo(p);
			double ferhatError = ferhatSphere.distanceTo(p);
			double myError = mySphere.distanceTo(p);
			
			System.out.printf("\t %.3f\t %.3f\t %.3f\t %.3f\n", lsError, allError, ferhatError, myError);
		}
		
		// Each summary row gives the centre, fit error and radius. The two subset rows measure
		// error only over their own points.
		System.out.printf("All LS\t%s\t%s\t%.3f\n", lsSphere.centre().toString("%.3f"), GeometricFit.sphereFitError(lsSphere, allPoints ).toString("%.3f"), lsSphere.radius());
		System.out.printf("All\t%s\t%s\t%.3f\n", allSphere.centre().toString("%.3f"), GeometricFit.sphereFitError(allSphere, allPoints ).toString("%.3f"), allSphere.radius());
		System.out.printf("Ingrid\t%s\t%s\t%.3f\n", ferhatSphere.centre().toString("%.3f"), GeometricFit.sphereFitError(ferhatSphere, ferhatPoints ).toString("%.3f"), ferhatSphere.radius());
		System.out.printf("Tomas\t%s\t%s\t%.3f\n", mySphere.centre().toString("%.3f"), GeometricFit.sphereFitError(mySphere, myPoints ).toString("%.3f"), mySphere.radius());

		/* Get shortest distance from plane to sphere */
		double h = cleatPlane.distanceTo(caliball.sphere().centre());
		// h is the distance from the transformed pad plane to the reference-sphere centre, printed
		// to four decimals.
		System.out.printf("%.4f%n", h);
		System.out.println("**** barrelShimHeight end ****");
	
	}
	

}
