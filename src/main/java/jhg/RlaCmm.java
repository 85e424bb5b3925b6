/*
 * Loads four cylinders and nine spheres from a CMM report, builds a coordinate frame from the
 * cylinder axes, and writes the spheres in that frame to a CSV file. process then maps
 * Faro-measured sphere centres into the imager frame through two transforms read from files. It
 * matches them to the frame's sphere centres and prints the result beside a separately loaded
 * imager-to-hexapod transform. A failed transform read stops process after printing the message.
 */
package jhg;

import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jhg.alignment.task.Transform3DIO;
import jhg.math.Cylinder;
import jhg.math.Line3D;
import jhg.math.Matrix33;
import jhg.math.ObjectiveFunctionND;
import jhg.math.Point3;
import jhg.math.PointMatcher;
import jhg.math.Powell;
import jhg.math.Sphere;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.CmmCylinder;
import jhg.metrology.CmmExportFile;
import jhg.metrology.CmmFeature;
import jhg.metrology.CmmSphere;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

/*
 * Extract feature data from CMM inspection report.
 * 
 */
public class RlaCmm {
	/**
	 * The first three cylinders lie along the long axis, and the fourth fixes the direction of the
	 * frame's y axis.
	 */
	private Cylinder cylinder1;
	private Cylinder cylinder2;
	private Cylinder cylinder3;
	private Cylinder cylinder4;
	
	/**
	 * Holds SP1 to SP9 in that order, so the CSV rows follow the same order.
	 */
	private List<Sphere> spheres;
	
	public static void main(String[] args) {
		RlaCmm rc = new RlaCmm();
		rc.process();
	}
	
	public RlaCmm() {
		String path = "./testdata/RLA/report FM03.txt";
		// Each name looked up below must be present in the report, because the result is cast and
		// dereferenced straight away.
		List<CmmFeature> features = CmmExportFile.loadFeatures(1, path);
		
		CmmCylinder cy1 = (CmmCylinder)getNamedFeature("CY1", features);
		CmmCylinder cy2 = (CmmCylinder)getNamedFeature("CY2", features);
		CmmCylinder cy3 = (CmmCylinder)getNamedFeature("CY3", features);
		CmmCylinder cy5 = (CmmCylinder)getNamedFeature("CY4", features);
		
		cylinder1 = cy1.asCylinder();
		cylinder2 = cy2.asCylinder();
		cylinder3 = cy3.asCylinder();
		cylinder4 = cy5.asCylinder();
		
		CmmSphere sp1 = (CmmSphere)getNamedFeature("SP1", features);
		CmmSphere sp2 = (CmmSphere)getNamedFeature("SP2", features);
		CmmSphere sp3 = (CmmSphere)getNamedFeature("SP3", features);
		CmmSphere sp4 = (CmmSphere)getNamedFeature("SP4", features);
		CmmSphere sp5 = (CmmSphere)getNamedFeature("SP5", features);
		CmmSphere sp6 = (CmmSphere)getNamedFeature("SP6", features);
		CmmSphere sp7 = (CmmSphere)getNamedFeature("SP7", features);
		CmmSphere sp8 = (CmmSphere)getNamedFeature("SP8", features);
		CmmSphere sp9 = (CmmSphere)getNamedFeature("SP9", features);
		
		spheres = new ArrayList<>(9);
		
		spheres.add(sp1.asSphere());
		spheres.add(sp2.asSphere());
		spheres.add(sp3.asSphere());
		spheres.add(sp4.asSphere());
		spheres.add(sp5.asSphere());
		spheres.add(sp6.asSphere());
		spheres.add(sp7.asSphere());
		spheres.add(sp8.asSphere());
		spheres.add(sp9.asSphere());
	}
	
	/**
	 * Linear scan that returns the first feature whose name matches exactly, or null when none
	 * does; with duplicate names the earlier entry wins.
	 */
	public static CmmFeature getNamedFeature(String name, List<CmmFeature> features) {
		for (CmmFeature f : features) {
			if (f.name().equals(name))
				return f;
		}
		return null;
	}
	
	/**
	 * Least-squares line fit through three points. The four parameters shift the y and z of the
	 * line's two anchor points, which keep the x of the first and third points, so the all-zero
	 * start is the line through those two points exactly.
	 */
	private static class AxisObjective implements ObjectiveFunctionND {
		private Point3 point1, point2, point3;
		
		public AxisObjective(Point3 point1, Point3 point2, Point3 point3) {
			this.point1 = point1;
			this.point2 = point2;
			this.point3 = point3;
		}
		
		public double[] startPoint() {
			return new double[4];
		}

		@Override
		public double value(double[] x) {
			// Sum of squared distances from the three points; at the start line only point2
			// contributes.
			Line3D line = line(x);

			double s0 = line.distanceTo(point1);
			double s1 = line.distanceTo(point2);
			double s2 = line.distanceTo(point3);

			return (s0*s0) + (s1*s1) + (s2*s2);
		}

		// Line through the first and third points, offset in y and z by the parameters.
		public Line3D line(double[] x) {
			double y0 = point1.y() + x[0];
			double z0 = point1.z() + x[1];
			double y2 = point3.y() + x[2];
			double z2 = point3.z() + x[3];

			Point3 p = Point3.of(point1.x(), y0, z0);
			Point3 q = Point3.of(point3.x(), y2, z2);

			return Line3D.of(p, q);
		}
		
