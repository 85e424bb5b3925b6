package jhg;

import jhg.math.Matrix33;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.pi.HexapodPosition;

public class HexapodRotationTest
{
   public static void main(String[] args)
   {
      // Maps imager x to hexapod -y and imager y to hexapod x, i.e. a rotation of 90 degrees about
      // z.
      Matrix33 ihRotation = Matrix33.ofRotation(0.0, 1.0, 0.0, -1.0, 0.0, 0.0, 0.0, 0.0, 1.0);
      Vector3 ihTranslation = Vector3.of(428.0, 0.0, 225.0);
      Transform3 imagerToHexapod = Transform3.of(ihRotation, ihTranslation);
      Transform3 hexapodToImager = imagerToHexapod.inverse();

      // Set up the initial hexapod position
      double x = 0.0;
      double y = 0.0;
      double z = 0.0;
      double u = 0.0;
      double v = 0.0;
      // Only a 30-unit w move is set, so the round trip can be checked on a single rotation.
      double w = 30.0;
      HexapodPosition imagerMoveHp0 = HexapodPosition.of(x, y, z, u, v, w);
      dump(imagerMoveHp0);

      // Convert the position to a move in imager-aligned coordinates, transform and convert back to a position
      Transform3 imagerMove0 = imagerMoveHp0.asTransform();
      // This conjugates the move. The move itself is given in imager-aligned axes, and the outer
      // factors re-express it in hexapod axes.
      Transform3 thp1 = imagerToHexapod.multipliedBy(imagerMove0).multipliedBy(hexapodToImager);
      HexapodPosition hp1 = HexapodPosition.of(thp1);
      dump(hp1);

      // Transform the result back the other way and convert to a position
      Transform3 thp2 = hp1.asTransform();
      // This is the reverse conjugation, so hp3 should match the starting position up to rounding.
      Transform3 thp3 = hexapodToImager.multipliedBy(thp2).multipliedBy(imagerToHexapod);
      HexapodPosition hp3 = HexapodPosition.of(thp3);
      dump(hp3);
   }

   private static void dump(HexapodPosition hp)
   {
      System.out.printf("X: %.4f%n", hp.x());
      System.out.printf("Y: %.4f%n", hp.y());
      System.out.printf("Z: %.4f%n", hp.z());
      System.out.printf("U: %.4f%n", hp.u());
      System.out.printf("V: %.4f%n", hp.v());
      System.out.printf("W: %.4f%n", hp.w());
      System.out.println();
   }
}
