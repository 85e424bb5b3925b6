/*
 * Builds a chain of rigid transforms between the Faro measurement frame, a reference frame and the
 * imager frame from exported metrology files, then uses them to report relay lens, hexapod, fold
 * mirror and focal plane geometry. main runs the steps in a fixed sequence and stops at the first
 * one that returns false. Most steps fit spheres or planes to named features through
 * MeasuredSphere and MeasuredPlane and pass their results on through instance fields. load20130930
 * supplies the older mirror balls, normal and rotation axis that generateFaroToReference needs.
 * faroToReference then feeds the tower, hexapod and barrel steps, and barrelRotation sets
 * referenceToImager and faroToImager for the later RLA and aperture steps.
 */
package jhg.imager2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jhg.alignment.task.RelayLensPosition;
import jhg.alignment.task.Transform3DIO;
import jhg.math.Cylinder;
import jhg.math.GeometricFit;
import jhg.math.Line3D;
import jhg.math.Matrix33;
import jhg.math.ObjectiveFunctionND;
import jhg.math.Plane3D;
import jhg.math.Point3;
import jhg.math.PointMatcher;
import jhg.math.Powell;
import jhg.math.Quaternion;
import jhg.math.Sphere;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.CmmCylinder;
import jhg.metrology.CmmExportFile;
import jhg.metrology.CmmFeature;
import jhg.metrology.CmmSphere;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredPlane;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;
import jhg.pi.HexapodPosition;

/**
 * Compute various transforms to allow translation between Faro and Cam2 coordinates and
 * imager coordinates.
 * <p>
 * The reference coordinates are based on the mirror tooling balls and the best fit plane
 * of the mirror, with the mirror rotation axis used for the y-axis and the Caliball centre
 * used as the origin.
 */
public class Imager2Metrology {

	/**
	 * Passed to every MeasuredSphere.from call here and to some MeasuredPlane.from calls; the
	 * plane fits in generateFaroToReference and foldMirror use the overload without it.
	 */
	private static final double tolerance = 0.05;
	
	/**
	 * Radius for the mirror and tower ball fits in load20130930, generateFaroToReference and
	 * towerToolingBallPositions.
	 */
	private static final double towerToolingBallRadius = 7.5;

	/**
	 * Radius for the single Caliball sphere fit whose centre becomes the reference origin.
	 */
	private static final double caliballRadius = 12.7;

	/**
	 * Radius for the six hexapod balls fitted in each file read by transform.
	 */
	private static final double hexapodToolingBallRadius = 5.5;

	/**
	 * Radius for the ten RLA balls fitted in rlaPosition and rlaCheck.
	 */
	private static final double rlaToolingBallRadius = 4.0;

	/**
	 * Compute various transforms to allow conversion between coordinate systems.
	 */
	public static void main(String[] args) {
		// The order matters because later steps read fields that earlier ones set: faroToReference
		// must exist before the tower and hexapod fits, relayLensHexapodToReference before
		// barrelRotation, and rlaReference plus faroToImager before rlaPosition and rlaCheck.
		Imager2Metrology i2m = new Imager2Metrology();
		if(!i2m.load20130930()) {
			System.out.println("load20130930 failed");
			return;
		}
		if(!i2m.generateFaroToReference()) {
			System.out.println("generateFaroToReference failed");
			return;
		}
		if(!i2m.towerToolingBallPositions()) {
			System.out.println("towerToolingBallPositions failed");
			return;
		}
		if(!i2m.generateHexapodTransforms()) {
			System.out.println("generateHexapodTransforms failed");
			return;
		}
		if(!i2m.loadRelaylensCmmData()) {
			System.out.println("generateRelaylensTransform failed");
			return;
		}

		if(!i2m.barrelRotation()) {
			System.out.println("barrelRotation failed");
			return;
		}
		if(!i2m.rlaPosition()) {
			System.out.println("rlaPosition failed");
			return;
		}
		if(!i2m.foldMirror()) {
			System.out.println("foldMirror failed");
			return;
		}
		if(!i2m.rlaCheck()) {
			System.out.println("rlaCheck failed");
			return;
		}
		if(!i2m.barrelRotation2()) {
			System.out.println("barrelRotation2 failed");
			return;
		}
		if(!i2m.fpa()) {
			System.out.println("fpa failed");
			return;
		}
	}

