/*
 * Builds a reference co-ordinate system from Faro measurements of a mirror, its tooling balls and
 * a caliball, then reports tower, hexapod and split-prism ball positions in that system. main must
 * run calcuateReferenceTransforms before splitPrism, because the first sets the shared
 * faroToReference field and the second reads it. Each step loads a Cam2ExportFile export from a
 * fixed directory, fits sphere centres with a known radius, aligns corresponding point lists with
 * GeometricFit and prints the results. The finished Faro-to-reference transform is also written to
 * a text file through Transform3DIO.
 */
package jhg.imager2;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jhg.alignment.task.Transform3DIO;
import jhg.math.GeometricFit;
import jhg.math.Line3D;
import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.Quaternion;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredPlane;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;
import lombok.SneakyThrows;

public class TowerMetrology {
   public static void main(String[] args) {
      TowerMetrology tm=new TowerMetrology();
      // If the mirror feature is missing, this call returns early and faroToReference stays null
      // when splitPrism then uses it.
      tm.calcuateReferenceTransforms();
      tm.splitPrism();
   }

   /**
    * 50/1000 = 0.05, the fit tolerance passed to every plane and sphere fit.
    */
   private static final double tolerance=50./1000.;
   /**
    * 15/2 = 7.5 is the radius for the mount and tower tooling balls; the caliball, hexapod and
    * split-prism balls use their own radii (12.7, 5.5, 6.0).
    */
   private static final double radius=15./2.;

   /**
    * Backslash-separated relative paths, turned into absolute normalized paths against the working
    * directory before files are resolved.
    */
   private String directoryHistorical=".\\testData\\";

   private String directory=
         ".\\testData\\20141211 - Fisba measurements of tower\\";
   private String directory2=
         ".\\testData\\20141218 - Faro measurements of mirror and Caliball\\";

   private String faroExportFileName="Tower+Mirror 30-09-2013 - mirror positions modified.txt";
   private String faroMirrorMeasurements="Mirror.txt";
   private String faroCaliballMeasurements="Caliball.txt";
   private String faroTowerMeasurements="Tower.txt";
   private String mirrorFeatureName="Mirror";
   /**
    * The four name arrays are parallel: entry i of each is paired with entry i of the others when
    * point lists are aligned, so reordering one array alone breaks the correspondence.
    */
   private String[] mtsNames= { "MTS6", "MTS7", "MTS10", "MTS11" };
   private String[] mtsNames0= { "MTS6 - 0", "MTS7 - 0", "MTS10 - 0", "MTS11 - 0" };
   private String[] mtsNames1= { "MTS6 - 25", "MTS7 - 25", "MTS10 - 25", "MTS11 - 25" };
   private String[] mtsNamesNew= { "Sphere 1", "Sphere 2", "Sphere 4", "Sphere 3" };
   /**
    * Written by calcuateReferenceTransforms and read by splitPrism.
    */
   private Transform3 faroToReference;

