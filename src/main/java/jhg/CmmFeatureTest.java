/*
 * Compares three CMM measurements of the same part, read from one export file, to find how it
 * rotated between them. Each measurement has a plane, a line and eight sphere centres, all looked
 * up by feature name. main first builds a frame for each measurement from its plane and line and
 * prints the angle and axis of the rotation from measurement 0 to each of the others. It then
 * prints the centres, fits each later set of centres onto those of measurement 0, carries that
 * measurement's axes through the fitted transform and prints the rotations again.
 */
package jhg;

import java.util.ArrayList;
import java.util.List;

import jhg.math.GeometricFit;
import jhg.math.Line3D;
import jhg.math.Matrix33;
import jhg.math.Plane3D;
import jhg.math.Point3;
import jhg.math.Quaternion;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.CmmExportFile;
import jhg.metrology.CmmFeature;
import jhg.metrology.CmmLine;
import jhg.metrology.CmmPlane;
import jhg.metrology.CmmSphere;

public class CmmFeatureTest {

	public static void main(String[] args) {
		String path3 = "Z:\\543-S1\\Technical\\AIT\\Split Prism\\20140729 - Split Prism 1 CMM tests\\Split prism deflection tests.txt";
		List<CmmFeature> f = CmmExportFile.loadFeatures(path3);
		
		// Each feature is fetched by name and cast to its expected type; a missing name gives null
		// and the call on it throws NullPointerException, while a feature of another kind throws
		// ClassCastException.
		Plane3D plane0 = ((CmmPlane) getNamedFeature("PL3", f)).asPlane();
		Line3D line0   = ((CmmLine) getNamedFeature("LN3", f)).asLine();
		List<Point3> centres0 = new ArrayList<Point3>(8);
		centres0.add(((CmmSphere)getNamedFeature("SP37",f)).centre());
		centres0.add(((CmmSphere)getNamedFeature("SP38",f)).centre());
		centres0.add(((CmmSphere)getNamedFeature("SP39",f)).centre());
		centres0.add(((CmmSphere)getNamedFeature("SP40",f)).centre());
		centres0.add(((CmmSphere)getNamedFeature("SP41",f)).centre());
		centres0.add(((CmmSphere)getNamedFeature("SP42",f)).centre());
		centres0.add(((CmmSphere)getNamedFeature("SP43",f)).centre());
		centres0.add(((CmmSphere)getNamedFeature("SP44",f)).centre());


		Line3D line12 = ((CmmLine) getNamedFeature("LN1", f)).asLine();
		Plane3D plane12 = ((CmmPlane) getNamedFeature("PL1", f)).asPlane();
		List<Point3> centres12 = new ArrayList<Point3>(8);
		centres12.add(((CmmSphere)getNamedFeature("SP21",f)).centre());
		centres12.add(((CmmSphere)getNamedFeature("SP22",f)).centre());
		centres12.add(((CmmSphere)getNamedFeature("SP23",f)).centre());
		centres12.add(((CmmSphere)getNamedFeature("SP24",f)).centre());
		centres12.add(((CmmSphere)getNamedFeature("SP25",f)).centre());
		centres12.add(((CmmSphere)getNamedFeature("SP26",f)).centre());
		centres12.add(((CmmSphere)getNamedFeature("SP27",f)).centre());
		centres12.add(((CmmSphere)getNamedFeature("SP28",f)).centre());

		Plane3D plane24 = ((CmmPlane) getNamedFeature("PL2", f)).asPlane();
		Line3D line24 = ((CmmLine) getNamedFeature("LN2", f)).asLine();
		List<Point3> centres24 = new ArrayList<Point3>(8);
		centres24.add(((CmmSphere)getNamedFeature("SP29",f)).centre());
		centres24.add(((CmmSphere)getNamedFeature("SP30",f)).centre());
		centres24.add(((CmmSphere)getNamedFeature("SP31",f)).centre());
		centres24.add(((CmmSphere)getNamedFeature("SP32",f)).centre());
		centres24.add(((CmmSphere)getNamedFeature("SP33",f)).centre());
		centres24.add(((CmmSphere)getNamedFeature("SP34",f)).centre());
		centres24.add(((CmmSphere)getNamedFeature("SP35",f)).centre());
		centres24.add(((CmmSphere)getNamedFeature("SP36",f)).centre());

		Matrix33 r0 = asRotation(plane0, line0);
		Matrix33 r12 = asRotation(plane12, line12);
		Matrix33 r24 = asRotation(plane24, line24);
		// Transposing r0 undoes frame 0, so the product holds only the rotation between the two
		// frames; the angle is converted from radians to degrees for printing.
		Quaternion r0to12 = Quaternion.ofRotationMatrix(r0.transpose().multipliedBy(r12));
		Quaternion r0to24 = Quaternion.ofRotationMatrix(r0.transpose().multipliedBy(r24));
		System.out.println(r0to12.angle()*180/Math.PI);
		System.out.println(r0to24.angle()*180/Math.PI);
		System.out.println(r0to12.axis());
		System.out.println(r0to24.axis());
		
		Vector3 lineDirection0 = line0.direction();
		Vector3 lineDirection12 = line12.direction();
		Vector3 lineDirection24 = line24.direction();
		Vector3 xAxis0 = plane0.normal();
		Vector3 xAxis12 = plane12.normal();
		Vector3 xAxis24 = plane24.normal();
		

		// For the later frames, each z axis crosses measurement 0's plane normal with that
		// measurement's line direction, and each y axis crosses zAxis0 with that measurement's own
		// normal.
		Vector3 zAxis0 = xAxis0.cross(lineDirection0).normalised();
		Vector3 zAxis12 = xAxis0.cross(lineDirection12).normalised();
		Vector3 zAxis24 = xAxis0.cross(lineDirection24).normalised();
		Vector3 yAxis12 = zAxis0.cross(xAxis12).normalised();
		Vector3 yAxis24 = zAxis0.cross(xAxis24).normalised();
		
		System.out.println();
		for (Point3 p : centres0) {
			System.out.printf("%.6f, %.6f, %.6f%n", p.x(), p.y(), p.z());
		}
		System.out.println();
		for (Point3 p : centres12) {
			System.out.printf("%.6f, %.6f, %.6f%n", p.x(), p.y(), p.z());
		}
		System.out.println();
		for (Point3 p : centres24) {
			System.out.printf("%.6f, %.6f, %.6f%n", p.x(), p.y(), p.z());
		}

		System.out.println();
		// align is given the later measurement's eight centres first and measurement 0's centres
		// second.
		Transform3 t12to0 = GeometricFit.align(centres12, centres0);
		Transform3 t24to0 = GeometricFit.align(centres24, centres0);
		
		// The axes are replaced in place, so r12 and r24 below are built from the transformed
		// vectors.
		xAxis12 = t12to0.transform(xAxis12);
		yAxis12 = t12to0.transform(yAxis12);
		zAxis12 = t12to0.transform(zAxis12);
		xAxis24 = t24to0.transform(xAxis24);
		yAxis24 = t24to0.transform(yAxis24);
		zAxis24 = t24to0.transform(zAxis24);
		
		// Unlike asRotation, these matrices use ofRows rather than ofRotationRows.
		r12 = Matrix33.ofRows(xAxis12, yAxis12, zAxis12);
		r24 = Matrix33.ofRows(xAxis24, yAxis24, zAxis24);

		r0to12 = Quaternion.ofRotationMatrix(r0.transpose().multipliedBy(r12));
		r0to24 = Quaternion.ofRotationMatrix(r0.transpose().multipliedBy(r24));
		System.out.println(r0to12.angle()*180/Math.PI);
		System.out.println(r0to24.angle()*180/Math.PI);
		System.out.println(r0to12.axis());
		System.out.println(r0to24.axis());
		
	}

