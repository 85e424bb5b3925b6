/*
 * Reads two transforms from text files, composes them into one measurement-to-imager transform,
 * then loads a measurement export file, maps the points of two named planes into the imager frame
 * and prints each plane's centroid. Any failure to read a transform or the export ends the process
 * with status -1.
 */
package jhg.imager4;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import jhg.alignment.task.Transform3DIO;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredPlane;
import jhg.metrology.MeasurementSet;

public class Imager4FpaBarrelAperture
{
	public static void main(String[] args)
	{
		Imager4FpaBarrelAperture app = new Imager4FpaBarrelAperture();
		app.run();
	}
	
	private Transform3 faroToReference;
	/**
	 * An IOException prints its message and exits, so run never goes on with this field null.
	 */
	private void loadFaroToReference()
	{
		try
		{
			FileReader rd = new FileReader("./testdata/transform/20151019_142324_FaroToReference.txt");
			faroToReference = Transform3DIO.readFrom(rd);
			rd.close();
		}
		catch(IOException e)
		{
			System.out.println(e.getMessage());
			System.exit(-1);
		}
	}
	
	private Transform3 referenceToImager;
	private void loadReferenceToImager()
	{
		try
		{
			FileReader rd = new FileReader("./testdata/transform/20151109_101856_Imager4_ReferenceToImager.txt");
			referenceToImager = Transform3DIO.readFrom(rd);
			rd.close();
		}
		catch(IOException e)
		{
			System.out.println(e.getMessage());
			System.exit(-1);
		}
	}
	
	private String directory20151117 = "Z:\\543-S1\\Technical\\AIT\\Tower\\Imager 4\\20151117 - faro aperture of barrel\\";

	private void run()
	{
		loadFaroToReference();
		loadReferenceToImager();
		// Both loads must run before this line, since either field stays null until its file is
		// read.
		faroToImager = referenceToImager.multipliedBy(faroToReference);
		
		// load data
		Path path = Paths.get(directory20151117).toAbsolutePath().normalize();
		String inputName = path.resolve("20151117.txt").toString();
		
		MeasurementSet ms = Cam2ExportFile.load(inputName);
		// The load signals failure with null rather than an exception.
		if (ms == null)
		{
			System.out.println("Failed to Faro export");
			System.exit(-1);
		}
		
		MeasuredPlane p1 = MeasuredPlane.from(ms.get("Plane 1"));
		MeasuredPlane p2 = MeasuredPlane.from(ms.get("Plane 2"));
		
		List<Point3> points1 = faroToImager.transform(p1.points());
		List<Point3> points2 = faroToImager.transform(p2.points());

		// These centroids are in the imager frame, because the points were transformed first.
		Point3 c1 = Point3.centroid(points1);
		Point3 c2 = Point3.centroid(points2);
		
		System.out.println(c1);
		System.out.println(c2);
		
		System.out.println("Done");
		
	}
	
	private Transform3 faroToImager;
}
