/*
 * Computes a hexapod position from a Faro measurement of nine tooling balls. Three transforms are
 * read first: Faro to reference and reference to imager, composed into Faro to imager, then imager
 * to hexapod. Ideal ball centres from a CSV and measured centres are both brought into the hexapod
 * frame and matched. Residual distances are printed as a check, and the inverse of the matching
 * transform is reported as X, Y, Z, U, V and W.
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
import jhg.math.Point3;
import jhg.math.PointMatcher;
import jhg.math.Transform3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;
import jhg.pi.HexapodPosition;

/*
 * Calculate hexapod position from RLA measurement.
 * 
 */
public class RlaHexapodPosition {
	public static void main(String[] args) {
		Transform3 faroToImagerTransform = null;
		Transform3 imagerToHexapod = null;

		try {
			FileReader rd = new FileReader("./testdata/transform/20141017_FaroToReference.txt");
			Transform3 faroToReferenceTransform = Transform3DIO.readFrom(rd);
			rd.close();

			rd = new FileReader("./testdata/transform/20141109_162657_ReferenceToImager.txt");
			Transform3 referenceToImagerTransform = Transform3DIO.readFrom(rd);
			rd.close();

			faroToImagerTransform = referenceToImagerTransform.multipliedBy(faroToReferenceTransform);
			
			rd = new FileReader("./testData/transform/20141110_imager3_RLA_imagerToHexapod.txt");
			imagerToHexapod = Transform3DIO.readFrom(rd);
			rd.close();
		}
		catch (IOException ex) {
			System.out.println(ex.getMessage());
			return;
		}

		List<Point3> centresIdeal = new ArrayList<>(8);
		
		// These are the centres of the balls in the RLA frame.
		try (BufferedReader br = Files.newBufferedReader(Paths.get("./testdata/rla2_imager_new.csv"))) {
			String line;
			int i = 0;
			while ((line = br.readLine()) != null) {
				// Lines whose first three fields do not parse as numbers are skipped, but i still
				// advances, so the printed index is the 0-based line number.
				String[] s = line.split(",");
				try {
					double x = Double.parseDouble(s[0]);
					double y = Double.parseDouble(s[1]);
					double z = Double.parseDouble(s[2]);
					Point3 c = imagerToHexapod.transform(Point3.of(x, y, z));
					centresIdeal.add(c);
					System.out.printf("%d\t%s%n", i, c.toString("%.3f"));
				}
				catch (NumberFormatException ex) {}
				
				++i;
			}
		}
		catch (IOException ex) {
			System.out.println(ex.getMessage());
			return;
		}
		
		List<Point3> centresActual = new ArrayList<>(9);
		
		MeasurementSet ms = Cam2ExportFile.load("./testdata/Faro20141003/RLA tooling balls.txt");
		
		for (int i = 1; i <= 9; ++i) {
			String name = String.format("Sphere %d", i);
			MeasuredSphere s = MeasuredSphere.from(ms.get(name), 4.0, 0.05);
			Point3 c = faroToImagerTransform.transform(s.sphere().centre());
			centresActual.add(imagerToHexapod.transform(c));
			// The printed point is the imager-frame centre, before the hexapod transform is
			// applied.
			System.out.printf("%d\t%s%n", i, c.toString("%.3f"));
		}
		
		// Work out transform to map actual points to ideal points.
		PointMatcher pm = new PointMatcher(0.5);
		
		// Maps measured centres onto ideal ones; p holds the matched measured points and q the
		// matched ideal points, paired by index.
		Transform3 transform = pm.match(centresActual, centresIdeal);

		// Should be a list of zeros if everything is consistent.
		for (int i = 0; i < pm.matches(); ++i) {
			Point3 ci = pm.q().get(i);
			Point3 ca = transform.transform(pm.p().get(i));
			double d = ci.minus(ca).length();
			System.out.println(d);
		}
		
		// The inverse, taking ideal to measured, is what gets converted to the six hexapod
		// coordinates.
		HexapodPosition hp = HexapodPosition.of(transform.inverse());
		
		System.out.println("X:\t" + hp.x());
		System.out.println("Y:\t" + hp.y());
		System.out.println("Z:\t" + hp.z());
		System.out.println("U:\t" + hp.u());
		System.out.println("V:\t" + hp.v());
		System.out.println("W:\t" + hp.w());
	}
}
