package jhg;

import java.util.ArrayList;
import java.util.List;

import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

/**
 * Generate a set of reference points by applying a known transform
 * to measured sphere centres.
 *
 */
public class TestReferenceGenerator {
	
	/**
	 * Fit the measured tower spheres, rotate the centres by one degree
	 * about the <i>y</i> axis, translate them, and print the result.
	 * <p>
	 * @param args none required
	 */
	public static void main(String[] args) {
		double radius = 7.5;
		double tolerance = 0.1;
		
		String path = "./testData/faro/";
		String name = "20140425 - Faro measurments of tower and Caliball\\Tower and Caliball 2014-04-25.csv";
		MeasurementSet set0 = Cam2ExportFile.load(path + name);
		
		List<Point3> p = new ArrayList<>();
		List<String> names = new ArrayList<>();
		
		// Missing features and failed fits are skipped, so names and p stay paired by index.
		for (int i = 1; i <= 17; i++) {
			String sName = String.format("Sphere %d", i);
			MeasuredFeature mf0 = set0.get(sName);
			if (mf0 != null) {
				// The radius and tolerance locals are unused; the literals 7.5 and 0.1 are passed
				// here.
				MeasuredSphere ms0 = MeasuredSphere.from(mf0, 7.5, 0.1);
				if (ms0 != null) {
					p.add(ms0.sphere().centre());
					names.add(sName);
				}
			}
		}
		
		// Rotate the coordinate system
		
		Vector3 axis = Vector3.of(0, 1, 0);
		// One degree in radians, about 0.017453.
		double angle = Math.PI / 180.0;
		
		Matrix33 rotation = Matrix33.axisRotation(axis, angle);
		Vector3 translation = Vector3.of(100, 200, 300);
		Transform3 transform = Transform3.of(rotation, translation);
		
		int index = 0;
		for (String n : names) {
			// The translation of (100, 200, 300) is assumed to be added after the rotation.
			Point3 q = transform.transform(p.get(index++));
			System.out.printf("%s,\t%.3f,\t%.3f,\t%.3f\n", n, q.x(), q.y(), q.z()); 
		}
	}
}
