/*
 * Converts between a six-axis position and the rigid transform it produces. asTransform turns the
 * body by Rz(w)·Rx(u)·Ry(v) about a pivot armOffset away from the arm's origin, adds the offset t,
 * then applies the fixed rlaRotation tilt and moves the result to mountPoint. of(Transform3)
 * undoes these steps in reverse order. Equality is available exactly or per component within a
 * tolerance.
 */
package jhg.alignment.task;

import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.RigidBodyPosition;
import jhg.math.Transform3;
import jhg.math.Vector3;

public class RelayLensPosition extends RigidBodyPosition
{
  private static final Point3 mountPoint = Point3.of(0.0, -375.022, -8.345);
  private static final Point3 lensCentre = Point3.of(0.0, 4.131, 3.042);
  private static final double rlaAngle = 0.030731233870340553;
  private static final Matrix33 rlaRotation = Matrix33.xRotation(rlaAngle);
  /**
   * The arm runs along −y with length |mountPoint − lensCentre| = √(379.153² + 11.387²) ≈ 379.32
   * mm; lensCentre is used only for this length.
   */
  private static final Vector3 armOffset = Vector3.of(0.0,
    -mountPoint.minus(lensCentre).length(),
    0.0);

  // Linear positions in mm, angular positions in radians
  private RelayLensPosition(double x, double y, double z, double u, double v, double w)
  {
    super(x, y, z, u, v, w);
  }

  public static final RelayLensPosition of(double x, double y, double z, double u, double v, double w)
  {
    // Angles are taken in degrees and stored in radians, so 90 becomes π/2; lengths pass through
    // unchanged.
    return new RelayLensPosition(x, y, z, u * Math.PI / 180.0, v * Math.PI / 180.0, w * Math.PI / 180.0);
  }

  /**
   * Calculates the position that corresponds to the given transform.
   */
  public static final RelayLensPosition of(Transform3 transform)
  {
    // Removing the fixed tilt leaves the local rotation L = Rz(w)·Rx(u)·Ry(v) built by
    // asTransform.
    Matrix33 relative = rlaRotation.inverse().multipliedBy(transform.matrix());

    // Row 2 of L is (−cos u·sin v, sin u, cos u·cos v), m01 = −sin w·cos u and m11 = cos w·cos u,
    // so v, w and u all come back correctly only while cos u > 0, that is |u| < 90°.
    double v = Math.atan2(-relative.m20(), relative.m22());
    double w = Math.atan2(-relative.m01(), relative.m11());
    double u = Math.atan2(relative.m21(), relative.m22() / Math.cos(v));

    Vector3 translation = transform.translation();
    Vector3 shifted = rlaRotation.inverse().multipliedBy(translation.minus(mountPoint.minus(Point3.ORIGIN)));

    // In asTransform, shifted equals L·armOffset + t − armOffset, so t is recovered by moving
    // those two terms across.
    Vector3 t = shifted.minus(relative.multipliedBy(armOffset)).plus(armOffset);

    return new RelayLensPosition(t.x(), t.y(), t.z(), u, v, w);
  }

  @Override public Transform3 asTransform()
  {
    Matrix33 local = Matrix33.zRotation(w).multipliedBy(Matrix33.xRotation(u).multipliedBy(Matrix33.yRotation(v)));
    Matrix33 rotation = rlaRotation.multipliedBy(local);
    Vector3 t = Vector3.of(x, y, z);
    Vector3 translation = rlaRotation.multipliedBy(local.multipliedBy(armOffset).plus(t).minus(armOffset)).plus(mountPoint.minus(Point3.ORIGIN));
    return Transform3.of(rotation, translation);
  }

  @Override public boolean equals(Object object)
  {
    if (!(object instanceof RelayLensPosition))
      return false;
    RelayLensPosition p = (RelayLensPosition)object;
    if (p != null && x == p.x && y == p.y && z == p.z && u == p.u && v == p.v && w == p.w)
      return true;
    return false;
  }

  public boolean equals(RelayLensPosition p)
  {
    if (p != null && x == p.x && y == p.y && z == p.z && u == p.u && v == p.v && w == p.w)
      return true;
    return false;
  }

  /**
   * Each component must differ by strictly less than epsilon, and the same epsilon serves for
   * millimetres and radians; null gives false.
   */
  public boolean equals(RelayLensPosition p, double epsilon)
  {
    if (p == null)
      return false;
    double dx = Math.abs(x - p.x);
    double dy = Math.abs(y - p.y);
    double dz = Math.abs(z - p.z);
    double du = Math.abs(u - p.u);
    double dv = Math.abs(v - p.v);
    double dw = Math.abs(w - p.w);
    if (dx < epsilon && dy < epsilon && dz < epsilon && du < epsilon && dv < epsilon && dw < epsilon)
      return true;
    return false;
  }
}
