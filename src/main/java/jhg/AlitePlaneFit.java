package jhg;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jhg.math.FitError;
import jhg.math.GeometricFit;
import jhg.math.Plane3D;
import jhg.math.Point3;

public class AlitePlaneFit {

  /*
   * Fit a plane to points read from a comma-separated x,y,z text file.
   */
  public static void main(String[] args) {
    // Read in the set of data points
    String fileName = "U:\\workspace\\DMC3MathLibrary\\testData\\PlaneSurvey.txt";
    List<Point3> points = new ArrayList<>();
    try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
      String line;
      while ((line = br.readLine()) != null) {
        // Each line must hold exactly three comma-separated numbers; any other count stops the
        // program with nothing fitted.
        String[] s = line.split(",");
        if (s.length != 3) {
          System.out.println("Bad format 1");
          return;
        }
        // A token that is not a number throws NumberFormatException, which the IOException handler
        // does not catch.
        double x = Double.parseDouble(s[0]);
        double y = Double.parseDouble(s[1]);
        double z = Double.parseDouble(s[2]);
        Point3 p = Point3.of(x, y, z);
        points.add(p);
      }
    } catch (IOException ex) {
      System.out.println(ex);
      return;
    }
    // Centroid of points
    System.out.println("Centroid of points: " + Point3.centroid(points).toString("%.4f"));
    // Fit a 3D plane to these points
    Plane3D plane = GeometricFit.fitPlane(points);
    // Prints the normal vector of the fitted plane.
    System.out.println("Normal to plane: " + plane.normal());
    FitError errors = GeometricFit.planeFitError(plane, points);
    System.out.println("Fit error: " + errors);
    System.out.println();
    System.out.println("Error in each point");
    for (Point3 p : points) {
      // Output signed error of each point to the plane ...
      System.out.printf("%8.4f%n", plane.distanceTo(p));
    }
    System.out.println();
    System.out.println("X Y Error");
    for (Point3 p : points) {
      // The rows pair each point's x and y with its signed distance to the plane.
      System.out.printf("%.6f, %.6f, %.6f%n", p.x(), p.y(), plane.distanceTo(p));
    }

  }

  /**
   * Same report as main, using nine fixed points so the fitting routine can be checked without an
   * input file.
   */
  public static void main1(String[] args) {
    // Fixed set of points for checking the fit routine
    Point3 p1 = Point3.of(-2.592, 0, 1.569494724808);
    Point3 p2 = Point3.of(-41.112, 0, 1.56607117496758);
    Point3 p3 = Point3.of(35.952, 0, 1.48168701130817);
    Point3 p4 = Point3.of(-40.968, -13.62, 1.54538617136382);
    Point3 p5 = Point3.of(36.288, -13.62, 1.42651713962041);
    Point3 p6 = Point3.of(-41.024, 6.81, 1.56310409843921);
    Point3 p7 = Point3.of(-2.424, 6.81, 1.56374654235988);
    Point3 p8 = Point3.of(-0.808, 13.62, 1.50955301636735);
    Point3 p9 = Point3.of(36.016, 13.62, 1.42367686123428);
    List<Point3> points = new ArrayList<>(9);
    points.add(p1);
    points.add(p2);
    points.add(p3);
    points.add(p4);
    points.add(p5);
    points.add(p6);
    points.add(p7);
    points.add(p8);
    points.add(p9);
    // Centroid of points
    System.out.println("Centroid of points: " + Point3.centroid(points).toString("%.4f"));
    // Fit a 3D plane to these points
    Plane3D plane = GeometricFit.fitPlane(points);
    System.out.println("Normal to plane: " + plane.normal());
    FitError errors = GeometricFit.planeFitError(plane, points);
    System.out.println("Fit error: " + errors);
    System.out.println();
    System.out.println("Error in each point");
    for (Point3 p : points) {
      // Output signed error of each point to the plane ...
      System.out.printf("%8.4f%n", plane.distanceTo(p));
    }
    System.out.println();
    System.out.println("X Y Error");
    for (Point3 p : points) {
      System.out.printf("%.6f, %.6f, %.6f%n", p.x(), p.y(), plane.distanceTo(p));
    }
  }
}
