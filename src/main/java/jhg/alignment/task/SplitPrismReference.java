/*
 * Builds eight 6 mm-radius tooling-ball centres for the split-prism standard and adds them, with a
 * source label and dates set to the current time, to the inherited ball list. A constant picks one
 * data set. Case 0 places nominal centres on a rectangular grid. Cases 1 and 4 take measured
 * centres and re-express them in a frame built from measured axes and an origin. main builds the
 * selected set and writes it out through the inherited save.
 */
package jhg.alignment.task;

import java.util.Calendar;

import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.Vector3;
import jhg.metrology.ToolingBall;

/**
 * Holds the reference data from the split-prism standard
 */
public class SplitPrismReference extends ToolingBallReference
{
  /**
   * Writes the data set chosen in the constructor to a relative path, resolved against the working
   * directory.
   */
  public static void main(String[] args)
  {
    SplitPrismReference spr = new SplitPrismReference();
    spr.save("./testData/sp4.txt");
  }

  public SplitPrismReference()
  {
    // Only the case that matches this constant runs; a value with no case falls to default and the
    // constructor throws.
    final int splitPrismInstance = 4;
    switch (splitPrismInstance)
    {
      default:
        throw new IllegalStateException("SplitPrismReference constructor");
      case 0:
      {
        ToolingBall[] spheres =
        {
          ToolingBall.of("Sphere 1", 6, -265.0, 220.0, -174.0),
          ToolingBall.of("Sphere 2", 6, -265.0, 100.0, -174.0),
          ToolingBall.of("Sphere 3", 6, -265.0, -100.0, -174.0),
          ToolingBall.of("Sphere 4", 6, -265.0, -220.0, -174.0),
          ToolingBall.of("Sphere 5", 6, 265.0, -220.0, -174.0),
          ToolingBall.of("Sphere 6", 6, 265.0, -100.0, -174.0),
          ToolingBall.of("Sphere 7", 6, 265.0, 100.0, -174.0),
          ToolingBall.of("Sphere 8", 6, 265.0, 220.0, -174.0)
        };
        for (int i = 0; i < spheres.length; ++i)
          balls.add(spheres[i]);
        // The label names no source file; both dates get the construction time.
        originalFileName = "[FakeSplitPrismGenerator]";
        Calendar calendar = Calendar.getInstance();
        dateRead = dateModified = calendar.getTime();
        break;
      }
      case 1:
      {
        ToolingBall[] standardPrismBalls =
        {
          ToolingBall.of("Sphere 1", 6, -0.0,         0,           -0.0     ),
          ToolingBall.of("Sphere 2", 6, -0.011824,    -120.020884,  0.024366),
          ToolingBall.of("Sphere 3", 6, -0.005426,    -319.969094,  0.034878),
          ToolingBall.of("Sphere 4", 6, -0.0,         -439.990992,  0.099768),
          ToolingBall.of("Sphere 5", 6,  530.871182,  -439.923255,  0.005724),
          ToolingBall.of("Sphere 6", 6,  530.691163,  -319.914535,  0.022521),
          ToolingBall.of("Sphere 7", 6,  530.376119,  -119.948327,  0.019061),
          ToolingBall.of("Sphere 8", 6,  530.184602,   0.067381,    0.111841)
        };
        Vector3 originalYAxis = Vector3.of( -0.0006516107, 0.9999997295, -0.0003412378);
        Vector3 originalZAxis = Vector3.of( -0.0011834576, 0.0003404665,  0.9999992418);
        Point3  originalOrigin = Point3.of(265.282862, -220.21616, 173.503371);

        // Build an orthonormal frame from the measured axes and express the ball centres in it
        Vector3 xAxis = originalYAxis.cross(originalZAxis).normalised();
        // The new x is perpendicular to both measured axes; crossing z with it re-squares y,
        // because the measured y and z are not exactly perpendicular.
        Vector3 yAxis = originalZAxis.cross(xAxis).normalised();
        // x and y are unit length and perpendicular, so their cross product is already unit
        // length; it points along the measured z, which the frame therefore keeps exactly.
        Vector3 zAxis = xAxis.cross(yAxis);
        // With the axes as rows, multiplying a world vector gives its components along xAxis,
        // yAxis and zAxis.
        Matrix33 rotation = Matrix33.ofRows(xAxis, yAxis, zAxis);
        for (int i = 0; i < standardPrismBalls.length; ++i)
        {
          ToolingBall tb = standardPrismBalls[i];
          String name = tb.name();
          double radius = tb.radius();
          Point3 centre = tb.centre();
          Vector3 rotated = rotation.multipliedBy(centre.minus(originalOrigin));
          // Negating x and y is a half turn about z; z keeps its sign.
          centre = Point3.of(-rotated.x(), -rotated.y(), rotated.z());

          balls.add(ToolingBall.of(name, radius, centre));
        }

        originalFileName = "Split prism for first imager";
        Calendar calendar = Calendar.getInstance();
        dateRead = dateModified = calendar.getTime();
        break;
      }
      // This is the active set: the same steps as case 1, applied to a different measurement whose
      // axes and origin are given to four decimals.
      case 4:
      {
        ToolingBall[] standardPrismBalls =
        {
          ToolingBall.of("Sphere 1", 6, -0.0,       0,       -0.0    ),
          ToolingBall.of("Sphere 2", 6, 0.005,     -120.0199, -0.0685),
          ToolingBall.of("Sphere 3", 6, -0.012,   -320.0249, -0.0213),
          ToolingBall.of("Sphere 4", 6, -0.0,      -440.0677, 0.0304),
          ToolingBall.of("Sphere 5", 6, 529.0463, -439.6465, -0.0164),
          ToolingBall.of("Sphere 6", 6, 528.9106, -319.6342, -0.0548),
          ToolingBall.of("Sphere 7", 6, 528.6464, -119.6541, 0.0024),
          ToolingBall.of("Sphere 8", 6, 528.4673,  0.3647,  0.0095)
        };
        Vector3 originalYAxis = Vector3.of(-0.0011, 1.0000, -0.0002);
        Vector3 originalZAxis = Vector3.of(0.0007, 0.0002, 1.0000);
        Point3  originalOrigin = Point3.of(264.5209, -219.9045, 173.7738);
        Vector3 xAxis = originalYAxis.cross(originalZAxis).normalised();
        Vector3 yAxis = originalZAxis.cross(xAxis).normalised();
        Vector3 zAxis = xAxis.cross(yAxis);
        Matrix33 rotation = Matrix33.ofRows(xAxis, yAxis, zAxis);
        for (int i = 0; i < standardPrismBalls.length; ++i)
        {
          ToolingBall tb = standardPrismBalls[i];
          String name = tb.name();
          double radius = tb.radius();
          Point3 centre = tb.centre();
          Vector3 rotated = rotation.multipliedBy(centre.minus(originalOrigin));
          // Worked for Sphere 1: (0, 0, 0) minus originalOrigin is (−264.52, 219.90, −173.77). The
          // rotation here is close to identity, so the centre lands near (264.52, −219.90,
          // −173.77).
          centre = Point3.of(-rotated.x(), -rotated.y(), rotated.z());

          balls.add(ToolingBall.of(name, radius, centre));
        }
        originalFileName = "Split prism for first imager";
        Calendar calendar = Calendar.getInstance();
        dateRead = dateModified = calendar.getTime();
        break;
      }
    }
  }
}
