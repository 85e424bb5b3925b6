/*
 * Loads a Cam2 export and fits spheres 17 to 22, then reports how well their centres agree. It
 * prints first the largest distance between any two centres, then each sphere's offset from the
 * centroid, its radius and its fit error.
 */
package jhg;

import java.util.ArrayList;
import java.util.List;

import jhg.math.FitError;
import jhg.math.Point3;
import jhg.math.Sphere;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

public class EdgeTest20140529
{

  public static void main(final String[] args)
  {
    final String directory = "Z:\\543-S1\\Technical\\AIT\\Tower\\Imager 3\\20140529 - Faro Edge Measurements  calibration sphere at different orientations\\data\\";
    final String fileName = "6mm ball faro edge tooling balls table and calib sphere different orientations.txt";

    final MeasurementSet faro = Cam2ExportFile.load(directory + fileName);

    // The six feature names are fixed, and the pair loop below relies on there being exactly six
    // entries.
    final List<MeasuredSphere> spheres = new ArrayList<MeasuredSphere>(6);
    spheres.add(MeasuredSphere.from(faro.get("Sphere 17")));
    spheres.add(MeasuredSphere.from(faro.get("Sphere 18")));
    spheres.add(MeasuredSphere.from(faro.get("Sphere 19")));
    spheres.add(MeasuredSphere.from(faro.get("Sphere 20")));
    spheres.add(MeasuredSphere.from(faro.get("Sphere 21")));
    spheres.add(MeasuredSphere.from(faro.get("Sphere 22")));

    final List<Point3> centres = new ArrayList<Point3>(6);
    for (final MeasuredSphere ms: spheres)
    {
      centres.add(ms.sphere().centre());
    }

    final Point3 centroid = Point3.centroid(centres);

    double dMax = 0;
    // An outer index of 0–4 with an inner j > i visits each of the 15 unordered pairs once.
    // Starting dMax at 0 works because distances are never negative.
    for (int i = 0; i < 5; i++)
    {
      final Point3 pi = centres.get(i);
      for (int j = i + 1; j < 6; j++)
      {
        final Point3 pj = centres.get(j);
        final double d = pj.minus(pi).length();
        dMax = Math.max(d, dMax);
      }
    }

    System.out.printf("Maximum difference in sphere centres: %.3f\n", dMax);

    for (final MeasuredSphere ms: spheres)
    {
      System.out.println(ms.name());
      final Sphere sphere = ms.sphere();
      // Offsets are taken from the centroid rather than a fixed origin, so they show each centre's
      // scatter directly.
      final Vector3 c = sphere.centre().minus(centroid);
      final double r = sphere.radius();
      final FitError fe = ms.fitError();
      System.out.printf("%s %6.3f %s\n",
                        c.toString("%6.3f"),
                        r,
                        fe.toString("%6.3f"));
    }

  }

}
