/*
 * Reduces Faro laser-tracker exports for an imager into coordinate transforms. It fits planes to
 * barrel points to get a rotation about z from the reference frame to the imager frame. It then
 * uses paired hexapod poses to build a hexapod frame, fits an affine map from eight Aerotech
 * positions, and matches RLA tooling balls to reference coordinates. main fixes the call order
 * because each step leaves transforms in fields that later steps read: faroToReference before both
 * barrel methods, faroToImager before generateHexapodTransforms, ensembleAxes and rlaPosition, and
 * the hexapod pair before rlaPosition. Results are printed and written to text files under
 * ./testdata, and most failures print a message and end the process with status -1.
 */
package jhg.imager4;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jhg.alignment.task.RelayLensPosition;
import jhg.alignment.task.Transform3DIO;
import jhg.math.GeometricFit;
import jhg.math.Line3D;
import jhg.math.Matrix33;
import jhg.math.MatrixMN;
import jhg.math.Plane3D;
import jhg.math.Point3;
import jhg.math.PointMatcher;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.math.VectorN;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredPlane;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;
import jhg.pi.HexapodPosition;

public class Imager4Metrology {

    /**
     * Passed with the nominal ball radius to MeasuredSphere.from for hexapod and RLA spheres;
     * ensembleAxes passes its own literal 0.10 instead.
     */
    private static final double tolerance = 0.05;
    private static final double hexapodToolingBallRadius = 5.5;

    /**
     * Set by loadFaroToReference; both barrel methods transform their plane normals with it, so it
     * must be loaded first.
     */
    private Transform3 faroToReference;
    private Transform3 referenceToImager;
    /**
     * Product of referenceToImager and faroToReference; null until barrelRotation20151103 runs,
     * yet transform(), rlaPosition and ensembleAxes all dereference it.
     */
    private Transform3 faroToImager;
    /**
     * Set by generateHexapodTransforms together with its inverse imagerToHexapod; rlaPosition
     * places a motion between the two.
     */
    private Transform3 hexapodToImager;
    private Transform3 imagerToHexapod;
    /**
     * Filled by barrelRotation20151103 with the six barrel sphere centres, already in imager
     * coordinates.
     */
    private List<Point3> barrelToolinBallCentres;
    private static final double rlaToolingBallRadius = 4.0;

    /**
     * The order matters: the first barrel method needs faroToReference, and the second sets
     * faroToImager, which every later step uses.
     */
    public static void main(String[] args) {
        Imager4Metrology i4m = new Imager4Metrology();
        i4m.loadFaroToReference();
        i4m.barrelRotation20151027();
        i4m.barrelRotation20151103();
        i4m.generateHexapodTransforms();
        i4m.ensembleAxes();
        i4m.rlaPosition();
    }

    /**
     * If the read fails the process exits, so later steps never run with a null faroToReference.
     */
    private void loadFaroToReference() {
        // load Faro to Reference transform
        try {
            FileReader rd = new FileReader("./testdata/transform/20151019_142324_FaroToReference.txt");
            faroToReference = Transform3DIO.readFrom(rd);
            rd.close();
        } catch(IOException ex) {
            System.out.println(ex.getMessage());
            System.exit(-1);
        }
    }

    /**
     * Uses Windows-style separators; Paths.get resolves the path against the working directory.
     */
    private String directory20151027 = ".\\testData\\Imager4\\20151027 - Barrel rotation\\";