   @SneakyThrows
   private void calcuateReferenceTransforms() {

      Path path=Paths.get(directoryHistorical).toAbsolutePath().normalize();
      String inputName=path.resolve(faroExportFileName).toString();
      MeasurementSet ms=Cam2ExportFile.load(inputName);

      MeasuredFeature mirror=ms.get(mirrorFeatureName);
      if(mirror==null) {
         System.out.println("Mirror feature not found");
         return;
      }
      MeasuredPlane mirrorPlane=MeasuredPlane.from(mirror,tolerance);
      // A fitted plane normal has no preferred sign, so it is flipped to have a non-positive y
      // component, e.g. (0, 0.2, 0.98) becomes (0, -0.2, -0.98).
      Vector3 zAxis=mirrorPlane.plane().normal();
      if(zAxis.y()>0)
         zAxis=zAxis.negated();

      /*
       * Find the mount tooling ball positions
       */

      List<Point3> mts=new ArrayList<>(4);
      List<Point3> mts0=new ArrayList<>(4);
      List<Point3> mts1=new ArrayList<>(4);

      for(int i=0;i<mtsNames.length;i++) {

         MeasuredFeature mf=ms.get(mtsNames[i]);
         Point3 c=MeasuredSphere.from(mf,radius,tolerance).sphere().centre();
         mts.add(c);

         mf=ms.get(mtsNames0[i]);
         c=MeasuredSphere.from(mf,radius,tolerance).sphere().centre();
         mts0.add(c);

         mf=ms.get(mtsNames1[i]);
         c=MeasuredSphere.from(mf,radius,tolerance).sphere().centre();
         mts1.add(c);
      }

      // The y-axis is taken as the axis of the rotation between the two sets of mount
      // tooling ball measurements

      Matrix33 mtsRotation=GeometricFit.align(mts0,mts1).matrix();
      Quaternion q=Quaternion.ofRotationMatrix(mtsRotation);
      // The quaternion's vector part is the rotation axis scaled by sin(θ/2), so normalising it
      // gives the unit axis; this needs the two ball sets to differ by a real rotation, since the
      // vector part is zero for the identity.
      Vector3 yAxis=Vector3.of(q.x(),q.y(),q.z()).normalised();

      // Re-orthogonalises the frame: x is perpendicular to both measured directions, then y is
      // rebuilt from z and x, giving a right-handed orthonormal set even when the rotation axis is
      // not exactly perpendicular to the mirror normal.
      Vector3 xAxis=yAxis.cross(zAxis).normalised();
      yAxis=zAxis.cross(xAxis);

      System.out.println("Mirror axes in historical Faro co-ordinate system");
      System.out.println(xAxis);
      System.out.println(yAxis);
      System.out.println(zAxis);
      System.out.println();

      System.out.println("Centres of mirror tooling balls in historical Faro co-ordinate system");
      for(int i=0;i<mtsNames.length;i++)
         System.out.println(mtsNames[i]+"\t"+mts.get(i).toString());
      System.out.println();

      // Load up new Faro measurements

      path=Paths.get(directory2).toAbsolutePath().normalize();
      inputName=path.resolve(faroMirrorMeasurements).toString();
      ms=Cam2ExportFile.load(inputName);

      System.out.println("Centres of mirror tooling balls in new Faro co-ordinate system");
      List<Point3> mtsNew=new ArrayList<>(4);
      for(int i=0;i<4;i++) {
         MeasuredFeature mf=ms.get(mtsNamesNew[i]);
         Point3 c=MeasuredSphere.from(mf,radius,tolerance).sphere().centre();
         mtsNew.add(c);
         System.out.println(c);
      }
      System.out.println();

      // Maps historical Faro co-ordinates to the new ones; it relies on mts and mtsNew holding the
      // same balls in the same order.
      Transform3 t=GeometricFit.align(mts,mtsNew);

      Vector3 mirrorNormal=MeasuredPlane.from(ms.get("Plane 1")).plane().normal();
      // The fit leaves the sign of this normal arbitrary too; it is fixed to lie along the
      // historical z carried into the new Faro co-ordinates.
      if(mirrorNormal.dot(zAxis.transformedBy(t))<0)
         mirrorNormal=mirrorNormal.negated();
      System.out.println("Updated mirror normal: "+mirrorNormal.toString("%.6f"));

      System.out.println("Error in fit of old mirror tooling ball measurements to new ones");
      System.out.println("Note: bigger than preferred but have to go with them");
      for(int i=0;i<4;i++)
         System.out.println(mts.get(i).transformedBy(t).minus(mtsNew.get(i)));
      System.out.println();

      xAxis=xAxis.transformedBy(t);
      yAxis=yAxis.transformedBy(t);
      zAxis=zAxis.transformedBy(t);

      // The transformed z is replaced by the freshly measured normal and x is recomputed, so the
      // transformed x only serves to print nothing; the frame depends on the carried-over y and
      // the new normal.
      zAxis=mirrorNormal;
      xAxis=yAxis.cross(zAxis).normalised();
      yAxis=zAxis.cross(xAxis);

      System.out.println("Mirror axes in new Faro co-ordinate system");
      System.out.println(xAxis);
      System.out.println(yAxis);
      System.out.println(zAxis);
      System.out.println();

      System.out.println(
            "Check on matrix which rotates mirror axes to reference co-ordinate system (should be identity");
      // With the axes as rows, this matrix gives a vector's components along x, y and z, so each
      // product below should print a unit basis vector.
      Matrix33 rotation=Matrix33.ofRows(xAxis,yAxis,zAxis);
      System.out.println(rotation.multipliedBy(xAxis));
      System.out.println(rotation.multipliedBy(yAxis));
      System.out.println(rotation.multipliedBy(zAxis));
      System.out.println();

      // Process Caliball measurements

      path=Paths.get(directory2).toAbsolutePath().normalize();
      inputName=path.resolve(faroCaliballMeasurements).toString();
      ms=Cam2ExportFile.load(inputName);

      Point3 caliball=MeasuredSphere.from(ms.get("Sphere 1"),12.7,tolerance).sphere().centre();
      System.out.println("Caliball in new Faro co-ordinate system");
      System.out.println(caliball);
      System.out.println();

      // Now transform Faro co-ordinates to the reference system, in which the centre of the
      // caliball is the origin.

      Vector3 translation=Point3.ORIGIN.minus(rotation.multipliedBy(caliball));
      faroToReference=Transform3.of(rotation,translation);

      System.out
            .println("Faro caliball position transformed to reference coordinate system (should be zero)");
      System.out.println(caliball.transformedBy(faroToReference));
      System.out.println();

      // Process tower tooling ball measurements

      path=Paths.get(directory).toAbsolutePath().normalize();
      inputName=path.resolve(faroTowerMeasurements).toString();
      ms=Cam2ExportFile.load(inputName);

      System.out.println("Tower tooling ball positions in reference coordinate system");
      List<Point3> tower=new ArrayList<>(17);
      // The 17 tower balls are named "Sphere 1" to "Sphere 17" and are printed with that 1-based
      // number.
      for(int i=0;i<17;i++) {
         Point3 c=MeasuredSphere.from(ms.get(String.format("Sphere %d",i+1)),radius,tolerance).sphere()
               .centre();
         c=c.transformedBy(faroToReference);
         tower.add(c);
         System.out.printf("%d\t%s%n",i+1,c);
      }
      System.out.println();

      // Calculate hexapod transforms

      Transform3 transformU=transform(faroToReference,"Hexapod U-15.txt","Hexapod U15.txt");
      Transform3 transformV=transform(faroToReference,"Hexapod V-15.txt","Hexapod V15.txt");
      Transform3 transformW=transform(faroToReference,"Hexapod W-30.txt","Hexapod W30.txt");

      Line3D axisU=transformU.rotationAxis();
      Line3D axisV=transformV.rotationAxis();
      Line3D axisW=transformW.rotationAxis();

      // The three axes need not meet, so a point is taken for each pair and their centroid is used
      // as the centre; the distances printed below show how nearly the axes pass through it.
      Point3 puv=axisU.midPoint(axisV);
      Point3 pvw=axisV.midPoint(axisW);
      Point3 pwu=axisW.midPoint(axisU);

      List<Point3> pList=new ArrayList<>(3);
      pList.add(puv);
      pList.add(pvw);
      pList.add(pwu);

      Point3 p=Point3.centroid(pList);
      System.out.println("Hexapod centre of rotation");
      System.out.println(p);

      System.out.println("Distance centre of rotation from each axis or rotation");
      System.out.println(axisU.distanceTo(p));
      System.out.println(axisV.distanceTo(p));
      System.out.println(axisW.distanceTo(p));
      System.out.println();

      Vector3 hu=axisU.direction();
      Vector3 hv=axisV.direction();
      Vector3 hw=axisW.direction();

      rotation=Matrix33.ofColumns(hu,hv,hw);
      rotation=mtsRotation.toRotation();

      translation=p.minus(Point3.ORIGIN);

      path=Paths.get(directory).toAbsolutePath().normalize();
      String fileName=path.resolve("Imager2_FaroToReference.txt").toString();

      // Only faroToReference is saved; a write failure is printed, not thrown.
      try(FileWriter wr=new FileWriter(fileName)) {
         Transform3DIO.writeTo(faroToReference,wr);
      } catch(IOException e) {
         System.out.println(e.getMessage());
      }
   }

