/*
 * Derives alignment transforms for an imager from exported 3D measurement files and a CMM report,
 * and prints the results to the console. main runs a fixed chain of steps, and a step that returns
 * false stops the chain. Later steps read instance fields set by earlier ones. The mirror balls
 * rotated into the reference frame anchor the tower alignment that sets faroToReference, which the
 * hexapod and barrel steps need. The barrel step sets referenceToImager and faroToImager, which
 * the relay lens, fold mirror, cut-out and shim steps need. The shim step combines the fold mirror
 * plane and cut-out depth with a fitted relay lens line to give a shim change, beam angles and
 * path lengths.
 */
package jhg.imager1;

import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jhg.alignment.task.Transform3DIO;
import jhg.math.Cylinder;
import jhg.math.GeometricFit;
import jhg.math.Line3D;
import jhg.math.Matrix33;
import jhg.math.ObjectiveFunctionND;
import jhg.math.Plane3D;
import jhg.math.Point3;
import jhg.math.PointMatcher;
import jhg.math.Powell;
import jhg.math.Quaternion;
import jhg.math.Sphere;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.CmmCylinder;
import jhg.metrology.CmmExportFile;
import jhg.metrology.CmmFeature;
import jhg.metrology.CmmSphere;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredPlane;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;
import jhg.pi.HexapodPosition;

public class Imager1Metrology
{
  /**
   * Fit tolerance passed, together with a nominal radius, to every MeasuredSphere.from and
   * MeasuredPlane.from call that takes one; its effect is decided by those classes.
   */
  private static final double tolerance = 0.05;
  /**
   * Nominal ball radius used when fitting the tower and mirror tooling balls; each fixture's balls
   * are fitted with their own radius from the three constants here.
   */
  private static final double towerToolingBallRadius = 7.5;
  private static final double hexapodToolingBallRadius = 5.5;
  private static final double rlaToolingBallRadius = 4.0;
  
  /**
   * Maps measured coordinates into the reference frame. Set by towerToolingBallPositions; every
   * later step that reads measurement files depends on it.
   */
  private Transform3 faroToReference;
  /**
   * A pure z rotation by the barrel angle with zero translation, set by barrelRotation20150130.
   */
  private Transform3 referenceToImager;
  /**
   * The product of referenceToImager and faroToReference, set alongside them. Later steps use it
   * to carry raw measured points straight into imager coordinates.
   */
  private Transform3 faroToImager;
  /**
   * Set and printed by generateSplitPrismHexapodTransforms; nothing else here reads it.
   */
  private Transform3 splitPrismHexapodToReference;
  /**
   * Inverse of the relay lens hexapod frame after the imager rotation has been applied to it;
   * saved to a file and used by the shim step.
   */
  private Transform3 relayLensImagerToHexapod;
  /**
   * Fold mirror face in imager coordinates, already offset along its normal by
   * loadFoldMirrorPlane.
   */
  private Plane3D foldMirrorPlane;
  /**
   * Mean imager z of the two cut-out planes; foldMirrorShim uses it as the ideal depth.
   */
  private double zAcrossBarrel;
  
  /**
   * Fits a straight line near three points by minimising, with Powell's method, the sum of squared
   * distances from the line to each point. Only point0 and point2 fix where the line is
   * parameterised; point1 only enters through the objective.
   */
  private static class AxisObjective implements ObjectiveFunctionND
  {
    private Point3 point0;
    private Point3 point1;
    private Point3 point2;

    public AxisObjective(
        final Point3 point0,
        final Point3 point1,
        final Point3 point2)
    {
      this.point0 = point0;
      this.point1 = point1;
      this.point2 = point2;
    }
    
    /**
     * All four offsets start at zero, so the search begins on the line through point0 and point2.
     */
    public double[] startPoint()
    {
      return new double[4];
    }
    
    @Override
    public double value(final double[] x)
    {
      Line3D line = line(x);
      double distance0 = line.distanceTo(point0);
      double distance1 = line.distanceTo(point1);
      double distance2 = line.distanceTo(point2);
      // For example, distances 0.1, 0.2 and 0 give 0.01 + 0.04 + 0 = 0.05.
      return distance0 * distance0 + distance1 * distance1 + distance2 * distance2;
    }
    
    public Line3D line(final double[] x)
    {
      // The line passes through the planes x = point0.x() and x = point2.x();
      // the parameters offset its y and z in each plane.
      double y0 = point0.y() + x[0];
      double z0 = point0.z() + x[1];
      double y2 = point2.y() + x[2];
      double z2 = point2.z() + x[3];
      Point3 p = Point3.of(point0.x(), y0, z0);
      Point3 q = Point3.of(point2.x(), y2, z2);
      return Line3D.of(p, q);
    }
    
    /**
     * Builds the objective, minimises it from the zero start and turns the best offsets back into
     * a line. The quality of the result depends on how well Powell converges.
     */
    public static Line3D bestLine(
        final Point3 point0,
        final Point3 point1,
        final Point3 point2)
    {
      AxisObjective ao = new AxisObjective(point0, point1, point2);
      Powell powell = new Powell(ao);
      return ao.line(powell.minimise(ao.startPoint()));
    }
  }
  
  /**
   * Mirror ball centres in reference coordinates, in the order of mtsNames. Filled by load20130930
   * and used as the target list when towerToolingBallPositions aligns the tower measurement's four
   * mirror balls.
   */
  private List<Point3> mtsRotatedToReference = new ArrayList<Point3>(4);
  