    /**
     * Pools points from planes 1-4 and from planes 5-8 into two separate plane fits. It rotates
     * each normal into the reference frame and prints its angle in the xy plane. Nothing is
     * stored, so this step only prints output.
     */
    private void barrelRotation20151027() {
        System.out.println("---- barrelRotation20151027 start ----");
        Path path = Paths.get(directory20151027).toAbsolutePath().normalize();
        String inputName = path.resolve("BarrelRotation.txt").toString();
        MeasurementSet ms = Cam2ExportFile.load(inputName);
        // A null set means the export could not be read, and every later lookup would fail.
        if( ms == null ) {
            System.out.println("Failed to load 20151027 barrel rotation");
            System.exit(-1);
        }
        List<MeasuredPlane> mps = new ArrayList<>(8);
        for(int i = 1; i <= 8; ++i ) {
            // Planes are looked up by their export names "Plane 1" to "Plane 8", so the export
            // must keep that naming.
            MeasuredPlane plane = MeasuredPlane.from(ms.get(String.format("Plane %d", i)));
            mps.add(plane);
        }
        // points in first 4 planes are on the RLA, next 4 on the FM
        List<Point3> rlaPoints = new ArrayList<>(40);
        List<Point3> fmPoints = new ArrayList<>(40);
        for (int i = 0; i < 4; ++i) {
            rlaPoints.addAll(mps.get(i).points());
            fmPoints.addAll(mps.get(4+i).points());
        }
        Plane3D rlaPlane = GeometricFit.fitPlane(rlaPoints);
        Plane3D fmPlane = GeometricFit.fitPlane(fmPoints);

        Vector3 rlaNormal = rlaPlane.normal().transformedBy(faroToReference);
        System.out.println(rlaNormal);

        Vector3 fmNormal = fmPlane.normal().transformedBy(faroToReference);
        System.out.println(fmNormal);

        // atan of x/y rather than atan2, so a normal and its negation give the same angle: (0.01,
        // 1, 0) and (-0.01, -1, 0) both give about 0.573 degrees. A y of zero gives an infinite
        // ratio and a result of ±90.
        double rlaAngle = 180.0 / Math.PI * Math.atan(rlaNormal.x() / rlaNormal.y());
        double fmAngle = 180.0 / Math.PI * Math.atan(fmNormal.x() / fmNormal.y());

        System.out.printf("RLA normal angle: %.3f%n", rlaAngle);
        System.out.printf("FM normal angle:  %.3f%n", fmAngle);
        System.out.printf("Average angle:    %.3f%n", 0.5 * (fmAngle + rlaAngle));

        System.out.println("---- barrelRotation20151027 end ----");
        System.out.println();
    }

    private String directory20151103= ".\\testData\\Imager4\\20151103 - Faro Measurements of hexapod balls - ensemble - barrel - pre RLA\\";

    /**
     * Works like the 20151027 method but adds a third group of four planes. It averages the three
     * angles into a rotation about z, saves it as referenceToImager and builds faroToImager. It
     * then converts the six barrel spheres to imager coordinates.
     */
    private void barrelRotation20151103() {
        System.out.println("---- barrelRotation20151103 start ----");
        Path path = Paths.get(directory20151103).toAbsolutePath().normalize();
        String inputName = path.resolve("Barrel.txt").toString();
        MeasurementSet ms = Cam2ExportFile.load(inputName);
        if( ms == null ) {
            System.out.println("Failed to load 20151103 barrel rotation");
            System.exit(-1);
        }
        List<MeasuredPlane> mps = new ArrayList<>(12);
        for (int i = 1; i <= 12; ++i) {
            MeasuredPlane plane = MeasuredPlane.from(ms.get(String.format("Plane %d", i)));
            mps.add(plane);
        }
        // points in first 4 planes are on the RLA, next 4 on the FM, last 4 on the FPA
        List<Point3> rlaPoints = new ArrayList<>(40);
        List<Point3> fmPoints = new ArrayList<>(40);
        List<Point3> fpaPoints = new ArrayList<>(40);
        for (int i = 0; i < 4; ++i) {
            rlaPoints.addAll(mps.get(i).points());
            fmPoints.addAll(mps.get(4+i).points());
            fpaPoints.addAll(mps.get(8+i).points());
        }
        Plane3D rlaPlane = GeometricFit.fitPlane(rlaPoints);
        Plane3D fmPlane = GeometricFit.fitPlane(fmPoints);
        Plane3D fpaPlane = GeometricFit.fitPlane(fpaPoints);

        Vector3 rlaNormal = rlaPlane.normal().transformedBy(faroToReference);
        System.out.println(rlaNormal);

        Vector3 fmNormal = fmPlane.normal().transformedBy(faroToReference);
        System.out.println(fmNormal);

        Vector3 fpaNormal = fpaPlane.normal().transformedBy(faroToReference);
        System.out.println(fpaNormal);

        double rlaAngle = 180.0 / Math.PI * Math.atan(rlaNormal.x() / rlaNormal.y());
        double fmAngle = 180.0 / Math.PI * Math.atan(fmNormal.x() / fmNormal.y());
        double fpaAngle = 180.0 / Math.PI * Math.atan(fpaNormal.x() / fpaNormal.y());

        System.out.printf("RLA normal angle: %.3f%n", rlaAngle);
        System.out.printf("FM normal angle:  %.3f%n", fmAngle);
        System.out.printf("FPA normal angle: %.3f%n", fpaAngle);

        // reference to imager 
        double imagerRotationAngle = Math.PI / 180.0 * (fmAngle + rlaAngle + fpaAngle) / 3.0;
        System.out.printf("Average angle:    %.3f%n", 180.0 / Math.PI * imagerRotationAngle);
        Matrix33 imagerRotation = Matrix33.zRotation(imagerRotationAngle);
        // Zero translation, so the reference and imager frames share an origin and differ only by
        // this z rotation.
        referenceToImager = Transform3.of(imagerRotation, Vector3.ZERO);
        // Saving needs only referenceToImager, so it can run before faroToImager exists.
        saveReferenceToImagerFile();

        // faro to reference to imager
        faroToImager = referenceToImager.multipliedBy(faroToReference);

        // tooling ball positions
        List<MeasuredSphere> measuredBarrelToolinBalls = new ArrayList<>(6);
        for (int i = 1; i <= 6; ++i) {
            // Called without a nominal radius or tolerance, unlike the hexapod, RLA and ensemble
            // spheres.
            MeasuredSphere sphere = MeasuredSphere.from(ms.get(String.format("Sphere %d", i)));
            measuredBarrelToolinBalls.add(sphere);

        }
        barrelToolinBallCentres = new ArrayList<>(measuredBarrelToolinBalls.size());
        System.out.println("Barrel tooling ball posiitons");
        for (MeasuredSphere s : measuredBarrelToolinBalls) {
            Point3 p = s.sphere().centre().transformedBy(faroToImager);
            System.out.println(p.toString("%8.3f"));            
            barrelToolinBallCentres.add(p);
        }

        System.out.println("---- barrelRotation20151103 end ----");
        System.out.println();
    }