	/**
	 * Linear search that returns the first feature whose name matches exactly, or null if none
	 * does.
	 */
	public static CmmFeature getNamedFeature(String name, List<CmmFeature> features) {
		for (CmmFeature f : features) {
			if (f.name().equals(name)) return f;
		}
		return null;
	}
	
	public static Matrix33 asRotation(Plane3D plane, Line3D line) {
		// X-axis is normal to plane
		// Z-axis is cross product of X-axis and line direction
		// Y-axis is cross product of Z and X axes
		Vector3 xAxis = plane.normal();
		Vector3 yTemp = line.direction();
		// z and y are normalised, so the rows stay unit length even when the line is not
		// perpendicular to the normal; x is used as plane.normal() returns it.
		Vector3 zAxis = xAxis.cross(yTemp).normalised();
		Vector3 yAxis = zAxis.cross(xAxis).normalised();
		return Matrix33.ofRotationRows(xAxis, yAxis, zAxis);
	}
	
	/**
	 * Prints the feature count and then each feature from the same export file.
	 */
	public static void main1(String[] args) {
		String path3 = "Z:\\543-S1\\Technical\\AIT\\Split Prism\\20140729 - Split Prism 1 CMM tests\\Split prism deflection tests.txt";
		List<CmmFeature> f = CmmExportFile.loadFeatures(path3);

		System.out.println(f.size());
		for (CmmFeature feature : f) {
			System.out.println(feature);
		}
	}
	
}
