/*
 * Loads one measurement set in which each tower sphere is measured twice, fits the spheres, and
 * maps them into a frame fixed by four reference balls whose centres are given as constants. main
 * then rotates the result using the mirror normal and prints the mean centre of each pair of
 * repeat measurements that agree within 0.05. main1 is a separate check that fits every sphere,
 * lists both measurements of each ball, and prints the distance between them.
 */
package jhg;

import java.util.ArrayList;
import java.util.List;

import jhg.math.GeometricFit;
import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.Sphere;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredPlane;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

public class Tower20140709 {

	public static void main(String[] args) {
		String path = ".\\testData\\Faro\\20140709 - Faro tower measurements\\2014-07-09 Tower.txt";
		MeasurementSet ms = Cam2ExportFile.load(path);
		
		// Sphere i is measured again as Sphere pairIndex[i - 1]. For example, Sphere 1 pairs with
		// Sphere 39 and Sphere 14 with Sphere 25, so the order is not strictly descending.
		int[] pairIndex = {39, 38, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28, 27, 25, 26, 23, 24};
		
		List<MeasuredSphere> ts0 = new ArrayList<>(17);
		List<MeasuredSphere> ts1 = new ArrayList<>(17);
		
		for (int i = 1; i <= 17; i++) {
			String n0 = String.format("Sphere %d", i);
			MeasuredFeature f0 = ms.get(n0);
			ts0.add(MeasuredSphere.from(f0, 7.5, 0.1));
			
			String n1 = String.format("Sphere %d", pairIndex[i - 1]);
			MeasuredFeature f1 = ms.get(n1);
			ts1.add(MeasuredSphere.from(f1, 7.5, 0.1));
		}
		
		// This feature is fetched by index 18 rather than by name, and it is fitted with a 12.7 mm
		// radius.
		MeasuredSphere caliball = MeasuredSphere.from(ms.get(18), 12.7, 0.1);
		MeasuredPlane mirror = MeasuredPlane.from(ms.get("Plane 1"), 0.1);
		
		MeasuredSphere mts6 = MeasuredSphere.from(ms.get("Sphere 19"), 7.5, 0.1);
		MeasuredSphere mts7 = MeasuredSphere.from(ms.get("Sphere 20"), 7.5, 0.1);
		MeasuredSphere mts10 = MeasuredSphere.from(ms.get("Sphere 21"), 7.5, 0.1);
		MeasuredSphere mts11 = MeasuredSphere.from(ms.get("Sphere 22"), 7.5, 0.1);
		
		// Coordinates of the MTS ball centres in the metrology frame coordinate system.
		
		Point3 mts6c = Point3.of(-272.034, -30.135, -1347.951);
		// These are the fixed centres of the reference balls in the target frame. Each must sit at
		// the same list position as its fitted centre in p.
		Point3 mts7c = Point3.of(-271.317, -410.286, -1348.034);
		Point3 mts10c = Point3.of(-651.849, -410.852, -1347.652);
		Point3 mts11c = Point3.of(-652.259, -30.485, -1348.104);
		
		List<Point3> p = new ArrayList<>(4);
		p.add(mts6.sphere().centre());
		p.add(mts7.sphere().centre());
		p.add(mts10.sphere().centre());
		p.add(mts11.sphere().centre());
		
		List<Point3> q = new ArrayList<>(4);
		q.add(mts6c);
		q.add(mts7c);
		q.add(mts10c);
		q.add(mts11c);
		
		// The fit maps the measured centres in p onto the given centres in q, so t carries any
		// measured point into the target frame.
		Transform3 t = GeometricFit.align(p, q);
		
		List<Point3> centres0 = new ArrayList<>(17);
		List<Point3> centres1 = new ArrayList<>(17);
		
		for (int i = 0; i < 17; i++) {
			centres0.add(t.transform(ts0.get(i).sphere().centre()));
			centres1.add(t.transform(ts1.get(i).sphere().centre()));
		}
		Point3 caliballCentre = t.transform(caliball.sphere().centre());
		
		Vector3 mirrorNormal = mirror.plane().normal();
		// The sign of the normal is chosen in the measured frame, before mapping, so that its y
		// component is not positive.
		if (mirrorNormal.y() > 0) mirrorNormal = mirrorNormal.negated();
		mirrorNormal = t.transform(mirrorNormal);
		
		for (int i = 0; i < 17; i++) {
			System.out.printf("%d\t%s%n", i + 1, centres0.get(i).toString("%10.3f"));
			System.out.printf("%d\t%s%n", i + 1, centres1.get(i).toString("%10.3f"));
		}
		
		// Define the imager axes in metrology frame
		
		Vector3 yAxis = mirrorNormal.cross(Vector3.of(1, 0, 0)).normalised();
		Vector3 zAxis = Vector3.of(0, 0, 1);
		// x is derived from y and the fixed z, and the three become the rows of the rotation; with
		// a zero translation, t2 only rotates about the origin.
		Vector3 xAxis = yAxis.cross(zAxis);
		
		System.out.println(xAxis);
		System.out.println(yAxis);
		System.out.println(zAxis);
		
		Matrix33 rotation = Matrix33.ofRows(xAxis, yAxis, zAxis);
		Transform3 t2 = Transform3.of(rotation, Vector3.of(0, 0, 0));
		
		List<Point3> c0 = new ArrayList<>(17);
		List<Point3> c1 = new ArrayList<>(17);
		
		for (int i = 0; i < 17; i++) {
			c0.add(t2.transform(centres0.get(i)));
			c1.add(t2.transform(centres1.get(i)));
		}
		
		caliballCentre = t2.transform(caliballCentre);
		
		// Print the mean centre of each pair that agrees to within 0.05 mm.
		for (int i = 0; i < 17; i++) {
			Point3 a0 = c0.get(i);
			Point3 a1 = c1.get(i);
			Vector3 v = a0.minus(a1);
			// A pair prints only when its centres lie closer than 0.05. A gap of 0.03 prints the
			// mean; a gap of 0.07 prints nothing.
			if (v.length() < 0.05) {
				System.out.printf("Sphere %d, 7.5, %.3f, %.3f, %.3f%n",
					i + 1,
					0.5 * (a0.x() + a1.x()),
					0.5 * (a0.y() + a1.y()),
					0.5 * (a0.z() + a1.z()));
			}
		}
	}
	