    /**
     * Builds the name as yyyyMMdd_HHmmss_ followed by the suffix and .txt. The suffix sits inside
     * single quotes, so SimpleDateFormat copies it literally. A suffix holding a quote would end
     * that literal early.
     */
    private String outputFileName(String suffix) {
        String format = new StringBuilder("yyyyMMdd_HHmmss_'").append(suffix).append(".txt'").toString();
        SimpleDateFormat df = new SimpleDateFormat(format);
        Calendar now = Calendar.getInstance();
        return df.format(now.getTime());
    }

    /**
     * The file name carries a timestamp, so each run writes a new file. The transform text is
     * wrapped in "!" comment lines with CRLF endings. Any exception ends the process.
     */
    private void saveReferenceToImagerFile() {
        String outputFileName = outputFileName("Imager4_ReferenceToImager");
        try {
            Path path = Paths.get("./testdata/").toAbsolutePath().normalize();
            String fullName = path.resolve(outputFileName).toString();
            FileWriter fw = new FileWriter(fullName);
            fw.write(new StringBuilder("! == ").append(outputFileName).append(" start \r\n").toString());
            Date now = Calendar.getInstance().getTime();
            // The default-locale date format is used, so the header timestamp text depends on the
            // machine locale.
            DateFormat df = DateFormat.getDateTimeInstance();
            fw.write(new StringBuilder("! Transform reference to imager produced at ").append(df.format(now)).append("\r\n").toString());
            Transform3DIO.writeTo(referenceToImager, fw);
            fw.write(new StringBuilder("! == ").append(outputFileName).append(" end \r\n").toString());
            fw.close();
        } catch(Exception ex) {
            System.out.println(new StringBuilder("Failed to save transform file Imager4_ReferenceToImager: ").append(ex.getMessage()).toString());
            System.exit(-1);
        }
    }

    /**
     * Calls transform(), which reads faroToImager, so barrelRotation20151103 must run first. The
     * six exports are taken as three pairs. The inverse is written to a fixed path, and each run
     * overwrites it.
     */
    private void generateHexapodTransforms() {
        System.out.println("relayLensHexapodToReference");

        // lens hexapod
        hexapodToImager = hexapodTransform(directory20151103,
            new String[] {"U-15.txt", "U+15.txt", "V-15.txt", "V+15.txt", "W-30.txt", "W+30.txt"});

        // inverse
        imagerToHexapod = hexapodToImager.inverse();

        String fileName = "Imager4_RLA_ImagerToHexapod.txt";
        // Writes three rows, each holding three rotation elements and then the translation
        // element. Header lines start with "!". %n gives the platform line separator, unlike the
        // CRLF used by saveReferenceToImagerFile.
        try (FileWriter fw = new FileWriter(new StringBuilder("./testdata/transform/").append(fileName).toString())) {
            fw.append(String.format("! %s%n", fileName));
            fw.append(String.format("! Transform from imager to hexapod co-ordinates%n"));

            // inverse 
            double[][] rotation = imagerToHexapod.matrix().elements();
            double[] translation = imagerToHexapod.translation().elements();
            for(int i = 0; i < 3; ++i) {
                for(int j = 0; j < 3; ++j) {
                    fw.append(String.format("%12.8f, ", rotation[i][j]));
                }
                fw.append(String.format("%15.8f", translation[i]));
                fw.append(String.format("%n"));
            }
        } catch(IOException ex) {
            System.out.println(new StringBuilder("Failed to write imagerToHexapod transform file: ").append(ex.getMessage()).toString());
            System.exit(-1);
        }
    }

