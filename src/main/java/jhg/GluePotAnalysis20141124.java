/*
 * Finds where a measured long axis crosses a fixed plane in imager coordinates. Two stored
 * transforms are chained to take measured points into the imager frame, and sphere centres fitted
 * from the "Sphere" features of a Cam2 export are mapped through that chain. Ideal centres come
 * from a CSV file. The two point sets are paired by a matcher and aligned by a rigid fit, and the
 * fitted frame's origin and Z axis define a line that is then intersected with the plane z =
 * 824.676.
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
import jhg.math.Plane3D;
import jhg.math.Point3;
import jhg.math.PointMatcher;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;
import lombok.SneakyThrows;

public class GluePotAnalysis20141124 {

	public static void main(final String[] args) {
		final GluePotAnalysis20141124 gpa = new GluePotAnalysis20141124();
		gpa.process();
	}

	@SneakyThrows
	private void process() {
		Transform3 faroToImagerTransform = null;
		try {
			FileReader rd = new FileReader("./testdata/transform/20141020_114116_FaroToReference.txt");
			final Transform3 faroToReferenceTransform = Transform3DIO.readFrom(rd);
			rd.close();
			rd = new FileReader("./testdata/transform/20141021_100254_ReferenceToImager.txt");
			final Transform3 referenceToImagerTransform = Transform3DIO.readFrom(rd);
			rd.close();

			// Points are taken into the reference frame first and then into the imager frame, so
			// the reference-to-imager transform sits on the left.
			faroToImagerTransform = referenceToImagerTransform.multipliedBy(faroToReferenceTransform);

		} catch (final IOException e) {
			System.out.println(e.getMessage());
			// Returning here stops the null transform from being used in the sphere loop.
			return;
		}

		final String path = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141121 - Faro Edge Measurements/";
		final String fileName = "20141121 - RLA alignment.txt";

		final MeasurementSet faro = Cam2ExportFile.load(path + fileName);

		final List<MeasuredFeature> sphereFeatures = faro.featuresWithPrefix("Sphere");
		final List<Point3> centresActual = new ArrayList<>(sphereFeatures.size());

		for (MeasuredFeature mf : sphereFeatures) {
			final MeasuredSphere ms = MeasuredSphere.from(mf, 4.0, 0.1);
			Point3 centre = ms.sphere().centre();

			centre = faroToImagerTransform.transform(centre);

			centresActual.add(centre);
		}

		final List<Point3> centresIdeal = new ArrayList<>(8);
		try (BufferedReader br = Files.newBufferedReader(Paths.get("./testdata/rla2_imager_new.csv"))) {
			String line;
			int i = 0;
			while ((line = br.readLine()) != null) {
				// The line with index 4 (the fifth line) is skipped whatever it holds, and the
				// counter still goes up for every line read.
				if (i != 4) {
					final String[] s = line.split(",");
					// If we can't parse the data, skip this line.

					try {
						final double x = Double.parseDouble(s[0]);
						final double y = Double.parseDouble(s[1]);
						final double z = Double.parseDouble(s[2]);
						final Point3 c = Point3.of(x, y, z);
						centresIdeal.add(c);
					} catch (final NumberFormatException e) {
						// Simply skip
					}
				}
				i++;
			}
		} catch (final IOException e) {
			System.out.println(e.getMessage());
			return;
		}

		// Pairing comes from the matcher's 0.100 argument, so only the centres it pairs reach the
		// fit below.
		final PointMatcher pm = new PointMatcher(0.100);
		pm.match(centresIdeal, centresActual);

		final Transform3 transform = GeometricFit.align(pm.p(), pm.q());
		System.out.println(transform.toString("%.6f"));
		// Column 2 of the fitted rotation is the direction the local Z axis takes after alignment,
		// and the transformed origin is the fitted centre.
		final Vector3 rlaZ = transform.matrix().column(2);
		final Point3 rlaCentre = transform.transform(Point3.ORIGIN);
		final Line3D rlaLongAxis = Line3D.of(rlaCentre, rlaZ);
		System.out.println(rlaLongAxis.toString("%.6f"));
		final Plane3D crossBarrelPlane = Plane3D.of(Point3.of(0, 0, 824.676), Vector3.Z);
		final Point3 barrelIntersection = crossBarrelPlane.intersection(rlaLongAxis);
		System.out.println(barrelIntersection.toString("%.6f"));
	}
}