  /**
   * The order of the calls matters because each step reads fields set by earlier steps. Steps that
   * print a failure message stop the run there.
   */
  public static void main(final String[] args)
  {
    Imager1Metrology i1m = new Imager1Metrology();
    
    if (i1m.load20130930() == false)
    {
      System.out.println("load20130930 failed");
      return;
    }
    
    if (i1m.towerToolingBallPositions() == false)
    {
      System.out.println("towerToolingBallPositions failed");
      return;
    }
    
    if (i1m.generateSplitPrismHexapodTransforms() == false)
    {
      System.out.println("generateSplitPrismHexapodTransforms failed");
      return;
    }
    
    if (i1m.barrelRotation20150123() == false)
    {
      System.out.println("barrelRotation20150123 failed");
      return;
    }
    
    if (i1m.barrelRotation20150130() == false)
    {
      System.out.println("barrelRotation20150130 failed");
      return;
    }
    
    if (i1m.generateRelayLensHexapodTransforms() == false)
    {
      System.out.println("generateRelayLensHexapodTransforms failed");
      return;
    }
    
    if (i1m.loadFoldMirrorPlane() == false)
    {
      System.out.println("loadFoldMirrorPlane failed");
      return;
    }
    
    if (i1m.loadFPACutOut() == false)
    {
      System.out.println("loadFPACutOut failed");
      return;
    }
    
    if (i1m.foldMirrorShim() == false)
    {
      System.out.println("foldMirrorShim failed");
      return;
    }
    
    if (i1m.foldMirrorHeight() == false)
    {
      System.out.println("foldMirrorHeight failed");
      return;
    }
  }

  /**
   * Builds the reference axes. z is the mirror plane normal, turned so its y is not positive. y is
   * the axis of the rotation between the ball sets measured at two mirror positions. x and y are
   * then made orthogonal to z. The rows of the resulting matrix form a rotation with zero
   * translation, which is applied to the mirror balls of the main measurement.
   */
  private boolean load20130930()
  {
    String directory20130930 = ".\\testData\\";
    String faroExport20130930 = "Tower+Mirror 30-09-2013 - mirror positions modified.txt";
    
    Path path = Paths.get(directory20130930).toAbsolutePath().normalize();
    String inputName = path.resolve(faroExport20130930).toString();
    MeasurementSet ms = Cam2ExportFile.load(inputName);
    
    MeasuredFeature mirror = ms.get("Mirror");
    if (mirror == null)
    {
      System.out.println("Mirror feature not found");
      return false;
    }
    MeasuredPlane mirrorPlane = MeasuredPlane.from(mirror, Imager1Metrology.tolerance);
    Vector3 zAxis = mirrorPlane.plane().normal();
    
    System.out.println(String.format("Flat mirror normal: %s", zAxis.toString("%.6f")));
    System.out.println();
    // A fitted normal has no fixed sign; this makes the choice repeatable.
    if (zAxis.y() > 0.0)
    {
      zAxis = zAxis.negated();
    }
        
    String[] mtsNames = new String[] {"MTS6", "MTS7", "MTS10", "MTS11"};
    String[] mtsNames0 = new String[] {"MTS6 - 0", "MTS7 - 0", "MTS10 - 0", "MTS11 - 0"};
    String[] mtsNames1 = new String[] {"MTS6 - 25", "MTS7 - 25", "MTS10 - 25", "MTS11 - 25",};
    
    List<Point3> mts20130930 = new ArrayList<Point3>(4);
    List<Point3> mts0 = new ArrayList<Point3>(4);
    List<Point3> mts1 = new ArrayList<Point3>(4);
    
    // Each index needs all three features. A missing one stops the step with false before any axis
    // is built.
    for (int i = 0; i < mtsNames.length; i++)
    {
      MeasuredFeature mf = ms.get(mtsNames[i]);
      if (mf == null)
      {
        System.out.printf("Mirror tooling ball %s not found%n", mtsNames[i]);
        return false;
      }
      Point3 c = MeasuredSphere.from(mf, Imager1Metrology.towerToolingBallRadius, Imager1Metrology.tolerance).sphere().centre();
      mts20130930.add(c);
      
      mf = ms.get(mtsNames0[i]);
      if (mf == null)
      {
        System.out.printf("Mirror tooling ball %s not found%n", mtsNames0[i]);
        return false;
      }
      c = MeasuredSphere.from(mf, Imager1Metrology.towerToolingBallRadius, Imager1Metrology.tolerance).sphere().centre();
      mts0.add(c);

      mf = ms.get(mtsNames1[i]);
      if (mf == null)
      {
        System.out.printf("Mirror tooling ball %s not found%n", mtsNames1[i]);
        return false;
      }
      c = MeasuredSphere.from(mf, Imager1Metrology.towerToolingBallRadius, Imager1Metrology.tolerance).sphere().centre();
      mts1.add(c);
    }
    
    // The vector part of a unit quaternion is the rotation axis scaled by sin(θ/2), so normalising
    // it leaves the axis direction. If the two ball sets did not rotate, this part is zero and
    // gives no direction.
    Matrix33 r = GeometricFit.align(mts0, mts1).matrix();
    Quaternion q = Quaternion.ofRotationMatrix(r);
    Vector3 yAxis = Vector3.of(q.x(), q.y(), q.z()).normalised();
    // The fitted axis need not be exactly perpendicular to z, so two cross products make the set
    // orthonormal. For example, y = (0, 1, 0.2) and z = (0, 0, 1) give x = (1, 0, 0) and then y =
    // (0, 1, 0), so the component along z is dropped.
    Vector3 xAxis = yAxis.cross(zAxis).normalised();
    yAxis = zAxis.cross(xAxis);
    
    System.out.println(String.format("X axis: %s", xAxis.toString("%.6f")));
    System.out.println(String.format("Y axis: %s", yAxis.toString("%.6f")));
    System.out.println(String.format("Z axis: %s", zAxis.toString("%.6f")));
    System.out.println();
    // With the axes as rows, the matrix sends each axis to a unit basis vector. The printed check
    // should therefore show the three identity rows.
    Matrix33 rotation = Matrix33.ofRows(xAxis, yAxis, zAxis);
    
    System.out.println("Check on matrix which rotates mirror axes to reference co-ordinate system (should be identity)");
    System.out.println(rotation.multipliedBy(xAxis));
    System.out.println(rotation.multipliedBy(yAxis));
    System.out.println(rotation.multipliedBy(zAxis));
    System.out.println();
    
    Transform3 transform = Transform3.of(rotation, Vector3.ZERO);

    // The field is replaced rather than appended to, so calling the step again does not mix old
    // and new balls.
    mtsRotatedToReference = new ArrayList<Point3>(4);
    for (Point3 p : mts20130930)
    {
      mtsRotatedToReference.add(p.transformedBy(transform));
    }
    
    System.out.println("Mirror tooling balls roated to reference coordinates");
    for (Point3 p : mtsRotatedToReference)
    {
      System.out.println(p.toString("%.6f"));
    }
    System.out.println();
    
    return true;
  }
  