   /**
    * Fits the six "Sphere n" balls (radius 5.5) in both exports, maps every centre into reference
    * co-ordinates first, and returns the rigid transform taking the first pose's centres onto the
    * second's.
    */
   private Transform3 transform(Transform3 faroToReference,String path1,String path2) {
      Path path=Paths.get(directory).toAbsolutePath().normalize();
      String inputName1=path.resolve(path1).toString();
      String inputName2=path.resolve(path2).toString();

      MeasurementSet hexapod1=Cam2ExportFile.load(inputName1);
      MeasurementSet hexapod2=Cam2ExportFile.load(inputName2);

      List<Point3> centres1=new ArrayList<>(8);
      List<Point3> centres2=new ArrayList<>(8);

      // Names run "Sphere 1" to "Sphere 6", so both lists end with six points in the same order.
      for(int i=1;i<=6;i++) {
         String name=String.format("Sphere %d",i);
         MeasuredSphere s1=MeasuredSphere.from(hexapod1.get(name),5.5,tolerance);
         MeasuredSphere s2=MeasuredSphere.from(hexapod2.get(name),5.5,tolerance);
         centres1.add(faroToReference.transform(s1.sphere().centre()));
         centres2.add(faroToReference.transform(s2.sphere().centre()));
      }
      return GeometricFit.align(centres1,centres2);
   }

