package jhg.pi;

import java.util.ArrayList;
import java.util.List;

import jhg.math.GeometricFit;
import jhg.math.Matrix33;
import jhg.math.Svd;
import jhg.math.Transform3;
import jhg.math.Vector3;

public class HexapodTransformEstimator {
    
    private class TransformPair {
        Transform3 hexapod;
        Transform3 s1Assembly;
        
        TransformPair(Transform3 hexapod, Transform3 s1Assembly) {
            this.hexapod = hexapod;
            this.s1Assembly = s1Assembly;
        }
        
    }
    
    private List<TransformPair> transformPairs = new ArrayList<>();
    
    /**
     * Add a pair
     *
     * @param hexapod position of the hexapod
     * @param s1Assembly position of the s1 assembly
     */
    public void add(Transform3 hexapod, Transform3 s1Assembly) {
        transformPairs.add(new TransformPair(hexapod, s1Assembly));
    }
    
    public void clear() {
        transformPairs.clear();
    }

    /**
     * Calculates and returns the transform that relates the coordinate space of the Hexapod
     * to the coordinate space of the s1Assembly
     *
     * The rotation is found by aligning the rotation axes of the relative hexapod motions
     * with those of the relative s1Assembly motions; the translation is then solved by
     * least squares (SVD) over all pairs relative to the first pair.
     *
     * Note: at least two pairs are needed.
     *
     * @return rotation and translation transformation matrix from hexapod coordinate system to s1Assembly coordinate system
     */
    public Transform3 transformEstimate() {
        // Estimates the angular component
        TransformPair tp1 = transformPairs.get(0); // Initial transform pair
        Transform3 tsi1 = tp1.s1Assembly;
        Transform3 tbp1 = tp1.hexapod;
        
        // The consistency condition for two pairs is: Ta21 = Tps * Tc21^-1 * Tps^-1
        // where Ta21 = Tsi2^-1 * Tsi1 and Tc21 = Tbp1 * Tbp2^-1
        
        int n = transformPairs.size();
        List<Vector3> cv = new ArrayList<>(n-1);
        List<Vector3> av = new ArrayList<>(n-1);
        
        for (int i=1; i<n; i++) {
            TransformPair tp2 = transformPairs.get(i); // Next transform pair
            Transform3 tbp2 = tp2.hexapod; Transform3 tsi2 = tp2.s1Assembly;
            // Relative motions from pair 1 to pair i cancel each device's own base frame, leaving
            // only the unknown Tps.
            Transform3 tc21 = tbp1.multipliedBy(tbp2.inverse()); // Hexapod
            Transform3 ta21 = tsi2.inverse().multipliedBy(tsi1); // Assembly
            // The hexapod motion is inverted before its axis is taken, so that its sense matches
            // that of the assembly axis.
            cv.add(tc21.inverse().matrix().rotationAxis()); // Hexapod angle is negative relative to assembly
            av.add(ta21.matrix().rotationAxis());
        }
        
        Matrix33 tpsRotation = GeometricFit.vectorAlign(cv, av);
        
        // Estimate translation
        List<Vector3> ti = new ArrayList<>(n);
        List<Matrix33> ri = new ArrayList<>(n);
        for (int i=0; i<n; i++) {
            TransformPair tpi = transformPairs.get(i);
            Transform3 tsii = tpi.s1Assembly;
            Transform3 tbpi = tpi.hexapod;
            // For each pair this is Rsi·Rps·tbp + tsi; differences against pair 1 remove the
            // constant part, leaving a linear system in tps.
            Vector3 vti = (tsii.matrix().multipliedBy(tpsRotation).multipliedBy(tbpi.translation())).plus(tsii.translation());
            Matrix33 vri = tsii.matrix();
            ti.add(vti);
            ri.add(vri);
        }
        
        Vector3 ti1 = ti.get(0);
        Matrix33 ri1 = ri.get(0);
        
        // Estimate translation vector
        double[][] a = new double[3*(n-1)][3];
        double[] b = new double[3*(n-1)];
        for (int i=1; i<n; i++) {
            Vector3 ti2 = ti.get(i);
            Matrix33 ri2 = ri.get(i);
            Vector3 dti = ti2.minus(ti1);
            Matrix33 dri = ri2.minus(ri1);
            for (int j=0; j<3; j++) {
                int row = 3*(i-1)+j; // Equations row
                b[row] = dti.element(j);
                for (int col=0; col<3; col++) {
                    a[row][col] = dri.element(j, col);
                }
            }
        }
        
        double[] w = new double[3];
        double[][] v = new double[3][3];
        // svdcmp gets a, w and v and then fills them with the decomposition, so a holds U
        // afterwards, not the original matrix.
        Svd.svdcmp(a, w, v);
        
        double[] tpsTranslationArray = new double[3];
        for (int i=0; i<3; i++) {
            tpsTranslationArray[i] = 0.0;
            for (int j=0; j<3*(n-1); j++) {
                for (int k=0; k<3; k++) {
                    // Pseudo-inverse solve x = −V·W⁻¹·Uᵀ·b. A zero singular value, which follows
                    // from too few or degenerate motions, divides by zero.
                    tpsTranslationArray[i] += -b[j] * a[j][k]*v[i][k]/w[k];
                }
            }
        }
        Vector3 tpsTranslation = Vector3.of(tpsTranslationArray);
        
        return Transform3.of(tpsRotation, tpsTranslation);
    }
}