  /**
   * Fits spheres 1–17 as tower balls and 18–21 as mirror balls. Aligning the mirror balls onto the
   * reference mirror balls rotates everything into the reference frame. A shift then puts the
   * caliball centre at the origin. Finally faroToReference is fitted from the raw tower balls to
   * the shifted ones, so it holds both the alignment and the shift.
   */
  private boolean towerToolingBallPositions()
  {
    Path path = Paths.get("./testdata/20150119 - Faro tower measurements").toAbsolutePath().normalize();
    String inputName = path.resolve("Tower2015-01-19.txt").toString();
    
    MeasurementSet ms = Cam2ExportFile.load(inputName);
    if (ms == null)
    {
      return false;
    }
    
    System.out.println("Tower tooling ball positions 20141211 in reference coordinate system");
    
    List<Point3> towerBalls = new ArrayList<Point3>(17);
    for (int i = 0; i < 17; i++)
    {
      Point3 c =
          MeasuredSphere.from(
              ms.get(String.format("Sphere %d", i + 1)),
              Imager1Metrology.towerToolingBallRadius,
              Imager1Metrology.tolerance)
                .sphere()
                .centre();
      towerBalls.add(c);
      System.out.printf("%d\t%s%n", i + 1, c.toString("%.3f"));
    }
    System.out.println();
    
    List<Point3> mirrorBalls = new ArrayList<Point3>(4);
    // i from 17 to 20 reads features "Sphere 18" to "Sphere 21".
    for (int i = 17; i < 21; i++)
    {
      Point3 c =
          MeasuredSphere.from(
              ms.get(String.format("Sphere %d", i + 1)),
              Imager1Metrology.towerToolingBallRadius,
              Imager1Metrology.tolerance)
                .sphere()
                .centre();
      mirrorBalls.add(c);
      System.out.printf("%d\t%s%n", i + 1, c.toString("%.3f"));
    }
    System.out.println();
    
    // Used here to carry the measured mirror balls onto their reference positions; the same
    // transform then moves all measured balls.
    Transform3 transform = GeometricFit.align(mirrorBalls, mtsRotatedToReference);
    List<Point3> towerBalls2 = transform.transform(towerBalls);
    List<Point3> mirrorBalls2 = transform.transform(mirrorBalls);
    transform.transform(towerBalls);
    for (int i = 0; i < 17; i++)
    {
      System.out.printf("%d\t%s%n", i + 1, towerBalls2.get(i).toString("%.3f"));
    }
    System.out.println();
    for (int i = 0; i < 4; i++)
    {
      System.out.printf("%d\t%s%n", i, mirrorBalls2.get(i).toString("%.3f"));
    }
    System.out.println();
    
    path = Paths.get("./testdata/20150120 - Caliball measurements").toAbsolutePath().normalize();
    inputName = path.resolve("caliball.txt").toString();
    MeasurementSet ms2 = Cam2ExportFile.load(inputName);

    // The caliball spheres use the one-argument fit, without a nominal radius or tolerance.
    MeasuredSphere caliball1 = MeasuredSphere.from(ms2.get("Sphere 1"));
    MeasuredSphere caliball2 = MeasuredSphere.from(ms2.get("Sphere 2"));
    Point3 centre1 = caliball1.sphere().centre();
    Point3 centre2 = caliball2.sphere().centre();
    // The midpoint of the two centres. For example, (0, 0, 0) and (10, 2, 4) give (5, 1, 2).
    Point3 caliballCentre =
        Point3.of(0.5 * (centre1.x() + centre2.x()), 0.5 * (centre1.y() + centre2.y()), 0.5 * (centre1.z() + centre2.z()));
    // The midpoint comes from raw coordinates, so it is moved by the same alignment to sit in the
    // frame of towerBalls2.
    caliballCentre = caliballCentre.transformedBy(transform);
    
    System.out.println("Caliball centre: " + caliballCentre.toString("%.3f"));
    System.out.println();
    List<Point3> towerBalls3 = new ArrayList<Point3>(17);
    List<Point3> mirrorBalls3 = new ArrayList<Point3>(4);
    for (int i = 0; i < 17; i++)
    {
      // Subtracting the vector from the origin to the caliball centre moves that centre to the
      // origin. For example, a ball at (105, 3, 2) with centre (5, 1, 2) becomes (100, 2, 0).
      Point3 c = towerBalls2.get(i).minus(caliballCentre.minus(Point3.ORIGIN));
      towerBalls3.add(c);
      System.out.printf("%d\t%s%n", i + 1, c.toString("%.3f"));
    }
    System.out.println();
    
    for (int i = 0; i < 4; i++)
    {
      Point3 c = mirrorBalls2.get(i).minus(caliballCentre.minus(Point3.ORIGIN));
      mirrorBalls3.add(c);
      System.out.printf("%d\t%s%n", i, c.toString("%.3f"));
    }
    System.out.println();
    
    // One fit from raw to final tower positions replaces composing the alignment with the shift.
    faroToReference = GeometricFit.align(towerBalls, towerBalls3);
    
    System.out.println("faroToReference");
    System.out.println(this.faroToReference.toString("%.6f"));
    
    return true;
  }
  
