/*
 * Builds known fixed transforms tbi and tps, generates tbp for three hexapod positions, and
 * derives each matching tsi from them. run then tries to recover tps from only the tbp/tsi pairs,
 * in two ways. The first aligns relative-rotation axes to get the rotation and solves a
 * least-squares system by SVD for the translation. The second passes the pairs to
 * HexapodTransformEstimator. The true and recovered values are printed one after another for
 * comparison.
 */
package jhg;

import java.util.ArrayList;
import java.util.List;

import jhg.math.GeometricFit;
import jhg.math.Matrix33;
import jhg.math.Svd;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.pi.HexapodPosition;
import jhg.pi.HexapodTransformEstimator;

public class SplitPrismRotationTest {
	
	private Transform3 tbi;
	private Transform3 tsiAtHexapodInitial;
	private Transform3 tps;
	
	private List<Transform3> tbp;
	private List<Transform3> tsi;

	public static void main(String[] args) {
		SplitPrismRotationTest test = new SplitPrismRotationTest();
		test.run();
	}

	/**
	 * tps is derived so that tbi · tps⁻¹ equals tsiAtHexapodInitial.
	 */
	private void setFixedTransforms() {
		Vector3 hexapodBaseTranslation = Vector3.of(0.0, -500.0, -2229.0);
		Matrix33 hexapodBaseRotation = Matrix33.zRotation(Math.PI / 2);
		Vector3 splitPrismTranslation = Vector3.of(0.0, 0.0, -2030.0);
		Matrix33 splitPrismRotation = Matrix33.IDENTITY;

		// With simple true the block below is skipped, leaving only the quarter-turn about z and
		// the two fixed translations.
		boolean simple = true;

		if (!simple) {
			Vector3 hbt = Vector3.of(-23.0, 17.0, 4.0);
			hexapodBaseTranslation = hexapodBaseTranslation.plus(hbt);
			Matrix33 hbr = Matrix33.axisRotation(Vector3.of(2.2, -0.5, 1.0), 0.2);
			hexapodBaseRotation = hexapodBaseRotation.multipliedBy(hbr);
			Vector3 spt = Vector3.of(10.7, -3.8, 42.0);
			splitPrismTranslation = splitPrismTranslation.plus(spt);
			Matrix33 spr = Matrix33.axisRotation(Vector3.of(1.1, 0.7, 0.4), 7.05);
			splitPrismRotation = splitPrismRotation.multipliedBy(spr);
		}

		tbi = Transform3.of(hexapodBaseRotation, hexapodBaseTranslation);
		tsiAtHexapodInitial = Transform3.of(splitPrismRotation, splitPrismTranslation);
		tps = tsiAtHexapodInitial.inverse().multipliedBy(tbi);
	}

	private void generateVariableTransforms() {
		// Each row gives the six values passed to HexapodPosition.of, in order.
		double[][] d = {
				{0.0,			0.0,			0.0,			0.0,			0.0,			0.0},		// Tbp1
				{0.0,			0.0,			15.0,			0.0,			5.0,			0.0},		// Tbp2
				{0.0,			0.0,			15.0,			0.0,			5.0,			5.0}		// Tbp3
		};
		tbp = new ArrayList<>(d.length);
		tsi = new ArrayList<>(d.length);
		for (int i = 0; i < d.length; i++) {
			double[] h = d[i];
			HexapodPosition p = HexapodPosition.of(h[0], h[1], h[2], h[3], h[4], h[5]);
			tbp.add(p.asTransform());
			// tsi_i = tbi · tbp_i⁻¹ · tps⁻¹, so a tbp equal to the identity reduces it to
			// tsiAtHexapodInitial.
			tsi.add(tbi.multipliedBy(tbp.get(i).inverse()).multipliedBy(tps.inverse()));
		}
	}

