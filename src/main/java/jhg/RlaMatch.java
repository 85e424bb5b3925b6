package jhg;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jhg.math.Point3;
import jhg.math.PointMatcher;
import jhg.math.Transform3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

/*
 * Match measured RLA positions to ideal.
 * 
 */
public class RlaMatch {
	public static void main(String[] args) {
		List<Point3> centresIdeal = new ArrayList<>(8);
		
		// These are the centres of the balls in the RLA frame; the fifth line is skipped.
		try (BufferedReader br = Files.newBufferedReader(Paths.get("./testdata/rla2_imager_new.csv"))) {
			String line;
			int i = 0;
			while ((line = br.readLine()) != null) {
				// Index 4 counts every line read, including ones that fail to parse, so this
				// always drops the fifth line of the file.
				if (i != 4) {
					String[] s = line.split(",");
					try {
						double x = Double.parseDouble(s[0]);
						double y = Double.parseDouble(s[1]);
						double z = Double.parseDouble(s[2]);
						Point3 c = Point3.of(x, y, z);
						centresIdeal.add(c);
					}
					catch (NumberFormatException ex) {}
				}
				
				++i;
			}
		}
		catch (IOException ex) {
			System.out.println(ex.getMessage());
			return;
		}
		
		String path = "./testdata/20141030/RLA.txt";
		List<Point3> centresActual = new ArrayList<>(8);
		
		MeasurementSet faro = Cam2ExportFile.load(path);
		// Every feature in the file is taken as a sphere, in file order.
		for (MeasuredFeature mf : faro) {
			Point3 p = MeasuredSphere.from(mf).sphere().centre();
			centresActual.add(p);
		}
		
		// Work out transform to map ideal points to actual points.
		PointMatcher pm = new PointMatcher(0.5);
		
		Transform3 t = pm.match(centresIdeal, centresActual);
		List<Point3> ip = pm.p(); // ideal points
		List<Point3> ap = pm.q(); // actual points
		
		// Should be a list of zeros if everything is consistent.
		for (int i = 0; i < pm.matches(); ++i) {
			// Distance in the actual frame between each mapped ideal point and its matched actual
			// point.
			double d = t.transform(ip.get(i)).minus(ap.get(i)).length();
			System.out.println(d);
		}
	}
}