    /**
     * Uses only the first six names, paired as (0,1), (2,3) and (4,5). The motion between each
     * pair gives a rotation axis. The centre of rotation is the centroid of the midpoints between
     * each two axes, and the printed distances from each axis show how well the three agree. The
     * frame's axes come from the three axis directions, and its origin is that centre.
     */
    private Transform3 hexapodTransform(String directory, String[] faroExport) {
        Path path = Paths.get(directory).toAbsolutePath().normalize();
            String[] file = new String[6];
        for(int i = 0; i < 6; ++i) {
            file[i] = path.resolve(faroExport[i]).toString();
        }

        Transform3 tu = transform(file[0], file[1]);
        Transform3 tv = transform(file[2], file[3]);
        Transform3 tw = transform(file[4], file[5]);
        Line3D rau = tu.rotationAxis();
        Line3D rav = tv.rotationAxis();
        Line3D raw = tw.rotationAxis();

        // hexapod centre of rotation
        Point3 puv = rau.midPoint(rav);
        Point3 pvw = rav.midPoint(raw);
        Point3 pwu = raw.midPoint(rau);

        List<Point3> pList = new ArrayList<>(3);
        pList.add(puv);
        pList.add(pvw);
        pList.add(pwu);
        Point3 p = Point3.centroid(pList);
        System.out.println("Hexapod centre of rotation");
        System.out.println(p);
        System.out.println("Distance centre of rotation from each axis or rotation");
        System.out.println(rau.distanceTo(p));
        System.out.println(rav.distanceTo(p));
        System.out.println(raw.distanceTo(p));
        System.out.println();

        // orthogonal co-ordinate frame
        Vector3 hu = rau.direction();
        Vector3 hv = rav.direction();
        Vector3 hw = raw.direction();
        // Measured axis directions are not exactly orthogonal, so the column matrix is converted
        // to a rotation before use.
        Matrix33 rotation = Matrix33.ofColumns(hu, hv, hw).toRotation();
        // Taking the centre as a vector from the origin makes the centre of rotation the origin of
        // the hexapod frame.
        Vector3 translation = p.minus(Point3.ORIGIN);

        return Transform3.of(rotation, translation);

    }

    /**
     * Pairs balls by export name, so index i is the same physical ball in both poses; align
     * depends on that correspondence. Centres are put into imager coordinates first, so the fitted
     * motion and its rotation axis are expressed in the imager frame.
     */
    private Transform3 transform(String path1, String path2) {
        MeasurementSet hexapod1 = Cam2ExportFile.load(path1);
        MeasurementSet hexapod2 = Cam2ExportFile.load(path2);
        List<Point3> centres1 = new ArrayList<>(6);
        List<Point3> centres2 = new ArrayList<>(6);

        for (int i = 1; i <= 6; ++i) {
            String name = String.format("Sphere %d", i);
            MeasuredSphere s1 = MeasuredSphere.from(hexapod1.get(name), Imager4Metrology.hexapodToolingBallRadius, Imager4Metrology.tolerance);
            MeasuredSphere s2 = MeasuredSphere.from(hexapod2.get(name), Imager4Metrology.hexapodToolingBallRadius, Imager4Metrology.tolerance);
            centres1.add(faroToImager.transform(s1.sphere().centre()));
            centres2.add(faroToImager.transform(s2.sphere().centre()));
        }

        // return transformation from 1 to 2
        return GeometricFit.align(centres1, centres2);
    }

    private String directory20151104 = ".\\testData\\reference\\";