	public static void main1(String[] args) {
		String path = ".\\testData\\Faro\\20140709 - Faro tower measurements\\2014-07-09 Tower.txt";
		MeasurementSet ms = Cam2ExportFile.load(path);
		
		Sphere[] balls = new Sphere[39];
		
		// Feature 18 is fitted with a 12.7 mm radius and the rest with 7.5 mm. A failed fit prints
		// only the feature name and leaves its slot null.
		for (int i = 1; i <= 39; i++) {
			String n = String.format("Sphere %d", i);
			MeasuredFeature f = ms.get(n);
			
			if (f.name().startsWith("Sphere")) {
				double radius = i == 18 ? 12.7 : 7.5;
				MeasuredSphere s = MeasuredSphere.from(f, radius, 0.1);
				if (s == null) {
					System.out.println(f.name());
				} else {
					Sphere b = s.sphere();
					balls[i - 1] = b;
					System.out.printf("%s\t%s\t%s%n", s.name(), 
						b.centre().toString("%8.3f"),
						s.fitError().toString("%7.3f"));
				}
			}
		}
		
		System.out.println();
		
		int[] pairIndex = {39, 38, 37, 36, 35, 34, 33, 32, 31, 30, 29, 28, 27, 25, 26, 23, 24};
		
		for (int i = 0; i < 17; i++) {
			Point3 c0 = balls[i].centre();
			System.out.printf("Tooling ball %d\t%s\n", i + 1, c0.toString("%7.3f"));
		}
		System.out.println();
		
		for (int i = 0; i < 17; i++) {
			// The repeat measurement is read through the same pairing, so line i + 1 here matches
			// line i + 1 of the previous list.
			Point3 c1 = balls[pairIndex[i] - 1].centre();
			System.out.printf("Tooling ball %d\t%s\n", i + 1, c1.toString("%7.3f"));
		}
		System.out.println();
		
		for (int i = 0; i < 17; i++) {
			Point3 c0 = balls[i].centre();
			Point3 c1 = balls[pairIndex[i] - 1].centre();
			// Prints the distance between the two fits of each ball, for example Sphere 1 against
			// Sphere 39.
			System.out.printf("Tooling ball %d  \t%.3f%n", i + 1, c1.minus(c0).length());
		}
	}
}
