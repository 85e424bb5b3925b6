/*
 * Loads two Faro CSV exports and fits spheres of radius 7.5, with tolerance 0.1, to the features
 * named Sphere 1 to Sphere 17. main pairs the centres that are present in both exports, aligns the
 * first set onto the second, and prints each sphere's residual. It then fits every Plane feature
 * from the second export and reports it. main1 instead prints, for each export and sphere, the
 * fitted radius and the standard deviations of the fit error computed with and without the 0.1
 * argument.
 */
package jhg;

import java.util.ArrayList;
import java.util.List;

import jhg.math.FitError;
import jhg.math.GeometricFit;
import jhg.math.Point3;
import jhg.math.Sphere;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredPlane;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

public class SphereTest {

	public static void main1(String[] args) {

		String path = "./testData/faro/";
		String name[] = {
			"20140425 - Faro measurments of tower and Caliball\\Tower and Caliball 2014-04-25.csv",
			"20140430 - Faro arm measurements of top of barrel\\tower and barrel 3 30-4-14.csv",
		};

		MeasurementSet features[] = new MeasurementSet[name.length];
		for(int i = 0; i < name.length; i++) {
			features[i] = Cam2ExportFile.load(path + name[i]);
			// An empty set is treated as a load failure and ends the run.
			if(features[i].size() == 0) {
				System.out.println("Failed to load " + name[i]);
				return;
			}
		}

		MeasuredFeature[][] mf = new MeasuredFeature[2][17];
		for(int i = 0; i < name.length; i++) {
			for(int j = 0; j < 17; j++) {
				String sn = String.format("Sphere %d", j+1); 
				mf[i][j] = features[i].get(sn);
			}
		}

		for(int i = 0; i < name.length; i++) {
			System.out.println(name[i]);
			for(int j = 0; j < mf[i].length; j++) {
				List<Point3> p = mf[i][j].points();
				Sphere s = GeometricFit.fitSphere(p, 7.5, 0.1);
				if(s == null) {
					// When the fit returns null, only the sphere index is printed.
					System.out.printf("%d\n", j);
					continue;
				}
				FitError fe0 = GeometricFit.sphereFitError(s, p, 0.1);
				FitError fe1 = GeometricFit.sphereFitError(s, p);
				double sd0 = fe0.standardDeviation();
				double sd1 = fe1.standardDeviation();
				// The last column is the deviation without the tolerance argument minus the
				// deviation with it.
				System.out.printf("%d\t%.3f\t%.5f\t%.5f\t%.5f\n", j, s.radius(), sd0, sd1, sd1 - sd0);
			}
		}
	}

	public static void main(String[] args) {

		double radius = 7.5;
		double tolerance = 0.1;

		String path = "./testData/faro/";
		String name[] = {
			"20140425 - Faro measurments of tower and Caliball\\Tower and Caliball 2014-04-25.csv",
			"20140430 - Faro arm measurements of top of barrel\\tower and barrel 3 30-4-14.csv",
		};

		MeasurementSet set0 = Cam2ExportFile.load(path + name[0]);
		MeasurementSet set1 = Cam2ExportFile.load(path + name[1]);

		List<Point3> p = new ArrayList<>();
		List<Point3> q = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for(int i = 1; i <= 17; i++) {
			String sName = String.format("Sphere %d", i);
			MeasuredFeature mf0 = set0.get(sName);
			MeasuredFeature mf1 = set1.get(sName);
			// A sphere is kept only if both exports have it and both fits succeed, so p, q and
			// names stay index-aligned.
			if(mf0 == null || mf1 == null)
				continue;
			MeasuredSphere ms0 = MeasuredSphere.from(mf0, 7.5, 0.1);
			MeasuredSphere ms1 = MeasuredSphere.from(mf1, 7.5, 0.1);
			if(ms0 == null || ms1 == null)
				continue;
			p.add(ms0.sphere().centre());
			q.add(ms1.sphere().centre());
			names.add(sName);
		}

		// The residual t(p_i) - q_i is printed below for each kept sphere, first as a length and
		// then as a vector.
		Transform3 t = GeometricFit.align(p, q);
		for(int i = 0; i < p.size(); i++) {
			double d = t.transform(p.get(i)).minus(q.get(i)).length();
			System.out.printf("%s\t%.3f\t", names.get(i), d);;
			Vector3 v = t.transform(p.get(i)).minus(q.get(i));
			System.out.println(v.toString("%6.3f"));
		}

		// Planes come only from the second export; each is fitted with the same tolerance, and its
		// point count, fit error, point and normal are printed.
		List<MeasuredFeature> pfs = set1.featuresWithPrefix("Plane");
		for(MeasuredFeature f: pfs) {
			System.out.println(f.name());
			MeasuredPlane mp = MeasuredPlane.from(f, tolerance);
			FitError fe = GeometricFit.planeFitError(mp.plane(), mp.points(), tolerance);
			System.out.printf("Points: %d ", mp.points().size());
			System.out.println(fe.toString("%.3f"));
			System.out.print(mp.plane().point().toString("%.3f"));
			System.out.println(mp.plane().normal().toString("%.6f"));
		}
	}
}