  /**
   * Derives the split prism hexapod frame from six files and stores it. This step always returns
   * true.
   */
  private boolean generateSplitPrismHexapodTransforms()
  {
    System.out.println("splitPrismHexapodToReference");
    splitPrismHexapodToReference = hexapodTransform(
        "./testdata/20150121 - Faro measurement of hexapod and SPA",
        new String[] {"HexapodU-15.txt", "HexapodU15.txt",
                      "HexapodV-15.txt", "HexapodHome.txt",
                      "HexapodW-30.txt", "HexapodW30.txt"});
    System.out.println(splitPrismHexapodToReference.toString("%.6f"));
    return true;
  }
  
  /**
   * Expects six file names as three pairs, for the U, V and W moves. The rigid motion within each
   * pair gives one rotation axis. The midPoint of each pair of axes is taken, and the three
   * results are averaged to give the frame origin. The centres go through faroToReference, so that
   * field must already be set.
   */
  private Transform3 hexapodTransform(String directory, String[] faroExport)
  {
    Path path = Paths.get(directory).toAbsolutePath().normalize();
    String[] file = new String[6];
    for (int i = 0; i < 6; i++)
    {
      file[i] = path.resolve(faroExport[i]).toString();
    }
    
    Transform3 tu = transform(file[0], file[1]);
    Transform3 tv = transform(file[2], file[3]);
    Transform3 tw = transform(file[4], file[5]);
    
    Line3D rau = tu.rotationAxis();
    Line3D rav = tv.rotationAxis();
    Line3D raw = tw.rotationAxis();
    Point3 puv = rau.midPoint(rav);
    Point3 pvw = rav.midPoint(raw);
    Point3 pwu = raw.midPoint(rau);

    List<Point3> pList = new ArrayList<Point3>(3);
    pList.add(puv);
    pList.add(pvw);
    pList.add(pwu);
    Point3 p = Point3.centroid(pList);
    
    Vector3 hu = rau.direction();
    Vector3 hv = rav.direction();
    Vector3 hw = raw.direction();
    
    // The hexapod frame takes its axes from the U, V and W rotation axes and its
    // origin from the centroid of their pairwise mid points.
    Matrix33 rotation = Matrix33.ofColumns(hu, hv, hw).toRotation();
    // The origin point, taken as a vector from the origin, becomes the translation of the returned
    // transform.
    Vector3 translation = p.minus(Point3.ORIGIN);

    return Transform3.of(rotation, translation);
  }
  
  /**
   * Fits Sphere 1 to Sphere 6 in both files with the hexapod ball radius and moves their centres
   * into reference coordinates. It then fits the rigid motion between the two poses. The six
   * centres keep the same order in both lists.
   */
  private Transform3 transform(String path1, String path2)
  {
    MeasurementSet hexapod1 = Cam2ExportFile.load(path1);
    MeasurementSet hexapod2 = Cam2ExportFile.load(path2);
    
    List<Point3> centres1 = new ArrayList<Point3>(6);
    List<Point3> centres2 = new ArrayList<Point3>(6);
    
    for (int i = 1; i <= 6; i++)
    {
      String name = String.format("Sphere %d", i);
      MeasuredSphere s1 =  MeasuredSphere.from(hexapod1.get(name), Imager1Metrology.hexapodToolingBallRadius, Imager1Metrology.tolerance);
      MeasuredSphere s2 =  MeasuredSphere.from(hexapod2.get(name), Imager1Metrology.hexapodToolingBallRadius, Imager1Metrology.tolerance);
      centres1.add(faroToReference.transform(s1.sphere().centre()));
      centres2.add(faroToReference.transform(s2.sphere().centre()));
    }
    
    return GeometricFit.align(centres1, centres2);
  }
  
  /**
   * The suffix and extension sit inside quotes in the pattern, so they are copied literally. A
   * suffix "FaroToReference" gives a name of the form yyyyMMdd_HHmmss_FaroToReference.txt. A
   * suffix that holds a single quote would end the literal early.
   */
  private String outputFileName(final String suffix)
  {
    String format = "yyyyMMdd_HHmmss_'" + suffix + ".txt'";
    SimpleDateFormat df = new SimpleDateFormat(format);
    Calendar now = Calendar.getInstance();
    return df.format(now.getTime());
  }
  
