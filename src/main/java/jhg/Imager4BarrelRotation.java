/*
 * Loads a transform into a static field, then reads eight named planes from one export. Planes 1
 * to 4 and planes 5 to 8 are pooled into two point sets. Each set is fitted with a single plane,
 * whose normal is mapped by the transform before its angle is taken.
 */
package jhg;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jhg.alignment.task.Transform3DIO;
import jhg.math.GeometricFit;
import jhg.math.Plane3D;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredPlane;
import jhg.metrology.MeasurementSet;

/**
 * Fits a plane to each of two groups of four measured pads and prints the
 * rotation angles (degrees) of their normals in the reference frame.
 *
 */
public class Imager4BarrelRotation {
	/**
	 * Set once at the start of main. A read failure ends main before the field is used.
	 */
	private static Transform3 faroToReference;

	public static void main(String[] args) {
		try {	
			FileReader rd = new FileReader("./testdata/transform/20151019_142324_FaroToReference.txt");
			faroToReference = Transform3DIO.readFrom(rd);        	
			rd.close();			
		}catch (IOException e) {
			System.out.println(e.getMessage());
			return;
		}
 
		MeasurementSet ms = Cam2ExportFile.load("Z:/543-S1/Technical/AIT/Tower/Imager 4/20151027 - Barrel rotation/BarrelRotation.txt");
		List<MeasuredPlane> mps = new ArrayList<MeasuredPlane>(8);
		// The export must contain features named Plane 1 to Plane 8. List position i - 1 holds
		// Plane i, and the grouping below relies on that.
		for(int i = 1; i <= 8; i++) {
			MeasuredPlane plane = MeasuredPlane.from(ms.get(String.format("Plane %d", i)));
			System.out.println(plane.fitError());
			mps.add(plane);
		}
		
		List<Point3> rlaPoints = new ArrayList<Point3>(40);
		List<Point3> fmPoints = new ArrayList<Point3>(40);
		
		// Indices 0 to 3 feed the first pooled fit and indices 4 to 7 feed the second.
		for(int i = 0; i < 4; i++) {
			rlaPoints.addAll(mps.get(i).points());
			fmPoints.addAll(mps.get(4 + i).points());
		} 

		Plane3D rlaPlane = GeometricFit.fitPlane(rlaPoints);

		Plane3D fmPlane = GeometricFit.fitPlane(fmPoints);

		Vector3 rlaNormal = rlaPlane.normal().transformedBy(faroToReference);
		System.out.println(rlaNormal);
		
		Vector3 fmNormal = fmPlane.normal().transformedBy(faroToReference);
		System.out.println(fmNormal);
		
	    // The angle is atan(x / y) of the transformed normal, in degrees, so it ignores z and lies
	    // between -90 and 90. For a normal of (0.01, 1, 0) it is about 0.573.
	    double rlaAngle = (180.0/Math.PI)*Math.atan(rlaNormal.x()/rlaNormal.y());
	    double fmAngle = (180.0/Math.PI)*Math.atan(fmNormal.x()/fmNormal.y());
	    
	    System.out.println(rlaAngle);
	    System.out.println(fmAngle);
	}
}