	private void run() {
		setFixedTransforms();
		generateVariableTransforms();

		System.out.println("Tps translation");
		System.out.println(tps.translation());
		System.out.println("Tps rotation");
		System.out.print(tps.matrix());
		System.out.println();

		int n = tsi.size();
		List<Vector3> av = new ArrayList<>(n - 1);
		List<Vector3> cv = new ArrayList<>(n - 1);
		Transform3 tsi1 = tsi.get(0);
		Transform3 tbp1 = tbp.get(0);
		for (int i = 1; i < n; i++) {
			Transform3 tsi2 = tsi.get(i);
			Transform3 tbp2 = tbp.get(i);
			
			// Relative motion from pose 1 to pose i on both sides. The tc21 rotation is transposed
			// (inverted) before its axis is taken, and ta21 is used as it is.
			Transform3 tc21 = tbp2.inverse().multipliedBy(tbp1);
			Transform3 ta21 = tsi2.inverse().multipliedBy(tsi1);
			cv.add(tc21.matrix().transpose().rotationAxis());
			av.add(ta21.matrix().rotationAxis());
		}
		// Finds the rotation that lines the cv axes up with the av axes. With three poses there
		// are two axis pairs, enough to fix a rotation when they are not parallel.
		Matrix33 result = GeometricFit.vectorAlign(cv, av);
		
		List<Vector3> ti = new ArrayList<>(n);
		List<Matrix33> ri = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			// ti_i = R_si · result · t_bp + t_si uses the rotation just found, so the translation
			// solve below depends on it.
			Vector3 vti = tsi.get(i).matrix().multipliedBy(result).multipliedBy(tbp.get(i).translation()).plus(tsi.get(i).translation());
			Matrix33 vri = tsi.get(i).matrix();
			ti.add(vti);
			ri.add(vri);
		}
		Vector3 ti1 = ti.get(0);
		Matrix33 ri1 = ri.get(0);
		
		// Each pose after the first adds three rows of (ri − r1) · x = −(ti − t1). Three poses
		// give a 6×3 system.
		double[][] a = new double[3 * (n - 1)][3];
		double[] b = new double[3 * (n - 1)];
		for (int i = 1; i < n; i++) {
			Vector3 ti2 = ti.get(i);
			Matrix33 ri2 = ri.get(i);
			
			Vector3 dti = ti2.minus(ti1);
			Matrix33 dri = ri2.minus(ri1);
			for (int j = 0; j < 3; j++) {
				int row = 3 * (i - 1) + j;
				b[row] = -dti.element(j);
				for (int col = 0; col < 3; col++) {
					a[row][col] = dri.element(j, col);
				}
			}
		}
		double[] w = new double[3];
		double[][] v = new double[3][3];
		// The loop forms Σ_k v[i][k] / w[k] · Σ_j a[j][k] · b[j], the SVD least-squares solve,
		// with a taken as the left factor.
		Svd.svdcmp(a, w, v);
		double[] temp2 = new double[3];
		for (int i = 0; i < 3; i++) {
			temp2[i] = 0.0;
			for (int j = 0; j < 3 * (n - 1); j++) {
				for (int k = 0; k < 3; k++) {
					temp2[i] += b[j] * a[j][k] * v[i][k] / w[k];
				}
			}
		}
		Vector3 tpsTranslation = Vector3.of(temp2);

		System.out.println("Calculated Tps translation");
		System.out.println(tpsTranslation);
		System.out.println("Calculated Tps rotation");
		System.out.print(result);
		System.out.println();
		
		// The same pairs go to the estimator, whose result is printed after the closed-form one
		// for comparison.
		HexapodTransformEstimator estimator = new HexapodTransformEstimator();
		for (int i = 0; i < n; i++) {
			estimator.add(tbp.get(i), tsi.get(i));
		}
		Transform3 te = estimator.transformEstimate();
		System.out.println("Estimated Tps translation");
		System.out.println(te.translation());
		System.out.println("Estimated Tps rotation");
		System.out.println(te.matrix());
	}
}
