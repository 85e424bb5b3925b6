/*
 * Estimates the rigid transform between imager and hexapod coordinates from Cam2 exports of six
 * spheres and a plane on the hexapod plate, measured at two settings for each of three axes. Each
 * run joins two stored transforms into one tracker-to-imager transform. It then fits a rigid
 * transform between the sphere centres of each pair of files and takes that transform's rotation
 * axis. The three axes give the origin, as the centroid of their pairwise midpoints, and the
 * orientation, from their directions. The inverse, imager to hexapod, is printed and written as
 * text; main runs only the 20141110 variant.
 */
package jhg;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jhg.alignment.task.Transform3DIO;
import jhg.math.GeometricFit;
import jhg.math.Line3D;
import jhg.math.Matrix33;
import jhg.math.Plane3D;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredPlane;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

public class HexapodFaroPosition
{
   /**
    * The arguments are ignored; input and output paths are fixed relative to the working
    * directory.
    */
   public static void main(String [] args)
   {
      System.out.println("----Faro20141110----");
      main_Faro20141110();
   }

   public static void main_Faro20141110()
   {
      // Starts as null but is only used after both reads succeed, because any IOException returns
      // early.
      Transform3 faroToImagerTransform = null;

      try
      {
         FileReader rd = new FileReader("./testdata/transform/20140805_164553_FaroToReference.txt");
         Transform3 faroToReferenceTransform = Transform3DIO.readFrom(rd);
         rd.close();

         rd = new FileReader("./testdata/transform/20141109_162657_ReferenceToImager.txt");
         Transform3 referenceToImagerTransform = Transform3DIO.readFrom(rd);
         rd.close();

         // transform coordinates from Faro -> Reference -> Imager
         faroToImagerTransform = referenceToImagerTransform.multipliedBy(faroToReferenceTransform);
      }
      catch (IOException e)
      {
         System.out.println(e.getMessage());
         return;
      }

      String path = "./testdata/Faro20141003/";

      // Each call returns the rigid motion between one pair of files, so its rotation axis is the
      // axis the plate turned about between those two measurements.
      Transform3 tu = transform(faroToImagerTransform, path + "Hexapod2X-15.txt", path + "Hexapod2X15.txt");
      Transform3 tv = transform(faroToImagerTransform, path + "Hexapod2Y-15.txt", path + "Hexapod2Y15.txt");
      Transform3 tw = transform(faroToImagerTransform, path + "Hexapod2W-30.txt", path + "Hexapod2W30.txt");

      Line3D rau = tu.rotationAxis();
      Line3D rav = tv.rotationAxis();
      Line3D raw = tw.rotationAxis();

      // Measured axes rarely meet at one point, so each pair gives its own midpoint, and the three
      // midpoints are averaged into a single origin estimate.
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

      // The axis directions become the columns, so each hexapod axis maps to its measured
      // direction in imager space; they need not be exactly orthonormal, hence toRotation.
      Matrix33 r = Matrix33.ofColumns(hu, hv, hw);

      Matrix33 rotation = r.toRotation();

      // The vector from the imager origin to p makes the hexapod origin map to p under
      // hexapodToImager.
      Vector3 translation = p.minus(Point3.ORIGIN);

      Transform3 hexapodToImager = Transform3.of(rotation, translation);

      // Only this inverse is written to file; hexapodToImager is printed for inspection.
      Transform3 imagerToHexapod = hexapodToImager.inverse();

      System.out.println("hexapodToImager");
      System.out.println(hexapodToImager.matrix());
      System.out.println(hexapodToImager.translation());
      System.out.println();

      System.out.println("imagerToHexapod");
      System.out.println(imagerToHexapod.matrix());
      System.out.println(imagerToHexapod.translation());

      // Write output file
      if (! writeOutputFile(imagerToHexapod, "20141110_imager3_RLA_imagerToHexapod.txt"))
         System.out.println("Failed to create output file");
   }

