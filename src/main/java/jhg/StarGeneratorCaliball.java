/*
 * Loads a measurement export, builds a sphere from the entry named "Sphere 1", and chains two
 * stored transforms to map the sphere centre into imager coordinates, printed to three decimals.
 * Any read error prints its message and ends the run without output.
 */
package jhg;

import java.io.FileReader;
import java.io.IOException;

import jhg.alignment.task.Transform3DIO;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

public class StarGeneratorCaliball {

  public static void main(String[] args) {
    String path = "Z:/543-S1/Technical/AIT/Tower/Imager 3/20141103 - Star generator caliball/Star generator caliball 2014-11-03.txt";
    MeasurementSet faro = Cam2ExportFile.load(path);
    MeasuredSphere caliball = MeasuredSphere.from(faro.get("Sphere 1"));

    Point3 centre = caliball.sphere().centre();

    Transform3 faroToImagerTransform = null;

    try {
      FileReader rd;

      rd = new FileReader("./testdata/transform/20141020_114116_FaroToReference.txt");
      Transform3 faroToReferenceTransform = Transform3DIO.readFrom(rd);
      rd.close();

      rd = new FileReader("./testdata/transform/20141021_100254_ReferenceToImager.txt");
      Transform3 referenceToImagerTransform = Transform3DIO.readFrom(rd);
      rd.close();

      // Applied right to left: faroToReference first, then referenceToImager, giving faro
      // coordinates to imager coordinates.
      faroToImagerTransform = referenceToImagerTransform.multipliedBy(faroToReferenceTransform);
    } catch (IOException e) {
      System.out.println(e.getMessage());
      return;
    }

    System.out.println(faroToImagerTransform.transform(centre).toString("%.3f"));
  }

}