	/**
	 * Filled by load20130930 with the fitted centres of MTS6, MTS7, MTS10 and MTS11 in that order;
	 * it is never cleared, so a second call would append four more points.
	 */
	private List<Point3> mts20130930 = new ArrayList<Point3>(4);
	/**
	 * Relative paths, made absolute against the working directory by
	 * Paths.get(...).toAbsolutePath() where they are used.
	 */
	private String directory20141211 = ".\\testData\\20141211 - Fisba measurements of tower\\";
	private String directory20141223 = ".\\testData\\20141223 - Split prism alignment\\";
	private String directory20141230 = ".\\testData\\20141230 - Faro Edge measurements post bonded split prism\\";
	private String directory20150102 = ".\\testData\\20150102 - Faro measurements of aperture FPA and back plane fold\\";
	private String directory20150107 = ".\\testData\\20150107 - Faro- RLA tooling balls\\";
	/**
	 * Unit rotation axis of the mirror in the older Faro frame; generateFaroToReference maps it
	 * into the current frame and uses it as the starting y axis.
	 */
	private Vector3 mirrorRotationAxis20130930;
	/**
	 * Mirror normal in the older Faro frame, signed so its y component is not positive; it only
	 * decides the sign of the newer plane normal.
	 */
	private Vector3 mirrorNormal20130930;
	private List<Point3> towerBalls20141211;
	private List<Point3> towerBalls20141230;
	/**
	 * Set by generateFaroToReference; the rows of its rotation are the reference axes in Faro
	 * coordinates, and it sends the Caliball centre to the origin.
	 */
	private Transform3 faroToReference;
	/**
	 * Set by barrelRotation as a rotation about z with zero translation.
	 */
	private Transform3 referenceToImager;
	/**
	 * Product of referenceToImager and faroToReference, formed in barrelRotation and used to bring
	 * RLA ball centres and cleat normals straight into imager coordinates.
	 */
	private Transform3 faroToImager;
	/**
	 * Inverse of the product of referenceToImager and relayLensHexapodToReference, set in
	 * barrelRotation.
	 */
	private Transform3 rlaImagerToHexapod;
	/**
	 * Built by hexapodTransform from the paired U, V and W measurements; its rotation comes from
	 * the fitted hexapod axis directions and its translation is the estimated rotation centre.
	 */
	private Transform3 relayLensHexapodToReference;
	/**
	 * Ten RLA ball centres from the CMM report in the frame built from the cylinder axes, ordered
	 * SP5 down to SP1, then SP10 down to SP6.
	 */
	private List<Point3> rlaReference;

	/**
	 * Everything after yyyyMMdd_HHmmss_ sits inside single quotes in the pattern, so the suffix
	 * and .txt are copied literally: eight date digits, an underscore, six time digits, an
	 * underscore, the suffix and .txt. A suffix containing a single quote would end the quoted
	 * literal early.
	 */
	private String outputFileName(String suffix) {
		String format = new StringBuilder("yyyyMMdd_HHmmss_'").append(suffix).append(".txt'").toString();
		SimpleDateFormat df = new SimpleDateFormat(format);
		Calendar now = Calendar.getInstance();
		return df.format(now.getTime());
	}

	private void saveReferenceToImagerFile() {
		String outputFileName = outputFileName("Imager2_ReferenceToImager");
		FileWriter fw;
		try {
			// Output goes to ./testdata/ under the working directory; the start and end lines
			// begin with !, the prefix that loadTransform skips when reading.
			Path path = Paths.get("./testdata/").toAbsolutePath().normalize();
			String fullName = path.resolve(outputFileName).toString();
			fw = new FileWriter(fullName);
			fw.write(new StringBuilder("! == ").append(outputFileName).append(" start \r\n").toString());
			Date now = Calendar.getInstance().getTime();
			DateFormat df = DateFormat.getDateTimeInstance();
			fw.write(new StringBuilder("! Transform reference to imager produced at ").append(df.format(now)).append("\r\n").toString());
			Transform3DIO.writeTo(referenceToImager, fw);
			fw.write(new StringBuilder("! == ").append(outputFileName).append(" end \r\n").toString());
			fw.close();
		} catch(Exception e) {
			System.out.println(new StringBuilder("Failed to save transform file: ").append(e.getMessage()).toString());
		}
	}

	private void saveFaroToReferenceFile() {
		String outputFileName = outputFileName("Imager2_FaroToReference");
		FileWriter fw;
		try {
			Path path = Paths.get("./testdata/").toAbsolutePath().normalize();
			String fullName = path.resolve(outputFileName).toString();
			fw = new FileWriter(fullName);
			fw.write(new StringBuilder("! == ").append(outputFileName).append(" start \r\n").toString());
			Date now = Calendar.getInstance().getTime();
			DateFormat df = DateFormat.getDateTimeInstance();
			fw.write(new StringBuilder("! Transform Faro to reference produced at ").append(df.format(now)).append("\r\n").toString());
			// Writes faroToReference, so generateFaroToReference calls this only after assigning
			// that field.
			Transform3DIO.writeTo(faroToReference, fw);
			fw.write(new StringBuilder("! == ").append(outputFileName).append(" end \r\n").toString());
			fw.close();
		} catch(Exception e) {
			System.out.println(new StringBuilder("Failed to save transform file: ").append(e.getMessage()).toString());
		}
	}

	private void saveRlaImageToHexapodFile() {
		String outputFileName = outputFileName("Image2_RLA_ImagerToHexapod");
		FileWriter fw;
		try {
			Path path = Paths.get("./testdata/").toAbsolutePath().normalize();
			String fullName = path.resolve(outputFileName).toString();
			fw = new FileWriter(fullName);
			fw.write(new StringBuilder("! == ").append(outputFileName).append(" start \r\n").toString());
			Date now = Calendar.getInstance().getTime();
			DateFormat df = DateFormat.getDateTimeInstance();
			fw.write(new StringBuilder("! Transform Faro to reference produced at ").append(df.format(now)).append("\r\n").toString());
			// Writes rlaImagerToHexapod, which only barrelRotation sets.
			Transform3DIO.writeTo(rlaImagerToHexapod, fw);
			fw.write(new StringBuilder("! == ").append(outputFileName).append(" end \r\n").toString());
			fw.close();
		} catch(Exception e) {
			System.out.println(new StringBuilder("Failed to save transform file: ").append(e.getMessage()).toString());
		}
	}