  /**
   * Writes a start marker, a timestamp line, the transform and an end marker, with CRLF line ends,
   * under ./testdata relative to the working directory. Any exception is printed, not rethrown.
   * Two saves within the same second reuse the same name.
   */
  private void saveFaroToReferenceFile()
  {
    String outputFileName = outputFileName("FaroToReference");
    
    try
    {
      /*
       * Write this data to a transform file. This file is an output from this program.
       */
      Path path = Paths.get("./testdata/").toAbsolutePath().normalize();
      String fullName = path.resolve(outputFileName).toString();
      FileWriter fw = new FileWriter(fullName);
      fw.write("! == " + outputFileName + " start \r\n");
      Date now = Calendar.getInstance().getTime();
      DateFormat df = DateFormat.getDateTimeInstance();
      fw.write("! Transform Faro to reference produced at " + df.format(now) + "\r\n");
      Transform3DIO.writeTo(faroToReference, fw);
      fw.write("! == " + outputFileName + " end \r\n");
      fw.close();
    }
    catch (Exception e)
    {
      System.out.println("Failed to save transform file: " + e.getMessage());
    }
  }
  
  /**
   * Same layout as the other save methods, but for referenceToImager.
   */
  private void saveReferenceToImagerFile()
  {
    String outputFileName = outputFileName("ReferenceToImager");
    
    try
    {
      /*
       * Write this data to a transform file. This file is an output from this program.
       */
      Path path = Paths.get("./testdata/").toAbsolutePath().normalize();
      String fullName = path.resolve(outputFileName).toString();
      FileWriter fw = new FileWriter(fullName);
      fw.write("! == " + outputFileName + " start \r\n");
      Date now = Calendar.getInstance().getTime();
      DateFormat df = DateFormat.getDateTimeInstance();
      fw.write("! Transform reference to imager produced at " + df.format(now) + "\r\n");
      Transform3DIO.writeTo(referenceToImager, fw);
      fw.write("! == " + outputFileName + " end \r\n");
      fw.close();
    }
    catch (Exception e)
    {
      System.out.println("Failed to save transform file: " + e.getMessage());
    }
  }
  
  /**
   * Same layout as the other save methods, but for relayLensImagerToHexapod.
   * generateRelayLensHexapodTransforms calls it.
   */
  private void saveRelayLensImagerToHexapodFile()
  {
    String outputFileName = outputFileName("ImagerToHexapod");
    
    try
    {
      /*
       * Write this data to a transform file. This file is an output from this program.
       */
      Path path = Paths.get("./testdata/").toAbsolutePath().normalize();
      String fullName = path.resolve(outputFileName).toString();
      FileWriter fw = new FileWriter(fullName);
      fw.write("! == " + outputFileName + " start \r\n");
      Date now = Calendar.getInstance().getTime();
      DateFormat df = DateFormat.getDateTimeInstance();
      fw.write("! Transform imager to hexapod produced at " + df.format(now) + "\r\n");
      Transform3DIO.writeTo(relayLensImagerToHexapod, fw);
      fw.write("! == " + outputFileName + " end \r\n");
      fw.close();
    }
    catch (Exception e)
    {
      System.out.println("Failed to save transform file: " + e.getMessage());
    }
  }
  
  
  /**
   * Only prints the normal of the cleat plane in reference coordinates; no field is set. The
   * method returns false only when the file fails to load.
   */
  private boolean barrelRotation20150123()
  {
    Path path = Paths.get("./testdata/20150123 - Faro measurement of split prism").toAbsolutePath().normalize();
    String inputName = path.resolve("Barrel.txt").toString();
    MeasurementSet ms = Cam2ExportFile.load(inputName);
    if (ms == null)
    {
      return false;
    }
    
    final MeasuredPlane mp = MeasuredPlane.from(ms.get("Plane 1"));
    Vector3 normal = mp.plane().normal().transformedBy(faroToReference);
    System.out.println("RLA cleat normal 20150123");
    System.out.println(normal.toString("%.6f"));
    return true;
  }
  
