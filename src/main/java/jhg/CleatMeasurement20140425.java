/*
 * Reads CMM points in blocks of 18 per cleat, moves each block into its own coordinate frame and
 * prints six chord differences with their min, max, mean and range. main, main1 and main2 differ
 * only in the input file, except that main2 reverses the point order before splitting it into
 * blocks.
 */
package jhg;

import java.util.ArrayList;
import java.util.List;

import jhg.math.Matrix33;
import jhg.math.Plane3D;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.CmmExportFile;

public class CleatMeasurement20140425 {

	public static void main(String[] args) {
		
		String path = "U:/workspaceJhg/DMC3Alignment/TestData/BarrelCleats/20150616 cleat points.txt";
		List<Point3> points = CmmExportFile.loadPoints(path);
		
		// Integer division, so any points after the last full block of 18 are ignored.
		int cleatCount = points.size() / 18;
		
		for (int i = 0; i < cleatCount; i++) {
			Point3[] p = new Point3[18];
			for (int j = 0; j < 18; j++) { p[j] = points.get(i*18+j); }
			processCleat(i, p);
		}
		
	}
	
	public static void main1(String[] args) {
		
		String path = "./TestData/BarrelCleats/20140425 cleats points.txt";
		List<Point3> points = CmmExportFile.loadPoints(path);
		
		int cleatCount = points.size() / 18;
		
		for (int i = 0; i < cleatCount; i++) {
			Point3[] p = new Point3[18];
			for (int j = 0; j < 18; j++) { p[j] = points.get(i*18+j); }
			processCleat(i, p);
		}
		
	}
	
	public static void main2(String[] args) {
		
		String path = "./TestData/BarrelCleats/20140428 cleats points.txt";
		List<Point3> points = CmmExportFile.loadPoints(path);
		// Reverse order of points
		List<Point3> pTemp = new ArrayList<Point3>(points.size());
		for (int i = points.size()-1; i >= 0; i--) { pTemp.add(points.get(i)); }
		points = pTemp;
		
		int cleatCount = points.size() / 18;
		
		for (int i = 0; i < cleatCount; i++) {
			Point3[] p = new Point3[18];
			for (int j = 0; j < 18; j++) { p[j] = points.get(i*18+j); }
			processCleat(i, p);
		}
		
	}

	/**
	 * The rotation and shift write over p, so the caller's array holds the moved points afterward.
	 */
	private static void processCleat(int i, Point3[] p) {
		
		// Compute cleat coordinate frame
		Plane3D base = Plane3D.of(p[0], p[1], p[2]);
		Vector3 zAxis = base.normal();
		// A plane's normal can come out on either side, so it is flipped toward +Z, and x is
		// flipped toward +X below, to fix the frame's orientation.
		if (zAxis.dot(Vector3.of(0, 0, 1)) < 0) { zAxis = zAxis.negated(); }
	
		// Adding zAxis to p3 puts the z direction inside this plane, so its normal is
		// perpendicular to zAxis and z × x completes the frame.
		Plane3D back = Plane3D.of(p[3], p[4], p[3].plus(zAxis));
		Vector3 xAxis = back.normal();
		if (xAxis.dot(Vector3.of(1, 0, 0)) < 0) { xAxis = xAxis.negated(); }
		Vector3 yAxis = zAxis.cross(xAxis);
		Matrix33 r = Matrix33.ofRows(xAxis, yAxis, zAxis);
		Transform3 t = Transform3.of(r, Vector3.of(0, 0, 0));
		for (int j = 0; j < 18; j++) {
			p[j] = t.transform(p[j]);
		}
		
		// After this shift, p3 has x = 0, p0 has z = 0 and p5 has y = -19.
		Vector3 v = Vector3.of(p[3].x(), p[5].y() + 19, p[0].z());
		for (int j = 0; j < 18; j++) { p[j] = p[j].minus(v); }
		
		// Process chord measurements
		double[] rr = new double[12];
		for (int j = 0; j < 12; j++) {
			double x = p[6+j].x()-216.5;
			double y = p[6+j].y();
			double z = p[6+j].z() - 8;
			// Example: a shifted point at x 219.5, y 4, z 8 gives x 3, y 4, z 0, and so rr is 5.
			rr[j] = Math.sqrt(x*x + y*y) - z*Math.tan(0.013962634015954637); // 0.8 degrees in radians
		}
		double[] s = new double[6];
		// Points 6 to 17 are taken in consecutive pairs, and each s is the second radius minus the
		// first.
		s[0] = rr[1] - rr[0];
		s[1] = rr[3] - rr[2];
		s[2] = rr[5] - rr[4];
		s[3] = rr[7] - rr[6];
		s[4] = rr[9] - rr[8];
		s[5] = rr[11] - rr[10];

		
		double sMin = 1000, sMax = -1000, sMean = 0;
		for (int j = 0; j < 6; j++) {
			sMin = Math.min(sMin, s[j]);
			sMax = Math.max(sMax, s[j]);
			// The mean is built up as a sixth of each value.
			sMean += s[j] / 6;
			System.out.println(String.format("%.3f", s[j]));
		}
		System.out.println(String.format("Min\t%.3f", sMin));
		System.out.println(String.format("Max\t%.3f", sMax));
		System.out.println(String.format("Mean\t%.3f", sMean));
		System.out.println(String.format("Range\t%.3f", sMax-sMin));
		System.out.println();

	}
	
}