	/**
	 * Reads the older Faro export, takes the Mirror plane normal, and fits three sets of mirror
	 * ball spheres (unsuffixed, "- 0" and "- 25"). The mirror rotation axis comes from the
	 * rotation that carries the "- 0" centres onto the "- 25" centres. Any missing feature prints
	 * its name and returns false, possibly after some centres have already been appended to
	 * mts20130930.
	 */
	private boolean load20130930() {
		String directory20130930 = ".\\testData\\";
		String faroExport20130930 = "Tower+Mirror 30-09-2013 - mirror positions modified.txt";

		Path path = Paths.get(directory20130930).toAbsolutePath().normalize();
		String inputName = path.resolve(faroExport20130930).toString();
		MeasurementSet ms = Cam2ExportFile.load(inputName);
		
		MeasuredFeature mirror = ms.get("Mirror");
		if(mirror == null) {
			System.out.println("Mirror feature not found");
			return false;
		}
		MeasuredPlane mirrorPlane = MeasuredPlane.from(mirror, tolerance);

		Vector3 zAxis = mirrorPlane.plane().normal();
		// The plane normal sign is not fixed by the fit, so it is flipped to point to negative y.
		// generateFaroToReference orients the new mirror normal by it.
		if(zAxis.y() > 0.0) {
			zAxis = zAxis.negated();
		}
		mirrorNormal20130930 = zAxis;
		
		String[] mtsNames = { "MTS6", "MTS7", "MTS10", "MTS11" };
		String[] mtsNames0 = { "MTS6 - 0", "MTS7 - 0", "MTS10 - 0", "MTS11 - 0" };
		String[] mtsNames1 = { "MTS6 - 25", "MTS7 - 25", "MTS10 - 25", "MTS11 - 25" };
		List<Point3> mts0 = new ArrayList<Point3>(4);
		List<Point3> mts1 = new ArrayList<Point3>(4);
		for(int i = 0; i < mtsNames.length; i++) {
			MeasuredFeature mf = ms.get(mtsNames[i]);
			if(mf == null) {
				System.out.printf("Mirror tooling ball %s not found%n", mtsNames[i]);
				return false;
			}
			// The unsuffixed set goes into the field; the two suffixed sets are local and serve
			// only the axis fit below.
			Point3 c = MeasuredSphere.from(mf, towerToolingBallRadius, tolerance).sphere().centre();
			mts20130930 .add(c);
			
			mf = ms.get(mtsNames0[i]);
			if(mf == null) {
				System.out.printf("Mirror tooling ball %s not found%n", mtsNames0[i]);
				return false;
			}
			c = MeasuredSphere.from(mf, towerToolingBallRadius, tolerance).sphere().centre();
			mts0.add(c);
			
			mf = ms.get(mtsNames1[i]);
			if(mf == null) {
				System.out.printf("Mirror tooling ball %s not found%n", mtsNames1[i]);
				return false;
			}
			c = MeasuredSphere.from(mf, towerToolingBallRadius, tolerance).sphere().centre();
			mts1.add(c);
		}
		Matrix33 r = GeometricFit.align(mts0, mts1).matrix();
		// For a unit quaternion (cos θ/2, n sin θ/2) the vector part is parallel to the axis n, so
		// normalising removes the sin θ/2 factor. A rotation of 0.2 rad about y gives (0, 0.0998,
		// 0) and then (0, 1, 0). A zero rotation leaves a zero vector part with no direction to
		// normalise.
		Quaternion q = Quaternion.ofRotationMatrix(r);
		mirrorRotationAxis20130930 = Vector3.of(q.x(), q.y(), q.z()).normalised();
		
		return true;
	}

	/**
	 * Overdetermined alignment between mirror tooling balls to generate faroToReference transform
	 */
	private boolean generateFaroToReference() {
		String directory20141218 = ".\\testData\\20141218 - Faro measurements of mirror and Caliball\\";
		String mirrorExportName = "Mirror.txt";
		// Not in numeric order: this list is aligned against mts20130930, which holds MTS6, MTS7,
		// MTS10 and MTS11 in that order, so the order here decides which old ball each new ball is
		// matched with.
		String[] mtsNamesNew = { "Sphere 1", "Sphere 2", "Sphere 4", "Sphere 3" };
		
		Path path = Paths.get(directory20141218).toAbsolutePath().normalize();
		String inputName = path.resolve(mirrorExportName).toString();
		MeasurementSet ms = Cam2ExportFile.load(inputName);

		List<Point3> mtsNew = new ArrayList<Point3>(4);
		for(int i = 0; i < 4; i++) {
			MeasuredFeature mf = ms.get(mtsNamesNew[i]);
			Point3 c = MeasuredSphere.from(mf, towerToolingBallRadius, tolerance).sphere().centre();
			mtsNew.add(c);
		}
		
		// Determine the rotation axis.  In this new coordinate system this should be the new y axis
		// Plane 1 will be used for z, and we then force the y-axis to be orthogonal.
		System.out.println();
		
		Vector3 zAxis = MeasuredPlane.from(ms.get("Plane 1")).plane().normal();
		// Carries the older Faro frame onto the current one, so both stored mirror vectors can be
		// expressed in the current measurement frame.
		Transform3 t = GeometricFit.align(mts20130930, mtsNew);
		// The fit leaves the sign of Plane 1's normal arbitrary; it is fixed to lie along the 2013
		// normal carried into the current Faro frame.
		if(zAxis.dot(mirrorNormal20130930.transformedBy(t)) < 0.0) {
			zAxis = zAxis.negated();
		}
		// x = y × z is perpendicular to both axes, and y = z × x then replaces the carried-over
		// axis by its part orthogonal to the plane normal. z therefore stays exactly the Plane 1
		// normal, and with unit z and x the new y is unit too.
		Vector3 yAxis = mirrorRotationAxis20130930.transformedBy(t);
		Vector3 xAxis = yAxis.cross(zAxis).normalised();
		yAxis = zAxis.cross(xAxis);
		// The rows are the reference axes written in Faro coordinates, so the matrix times a Faro
		// vector gives that vector's reference components.
		Matrix33 rotation = Matrix33.ofRows(xAxis, yAxis, zAxis);

		// Position of the Caliball
		String caliballExportName = "Caliball.txt";
		path = Paths.get(directory20141218).toAbsolutePath().normalize();
		inputName = path.resolve(caliballExportName).toString();
		ms = Cam2ExportFile.load(inputName);
		Point3 caliball = MeasuredSphere.from(ms.get("Sphere 1"), caliballRadius, tolerance).sphere().centre();
		// The translation is minus the rotated Caliball centre, so rotation·caliball + translation
		// is zero. For example, a rotated centre of (10, -4, 2) gives a translation of (-10, 4,
		// -2).
		Vector3 translation = Point3.ORIGIN.minus(rotation.multipliedBy(caliball));
		faroToReference = Transform3.of(rotation, translation);
		// The save method only prints write errors, so this step returns true even when no file
		// was written.
		saveFaroToReferenceFile();
		return true;
	}