    /**
     * Reads reference ball coordinates, skipping lines that start with "!". It converts ten
     * measured RLA spheres to imager coordinates and matches the two sets to get t2, which it
     * prints and saves. It then expresses the combined motion in hexapod coordinates. An
     * IOException while writing t2 returns false before the hexapod position is computed.
     */
    private boolean rlaPosition() {
        Path path = Paths.get(directory20151104).toAbsolutePath().normalize();
        String rlaReferenceFileName = path.resolve("RlaToolingBalls.txt").toString();
        List<Point3> rlaReference = new ArrayList<>(10);

        try (BufferedReader br = new BufferedReader(new FileReader(rlaReferenceFileName))) {
            String line;
            while (null != (line = br.readLine())) {
                if (line.startsWith("!")) {
                    continue;
                }
                // A limit of 3 leaves anything after the second comma in the z field, so an extra
                // comma makes z fail to parse. A blank line gives a single empty field, and
                // parseDouble throws before s[1] is read; both cases lead to the bad-format exit.
                String[] s = line.split(",", 3);
                double x = Double.parseDouble(s[0].trim());
                double y = Double.parseDouble(s[1].trim());
                double z = Double.parseDouble(s[2].trim());
                rlaReference.add(Point3.of(x, y, z));
            }

        } catch (IOException ex) {
            System.out.println("Failed to load RlaToolingBalls.txt");
            System.exit(-1);
        } catch (NumberFormatException nfe) {
            System.out.println("RlaToolingBalls.txt - bad format");
            System.exit(-1);
        }

        String rlaMeasuredFileName = "./testdata/Imager4/20151112 - RLA/"
            + "20151112 - RLA.txt";
        MeasurementSet ms = Cam2ExportFile.load(rlaMeasuredFileName);
        List<Point3> centresActual = new ArrayList<>(10);
        // Expects spheres named "Sphere 1" to "Sphere 10" in the export.
        for (int i = 0; i < 10; ++i) {
            String name = String.format("Sphere %d", i + 1);
            MeasuredSphere s1 = MeasuredSphere.from(ms.get(name), Imager4Metrology.rlaToolingBallRadius,
                Imager4Metrology.tolerance);
            Point3 c = faroToImager.transform(s1.sphere().centre());
            centresActual.add(c);
        }

        PointMatcher pm = new PointMatcher(1.0);
        Transform3 t2 = pm.match(centresActual, rlaReference);
        System.out.println("t2");
        System.out.println(t2.toString("%12.6f"));

        System.out.println("t2.inverse()");
        System.out.println(t2.inverse().toString("%12.6f"));

        // Each row holds three matrix elements, each followed by a comma, and then the translation
        // element.
        try (FileWriter fw = new FileWriter("./testdata/transform/20151112_RLA_transform.txt");
             BufferedWriter bw = new BufferedWriter(fw)) {
            for(int row = 0; row < 3; ++row) {
                for( int column = 0; column < 3; ++column ){
                    bw.write(String.format("%12.7f,", t2.matrix().element(row, column)));
                }
                bw.write(String.format("%12.7f%n", t2.translation().element(row)));
            }


        } catch(IOException ex) {
            System.out.println(ex.getMessage());
            return false;
        }

        // All six components are zero, so t is taken from a zero relay-lens position.
        RelayLensPosition rlaPosition = RelayLensPosition.of(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);

        Transform3 t = rlaPosition.asTransform();

        // imagerToHexapod is the inverse of hexapodToImager, so this product has the form H^-1 M H
        // with M = t·t2. It is the same motion as M, re-expressed in the other frame before being
        // turned into a hexapod position.
        HexapodPosition hp = HexapodPosition.of(imagerToHexapod.multipliedBy(t).multipliedBy(t2).multipliedBy(hexapodToImager));

        System.out.println();
        System.out.println(hp);
        return true;
    }


