/*
 * Loads the measurement export Mirror.txt from a fixed test-data folder through Cam2ExportFile,
 * fits spheres to the features "Sphere 1" to "Sphere 5", and prints each fitted centre in turn.
 */
package jhg.imager2;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jhg.math.Point3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

public class MirrorDataCheck
{
	public static void main(String[] args)
	{
  	String directory = ".\\testData\\20141218 - Faro measurements of mirror and Caliball\\";
		Path simsRoot = Paths.get(directory).toAbsolutePath().normalize();
		String inputName = simsRoot.resolve("Mirror.txt").toString();
		
		MeasurementSet ms = Cam2ExportFile.load(inputName);
		System.out.println("Centres of mirror tooling balls in new Faro co-ordinate system");
		List<Point3> mtsNew = new ArrayList<Point3>(4);
		for (int i = 0; i < 5; i++)
		{
			// Feature names are 1-based, so loop index 0 looks up "Sphere 1" and index 4 looks up
			// "Sphere 5".
			MeasuredFeature mf = ms.get(String.format("Sphere %d", i + 1));
			MeasuredSphere m = MeasuredSphere.from(mf, 7.5, 0.05);
			Point3 c = m.sphere().centre();
			mtsNew.add(c);
			System.out.println(c);
		}
		System.out.println();
	}
}