   /**
    * Same pipeline as main_Faro20141110 but with a different reference-to-imager file and output
    * name; nothing in this class calls it, and args is unused.
    */
   public static void main_Faro20140805(String[] args)
   {
      Transform3 faroToImagerTransform = null;
      try
      {
         FileReader rd = new FileReader("./testdata/transform/20140805_164553_FaroToReference.txt");
         Transform3 faroToReferenceTransform = Transform3DIO.readFrom(rd);
         rd.close();

         rd = new FileReader("./testdata/transform/20141021_100254_ReferenceToImager.txt");
         Transform3 referenceToImagerTransform = Transform3DIO.readFrom(rd);
         rd.close();

         // transform coordinates from Faro -> Reference -> Imager
         faroToImagerTransform = referenceToImagerTransform.multipliedBy(faroToReferenceTransform);
      }
      catch (IOException e)
      {
         System.out.println(e.getMessage());
         return;
      }

      String path = "./testdata/Faro20141003/";

      Transform3 tu = transform(faroToImagerTransform, path + "Hexapod2X-15.txt", path + "Hexapod2X15.txt");
      Transform3 tv = transform(faroToImagerTransform, path + "Hexapod2Y-15.txt", path + "Hexapod2Y15.txt");
      Transform3 tw = transform(faroToImagerTransform, path + "Hexapod2W-30.txt", path + "Hexapod2W30.txt");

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

      Matrix33 r = Matrix33.ofColumns(hu, hv, hw);

      Matrix33 rotation = r.toRotation();

      Vector3 translation = p.minus(Point3.ORIGIN);

      Transform3 hexapodToImager = Transform3.of(rotation, translation);

      Transform3 imagerToHexapod = hexapodToImager.inverse();

      System.out.println("hexapodToImager");
      System.out.println(hexapodToImager.matrix());
      System.out.println(hexapodToImager.translation());
      System.out.println();

      System.out.println("imagerToHexapod");
      System.out.println(imagerToHexapod.matrix());
      System.out.println(imagerToHexapod.translation());

      // Write output file
      if (! writeOutputFile(imagerToHexapod, "20141003_imager3_RLA_imagerToHexapod.txt"))
         System.out.println("Failed to create output file");
   }

   /**
    * The file goes under ./testdata/transform/ and has two header lines starting with "!", then
    * one line per row. Each row holds three rotation entries, each followed by ", ", and then that
    * row's translation, which makes a 3x4 matrix. For example, row 0 is rotation[0][0],
    * rotation[0][1], rotation[0][2], translation[0]. Returns false on any IOException, and
    * try-with-resources closes the writer either way.
    */
   private static boolean writeOutputFile(Transform3 imagerToHexapod, String fileName)
   {
      try (FileWriter fw = new FileWriter("./testdata/transform/" + fileName);)
      {
         fw.append(String.format("! %s%n", fileName));
         fw.append(String.format("! Transform from imager to hexapod co-ordinates%n"));

         double[][] rotation = imagerToHexapod.matrix().elements();
         double[] translation = imagerToHexapod.translation().elements();
         for (int i=0; i<3; i++)
         {
            for (int j=0; j<3; j++)
               fw.append(String.format("%12.8f, ", rotation[i][j]));
            fw.append(String.format("%15.8f", translation[i]));
            fw.append(String.format("%n"));
         }
      }
      catch (IOException e)
      {
         return false;
      }

      return true;
   }