		/**
		 * Powell's method minimises the objective from the zero start, and the optimum parameters
		 * are turned back into a line.
		 */
		public static Line3D bestLine(Point3 point1, Point3 point2, Point3 point3) {
			AxisObjective ao = new AxisObjective(point1, point2, point3);
			
			Powell powell = new Powell(ao);
			return ao.line(powell.minimise(ao.startPoint()));
		}
	}
	
	private void process() {
		Line3D longAxis = AxisObjective.bestLine(cylinder1.point(), cylinder2.point(), cylinder3.point());
		// q is the point on the long axis nearest the fourth cylinder's point and becomes the
		// frame origin.
		Point3 q = longAxis.closestPoint(cylinder4.point());
		
		Vector3 t = Point3.ORIGIN.minus(q);
		
		Vector3 zDirection = longAxis.direction();
		// Because q is the nearest point on the axis, this direction is perpendicular to it, so
		// the three axes are mutually orthogonal.
		Vector3 yDirection = cylinder4.point().minus(q).normalised();
		// y cross z gives x, making the frame right-handed.
		Vector3 xDirection = yDirection.cross(zDirection);
		
		// The rows are the new axes, so r times a vector gives its components along the frame's x,
		// y and z.
		Matrix33 r = Matrix33.ofRotationRows(xDirection, yDirection, zDirection);
		
		// The translation is the rotated offset from q to the origin, so with rotation applied
		// before translation a point p maps to r(p - q) and q lands at the origin.
		Transform3 transform = Transform3.of(r, r.multipliedBy(t));
		
		System.out.println();
		System.out.println("Long axis cyliner centre");
		System.out.println(cylinder1.transformedBy(transform).point());
		System.out.println(cylinder2.transformedBy(transform).point());
		System.out.println(cylinder3.transformedBy(transform).point());

		System.out.println();
		System.out.println("Short axis cyliner centre");
		System.out.println(cylinder4.transformedBy(transform).point());
		System.out.println();
		
		// Spheres in RLA frame
		List<Sphere> ts = new ArrayList<>(spheres.size());
		List<Point3> rlaBalls = new ArrayList<>(ts.size());
		for (Sphere s : spheres) {
			Sphere s1 = s.transformedBy(transform);
			ts.add(s1);
			rlaBalls.add(s1.centre());
		}
		
		// A write error is only printed, and process carries on to the matching.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter("./testdata/rla1_imager_new.csv"))) {			
			for (Sphere s : ts) {
				double x = s.centre().x();
				double y = s.centre().y();
				double z = s.centre().z();
				
				// One row per sphere: x, y, z and radius to four decimals.
				bw.write(String.format("%.4f, %.4f, %.4f, %.4f%n", x, y, z, s.radius()));
			}
		}
		catch (IOException ex) {
			System.out.println(ex.getMessage());
		}
		
		Transform3 faroToImagerTransform = null;

		try {
			FileReader rd = new FileReader("./testdata/transform/Imager1_FaroToReference.txt");
			Transform3 faroToReferenceTransform = Transform3DIO.readFrom(rd);
			rd.close();

			rd = new FileReader("./testdata/transform/Imager1_ReferenceToImager.txt");
			Transform3 referenceToImagerTransform = Transform3DIO.readFrom(rd);
			rd.close();

			// Composed so that a Faro point goes to the reference frame first and then to the
			// imager frame.
			faroToImagerTransform = referenceToImagerTransform.multipliedBy(faroToReferenceTransform);
		}
		catch (IOException ex) {
			System.out.println(ex.getMessage());
			return;
		}
		
		MeasurementSet ms = Cam2ExportFile.load("./testdata/20150130 - ALL faro measurements/RLA/RLA and barrel cleats.txt");
		
		List<Point3> centresActual = new ArrayList<>(9);
		
		for (int i = 1; i <= 9; ++i) {
			String name = String.format("Sphere %d", i);
			
			// Spheres are looked up as "Sphere 1" to "Sphere 9", giving nine centres to match
			// against the nine in rlaBalls.
			MeasuredSphere s = MeasuredSphere.from(ms.get(name), 4.0, 0.05);
			Point3 c = faroToImagerTransform.transform(s.sphere().centre());
			centresActual.add(c);
		}
		
		PointMatcher pm = new PointMatcher(1.0);
		Transform3 t2 = pm.match(centresActual, rlaBalls);
		
		System.out.println("t2");
		System.out.println(t2.toString("%12.6f"));
		System.out.println("t2.inverse()");
		System.out.println(t2.inverse().toString("%12.6f"));
		
		// This transform is only printed, with its inverse, and plays no part in t2.
		Transform3 imagerToHexapod = null;
		
		try {
			FileReader rd = new FileReader("./testdata/transform/Imager1_RLA_ImagerToHexapod.txt");
			imagerToHexapod = Transform3DIO.readFrom(rd);
			rd.close();
		}
		catch (IOException ex) {
			System.out.println(ex.getMessage());
			return;
		}
		
		System.out.println("imagerToHexapod");
		System.out.println(imagerToHexapod.toString("%12.6f"));
		System.out.println("imagerToHexapod.inverse()");
		System.out.println(imagerToHexapod.inverse().toString("%12.6f"));
		
		System.out.println("Done");
	}
}
