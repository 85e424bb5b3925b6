/*
 * Loads a Cam2 export of measured features and takes the normal of the "Top of all pads plane"
 * feature as an axis. It then fits each "Cleat Hole" feature as a cylinder along that axis and
 * prints the radii.
 */
package jhg;

import java.util.Collections;
import java.util.List;

import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredCylinder;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredPlane;
import jhg.metrology.MeasurementSet;

public class CylinderTest
{

  public static void main(final String[] args)
  {
    final String directory = "Z:\\543-S1\\Technical\\AIT\\Tower\\Imager 3\\20140528 - Faro Edge Measurements of Bulkhead 3\\";
    final String fileName = "Bulkhead 3 Cleat Hole Positions.txt";
    final MeasurementSet ms = Cam2ExportFile.load(directory + fileName);
    final MeasuredFeature tp = ms.get("Top of all pads plane");
    final MeasuredPlane mp = MeasuredPlane.from(tp);
    final Vector3 zAxis = mp.plane().normal();
    final List<MeasuredFeature> cleats = ms.featuresWithPrefix("Cleat Hole");
    // The sort uses MeasuredFeature's natural ordering, which sets the print order.
    Collections.sort(cleats);
    for (final MeasuredFeature mf : cleats)
    {
      final MeasuredCylinder mc = MeasuredCylinder.from(mf, zAxis);
      System.out.println(mc.cylinder().radius());
    }
  }

}