   @SneakyThrows
   private void splitPrism() {
      // Reads eleven model points from a CAD export, expresses the first eight relative to the
      // eleventh, and fits them onto the measured split-prism balls in reference co-ordinates,
      // printing the residuals.
      String name="FM03 Split Prism Assembly final model MOD.txt";
      Path path=Paths.get(directory).toAbsolutePath().normalize();
      String cmmFileName=path.resolve(name).toString();

      List<Point3> list=new ArrayList<>(11);

      try(FileReader rd=new FileReader(cmmFileName);BufferedReader br=new BufferedReader(rd)) {

         // The file is read as eleven blocks of four lines: one header line that is skipped, then
         // three lines whose second comma-separated field is x, y and z in turn, so a line such as
         // "X,12.5" gives 12.5.
         for(int i=0;i<11;i++) {
            double[] v=new double[3];
            br.readLine();
            for(int j=0;j<3;j++) {
               String line=br.readLine();
               String[] parts=line.split(",");
               v[j]=Double.parseDouble(parts[1]);
            }

            // The model's x and y axes point the opposite way to Faro's

            list.add(Point3.of(-v[0],-v[1],v[2]));
         }
      } catch(IOException e) {
         System.out.println(e.getMessage());
         return;
      }

      // Ball positions relative to the split prism origin

      Point3 spOrigin=list.get(10);

      List<Point3> spBalls=new ArrayList<>(8);
      for(int i=0;i<8;i++) {
         // Adding the difference vector to ORIGIN turns it back into a point.
         spBalls.add(Point3.ORIGIN.plus(list.get(i).minus(spOrigin)));
      }

      for(Point3 p:spBalls)
         System.out.println(p.toString("%.4f"));
      System.out.println();

      String faroSplitPrismFileName=path.resolve("SplitPrism.txt").toString();
      MeasurementSet ms=Cam2ExportFile.load(faroSplitPrismFileName);
      List<Point3> spFaro=new ArrayList<>(8);
      for(int i=0;i<8;i++) {
         MeasuredFeature mf=ms.get(String.format("Sphere %d",i+1));
         // Split-prism balls use radius 6.0; they are moved into the reference system so they
         // compare directly with the model points.
         Point3 c=MeasuredSphere.from(mf,6.0,tolerance).sphere().centre();
         c=c.transformedBy(faroToReference);
         spFaro.add(c);
         System.out.println(c);
      }
      System.out.println();

      // Fits the model ball positions onto the measured ones; each printed line is a model ball
      // after the fit minus its measured centre.
      Transform3 t=GeometricFit.align(spBalls,spFaro);
      for(int i=0;i<8;i++)
         System.out.println(spBalls.get(i).transformedBy(t).minus(spFaro.get(i)).toString("%7.4f"));
   }

}