  /**
   * Fits both cleat planes and prints each fit error and normal. It then fits one plane through
   * the points of both. The barrel angle is measured from +y toward +x. For example, a normal of
   * (0.01, 1, 0) gives atan2(0.01, 1) ≈ 0.01 rad ≈ 0.573°. That angle becomes the z rotation in
   * referenceToImager.
   */
  private boolean barrelRotation20150130()
  {
    Path path = Paths.get("./testdata/20150130 - ALL faro measurements/RLA").toAbsolutePath().normalize();
    String inputName = path.resolve("RLA and barrel cleats.txt").toString();
    MeasurementSet ms = Cam2ExportFile.load(inputName);
    if (ms == null)
    {
      return false;
    }
    
    MeasuredPlane mp1 = MeasuredPlane.from(ms.get("Plane 1"));
    System.out.println(mp1.fitError());
    Vector3 normal1 = mp1.plane().normal().transformedBy(faroToReference);
    System.out.println("RLA cleat normal 20150130");
    System.out.println(normal1.toString("%.6f"));
    
    MeasuredPlane mp2 = MeasuredPlane.from(ms.get("Plane 2"));
    Vector3 normal2 = mp2.plane().normal().transformedBy(faroToReference);
    System.out.println(mp2.fitError());
    System.out.println("RLA cleat normal 20150130");
    System.out.println(normal2.toString("%.6f"));
    
    // 33 is only an initial capacity; the list grows if the planes hold more points.
    List<Point3> allPoints = new ArrayList<Point3>(33);
    allPoints.addAll(mp1.points());
    allPoints.addAll(mp2.points());
    Plane3D plane = GeometricFit.fitPlane(allPoints);
    Vector3 normal = plane.normal().transformedBy(faroToReference);
    // The fit leaves the normal's sign arbitrary; it is turned to lie near +y, as the barrel
    // rotation below expects.
    if (normal.y() < 0.0)
    {
      normal = normal.negated();
    }
    
    System.out.println("RLA cleat normal 20150130");
    System.out.println(normal.toString("%.6f"));

    double imagerRotation = Math.atan2(normal.x(), normal.y());

    System.out.printf("Barrel rotation: %.5f degrees%n", imagerRotation * 180.0 / Math.PI);
    
    this.referenceToImager = Transform3.of(Matrix33.zRotation(imagerRotation), Vector3.ZERO);
    // This must follow the line above, because faroToImager is built from the new
    // referenceToImager.
    this.faroToImager = this.referenceToImager.multipliedBy(this.faroToReference);
    
    Vector3 normalCheck = normal.transformedBy(this.referenceToImager);
    System.out.println(normalCheck.toString("%.6f"));

    return true;
  }
  
  /**
   * Applies the same hexapod procedure to another file set. The result is multiplied by
   * referenceToImager and inverted, so this step must run after the barrel rotation has set that
   * field.
   */
  private boolean generateRelayLensHexapodTransforms()
  {
    System.out.println("relayLensHexapodToReference");
    Transform3 relayLensHexapodToReference =  
        hexapodTransform(
            "./testdata/20150130 - ALL faro measurements/Hexapod",
            new String[] {"u-15.txt", "u15.txt",
                          "v-15.txt", "home.txt",
                          "w-30.txt", "w30.txt"});
    this.relayLensImagerToHexapod = referenceToImager.multipliedBy(relayLensHexapodToReference).inverse();
    System.out.println(this.relayLensImagerToHexapod.toString("%.6f"));
    saveRelayLensImagerToHexapodFile();
    return true;
  }
  
  /**
   * Needs faroToImager to be set. It stores the mirror face in imager coordinates for the shim
   * step.
   */
  private boolean loadFoldMirrorPlane()
  {
    Path path = Paths.get("./testdata/20150130 - ALL faro measurements/fold mirror").toAbsolutePath().normalize();
    String inputName = path.resolve("fold mirror.txt").toString();
    MeasurementSet ms = Cam2ExportFile.load(inputName);
    if (ms == null)
    {
      return false;
    }
    
    final MeasuredPlane mp = MeasuredPlane.from(ms.get("Plane 1"));
    System.out.println();
    System.out.print("Fold mirror plane fit error: "); System.out.println(mp.fitError().toString("%.4f"));
    
    // The fit leaves the normal's sign arbitrary. The face lies 106.1 from the back plane on the side
    // of the relay lens, whose beam it turns across the barrel to the focus point at imager y 524
    // (foldMirrorShim), so the normal is turned to a positive imager y, and the plane point is moved
    // 106.1 along it before the plane is moved into imager coordinates.
    Vector3 normal = mp.plane().normal().normalised();
    if (normal.transformedBy(this.faroToImager).y() < 0.0)
    {
      normal = normal.negated();
    }
    Point3 p = mp.plane().point().plus(normal.multipliedBy(106.1));
    this.foldMirrorPlane = Plane3D.of(p, normal).transformedBy(this.faroToImager);
    System.out.println(this.foldMirrorPlane.toString("%.6f"));
    return true;
  }
  
  /**
   * Moves the raw points of both cut-out planes into imager coordinates and averages their z
   * values per plane. For example, z1 = 10.2 and z2 = 10.6 give 10.4. A plane with no points would
   * give NaN.
   */
  private boolean loadFPACutOut()
  {
    Path path = Paths.get("./testdata/20150130 - ALL faro measurements/FPA cutouts").toAbsolutePath().normalize();
    String inputName = path.resolve("fpa cutouts.txt").toString();
    MeasurementSet ms = Cam2ExportFile.load(inputName);
    if (ms == null)
    {
      return false;
    }
    
    MeasuredPlane mp1 = MeasuredPlane.from(ms.get("Plane 1"));
    MeasuredPlane mp2 = MeasuredPlane.from(ms.get("Plane 2"));
    
    double z1 = 0.0;
    for (Point3 p : mp1.points())
    {
      Point3 q = p.transformedBy(this.faroToImager);
      z1 += q.z();
    }
    z1 = z1 / mp1.points().size();
    
    double z2 = 0.0;
    for (Point3 p : mp2.points())
    {
      Point3 q = p.transformedBy(this.faroToImager);
      z2 += q.z();
    }
    z2 = z2 / mp2.points().size();
    
    System.out.println();
    System.out.printf("FPA cut out: %.3f %.3f%n", z1, z2);
    this.zAcrossBarrel = 0.5 * (z1 + z2);
    System.out.printf("Z across barrel: %.3f%n", this.zAcrossBarrel);
    return true;
  }
    
