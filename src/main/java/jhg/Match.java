/*
 * Builds a synthetic point-matching test. 30 random 3D points are moved by a known rotation and
 * translation plus Gaussian noise, and a direct fit on the still-paired lists is printed. The
 * moved points are then shuffled and both lists cut to 20, so only some pairs still correspond,
 * and PointMatcher must recover the matches and the transform. It prints the expected and found
 * match counts and each match's residual distance.
 */
package jhg;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jhg.math.GeometricFit;
import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.PointMatcher;
import jhg.math.Transform3;
import jhg.math.Vector3;

public class Match {
    private static Random random = new Random();
    /**
     * Tolerance handed to PointMatcher, in the point coordinates' units.
     */
    private static double tolerance = 2.0;

    public static void main(String[] args) {
        int n = 20;
        int m = 10;
        double error = 0.20;
        List<Point3> p = new ArrayList<>(30);
        for (int i = 0; i < 30; ++i) {
            double x = 50 + 100 * random.nextGaussian();
            double y = -8 + 50 * random.nextGaussian();
            double z = 30 + 25 * random.nextGaussian();
            p.add(Point3.of(x, y, z));
        }
        Matrix33 R = Matrix33.xRotation(0.5).multipliedBy(Matrix33.yRotation(-0.37).multipliedBy(Matrix33.zRotation(0.2)));
        Vector3 t = Vector3.of(17, 23, -9);
        Transform3 transform = Transform3.of(R, t);
        System.out.println(transform.toString("%12.6f"));
        List<Point3> q = transform.transform(p);
        for (int i = 0; i < q.size(); ++i) {
            // Noise with standard deviation 0.2 on each axis.
            double ex = 0.2 * random.nextGaussian();
            double ey = 0.2 * random.nextGaussian();
            double ez = 0.2 * random.nextGaussian();
            Vector3 e = Vector3.of(ex, ey, ez);
            q.set(i, q.get(i).plus(e));
        }
        // Fit on the correctly paired lists, printed as a baseline.
        transform = GeometricFit.align(p, q);
        System.out.println(transform.toString("%12.6f"));
        List<Point3> permutation = new ArrayList<>(q.size());
        List<Integer> order = new ArrayList<>(q.size());
        int orderIndex = 0;
        for (Point3 pp : q) {
            int permutationSize = permutation.size();
            // Inserting each point at a random position of the growing list shuffles q, and order
            // receives the same insertions, so order.get(k) is the source index of q.get(k).
            int i = (permutationSize == 0) ? 0 : random.nextInt(permutationSize + 1);
            permutation.add(i, pp);
            order.add(i, orderIndex++);
        }
        q = permutation;

        // Removing from index 29 down to 20 keeps the lower positions valid while removing. p
        // keeps its first 20 points, while q keeps 20 shuffled ones.
        for (int i = 29; i >= 20; --i) {
            q.remove(i);
            p.remove(i);
            order.remove(i);
        }
        orderIndex = 0;

        int expectedMatches = 0;
        for (Integer ii : order) {
            // A q point can still match only if its source index is below 20, the size of p after
            // trimming.
            if (ii < order.size()) {
                ++expectedMatches;
            }
            System.out.printf("%d\t%d%n", orderIndex++, ii);
        }

        PointMatcher pm = new PointMatcher(tolerance);
        Transform3 result = pm.match(p, q);
        System.out.printf("Expected: %d\tFound: %d%n", expectedMatches, pm.matches());
        for (int i = 0; i < pm.matches(); ++i) {
            // Distance between each matched q point and its matched p point moved by the found
            // transform.
            double ee = pm.q().get(i).minus(result.transform(pm.p().get(i))).length();
            System.out.println(ee);
        }
    }
}
