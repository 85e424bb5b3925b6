/*
 * Loads a measurement set from a hard-coded export file and turns the entries named Sphere 1 to 17
 * and Sphere 22 to 39 into two groups of sphere measurements, keeping each sphere's centre. The
 * two centre lists go to a PointMatcher with tolerance 2.0, and the transform it returns is
 * printed. Matched pairs whose points lie within 0.05 of each other are then averaged into single
 * midpoints.
 */
package jhg.reference;

import java.util.ArrayList;
import java.util.List;

import jhg.math.Point3;
import jhg.math.PointMatcher;
import jhg.math.Transform3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

public class Imager3ReferenceGeneration {
    public static void main(String[] args) {
        // cam2 export file
        String path = ".\\testData\\2014-07-09 Tower.txt";
        MeasurementSet ms = Cam2ExportFile.load(path);

        // get cam2 measurements
        List<MeasuredSphere> ts0 = new ArrayList<>(17);
        List<MeasuredSphere> ts1 = new ArrayList<>(17);
        List<Point3> tsc0 = new ArrayList<>(17);
        List<Point3> tsc1 = new ArrayList<>(17);
        for (int i = 1; i <= 17; i++) {
            // Each entry is looked up by the name "Sphere N", and the same arguments 7.5 and 0.1
            // are passed to MeasuredSphere.from for every sphere.
            MeasuredSphere ms0 = MeasuredSphere.from(ms.get(String.format("Sphere %d", i)), 7.5, 0.1);
            ts0.add(ms0);
            tsc0.add(ms0.sphere().centre());
        }
        // The second group has the eighteen names from 22 to 39, and names 18 to 21 are skipped.
        for (int i = 22; i <= 39; i++) {
            MeasuredSphere ms1 = MeasuredSphere.from(ms.get(String.format("Sphere %d", i)), 7.5, 0.1);
            ts1.add(ms1);
            tsc1.add(ms1.sphere().centre());
        }

        // finding which points match with each other
        PointMatcher pm = new PointMatcher(2.0);
        Transform3 t = pm.match(tsc0, tsc1);
        System.out.println(t);
        List<Point3> ts = new ArrayList<>(13);
        // Index i is read from p() and q() together, so both lists must be aligned pair by pair
        // and hold at least matches() entries.
        for (int i = 0; i < pm.matches(); i++) {
            Point3 ipp = pm.p().get(i);
            Point3 app = pm.q().get(i);
            double d = ipp.minus(app).length();
            if (d < 0.05) {
                // This is the midpoint of the pair. For example, x values 10.00 and 10.04 give
                // 10.02.
                double x = 0.5 * (ipp.x() + app.x());
                double y = 0.5 * (ipp.y() + app.y());
                double z = 0.5 * (ipp.z() + app.z());
                Point3 tsp = Point3.of(x,  y,  z);
                ts.add(tsp);
            }
        }
    }
}
