/*
 * Checks how well eight-point sphere-centre sets agree with one another. The sets are six
 * hard-coded coordinate tables and two sets fitted from export files. For each chosen pair,
 * checkFit aligns the first set onto the second, prints the eight residual vectors and returns the
 * largest residual length, which run prints with the pair's labels. Points are paired by list
 * index, so every set must hold at least eight centres in the same ball order.
 */
package jhg;

import java.util.ArrayList;
import java.util.List;

import jhg.math.GeometricFit;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

public class SplitPrismMeasurements {
	public static void main(String[] args) {
		SplitPrismMeasurements spm = new SplitPrismMeasurements();
		spm.run();
	}

	private void run() {
		// Each row is the x, y, z of one sphere centre. Row i pairs with row i of every other
		// table and with "Sphere i+1" in the exports.
		double[][] cmmData1 = { {   63.789487,    563.609245,   239.197291 },
				{  183.805836,    562.372478,   239.127472 },
				{  383.755045,    560.290948,   239.059800 },
				{  503.777089,    559.049030,   238.969694 },
				{  498.152381,     28.195112,   239.775853 },
				{  378.140364,     29.610129,   239.713645 },
				{  178.179664,     31.981321,   239.652555 },
				{   58.170292,     33.404704,   239.541644 }
		};
		// Pairing is by row index, not by position. Whatever order the rows are written in, the
		// fit must carry row i of one table onto row i of the other.
		double[][] cmmData2 = { {  496.755158,     28.284882,   239.418193 },
				{  376.735827,     29.569007,   239.371992 },
				{  176.790389,     31.737954,   239.356617 },
				{   56.770381,     33.041589,   239.304809 },
				{   62.581977,    563.895210,   239.475840 },
				{  182.588367,    562.426581,   239.432837 },
				{  382.547025,    559.965737,   239.423190 },
				{  502.558500,    558.487166,   239.327004 }
		};
		// Ball 1 sits at the origin here and the other balls are measured from it, so the fits
		// against the other tables must include a large translation.
		double[][] cmmData3 = { {   -0.000000,      0.000000,    -0.000000 },
				{   -0.011824,    -120.020884,     0.024366 },
				{   -0.005426,    -319.969094,     0.034878 },
				{   -0.000000,    -439.990992,     0.099768 },
				{  530.871182,    -439.923255,     0.005724 },
				{  530.691163,    -319.914535,     0.022521 },
				{  530.376119,    -119.948327,     0.019061 },
				{  530.184602,       0.067381,     0.111841 }
		};
		// Given to four decimals, unlike the six of the first three tables.
		double[][] cmmData4 = { { 50.334,    572.7716,   239.1836 },
				{ 170.3583,   573.0404,   239.1019 },
				{ 370.3123,   573.4622,   239.0185 },
				{ 490.3462,   573.7164,   238.9258 },
				{ 491.3744,    42.8358,   239.7284 },
				{ 371.3553,    42.7458,   239.6742 },
				{  171.381,    42.6009,   239.6355 },
				{ 51.3632,    42.5193,   239.5421 }
		};
		double[][] cmmData5 = { { 489.9375,    42.9213,   239.3489 },
				{ 369.91,    42.6962,   239.3376 },
				{ 169.9512,    42.3444,   239.35 },
				{ 49.9258,    42.1267,   239.2957 },
				{ 48.9772,   573.0126,   239.4433 },
				{ 168.9922,   573.0678,   239.3952 },
				{ 368.9706,   573.1547,   239.3774 },
				{ 488.9869,   573.2104,   239.2857 }
		};
		double[][] cmmData6 = { { 50.2887,   572.7737,   239.1609 },
				{ 170.3127,   573.0415,   239.0887 },
				{ 370.2701,   573.4610,   239.0101 },
				{ 490.2988,   573.7196,   238.9110 },
				{ 491.3455,    42.8393,   239.7280 },
				{ 371.3279,    42.7481,   239.6794 },
				{ 171.3531,    42.6012,   239.6385 },
				{ 51.3357,    42.5182,   239.5330 } };
		
		List<Point3> cmm1 = new ArrayList<>(8);
		List<Point3> cmm2 = new ArrayList<>(8);
		List<Point3> cmm3 = new ArrayList<>(8);
		List<Point3> cmm4 = new ArrayList<>(8);
		List<Point3> cmm5 = new ArrayList<>(8);
		List<Point3> cmm6 = new ArrayList<>(8);
		// Point3.of takes the three values of one row, so each inner array must hold x, y, z in
		// that order.
		for (int i = 0; i < 8; i++) {
			cmm1.add(Point3.of(cmmData1[i]));
			cmm2.add(Point3.of(cmmData2[i]));
			cmm3.add(Point3.of(cmmData3[i]));
			cmm4.add(Point3.of(cmmData4[i]));
			cmm5.add(Point3.of(cmmData5[i]));
			cmm6.add(Point3.of(cmmData6[i]));
		}

		MeasurementSet ms1 = Cam2ExportFile.load("./testData/2014-07-28 - split prism1 - post cal.txt");
		List<Point3> faro1 = new ArrayList<>(8);
		for (int i = 0; i < 8; i++) {
			String name = String.format("Sphere %d", i + 1);
			// Fitted with the same 6.0 and 0.1 arguments as in the tilt tool. Each sphere's fit
			// error is printed before its centre is kept.
			MeasuredSphere s1 =  MeasuredSphere.from(ms1.get(name), 6.0, 0.1);
			System.out.println(s1.fitError().toString("%7.3f"));
			faro1.add(s1.sphere().centre());
		}
		System.out.println();
		MeasurementSet ms2 = Cam2ExportFile.load("./testData/2014-07-28 - split prism1 - pre cal.txt");
		List<Point3> faro2 = new ArrayList<>(8);
		for (int i = 0; i < 8; i++) {
			String name = String.format("Sphere %d", i + 1);
			MeasuredSphere s2 =  MeasuredSphere.from(ms2.get(name), 6.0, 0.1);
			System.out.println(s2.fitError().toString("%7.3f"));
			faro2.add(s2.sphere().centre());
		}
		System.out.println();
		
		// Each checkFit call first prints its eight residual lines, and this line then prints the
		// largest residual length.
		System.out.printf("cmm1\tcmm2\t%.3f%n", checkFit(cmm1, cmm2));
		System.out.println();
		System.out.printf("faro1\tfaro2\t%.3f%n", checkFit(faro1, faro2));
		System.out.println();
		System.out.printf("faro1\tcmm1\t%.3f%n", checkFit(faro1, cmm1));
		System.out.println();
		System.out.printf("faro2\tcmm1\t%.3f%n", checkFit(faro2, cmm1));
		System.out.println();
		System.out.printf("faro1\tcmm2\t%.3f%n", checkFit(faro1, cmm2));
		System.out.println();
		System.out.printf("faro2\tcmm2\t%.3f%n", checkFit(faro2, cmm2));
		System.out.println();
		System.out.printf("cmm3\tcmm2\t%.3f%n", checkFit(cmm3, cmm2));
		System.out.println();
		System.out.printf("cmm3\tcmm2\t%.3f%n", checkFit(cmm3, cmm2));
		System.out.println();
		System.out.printf("cmm3\tcmm1\t%.3f%n", checkFit(cmm3, cmm1));
		System.out.println();
		System.out.printf("cmm1\tcmm5\t%.3f%n", checkFit(cmm1, cmm5));
		System.out.println();
		System.out.printf("cmm2\tcmm4\t%.3f%n", checkFit(cmm2, cmm4));
		System.out.println();
		System.out.printf("cmm2\tcmm6\t%.3f%n", checkFit(cmm2, cmm6));
		System.out.println();
		System.out.printf("cmm4\tcmm6\t%.3f%n", checkFit(cmm4, cmm6));
		System.out.println();
	}
	
	/**
	 * Fits t so that t(p_i) lands near q_i, then measures each residual t(p_i) − q_i. Example: a
	 * residual of (0.003, 0.004, 0) has length 0.005, which replaces the running maximum if
	 * larger.
	 */
	private double checkFit(List<Point3> p, List<Point3> q) {
		Transform3 t = GeometricFit.align(p, q);
		// Double.MIN_VALUE is the smallest positive double, so the first real residual length
		// replaces it.
		double maxError = Double.MIN_VALUE;
		for (int i = 0; i < 8; i++) {
			Vector3 v = t.transform(p.get(i)).minus(q.get(i));
			System.out.println(v.toString("%8.3f"));
			maxError = Math.max(maxError, v.length());
		}
		return maxError;
	}
}