	/**
	 * Store the tooling ball positions relative to the reference.
	 * @return true if okay, false otherwise.
	 */
	private boolean towerToolingBallPositions() {
		// Depends on faroToReference. Sphere 1 to Sphere 17 from the earlier tower file and Sphere
		// 1 to Sphere 9 from the later one are fitted and stored in reference coordinates, and the
		// step returns true unconditionally.
		Path path = Paths.get(directory20141211).toAbsolutePath().normalize();
		String inputName = path.resolve("Tower.txt").toString();
		MeasurementSet ms = Cam2ExportFile.load(inputName);
		towerBalls20141211 = new ArrayList<Point3>(9);
		for(int i = 0; i < 17; i++) {
			Point3 c = MeasuredSphere.from(ms.get(String.format("Sphere %d", i + 1)), towerToolingBallRadius, tolerance).sphere().centre();
			c = c.transformedBy(faroToReference);
			towerBalls20141211.add(c);
		}
		path = Paths.get(directory20141230).toAbsolutePath().normalize();
		inputName = path.resolve("Tower Balls.txt").toString();
		ms = Cam2ExportFile.load(inputName);
		towerBalls20141230 = new ArrayList<Point3>(9);
		for(int i = 0; i < 9; i++) {
			Point3 c = MeasuredSphere.from(ms.get(String.format("Sphere %d", i + 1)), towerToolingBallRadius, tolerance).sphere().centre();
			c = c.transformedBy(faroToReference);
			towerBalls20141230.add(c);
		}
		return true;
	}

	/**
	 * Determine the transform between the hexapod tooling balls and the reference coordinate
	 * system.  Hexapod alignment tooling balls are measured at a series of axial movements.  We
	 * extract the axial rotation directions and the position of the rotation centre of the hexapod.
	 */
	private boolean generateHexapodTransforms() {
		System.out.println("splitPrismHexapodToReference");

		System.out.println("relayLensHexapodToReference");
		// The six files form three pairs at opposite settings of U, V and W; hexapodTransform
		// turns each consecutive pair into one rigid motion, so this order is required.
		relayLensHexapodToReference = hexapodTransform(directory20141230, new String[] { "U-15.txt", "U15.txt", "V-15.txt", "V15.txt", "W-30.txt", "W30.txt" });
		return true;
	}

	private Transform3 hexapodTransform(String directory, String[] faroExport) {
		Path path = Paths.get(directory).toAbsolutePath().normalize();
		String[] file = new String[6];
		for(int i = 0; i < 6; i++) {
			file[i] = path.resolve(faroExport[i]).toString();
		}
		// Each paired transform is a rigid motion whose rotation axis is a line in reference
		// coordinates; the three axes are combined into a centre and an axis frame.
		Transform3 tu = transform(file[0], file[1]);
		Transform3 tv = transform(file[2], file[3]);
		Transform3 tw = transform(file[4], file[5]);

		Line3D rau = tu.rotationAxis();
		Line3D rav = tv.rotationAxis();
		Line3D raw = tw.rotationAxis();
		// Measured axes seldom meet exactly, so a point is taken between each pair of axes and the
		// three points are averaged into p; the printed distances from p to each axis show how
		// well the axes agree.
		Point3 puv = rau.midPoint(rav);
		Point3 pvw = rav.midPoint(raw);
		Point3 pwu = raw.midPoint(rau);
		List<Point3> pList = new ArrayList<Point3>(3);
		pList.add(puv);
		pList.add(pvw);
		pList.add(pwu);
		Point3 p = Point3.centroid(pList);
		System.out.println("Hexapod centre of rotation");
		System.out.println(p);
		System.out.println("Distance centre of rotation from each axis or rotation");
		System.out.println(rau.distanceTo(p));
		System.out.println(rav.distanceTo(p));
		System.out.println(raw.distanceTo(p));
		System.out.println();
		
		Vector3 hu = rau.direction();
		Vector3 hv = rav.direction();
		Vector3 hw = raw.direction();
		// The three fitted directions need not be exactly orthogonal, so toRotation turns the
		// column matrix into a rotation; using columns sends the hexapod axes towards hu, hv and
		// hw.
		Matrix33 rotation = Matrix33.ofColumns(hu, hv, hw).toRotation();
		// The translation is the estimated centre of rotation, so the hexapod origin maps onto p.
		Vector3 translation = p.minus(Point3.ORIGIN);
		return Transform3.of(rotation, translation);
	}

