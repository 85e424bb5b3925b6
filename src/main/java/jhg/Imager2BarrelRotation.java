/*
 * Reads a 3D transform from a text file and loads a measurement export. It then prints the points
 * of the export's "Plane 1" feature, mapped into the reference frame by that transform, each to
 * three decimals. An I/O error from either step is printed and ends the run.
 */
package jhg;

import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import jhg.alignment.task.Transform3DIO;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredPlane;
import jhg.metrology.MeasurementSet;

public class Imager2BarrelRotation {

	/* Prints the measured barrel plane points of Imager 2 in the reference frame */
	
	public static void main(String[] args) {
		
		Transform3 faroToReference = null;
	
		try {
			FileReader rd = new FileReader("./testdata/20141211 - Fisba measurements of tower/Imager2_FaroToReference.txt");
			faroToReference = Transform3DIO.readFrom(rd);        	
			rd.close();

			MeasurementSet ms = Cam2ExportFile.load("Z:/543-S1/Technical/Design/Transfer/Barrel.txt");
			
			MeasuredPlane plane = MeasuredPlane.from(ms.get("Plane 1"));
			// The whole list is transformed in one call, and the printed order follows
			// plane.points().
			List<Point3> points = faroToReference.transform(plane.points());
			for(Point3 p : points) {
				System.out.println(p.toString("%.3f"));
			}
			return;
			 
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}
}
