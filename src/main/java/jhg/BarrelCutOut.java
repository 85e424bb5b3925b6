/*
 * Derives barrel aperture heights, cleat dowel positions and the position of the RLA long axis in
 * Imager 3 cage coordinates from Faro CAM2 exports, printing each result as it goes. Two stored
 * transforms are read and combined first, and every later measured point, plane and sphere centre
 * passes through the combined transform, so a failed read ends the run before any file is loaded.
 * The measurement files are then read one after another into the same faro variable, with the
 * counter and point list reset between blocks, so each block reads only the file loaded just
 * before it.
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
import jhg.math.Circle;
import jhg.math.GeometricFit;
import jhg.math.Line3D;
import jhg.math.Plane3D;
import jhg.math.Point2;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredPlane;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

public class BarrelCutOut {

	public static void main(String[] args) {

		// Load reference alignment for Faro coordinates to Imager 3 coodinates.

		Transform3 faroToImagerTransform = null;

		try {
			FileReader rd = new FileReader("./testdata/transform/20141020_114116_FaroToReference.txt");
			Transform3 faroToReferenceTransform = Transform3DIO.readFrom(rd);
			rd.close();

			rd = new FileReader("./testdata/transform/20141021_100254_ReferenceToImager.txt");
			Transform3 referenceToImagerTransform = Transform3DIO.readFrom(rd);
			rd.close();

			// The product is the one Faro-to-imager transform used for every later point; it stays
			// null only when a read throws, and that path returns.
			faroToImagerTransform = referenceToImagerTransform.multipliedBy(faroToReferenceTransform);
		} catch (IOException e) {
			System.out.println(e.getMessage());
			return;
		}

		// Analyse Faro measurements of FPA aperture in barrel

		String path = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141028 - Faro measurements of barrel aperture/";
		String fileName = "Barrel cutout.txt";
		MeasurementSet faro = Cam2ExportFile.load(path + fileName);

		MeasuredPlane fpaBarrelAperturePlane1 = MeasuredPlane.from(faro.get("Plane 1"));
		MeasuredPlane fpaBarrelAperturePlane2 = MeasuredPlane.from(faro.get("Plane 2"));

		// Calculate mean z of two plans in Imager 3 cage coordinates.

		int n = 0;
		double fpaApertureZ = 0.0;
		for (Point3 p : fpaBarrelAperturePlane1.points()) {
			Point3 q = faroToImagerTransform.transform(p);
			System.out.println(q.toString("%.3f"));
			fpaApertureZ += q.z();
			n++;
		}

		System.out.println();

		for (Point3 p : fpaBarrelAperturePlane2.points()) {
			Point3 q = faroToImagerTransform.transform(p);
			System.out.println(q.toString("%.3f"));
			fpaApertureZ += q.z();
			n++;
		}

		// The mean is over points, not planes, so a plane with more points weighs more: 30 points
		// at z 100 and 10 at z 104 give 101, not 102. If neither plane has points, n is 0 and the
		// result is NaN.
		fpaApertureZ /= n;

		// Add the 3mm spacer in the fold mirror support to get the abutment plane
		// between barrel and fold mirror support.
		fpaApertureZ += 3.0;

		System.out.println();
		System.out.printf("FPA barrel aperture %.3f%n", fpaApertureZ);
		System.out.println();

		// Analyse Faro measurements of RLA cut-out in barrel

		path = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141105 - Barrel measurements/";
		fileName = "20141105.txt";
		// From here faro holds the 20141105 file: Planes 13 and 14 give the RLA aperture, and
		// Planes 1 to 12 below come from the same file.
		faro = Cam2ExportFile.load(path + fileName);

		MeasuredPlane fmBarrelAperturePlane1 = MeasuredPlane.from(faro.get("Plane 13"));
		MeasuredPlane fmBarrelAperturePlane2 = MeasuredPlane.from(faro.get("Plane 14"));

		// Calculate mean z of two plans in Imager 3 cage coordinates.

		n = 0;
		double rlaApertureZ = 0.0;
		for (Point3 p : fmBarrelAperturePlane1.points()) {
			Point3 q = faroToImagerTransform.transform(p);
			System.out.println(q.toString("%.3f"));
			rlaApertureZ += q.z();
			n++;
		}

		System.out.println();

		for (Point3 p : fmBarrelAperturePlane2.points()) {
			Point3 q = faroToImagerTransform.transform(p);
			System.out.println(q.toString("%.3f"));
			rlaApertureZ += q.z();
			n++;
		}

		rlaApertureZ /= n;

		// Add the 3mm spacer in the fold mirror support to get the abutment plane
		// between barrel and fold mirror support.
		rlaApertureZ += 3.0;


		System.out.println();

		System.out.printf("RLA barrel aperture %.3f%n", rlaApertureZ);


		System.out.println();

		// Get RLA cleat positions.

		List<Point3> points = new ArrayList<Point3>();

		// Planes 1 to 4 are pooled into one point list so a single plane is fitted across all four
		// top cleats rather than one plane each.
		for (int i=0; i<4; i++) {
			MeasuredPlane plane = MeasuredPlane.from(faro.get(String.format("Plane %d", i + 1)));
			for (Point3 p: plane.points()) {
				p = faroToImagerTransform.transform(p);
				System.out.println("\t" + p.toString("%.3f"));
				points.add(p);
			}
		}

		Plane3D rlaCleatsTop = GeometricFit.fitPlane(points, 0.05);
		System.out.println(GeometricFit.planeFitError(rlaCleatsTop, points));
		System.out.println(rlaCleatsTop.toString("%.6f"));


		// Clearing keeps the top cleat points out of the bottom fit; the same holds before the
		// fold mirror fit.
		points.clear();

		for (int i=0; i<4; i++) {
			MeasuredPlane plane = MeasuredPlane.from(faro.get(String.format("Plane %d", i + 5)));
			for (Point3 p: plane.points()) {
				p = faroToImagerTransform.transform(p);
				System.out.println("\t" + p.toString("%.3f"));
				points.add(p);
			}
		}

		Plane3D rlaCleatsBottom = GeometricFit.fitPlane(points, 0.05);
		System.out.println(GeometricFit.planeFitError(rlaCleatsBottom, points));
		System.out.println(rlaCleatsBottom.toString("%.6f"));



		points.clear();

		for (int i=0; i<4; i++) {
			MeasuredPlane plane = MeasuredPlane.from(faro.get(String.format("Plane %d", i + 9)));
			for (Point3 p: plane.points()) {
				p = faroToImagerTransform.transform(p);
				System.out.println("\t" + p.toString("%.3f"));
				points.add(p);
			}
		}

		Plane3D fmCleats = GeometricFit.fitPlane(points, 0.05);
		System.out.println(GeometricFit.planeFitError(fmCleats, points));
		System.out.println(fmCleats.toString("%.6f"));

		// fmY is the fitted cleat normal and fmX is perpendicular to both imager Z and that
		// normal; if the normal were parallel to Z the cross product would be zero and fmX could
		// not be normalised.
		Vector3 fmY = fmCleats.normal();
		Vector3 fmX = Vector3.of(0, 0, 1).cross(fmY).normalised();
		Vector3 fmZ = fmX.cross(fmY);

		List<Line3D> dowelLines = new ArrayList<Line3D>(24);

		// Each of Cylinders 1 to 24 becomes an axis line: its points are projected on fmX and fmZ,
		// a circle is fitted there, and the centre is mapped back into 3D as a line along fmY.
		// Every dowel axis is thus taken as parallel to the fold mirror cleat normal.
		for (int i=0; i<24; i++) {
			List<Point2> cirlePoints = new ArrayList<>();

			MeasuredFeature mf = faro.get(String.format("Cylinder %d", i+1));
			for (Point3 p: mf.points()) {
				p = faroToImagerTransform.transform(p);
				double x = p.minus(Point3.ORIGIN).dot(fmX);
				double y = p.minus(Point3.ORIGIN).dot(fmZ);
				cirlePoints.add(Point2.of(x, y));
			}

			Circle c = GeometricFit.fitCircle(cirlePoints);

			Point3 p = Point3.ORIGIN;
			p = p.plus(fmX.multipliedBy(c.centre().x()));
			p = p.plus(fmZ.multipliedBy(c.centre().y()));
			dowelLines.add(Line3D.of(p, fmY));


			// Only fits with a radius outside 1.5 to 2.5 are printed, with the zero-based index,
			// so Cylinder 1 prints as 0.
			if (Math.abs(c.radius() - 2) > 0.5) {
				System.out.printf("%d\t%.3f\t%s%n", i, c.radius(), p.toString("%.3f"));
			}
		}



		System.out.println("Top RLA cleat dowel postions");
		// Indices 0 to 7 are Cylinders 1 to 8 with index 3 (Cylinder 4) left out; each position is
		// where its axis line meets the fitted top cleat plane.
		for (int i=0; i<8; i++) {
			if (i != 3) {
				Point3 p = rlaCleatsTop.intersection(dowelLines.get(i));
				System.out.printf("%8.3f,%8.3f,%8.3f%n", p.x(), p.y(), p.z());
			}
		}

		System.out.println("Bottom RLA cleat dowel postions");
		// Cylinders 9 to 16 meet the bottom plane, and Cylinders 17 to 24 the fold mirror plane
		// below.
		for (int i=8; i<16; i++) {
			Point3 p = rlaCleatsBottom.intersection(dowelLines.get(i));
			System.out.printf("%8.3f,%8.3f,%8.3f%n", p.x(), p.y(), p.z());
		}

		System.out.println("Fold mirror cleat dowel postions");
		List<Point3> fmCleatPoints = new ArrayList<Point3>(8);
		for (int i=16; i<24; i++) {
			Point3 p = fmCleats.intersection(dowelLines.get(i));
			fmCleatPoints.add(p);
			System.out.printf("%8.3f,%8.3f,%8.3f%n", p.x(), p.y(), p.z());
		}

		Point3 fmCleatCentre = Point3.centroid(fmCleatPoints);
		System.out.println("Fold mirror cleat centre: " + fmCleatCentre);

		path = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141030/";
		fileName = "Fold and FPA cleats.txt";
		faro = Cam2ExportFile.load(path + fileName);

		MeasuredPlane fmBackMeasuredPlane = MeasuredPlane.from(faro.get("Plane 1"));
		Plane3D fmBack = faroToImagerTransform.transform(fmBackMeasuredPlane.plane());
		System.out.println("Back of fold mirror assembly");
		System.out.println(fmBack);

		MeasuredPlane fpaCleatMeasuredPlane = MeasuredPlane.from(faro.get("Plane 2"));
		Plane3D fpaCleat = faroToImagerTransform.transform(fpaCleatMeasuredPlane.plane());
		System.out.println("FPA cleat plane");
		System.out.println(fpaCleat);

		// Determine position of RLA long axis.

		double zCrossBeam = 824.676;

		path = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141030/";
		fileName = "RLA.txt";
		faro = Cam2ExportFile.load(path + fileName);



		// Each entry plus one is the sphere number read, giving Spheres 5, 3, 2, 1, 6, 8, 9, 10;
		// the alignment pairs the lists by position, so this order must match the order of the
		// ideal centres in the CSV file.
		int [] sphereOrder = new int [] {4,2,1,0,5,7,8,9};

		List<Point3> centresActual = new ArrayList<>(sphereOrder.length);

		for (int i = 0; i < sphereOrder.length; i++) {
			MeasuredSphere ms = MeasuredSphere.from(faro.get(String.format("Sphere %d", sphereOrder[i]+1)), 4.0, 0.1);
			Point3 c = ms.sphere().centre();
	        c = faroToImagerTransform.transform(c);
	        centresActual.add(c);
		}

		List<Point3> centresIdeal = new ArrayList<>(8);

		// Read ideal ball centres, skipping the fifth line.
		try (BufferedReader br = Files.newBufferedReader(Paths.get("./testdata/rla2_imager_new.csv"))) {
			// i counts every line, numeric or not, so the skipped line is the fifth of the file,
			// not the fifth data row. A line with fewer than three fields raises an index
			// exception that the inner catch does not handle.
			int i = 0;
			String line;
			while ((line = br.readLine()) != null) {
				if (i != 4) {
					String [] s = line.split(",");
					try {
						double x = Double.parseDouble(s[0]);
						double y = Double.parseDouble(s[1]);
						double z = Double.parseDouble(s[2]);
						Point3 c = Point3.of(x, y, z);
						centresIdeal.add(c);
					} catch (NumberFormatException nfe) {
						// Lines that are not numeric are skipped.
					}
				}
				i++;
			}
		} catch (IOException x) {
			System.out.println(x.getMessage());
			return;
		}


		// A file with too few numeric lines leaves centresIdeal short, and the alignment then gets unequal lists.
		Transform3 transform = GeometricFit.align(centresIdeal, centresActual);
		System.out.println("RLA transform");
		System.out.println(transform.toString("%12.8f"));


		// The ideal frame's Y and Z directions and origin are carried through the fitted transform
		// to give the RLA axes and centre in imager coordinates.
		Vector3 rlaY = transform.transform(Vector3.Y);
		Vector3 rlaZ = transform.transform(Vector3.Z);
		Point3 rlaCentre = transform.transform(Point3.ORIGIN);


		// The centre is moved 1.4 along negative RLA Y before the long axis is built through it
		// along RLA Z.
		rlaCentre = rlaCentre.minus(rlaY.multipliedBy(1.4));
		System.out.println("RLA centre: " + rlaCentre.toString("%7.3f"));

		Line3D rlaLongAxis = Line3D.of(rlaCentre, rlaZ);

		Plane3D crossBeamPlane = Plane3D.of(Point3.of(0.0, 0.0, zCrossBeam), Vector3.Z);

		// The mirror point is where the RLA long axis meets the horizontal plane at z =
		// zCrossBeam.
		Point3 mirrorPoint = crossBeamPlane.intersection(rlaLongAxis);
		System.out.println("Mirror point: " + mirrorPoint.toString("%12.8f"));

		// The front face is the back plane moved 106.100 towards the RLA, on whose side the mirror
		// point lies too; the fit leaves the back plane's normal with either sign, so the normal
		// pointing away from the RLA is taken, and reversed for the front face.
		Vector3 fmNormal = fmBack.distanceTo(rlaCentre) < 0 ? fmBack.normal() : fmBack.normal().negated();
		Plane3D fmFront = Plane3D.of(fmBack.point().minus(fmNormal.multipliedBy(106.100)), fmNormal.negated());
		System.out.println("Front of fold mirror");
		System.out.println(fmFront);

		// Dividing by cos 44° scales the distance of the mirror point from the front face, so a
		// distance of 10.000 gives about 13.902.
		double offset = fmFront.distanceTo(mirrorPoint) / Math.cos(44.0 * Math.PI / 180.0);

		System.out.println(offset);
	}

}
