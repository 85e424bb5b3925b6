/*
 * Maps three focus positions from stage coordinates into imager coordinates, fits a line through
 * them, moves the line's point to x = 0 and derives a normal tilted about that line. It then
 * chains two transforms read from files to carry measured sphere centres into imager coordinates,
 * reads ideal centres from a CSV file, and prints the best-fit alignment between the two sets and
 * its inverse. process needs loadTransforms to set aerotechToImager before anything else runs. Any
 * load or parse failure ends process early, usually after printing a message.
 */
package jhg;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jhg.alignment.task.Transform3DIO;
import jhg.math.GeometricFit;
import jhg.math.Line3D;
import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;
import lombok.SneakyThrows;

public class TowerModel {

	public static void main(String[] args) {

		TowerModel tm = new TowerModel();
		tm.process();

	}

	/**
	 * Set by loadTransforms; process does not read it.
	 */
	private Transform3 imagerToHexapod;

	/**
	 * Set by loadTransforms and needed before process maps the three focus points.
	 */
	private Transform3 aerotechToImager;

	Point3 backEdgeFocusAerotech = Point3.of(346.473, 1.626, 34.228);
	Point3 centreFocusAerotech = Point3.of(236.616, 1.725, 34.329);
	Point3 frontEdgeFocusAerotech = Point3.of(126.984, 1.125, 33.246);
	Point3 backEdgeFocus;
	Point3 centreFocus;
	Point3 frontEdgeFocus;

	@SneakyThrows
	private void process() {
		if (!loadTransforms()) {
			return;
		}

		// Aerotech pos in imager co-ords
		frontEdgeFocus = aerotechToImager.transform(frontEdgeFocusAerotech);
		System.out.println(frontEdgeFocus.toString("%.3f"));
		centreFocus = aerotechToImager.transform(centreFocusAerotech);
		System.out.println(centreFocus.toString("%.3f"));
		backEdgeFocus = aerotechToImager.transform(backEdgeFocusAerotech);
		System.out.println(backEdgeFocus.toString("%.3f"));

		// Focal line fit
		List<Point3> p = new ArrayList<>(3);
		p.add(frontEdgeFocus);
		p.add(centreFocus);
		p.add(backEdgeFocus);
		Line3D focalLine = GeometricFit.fitLine(p);

		// Change the point on the line to be the one that has x=0
		Point3 fpCentre = focalLine.point().minus(
				focalLine.direction().multipliedBy(
						focalLine.point().x() / focalLine.direction().x()));
		focalLine = Line3D.of(fpCentre, focalLine.direction());

		System.out.println(focalLine.toString("%.8f"));

		// Normal tilted by fpAngle (radians, about 7 degrees) about the focal line
		double fpAngle = 0.12217304763960307;
		Vector3 fpX = focalLine.direction();

		// Crossing the z axis with the line direction gives a horizontal vector perpendicular to
		// the focal line; fpZ then completes the right-handed frame.
		Vector3 fpY = Vector3.of(0, 0, 1).cross(fpX).normalised();
		Vector3 fpZ = fpX.cross(fpY);

		// Rotates fpY by fpAngle towards fpZ about fpX, so an angle of 0 would give fpY itself.
		Vector3 fpNormal = fpY.multipliedBy(Math.cos(fpAngle)).plus(fpZ.multipliedBy(Math.sin(fpAngle)));

		System.out.println("FPA normal: " + fpNormal.toString("%.6f"));

		Transform3 faroToImagerTransform = null;

		try {
			FileReader rd = new FileReader("./testdata/transform/20141020_114116_FaroToReference.txt");
			Transform3 faroToReferenceTransform = Transform3DIO.readFrom(rd);
			rd.close();
			rd = new FileReader("./testdata/transform/20141109_162657_ReferenceToImager.txt");
			Transform3 referenceToImagerTransform = Transform3DIO.readFrom(rd);
			rd.close();
			// The Faro-to-reference transform is the right-hand operand, so a Faro point goes into
			// reference coordinates first and then into imager coordinates.
			faroToImagerTransform = referenceToImagerTransform.multipliedBy(faroToReferenceTransform);
		} catch (IOException e) {
			System.out.println(e.getMessage());
			return;
		}

		// Sphere numbers in the order used to build centresActual; align pairs that list with the
		// ideal CSV rows by position.
		int[] tbOrder = { 5, 3, 2, 1, 7, 6, 8, 9, 10 };

		MeasurementSet rlaMeasurementSet = Cam2ExportFile.load("./testdata/20141030/RLA.txt");

		List<Point3> centresActual = new ArrayList<Point3>(tbOrder.length);

		for (int i = 0; i < tbOrder.length; i++) {
			MeasuredFeature mf = rlaMeasurementSet.get(String.format("Sphere %d", tbOrder[i]));
			MeasuredSphere ms = MeasuredSphere.from(mf, 4.0, 0.1);
			Point3 c = faroToImagerTransform.transform(ms.sphere().centre());
			System.out.println(mf.name() + "\t" + c.toString("%.3f"));
			centresActual.add(c);
		}

		List<Point3> centresIdeal = new ArrayList<Point3>(9);

		try (BufferedReader br = Files.newBufferedReader(Paths.get("./testdata/rla2_imager_new.csv"))) {
			String line;
			int i = 0;
			// Each row is read as x,y,z in imager coordinates, printed with its zero-based row
			// index.
			while ((line = br.readLine()) != null) {
				String[] s = line.split(",");
				double x, y, z;
				try {
					x = Double.parseDouble(s[0]);
					y = Double.parseDouble(s[1]);
					z = Double.parseDouble(s[2]);
				} catch (NumberFormatException nfe) {
					// The first non-numeric row, such as a header, ends process without aligning.
					return;
				}
				Point3 c = Point3.of(x, y, z);
				centresIdeal.add(c);

				System.out.printf("%d\t%s%n", i, c.toString("%.3f"));

				++i;
			}
		} catch (IOException e) {
			return;
		}

		// Fits a transform between the ideal centres and the measured ones; both lists must hold
		// matching points in the same order.
		Transform3 t = GeometricFit.align(centresIdeal, centresActual);

		System.out.println();
		System.out.println(t);
		System.out.println();
		System.out.println(t.inverse());

		System.out.println("Done");
	}

