/*
 * Loads one export of measured features, fits a 7.5 mm sphere to each feature named Sphere 1 to
 * Sphere 9, and prints each fitted centre to three decimals.
 */
package jhg;

import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

public class ToolingBallCentres {

	public static void main(String[] args) {
		double radius = 7.5;
		double tolerance = 0.1;
		
		String path = "./testData/export/20140804/20140805 - Tower balls.txt";
		MeasurementSet ms = Cam2ExportFile.load(path);
		
		for (int i = 1; i <= 9; i++) {
			String name = String.format("Sphere %d", i);
			MeasuredFeature mf = ms.get(name);
			// A missing feature or a fit that returns null is skipped, so fewer than nine lines
			// may print.
			if (mf != null) {
				MeasuredSphere s = MeasuredSphere.from(mf, 7.5, 0.1);
				if (s != null) {
					System.out.printf("%s\t%s%n", name, s.sphere().centre().toString("%.3f"));
				}
			}
		}
	}
}
