/*
 * Simulates a rig from nominal transforms, which are perturbed unless the simple flag is set, then
 * checks HexapodTransformEstimator against it. test() generates a split-prism-to-imager reading
 * for each of four hexapod poses, feeds pose and reading pairs to the estimator, and prints the
 * estimated prism-to-plate transform next to the true one. The constructor sets both fields, and
 * splitPrismToImager and test depend on them.
 */
package jhg;

import java.util.ArrayList;
import java.util.List;

import jhg.math.Matrix33;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.pi.HexapodPosition;
import jhg.pi.HexapodTransformEstimator;

public class SplitPrismTest {
  /**
   * The true value that the estimator should recover; test() prints it beside the estimate.
   */
  private Transform3 splitPrismToHexapodPlate;
  private Transform3 hexapodBaseToImager;

  public static void main(String[] args) {
    SplitPrismTest spt = new SplitPrismTest();
    spt.test();
  }

  public void test() {
    // Each row holds the six arguments to HexapodPosition.of. The first row is all zeros, and each
    // later row sets one of the last three arguments to 5.
    final double d[][] = new double[][] {
        {0, 0, 0, 0, 0, 0},
        {0, 0, 0, 5, 0, 0},
        {0, 0, 0, 0, 5, 0},
        {0, 0, 0, 0, 0, 5},
      };
    List<HexapodPosition> hp = new ArrayList<>(d.length);
    for (int i=0; i < d.length; i++) {
      double[] h = d[i];
      HexapodPosition p = HexapodPosition.of(
          h[0], h[1], h[2], h[3], h[4], h[5]
      );
      hp.add(p);
    }

    List<Transform3> spti = new ArrayList<>(d.length);
    for (int i=0; i < d.length; i++) {
      spti.add(splitPrismToImager(hp.get(i)));
    }

    HexapodTransformEstimator spe = new HexapodTransformEstimator();
    for (int i=0; i < d.length; i++) {
      // Pairs each pose with the simulated reading at the same index, so hp and spti must stay in
      // step. The estimator takes base to plate, the inverse of the pose, and returns the inverse.
      spe.add(hp.get(i).asTransform().inverse(), spti.get(i));
    }

    // The estimate is inverted again so that it has the same direction as
    // splitPrismToHexapodPlate, which is printed under it.
    Transform3 spt1 = spe.transformEstimate().inverse();
    System.out.println(spt1.matrix().toString("%8.5f"));
    System.out.println(splitPrismToHexapodPlate.matrix().toString("%8.5f"));
    System.out.println(spt1.translation().toString("%8.5f"));
    System.out.println();
    System.out.print(splitPrismToHexapodPlate.translation().toString("%8.5f"));
  }

  public Transform3 splitPrismToImager(final HexapodPosition h) {
    // Composed right to left: prism to plate, then through the hexapod pose, then from base to
    // imager. This is the reading the estimator is given.
    return hexapodBaseToImager.multipliedBy(h.asTransform()).multipliedBy(splitPrismToHexapodPlate);
  }

  public SplitPrismTest() {
    Vector3 hexapodBaseTranslation = Vector3.of(0, -500, -2229);
    Matrix33 hexapodBaseRotation = Matrix33.zRotation(Math.PI / 2);
    Vector3 splitPrismTranslation = Vector3.of(0, 0, -2030);
    Matrix33 splitPrismRotation = Matrix33.IDENTITY;

    // False applies the fixed perturbations below; true keeps the nominal transforms.
    boolean simple = false;

    if (!simple) {
      // Perturb the nominal translations and rotations
      Vector3 hbt = Vector3.of(-23, 17, 4);
      hexapodBaseTranslation = hexapodBaseTranslation.plus(hbt);
      Matrix33 hbr = Matrix33.axisRotation(Vector3.of(2.2, -0.5, 1.0), 0.01);
      hexapodBaseRotation = hexapodBaseRotation.multipliedBy(hbr);
      Vector3 spt = Vector3.of(10.7, -3.8, 42);
      splitPrismTranslation = splitPrismTranslation.plus(spt);
      Matrix33 spr = Matrix33.axisRotation(Vector3.of(1.1, 0.7, 0.4), 7.05);
      splitPrismRotation = splitPrismRotation.multipliedBy(spr);
    }

    hexapodBaseToImager = Transform3.of(hexapodBaseRotation, hexapodBaseTranslation);
    Transform3 splitPrismToImager = Transform3.of(splitPrismRotation, splitPrismTranslation);
    // Chosen so that hexapodBaseToImager multiplied by this transform equals the
    // splitPrismToImager transform built on the line above.
    splitPrismToHexapodPlate = hexapodBaseToImager.inverse().multipliedBy(splitPrismToImager);
  }
}