	/**
	 * Align the hexapod tooling balls measured in two hexapod positions, in reference coordinates.
	 * @param path1
	 * @param path2
	 * @return transform from hexapod 1 to hexapod 2.
	 */
	private Transform3 transform(String path1, String path2) {
		// Fits Sphere 1 to Sphere 6 in each file and converts the centres to reference coordinates
		// before aligning, so any rotation axis read from the result is already in reference
		// coordinates; faroToReference must be set.
		MeasurementSet hexapod1 = Cam2ExportFile.load(path1);
		MeasurementSet hexapod2 = Cam2ExportFile.load(path2);
		List<Point3> centres1 = new ArrayList<Point3>(6);
		List<Point3> centres2 = new ArrayList<Point3>(6);
		for(int i = 1; i <= 6; i++) {
			String name = String.format("Sphere %d", i);
			MeasuredSphere s1 = MeasuredSphere.from(hexapod1.get(name), hexapodToolingBallRadius, tolerance);
			MeasuredSphere s2 = MeasuredSphere.from(hexapod2.get(name), hexapodToolingBallRadius, tolerance);
			centres1.add(faroToReference.transform(s1.sphere().centre()));
			centres2.add(faroToReference.transform(s2.sphere().centre()));
		}
		return GeometricFit.align(centres1, centres2);
	}

	/**
	 * Best fit line through three points.
	 */
	private static class AxisObjective implements ObjectiveFunctionND {

		private Point3 first;
		private Point3 second;
		private Point3 third;

		public AxisObjective(Point3 first, Point3 second, Point3 third) {
			this.first = first;
			this.second = second;
			this.third = third;
		}

		public double[] startPoint() {
			// All-zero offsets make the search start on the line through the first and third
			// points.
			return new double[4];
		}

		@Override
		public double value(double[] x) {
			Line3D line = line(x);
			double s0 = line.distanceTo(first);
			double s1 = line.distanceTo(second);
			double s2 = line.distanceTo(third);
			return s0 * s0 + s1 * s1 + s2 * s2;
		}

		public Line3D line(double[] x) {
			double y0 = first.y() + x[0];
			double z0 = first.z() + x[1];
			double y2 = third.y() + x[2];
			double z2 = third.z() + x[3];
			Point3 p = Point3.of(first.x(), y0, z0);
			Point3 q = Point3.of(third.x(), y2, z2);
			return Line3D.of(p, q);
		}
		
		/**
		 * Powell's minimising offsets are fed back through line, so the caller gets a Line3D
		 * rather than the raw offsets.
		 */
		public static Line3D bestLine(Point3 first, Point3 second, Point3 third) {
			AxisObjective ao = new AxisObjective(first, second, third);
			Powell powell = new Powell(ao);
			return ao.line(powell.minimise(ao.startPoint()));
		}
	}

	private boolean loadRelaylensCmmData() {
		// Builds the RLA frame from a CMM report: z lies along the best line through three
		// cylinder points, the origin is where the fourth cylinder point projects onto that line,
		// y points toward the fourth point, and x = y × z. getNamedFeature returns null for an
		// absent name, so a missing feature throws NullPointerException at asCylinder or asSphere.
		// A feature of another type throws ClassCastException at the cast.
		String directoryRLA = ".\\testData\\RLA\\";
		String rlaCmmExportName = "report FM01.txt";
		Path path = Paths.get(directoryRLA).toAbsolutePath().normalize();
		String inputName = path.resolve(rlaCmmExportName).toString();
		
		List<CmmFeature> features = CmmExportFile.loadFeatures(1, inputName);
		CmmCylinder cy1 = (CmmCylinder) getNamedFeature("CY1", features);
		CmmCylinder cy2 = (CmmCylinder) getNamedFeature("CY2", features);
		CmmCylinder cy3 = (CmmCylinder) getNamedFeature("CY3", features);
		CmmCylinder cy4 = (CmmCylinder) getNamedFeature("CY4", features);
		Cylinder cylinder1 = cy1.asCylinder();
		Cylinder cylinder2 = cy2.asCylinder();
		Cylinder cylinder3 = cy3.asCylinder();
		Cylinder cylinder4 = cy4.asCylinder();

		CmmSphere sp1 = (CmmSphere) getNamedFeature("SP1", features);
		CmmSphere sp2 = (CmmSphere) getNamedFeature("SP2", features);
		CmmSphere sp3 = (CmmSphere) getNamedFeature("SP3", features);
		CmmSphere sp4 = (CmmSphere) getNamedFeature("SP4", features);
		CmmSphere sp5 = (CmmSphere) getNamedFeature("SP5", features);
		CmmSphere sp6 = (CmmSphere) getNamedFeature("SP6", features);
		CmmSphere sp7 = (CmmSphere) getNamedFeature("SP7", features);
		CmmSphere sp8 = (CmmSphere) getNamedFeature("SP8", features);
		CmmSphere sp9 = (CmmSphere) getNamedFeature("SP9", features);
		CmmSphere sp10 = (CmmSphere) getNamedFeature("SP10", features);
		
		List<Sphere> spheres = new ArrayList<Sphere>(10);
		// Stored SP5 to SP1, then SP10 to SP6; rlaPosition and rlaCheck read the measured balls as
		// Sphere 6 to 10, then 1 to 5, and both ten-point lists go to PointMatcher.match.
		spheres.add(sp5.asSphere());
		spheres.add(sp4.asSphere());
		spheres.add(sp3.asSphere());
		spheres.add(sp2.asSphere());
		spheres.add(sp1.asSphere());
		spheres.add(sp10.asSphere());
		spheres.add(sp9.asSphere());
		spheres.add(sp8.asSphere());
		spheres.add(sp7.asSphere());
		spheres.add(sp6.asSphere());
		
		Line3D longAxis = AxisObjective.bestLine(cylinder1.point(), cylinder2.point(), cylinder3.point());
		// closestPoint gives the foot of the perpendicular from the fourth cylinder point, so
		// shortAxis meets longAxis at a right angle and y is orthogonal to z.
		Point3 origin = longAxis.closestPoint(cylinder4.point());
		Line3D shortAxis = Line3D.of(origin, cylinder4.point());
		Vector3 zDirection = longAxis.direction();
		Vector3 yDirection = shortAxis.direction();
		Vector3 xDirection = yDirection.cross(zDirection);
		Matrix33 r = Matrix33.ofRotationRows(xDirection, yDirection, zDirection);
		// The rotation rows are the new axes and the translation is r applied to (zero minus
		// origin), so a point p maps to r·(p − origin) and the origin itself maps to zero.
		Transform3 transform = Transform3.of(r, r.multipliedBy(Point3.ORIGIN.minus(origin)));
		
		rlaReference = new ArrayList<Point3>(spheres.size());
		for(Sphere s : spheres) {
			Sphere s1 = s.transformedBy(transform);
			rlaReference.add(s1.centre());
		}
		return true;
	}