  /**
   * Returns the first feature with the given name, or null if there is none.
   */
  public static CmmFeature getNamedFeature(
      final String name,
      final List<CmmFeature> features)
  {
    // A linear scan with String.equals, so case and spaces must match exactly.
    for (CmmFeature f : features)
    {
      if (f.name().equals(name))
      {
        return f;
      }
    }
    return null;
  }

  /**
   * The hexapod pose combined with relayLensImagerToHexapod is only printed. The CMM report sets
   * up a nominal relay lens frame from four cylinders, and nine balls are expressed in that frame.
   * The measured balls, in imager coordinates, are then matched to them. The matched frame's
   * origin and z axis give the lens line. Where that line meets the fold mirror, compared with the
   * cut-out depth, gives the shim change, the shim angles and the path length change.
   */
  private boolean foldMirrorShim()
  {
    HexapodPosition hp =
        HexapodPosition.of(31.035, -0.6, -1.524, 0.020, -1.604, -0.361);

    Transform3 ht = hp.asTransform();
    Transform3 t2 = ht.multipliedBy(this.relayLensImagerToHexapod);
    System.out.println();
    System.out.println("relayLensImagerToHexapod");
    System.out.println(this.relayLensImagerToHexapod);
    System.out.println("Hexapod transform");
    System.out.println(ht);
    System.out.println("t2");
    System.out.println(t2);
    
    String path = "./testdata/RLA/report FM03.txt";
    List<CmmFeature> features = CmmExportFile.loadFeatures(1, path);
    
    CmmCylinder cy1 = (CmmCylinder)getNamedFeature("CY1", features);
    CmmCylinder cy2 = (CmmCylinder)getNamedFeature("CY2", features);
    CmmCylinder cy3 = (CmmCylinder)getNamedFeature("CY3", features);
    CmmCylinder cy5 = (CmmCylinder)getNamedFeature("CY4", features);
    Cylinder cylinder1 = cy1.asCylinder();
    Cylinder cylinder2 = cy2.asCylinder();
    Cylinder cylinder3 = cy3.asCylinder();
    Cylinder cylinder4 = cy5.asCylinder();
    
    // Create rotation into RLA coordinate system.
    
    CmmSphere sp1 = (CmmSphere)getNamedFeature("SP1", features);
    CmmSphere sp2 = (CmmSphere)getNamedFeature("SP2", features);
    CmmSphere sp3 = (CmmSphere)getNamedFeature("SP3", features);
    CmmSphere sp4 = (CmmSphere)getNamedFeature("SP4", features);
    CmmSphere sp5 = (CmmSphere)getNamedFeature("SP5", features);
    CmmSphere sp6 = (CmmSphere)getNamedFeature("SP6", features);
    CmmSphere sp7 = (CmmSphere)getNamedFeature("SP7", features);
    CmmSphere sp8 = (CmmSphere)getNamedFeature("SP8", features);
    CmmSphere sp9 = (CmmSphere)getNamedFeature("SP9", features);
    
    List<Sphere> spheres = new ArrayList<Sphere>(9);
    spheres.add(sp1.asSphere());
    spheres.add(sp2.asSphere());
    spheres.add(sp3.asSphere());
    spheres.add(sp4.asSphere());
    spheres.add(sp5.asSphere());
    spheres.add(sp6.asSphere());
    spheres.add(sp7.asSphere());
    spheres.add(sp8.asSphere());
    spheres.add(sp9.asSphere());
    
    // The long axis is the best line through the first three cylinder points; cylinder 4 sets the
    // y direction.
    Line3D longAxis = AxisObjective.bestLine(cylinder1.point(), cylinder2.point(), cylinder3.point());
    Point3 q = longAxis.closestPoint(cylinder4.point());
    Vector3 t = Point3.ORIGIN.minus(q); // Amount to translate cylinder centre to origin
    
    Vector3 zDirection = longAxis.direction();
    // q is the closest point on the axis, so this y is perpendicular to z.
    Vector3 yDirection = cylinder4.point().minus(q).normalised();
    // With y perpendicular to z, x = y × z completes a right-handed orthonormal set.
    Vector3 xDirection = yDirection.cross(zDirection);
    Matrix33 r = Matrix33.ofRotationRows(xDirection, yDirection, zDirection);
    // If the rotation is applied before the translation, q maps to r·q + r·(−q) = 0, so the axis
    // point nearest cylinder 4 becomes the origin.
    Transform3 transform = Transform3.of(r, r.multipliedBy(t));
    
    List<Sphere> ts = new ArrayList<Sphere>(spheres.size());
    List<Point3> rlaBalls = new ArrayList<Point3>(ts.size());
    for (Sphere s : spheres)
    {
      Sphere s1 = s.transformedBy(transform);
      ts.add(s1);
      rlaBalls.add(s1.centre());
    }
    Path path2 = Paths.get("./testdata/20150212 - Faro measurements of RLA").toAbsolutePath().normalize();
    String inputName = path2.resolve("RLA.txt").toString();
    MeasurementSet ms = Cam2ExportFile.load(inputName);
    if (ms == null)
    {
      return false;
    }
    
    // Spheres are read in the order 6 to 10, then 1 to 5.
    List<Point3> centresActual = new ArrayList<Point3>(9);
    for (int i = 0; i < 10; i++)
    {
      // (i + 5) % 10 + 1 gives 6 for i = 0, 10 for i = 4, 1 for i = 5 and 5 for i = 9.
      int j = 1 + (i + 5) % 10;
      String name = String.format("Sphere %d", j);
      MeasuredSphere s1 =  MeasuredSphere.from(ms.get(name), Imager1Metrology.rlaToolingBallRadius, Imager1Metrology.tolerance);
      Point3 c = this.faroToImager.transform(s1.sphere().centre());
      centresActual.add(c);
    }
    
    PointMatcher pm = new PointMatcher(1.0);

    // Nine nominal balls are matched against ten measured centres, so the two lists differ in
    // length.
    Transform3 t3 = pm.match(rlaBalls, centresActual);
    System.out.println("pm.match(rlaBalls, centresActual)");
    System.out.println(t3);
    // The translation is the image of the lens frame origin. The third matrix column is the image
    // of (0, 0, 1), which is the long axis direction in imager coordinates.
    Point3 rlaPoint = Point3.of(t3.translation().x(), t3.translation().y(), t3.translation().z());
    Vector3 rlaDirection = Vector3.of(t3.matrix().m02(), t3.matrix().m12(), t3.matrix().m22());

    Line3D rlaLine = Line3D.of(rlaPoint, rlaDirection);
    Point3 foldMirrorHit = this.foldMirrorPlane.intersection(rlaLine);
    System.out.println("Fold mirror hit point");
    System.out.println(foldMirrorHit.toString("%.4f"));
    Point3 ideaFpaPoint = Point3.of(0.0, 524.451, this.zAcrossBarrel);
    Point3 focusPoint = Point3.of(1.734, 523.968, 832.893);
    
    // Positive when the hit point lies below the ideal depth in imager z.
    double zError = ideaFpaPoint.z() - foldMirrorHit.z();
    Vector3 foldMirrorNormal = this.foldMirrorPlane.normal();
    double tanFoldMirrorAngle = foldMirrorNormal.z() / foldMirrorNormal.y();
    double tanRlaAngle = rlaDirection.y() / rlaDirection.z();
    // For example, zError = 0.5, tanFoldMirrorAngle = 1.0 and tanRlaAngle = 0.02 give a shift of
    // 0.5 × 1.02 = 0.51.
    double foldYMirrorShift = zError * (tanFoldMirrorAngle + tanRlaAngle);
    System.out.printf("Shim reduction: %.4f%n", foldYMirrorShift);
    
    // The mirror is moved in imager y only and keeps its normal; the new hit is found on the same
    // lens line.
    Plane3D foldMirrorPlane2 = Plane3D.of(foldMirrorHit.plus(0.0, foldYMirrorShift, 0.0), this.foldMirrorPlane.normal());
    Point3 foldMirrorHit2 = foldMirrorPlane2.intersection(rlaLine);
    System.out.println("New fold mirror hit point");
    System.out.println(foldMirrorHit2.toString("%.4f"));
    
    Vector3 across = focusPoint.minus(foldMirrorHit2);
    System.out.println("Vector of beam across barrel: " + across.toString("%.6f"));
    double degrees = 57.29577951308232;
    // 57.2957… converts radians to degrees. For example, across = (1, 500, 10) gives hAngle ≈
    // 0.1146° and vAngle = 0.5 × 1.1458° ≈ 0.5729°. A zero y component makes the ratio infinite,
    // so the angle becomes ±90°.
    double hAngle = Math.atan(across.x() / across.y()) * degrees;
    double vAngle = 0.5 * Math.atan(across.z() / across.y()) * degrees;
    System.out.printf("Horizontal shim angle: %.6f degrees%n", hAngle);
    System.out.printf("Vertical shim angle:: %.6f degrees%n", vAngle);
    
    // Path1 uses the original hit and the fixed focus point; Path2 uses the shifted hit and the
    // ideal point. The printed delta is Path2 − Path1.
    double pathLength = foldMirrorHit.minus(rlaPoint).length() + focusPoint.minus(foldMirrorHit).length();
    double pathLength2 = foldMirrorHit2.minus(rlaPoint).length() + ideaFpaPoint.minus(foldMirrorHit2).length();
    
    System.out.println("Change in beam path due to shim change");
    System.out.println("RLA to measured focus point with 11mm shim");
    System.out.printf("Path1: %.3f%n", pathLength);
    System.out.println("RLA to ideal focus point with modified shim");
    System.out.printf("Path2: %.3f%n", pathLength2);
    System.out.printf("delta: %.3f%n", pathLength2 - pathLength);
    
    return true;
  }
  
  /**
   * Fits the two top planes and prints each plane's reference point in imager coordinates. It
   * stores nothing and returns false only when the file fails to load.
   */
  private boolean foldMirrorHeight()
  {
    Path path = Paths.get("./testdata/20150216 - Faro fold mirror top").toAbsolutePath().normalize();
    String inputName = path.resolve("fold mirror top.txt").toString();
    MeasurementSet ms = Cam2ExportFile.load(inputName);
    if (ms == null)
    {
      return false;
    }
    
    final MeasuredPlane fmp1 = MeasuredPlane.from(ms.get("Plane 1"));
    final MeasuredPlane fmp2 = MeasuredPlane.from(ms.get("Plane 2"));
    
    Point3 foldHeight1 = fmp1.plane().point().transformedBy(this.faroToImager);
    Point3 foldHeight2 = fmp2.plane().point().transformedBy(this.faroToImager);
    
    System.out.println();
    System.out.println(foldHeight1.toString("%.3f"));
    System.out.println(foldHeight2.toString("%.3f"));
    
    return true;
  }
}