   /**
    * Uses an older reference-to-imager file and the Faro20140904 inputs. It also prints a centre
    * found from plate-surface planes, for comparison only; that point plays no part in the written
    * transform.
    */
   public static void main_Faro20140904(String[] args)
   {
      Transform3 faroToImagerTransform = null;
      try
      {
         FileReader rd = new FileReader("./testdata/transform/20140805_164553_FaroToReference.txt");
         Transform3 faroToReferenceTransform = Transform3DIO.readFrom(rd);
         rd.close();

         rd = new FileReader("./testdata/transform/20140725_075622_ReferenceToImager.txt");
         Transform3 referenceToImagerTransform = Transform3DIO.readFrom(rd);
         rd.close();

         // transform coordinates from cam2 -> Reference -> Imager
         faroToImagerTransform = referenceToImagerTransform.multipliedBy(faroToReferenceTransform);
      }
      catch (IOException e)
      {
         System.out.println(e.getMessage());
         return;
      }

      String path = "./testdata/Faro20140904/";

      Transform3 tu = transform(faroToImagerTransform, path + "HexapodX-15.txt", path + "HexapodX15.txt");
      Transform3 tv = transform(faroToImagerTransform, path + "HexapodY-15.txt", path + "HexapodY15.txt");
      Transform3 tw = transform(faroToImagerTransform, path + "HexapodW-30.txt", path + "HexapodW30.txt");

      System.out.println("Centre from measurements of hexapod plate surface");
      // Only the X and Y pairs carry enough plane tilt for this; their intersection lines are
      // combined through midPoint into p1.
      Line3D lineX = line(faroToImagerTransform, path + "HexapodX-15.txt", path + "HexapodX15.txt");
      Line3D lineY = line(faroToImagerTransform, path + "HexapodY-15.txt", path + "HexapodY15.txt");
      Point3 p1 = lineX.midPoint(lineY);
      System.out.println(p1);

      System.out.println("Centre from axes of rotation");
      Line3D rau = tu.rotationAxis();
      Line3D rav = tv.rotationAxis();
      Line3D raw = tw.rotationAxis();

      Point3 puv = rau.midPoint(rav);
      Point3 pvw = rav.midPoint(raw);
      Point3 pwu = raw.midPoint(rau);

      // These three points show how far apart the axes pass, which indicates the quality of the
      // measurement.
      System.out.println(puv);
      System.out.println(pvw);
      System.out.println(pwu);

      List<Point3> pList = new ArrayList<Point3>(3);
      pList.add(puv);
      pList.add(pvw);
      pList.add(pwu);

      Point3 p = Point3.centroid(pList);
      System.out.println();

      Vector3 hu = rau.direction();
      Vector3 hv = rav.direction();
      Vector3 hw = raw.direction();

      Matrix33 r = Matrix33.ofColumns(hu, hv, hw);

      Matrix33 rotation = r.toRotation();

      Vector3 translation = p.minus(Point3.ORIGIN);

      Transform3 hexapodToImager = Transform3.of(rotation, translation);

      Transform3 imagerToHexapod = hexapodToImager.inverse();

      System.out.println("hexapodToImager");
      System.out.println(hexapodToImager.matrix());
      System.out.println(hexapodToImager.translation());
      System.out.println();

      System.out.println("imagerToHexapod");
      System.out.println(imagerToHexapod.matrix());
      System.out.println(imagerToHexapod.translation());

      // Now write output file
      if (! writeOutputFile(imagerToHexapod, "20140904_imager3_RLA_imagerToHexapod.txt"))
         System.out.println("Failed to create output file");
   }

   /**
    * Sphere i in path1 and sphere i in path2 sit at the same index in centres1 and centres2. That
    * pairing by index is what lets align fit a single rigid motion between the two sets.
    */
   private static Transform3 transform(Transform3 faroToImagerTransform, String path1, String path2)
   {
      MeasurementSet hexapod1 = Cam2ExportFile.load(path1);

      MeasurementSet hexapod2 = Cam2ExportFile.load(path2);

      List<Point3> centres1 = new ArrayList<Point3>(8);
      List<Point3> centres2 = new ArrayList<Point3>(8);
      // Exactly six spheres, named "Sphere 1" to "Sphere 6", are read from each file; the list
      // capacity of 8 is only an allocation hint.
      for (int i = 1; i <= 6; i++)
      {
         String name = String.format("Sphere %d", i);

         // The fixed arguments 5.5 and 0.05 are passed unchanged to MeasuredSphere.from for every
         // sphere in both files.
         MeasuredSphere s1 = MeasuredSphere.from(hexapod1.get(name), 5.5, 0.05);
         MeasuredSphere s2 = MeasuredSphere.from(hexapod2.get(name), 5.5, 0.05);

         // Transform the sphere centres from faro to imager coordinates
         centres1.add(faroToImagerTransform.transform(s1.sphere().centre()));
         centres2.add(faroToImagerTransform.transform(s2.sphere().centre()));
      }

      // The result is the rigid transform fitted between the two centre lists, already in imager
      // coordinates.
      return GeometricFit.align(centres1, centres2);
   }

   // Measure the line of intersection of two planes
   private static Line3D line(Transform3 faroToImagerTransform, String path1, String path2)
   {
      // Each file must hold a feature named "Plane 1": the plate surface at one of the two
      // settings.
      MeasurementSet hexapod1 = Cam2ExportFile.load(path1);
      MeasurementSet hexapod2 = Cam2ExportFile.load(path2);

      // Both planes are moved into imager coordinates before intersecting, so the returned line is
      // also in imager coordinates.
      Plane3D plane1 = faroToImagerTransform.transform(MeasuredPlane.from(hexapod1.get("Plane 1")).plane());
      Plane3D plane2 = faroToImagerTransform.transform(MeasuredPlane.from(hexapod2.get("Plane 1")).plane());

      // The tilted plate surfaces cross along the line the plate turned about between the two
      // measurements.
      return plane1.intersection(plane2);
   }
}