	public static CmmFeature getNamedFeature(String name, List<CmmFeature> features) {
		// Linear scan with exact, case-sensitive equals: the first feature with the name wins when
		// names repeat, and null comes back when none matches.
		for(CmmFeature f : features) {
			if(f.name().equals(name)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Loading the barrel marks (circular cleats on the rear of the instrument) provides
	 * an alignment with the instrument tower coordinate system.
	 * @return true if okay, false otherwise.
	 */
	private boolean barrelRotation() {
		Path path = Paths.get(directory20141223).toAbsolutePath().normalize();
		String inputName = path.resolve("Barrel.txt").toString();
		MeasurementSet ms = Cam2ExportFile.load(inputName);
		
		path = Paths.get(directory20141230).toAbsolutePath().normalize();
		inputName = path.resolve("RLA cleats.txt").toString();
		ms = Cam2ExportFile.load(inputName);
		
		path = Paths.get(directory20141230).toAbsolutePath().normalize();
		inputName = path.resolve("RLA cleats 3 - POST BARREL MOVE.txt").toString();
		ms = Cam2ExportFile.load(inputName);
		
		// Plane 1 of the post-move cleat file gives the cleat normal, which is then rotated into
		// reference coordinates.
		MeasuredPlane p4 = MeasuredPlane.from(ms.get("Plane 1"), tolerance);
		Vector3 rlaCleatNormal = p4.plane().normal().transformedBy(faroToReference);

		// atan of nx/ny is the same for n and −n, so the unfixed sign of the fitted normal does
		// not matter. A normal of (0.1, 0.995, 0) gives an angle of about −0.1002 rad and so a z
		// rotation of +0.1002 rad; ny of zero yields ±π/2.
		double imagerRotationAngle20141230 = -Math.atan(rlaCleatNormal.x() / rlaCleatNormal.y());
		Matrix33 imagerRotation = Matrix33.zRotation(-imagerRotationAngle20141230);

		referenceToImager = Transform3.of(imagerRotation, Vector3.ZERO);
		saveReferenceToImagerFile();
		// Both derived transforms depend on referenceToImager, so they are formed here;
		// rlaImagerToHexapod also needs relayLensHexapodToReference from
		// generateHexapodTransforms.
		faroToImager = referenceToImager.multipliedBy(faroToReference);
		rlaImagerToHexapod = referenceToImager.multipliedBy(relayLensHexapodToReference).inverse();
		return true;
	}

	/**
	 * Match the measured RLA tooling balls to their reference positions, save the resulting
	 * transform and print the corresponding hexapod position.
	 */
	private boolean rlaPosition() {
		Path path = Paths.get(directory20141230).toAbsolutePath().normalize();
		String inputName = path.resolve("RLA.txt").toString();
		MeasurementSet ms = Cam2ExportFile.load(inputName);

		List<Point3> centresActual = new ArrayList<Point3>(9);
		for(int i = 0; i < 10; i++) {
			// j is (i + 5) mod 10 plus one: i = 0 gives Sphere 6, i = 4 gives Sphere 10, and i = 5
			// wraps to Sphere 1, so the order is 6 to 10, then 1 to 5.
			int j = (i + 5) % 10;
			++j;
			String name = String.format("Sphere %d", j);
			MeasuredSphere s1 = MeasuredSphere.from(ms.get(name), rlaToolingBallRadius, tolerance);
			Point3 c = faroToImager.transform(s1.sphere().centre());
			centresActual.add(c);
		}
		PointMatcher pm = new PointMatcher(1.0);
		// Matches the imager-frame centres against rlaReference; t2 is printed together with its
		// inverse.
		Transform3 t2 = pm.match(centresActual, rlaReference);
		System.out.println("t2");
		System.out.println(t2.toString("%12.6f"));
		System.out.println("t2.inverse()");
		System.out.println(t2.inverse().toString("%12.6f"));
		try(FileWriter fw = new FileWriter("./testdata/transform/20150102_RLA_transform.txt")) {
			try(BufferedWriter bw = new BufferedWriter(fw)) {
				// Each of the three rows is written as three matrix entries and one translation
				// component separated by commas, the four-field layout that loadTransform parses;
				// the width padding is trimmed there.
				for(int row = 0; row < 3; row += 1) {
					for(int column = 0; column < 3; column += 1) {
						bw.write(String.format("%12.7f,", t2.matrix().element(row, column)));
					}
					bw.write(String.format("%12.7f%n", t2.translation().element(row)));
				}
			}
		} catch(IOException e) {
			System.out.println(e.getMessage());
			return false;
		}
		
		// Same product and inverse as rlaImagerToHexapod from barrelRotation.
		Transform3 hexapodToImager = referenceToImager.multipliedBy(relayLensHexapodToReference);
		Transform3 imagerToHexapod = hexapodToImager.inverse();
		RelayLensPosition rlaPosition = RelayLensPosition.of(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
		Transform3 t = rlaPosition.asTransform();
		// imagerToHexapod · t · t2 · hexapodToImager is the conjugate of t·t2 by hexapodToImager,
		// which expresses that imager-frame motion in hexapod coordinates before
		// HexapodPosition.of reads it.
		HexapodPosition hp = HexapodPosition.of(imagerToHexapod.multipliedBy(t).multipliedBy(t2).multipliedBy(hexapodToImager));
		System.out.println();
		System.out.println(hp);
		return true;
	}

	
	private boolean foldMirror() {
		Path path = Paths.get(directory20150102).toAbsolutePath().normalize();
		String inputName = path.resolve("fold mirror back plane.txt").toString();
		MeasurementSet ms = Cam2ExportFile.load(inputName);
		MeasuredPlane foldMirrorBackPlane = MeasuredPlane.from(ms.get("Plane 1"));
		
		path = Paths.get(directory20150102).toAbsolutePath().normalize();
		inputName = path.resolve("FPA aperture.txt").toString();
		ms = Cam2ExportFile.load(inputName);
		MeasuredPlane bottomAperturePlane = MeasuredPlane.from(ms.get("Bottom of aperture"));
		MeasuredPlane topAperturePlane = MeasuredPlane.from(ms.get("Top of aperture"));
		
		// One point on each aperture plane is mapped to imager coordinates and the mean of their z
		// values is printed after top and bottom; a top of 30 and a bottom of 20 give 25.
		double bottom = bottomAperturePlane.plane().point().transformedBy(faroToReference).transformedBy(referenceToImager).z();
		double top = topAperturePlane.plane().point().transformedBy(faroToReference).transformedBy(referenceToImager).z();
		double z = 0.5 * (bottom + top);
		System.out.println(top);
		System.out.println(bottom);
		System.out.println(z);
		
		Vector3 normal = foldMirrorBackPlane.plane().normal().transformedBy(faroToReference).transformedBy(referenceToImager);
		System.out.println(normal);
		// Tilt of the back-plane normal from the y axis toward z, in degrees; nz equal to ny gives
		// 45, and flipping the normal's sign leaves the ratio unchanged.
		System.out.println(180.0 * Math.atan(normal.z() / normal.y()) / Math.PI);
		
		return true;
	}

	private boolean rlaCheck() {
		// Repeats the matching step of rlaPosition on a later measurement, with the same sphere
		// order and matcher; it prints the transform without saving it or changing any field.
		Path path = Paths.get(directory20150107).toAbsolutePath().normalize();
		String inputName = path.resolve("20150107 - RLA tooling balls.txt").toString();
		MeasurementSet ms = Cam2ExportFile.load(inputName);

		List<Point3> centresActual = new ArrayList<Point3>(9);
		for(int i = 0; i < 10; i++) {
			int j = (i + 5) % 10;
			++j;
			String name = String.format("Sphere %d", j);
			MeasuredSphere s1 = MeasuredSphere.from(ms.get(name), rlaToolingBallRadius, tolerance);
			Point3 c = faroToImager.transform(s1.sphere().centre());
			centresActual.add(c);
		}
		PointMatcher pm = new PointMatcher(1.0);
		Transform3 t2 = pm.match(centresActual, rlaReference);
		System.out.println("RLA transform");
		System.out.println(t2.toString("%12.6f"));
		return true;
	}

	private boolean barrelRotation2() {
		// Reads the two cleat planes of a later measurement, carries both normals into imager
		// coordinates and prints them; nothing is stored.
		Path path = Paths.get("./testdata/20150112 - Faro measurements of barrel cleats").toAbsolutePath().normalize();
		String inputName = path.resolve("BarrelCleats20150112.txt").toString();
		MeasurementSet ms = Cam2ExportFile.load(inputName);
		MeasuredPlane p1 = MeasuredPlane.from(ms.get("Plane 1"), tolerance);
		MeasuredPlane p2 = MeasuredPlane.from(ms.get("Plane 2"), tolerance);
		Vector3 rlaNormal = p1.plane().normal();
		Vector3 fpaNormal = p2.plane().normal();

		rlaNormal = rlaNormal.transformedBy(faroToImager);
		fpaNormal = fpaNormal.transformedBy(faroToImager);
		
		System.out.println(rlaNormal);
		System.out.println(fpaNormal);

		return true;
	}

	private boolean fpa() {
		// Stops the step when loadTransform returns null for a missing or malformed file.
		Transform3 areotechToImager = loadTransform("./testData/transform/imager2_AreotechToImager 20150102.txt");
		if(areotechToImager == null) {
			System.out.println("Bad imager3_AreotechToImager.txt: ");
			return false;
		}
		Point3 p0 = Point3.of(101.900, 18.595, 27.926);
		Point3 p1 = Point3.of(124.133, 18.685, 28.187);
		Point3 p2 = Point3.of(230.144, 17.885, 28.670);
		Point3 p3 = Point3.of(341.286, 16.884, 28.150);
		Point3 p4 = Point3.of(358.295, 16.800, 28.005);

		// All five points are mapped into imager coordinates before any fitting or projection.
		p0 = p0.transformedBy(areotechToImager);
		p1 = p1.transformedBy(areotechToImager);
		p2 = p2.transformedBy(areotechToImager);
		p3 = p3.transformedBy(areotechToImager);
		p4 = p4.transformedBy(areotechToImager);

		// Only p1 to p4 enter the plane fit; p0 is still reported in the projections below.
		List<Point3> fpaPoints = new ArrayList<Point3>(5);
		fpaPoints.add(p1);
		fpaPoints.add(p2);
		fpaPoints.add(p3);
		fpaPoints.add(p4);
		System.out.println();
		Plane3D fp = GeometricFit.fitPlane(fpaPoints);
		Vector3 fpNormal = fp.normal();
		System.out.println(new StringBuilder()
			.append("Normal to focal plane: ")
			.append(fpNormal.toString("%.6f")).toString());
		// The printed distances are the residuals of the four fitted points from their own
		// best-fit plane.
		for(int i = 0; i < 4; ++i) {
			Point3 p = fpaPoints.get(i);
			System.out.println(new StringBuilder()
					.append("Focus point: ")
					.append(p.toString("%.3f")).toString());
			System.out.printf("Distance of point to best fit plane: %6.3f%n", fp.distanceTo(p));
		}
		
		System.out.println();

		// 7 degrees in radians
		double d7 = 0.12217304763960307;
		double c7 = Math.cos(d7);
		double s7 = Math.sin(d7);
		// fpY is +y tilted about x toward +z by that angle, and fpZ is perpendicular to it because
		// (0, c, s)·(0, −s, c) = 0; both vectors have unit length.
		Vector3 fpY = Vector3.of(0.0, c7, s7);
		Vector3 fpZ = Vector3.of(0.0, -s7, c7);
		// Each point's offset from p2 is projected onto fpY and then onto fpZ and printed as
		// x,value rows, so the p2 rows always read zero.
		double e0 = p0.minus(p2).dot(fpY);
		double e1 = p1.minus(p2).dot(fpY);
		double e2 = p2.minus(p2).dot(fpY);
		double e3 = p3.minus(p2).dot(fpY);
		double e4 = p4.minus(p2).dot(fpY);
		System.out.printf("%.4f,%.4f%n", p0.x(), e0);
		System.out.printf("%.4f,%.4f%n", p1.x(), e1);
		System.out.printf("%.4f,%.4f%n", p2.x(), e2);
		System.out.printf("%.4f,%.4f%n", p3.x(), e3);
		System.out.printf("%.4f,%.4f%n", p4.x(), e4);
		
		double ee0 = p0.minus(p2).dot(fpZ);
		double ee1 = p1.minus(p2).dot(fpZ);
		double ee2 = p2.minus(p2).dot(fpZ);
		double ee3 = p3.minus(p2).dot(fpZ);
		double ee4 = p4.minus(p2).dot(fpZ);
		System.out.printf("%.4f,%.4f%n", p0.x(), ee0);
		System.out.printf("%.4f,%.4f%n", p1.x(), ee1);
		System.out.printf("%.4f,%.4f%n", p2.x(), ee2);
		System.out.printf("%.4f,%.4f%n", p3.x(), ee3);
		System.out.printf("%.4f,%.4f%n", p4.x(), ee4);

		return true;
	}

	protected Transform3 loadTransform(String path) {
		// Reads the first three lines that do not start with ! as rows, each holding three matrix
		// entries and one translation component, and ignores anything after them. A blank line
		// splits into one field and is rejected, while a trailing comma is accepted because
		// String.split drops trailing empty fields. For example, "1, 0, 0, 5" sets matrix row [1,
		// 0, 0] and translation 5. End of input, a wrong field count, an unparsable number or an
		// IOException each print a message and return null.
		try(FileReader fr = new FileReader(path)) {
			try(BufferedReader br = new BufferedReader(fr)) {
				double[][] m = new double[3][3];
				double[] v = new double[3];
				int row = 0;
				while(row < 3) {
					String line = br.readLine();
					if(line == null) {
						System.out.println("Bad transform: end of input");
						return null;
					}
					if(!line.startsWith("!")) {
						String[] s = line.split(",");
						if(s.length != 4) {
							System.out.println(new StringBuilder("Bad transform: ").append(line).toString());
							return null;
						}
						try {
							m[row][0] = Double.parseDouble(s[0].trim());
							m[row][1] = Double.parseDouble(s[1].trim());
							m[row][2] = Double.parseDouble(s[2].trim());
							v[row] = Double.parseDouble(s[3].trim());
							++row;
						} catch(NumberFormatException nfe) {
							System.out.println(new StringBuilder("Bad transform: ").append(line).toString());
							return null;
						}
					}
				}
				if(row != 3) {
					System.out.println("Bad transform: end of input");
					return null;
				}
				return Transform3.of(Matrix33.of(m), Vector3.of(v));
			}
		} catch(IOException e) {
			System.out.println(new StringBuilder("Bad imager3_AreotechToImager.txt: ").append(e.getMessage()).toString());
			return null;
		}
	}

}