    /**
     * Reads eight Aerotech positions and measures the eight matching Faro spheres in imager
     * coordinates. It fits a 4x4 affine map from Aerotech to imager coordinates by least squares
     * and writes that map with its largest residual.
     */
    private void ensembleAxes() {
        // load metrology points in Aerotech co-ordinates
        Path path = Paths.get(directory20151103).toAbsolutePath().normalize();
        String ensembleActualFileName = path.resolve("20151103 - ensemble positions.txt").toString();
        List<Point3> ensemble = new ArrayList<>(8);

        try (FileReader fr = new FileReader(ensembleActualFileName);
             BufferedReader br = new BufferedReader(fr)) {
            String line = br.readLine();    // discard first line
            for(int i = 0; i < 8; ++i) {
                line = br.readLine();
                // Splits on single spaces, so values separated by two spaces give an empty field
                // and the bad-format exit.
                String[] s = line.split(" ", 3);
                double x = Double.parseDouble(s[0].trim());
                double y = Double.parseDouble(s[1].trim());
                double z = Double.parseDouble(s[2].trim());
                ensemble.add(Point3.of(x, y, z));
            }

        } catch (IOException ex) {
            System.out.println("Failed to load 20151103 - ensemble positions.txt");
            System.exit(-1);
        } catch (NumberFormatException nfe) {
            System.out.println("20151103 - ensemble positions.txt - bad format");
            System.exit(-1);
        }

        // faro measurement
        String ensembleFileName = path.resolve("Ensemble.txt").toString();
        MeasurementSet faro = Cam2ExportFile.load(ensembleFileName);
        List<Point3> centres = new ArrayList<>(8);
        for(int i = 1; i <= 8; ++i) {
            String name = String.format("Sphere %d", i);
            // Radius 4.0 and tolerance 0.10 are literals here rather than the class constants.
            MeasuredSphere s = MeasuredSphere.from(faro.get(name), 4.0, 0.10);
            centres.add(s.sphere().centre());
        }
        centres = faroToImager.transform(centres);

        // fit affine transform by least squares
        double[][] q = new double[4][8];   // faro points (imager co-ordinates)
        double[][] p = new double[4][8];   // aerotech points
        for(int i = 0; i < 8; ++i) {
            Point3 mi = ensemble.get(i);
            Point3 ci = centres.get(i);
            System.out.printf("%s\t%s%n", mi.toString("%.3f"), ci.toString("%.3f"));
            q[0][i] = ci.x();
            q[1][i] = ci.y();
            q[2][i] = ci.z();
            q[3][i] = 1.0;

            p[0][i] = mi.x();
            p[1][i] = mi.y();
            p[2][i] = mi.z();
            p[3][i] = 1.0;
        }

        // Q * P transpose
        double[][] qpt = new double[4][4];
        for(int i = 0; i < 4; ++i) {
            for(int j =0; j < 8; ++j) {
                for(int k = 0; k < 4; ++k) {
                    qpt[i][k] += q[i][j] * p[k][j];
                }
            }
        }

        // P * P transpose
        double[][] ppt = new double[4][4];
        for(int i = 0; i < 4; ++i) {
            for(int j = 0; j < 8; ++j) {
                for(int k = 0; k < 4; ++k) {
                    ppt[i][k] += p[i][j] * p[k][j];
                }
            }
        }

        // inverse
        MatrixMN mppt = MatrixMN.of(ppt);
        double[][] ppti = mppt.inverse().elements();       // ((PPt)^-1)

        // transform
        double[][] a = new double[4][4];    // aerotech to imager transform
        for(int i = 0; i < 4; ++i) {
            for(int j = 0; j < 4; ++j) {
                for(int k = 0; k < 4; ++k) {
                    a[i][k] += qpt[i][j] * ppti[j][k];
                }
            }
        }

        // check fit
        MatrixMN aerotechToFaro = MatrixMN.of(a);
        double maxFitError = 0.0;
        for(int i = 0; i < 8; ++i) {
            Point3 mp = ensemble.get(i);
            double[] at = {mp.x(), mp.y(), mp.z(), 1.0};
            VectorN aerotech = VectorN.of(at);
            VectorN faroFit = aerotechToFaro.multipliedBy(aerotech);
            Vector3 fitError = centres.get(i).minus(Point3.of(faroFit.element(0), faroFit.element(1), faroFit.element(2)));
            maxFitError = Math.max(maxFitError, fitError.length());
        }
        System.out.println(maxFitError);

        // save transform
        try (FileWriter fw = new FileWriter("./testdata/transform/imager4_AreotechToImager.txt")) {
            fw.append(String.format("! imager4_AreotechToImager.txt%n"));
            fw.append(String.format("! Maximum error in transformed points: %.3f%n", maxFitError));
            for(int i = 0; i < 3; ++i) {
                fw.append(String.format("%.6f", a[i][0]));
                for(int j = 1; j < 4; ++j) {
                    fw.append(String.format(", %.6f", a[i][j]));
                }
                fw.append(String.format("%n"));
            }
        } catch (IOException ex) {
            System.out.println("Failed to create output file");
        }
    }
}