	/**
	 * Loads the stage-to-imager and imager-to-hexapod transforms, then parses a third transform
	 * file in the same four-field format. Returns false after printing a message if any step
	 * fails.
	 */
	@SneakyThrows
	private boolean loadTransforms() {
		aerotechToImager = loadTransform("./testData/transform/imager3_AreotechToImager 20141020.txt");
		if (aerotechToImager == null) {
			System.out.println("Bad imager3_AreotechToImager.txt: ");
			return false;
		}

		imagerToHexapod = loadTransform("./testData/transform/20141110_imager3_RLA_imagerToHexapod.txt");
		if (imagerToHexapod == null) {
			System.out.println("Bad imager3_RLA_imagerToHexapod.txt: ");
			return false;
		}

		try (FileReader rd = new FileReader("./testdata/transform/20141110_RLA_transform.txt")) {
			try (BufferedReader br = new BufferedReader(rd)) {
				double[][] re = new double[3][3];
				double[] te = new double[3];

				for (int row = 0; row < 3; ++row) {
					String s = br.readLine();
					if (s == null) {
						throw new IOException("Unexpected end of file");
					}
					// Lines starting with '!' are comments
					if (s.startsWith("!")) {
						// Stepping row back means comment lines do not count towards the three
						// data rows.
						--row;
						continue;
					}
					String[] st = s.split(",");
					if (st.length != 4) {
						throw new IOException("Bad format");
					}
					re[row][0] = Double.parseDouble(st[0].trim());
					re[row][1] = Double.parseDouble(st[1].trim());
					re[row][2] = Double.parseDouble(st[2].trim());
					te[row] = Double.parseDouble(st[3].trim());
				}
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
			return false;
		}

		return true;

	}

	/**
	 * Reads the first three non-comment lines of a text file, each "m0, m1, m2, t", as one matrix
	 * row plus one translation component; later lines are ignored. Returns null after printing why
	 * on a short file, a wrong field count, a non-numeric field or an I/O error.
	 */
	@SneakyThrows
	private Transform3 loadTransform(String path) {
		double[] v;
		try (FileReader fr = new FileReader(path)) {
			try (BufferedReader br = new BufferedReader(fr)) {

				double[][] m = new double[3][3];
				v = new double[3];

				for (int row = 0; row < 3; ++row) {
					String s = br.readLine();
					if (s == null) {
						System.out.println("Bad transform: end of input");
						return null;
					}
					// Lines starting with '!' are comments
					if (s.startsWith("!")) {
						--row;
						continue;
					}
					String[] st = s.split(",");
					if (st.length != 4) {
						System.out.println("Bad transform: " + s);
						return null;
					}
					try {
						m[row][0] = Double.parseDouble(st[0].trim());
						m[row][1] = Double.parseDouble(st[1].trim());
						m[row][2] = Double.parseDouble(st[2].trim());
						v[row] = Double.parseDouble(st[3].trim());
					} catch (NumberFormatException nfe) {
						System.out.println("Bad transform: " + s);
						return null;
					}
				}

				// For example the line "1, 0, 0, 5" fills matrix row (1, 0, 0) and translation x =
				// 5.
				return Transform3.of(Matrix33.of(m), Vector3.of(v));
			}
		} catch (IOException e) {
			System.out.println("Bad transform: " + e.getMessage());
			return null;
		}

	}

}
