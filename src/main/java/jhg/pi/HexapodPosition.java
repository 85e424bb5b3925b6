package jhg.pi;

import jhg.math.Matrix33;
import jhg.math.RigidBodyPosition;
import jhg.math.Transform3;
import jhg.math.Vector3;

/**
 * Cartesian position and orientation of a Hexapod
 *
 * This is a regular re-presentation of a RigidBodyPosition which stores the rotation angles
 * in radians and is used by the Hexapod
 *
*/
public final class HexapodPosition extends RigidBodyPosition {
    /**
     * The invalid position (all values NaN)
     */
    public static final HexapodPosition BAD = HexapodPosition.of(Double.NaN,
                                                                 Double.NaN,
                                                                 Double.NaN,
                                                                 Double.NaN,
                                                                 Double.NaN,
                                                                 Double.NaN);

    /**
     * Uses {@link HexapodPosition#of HexapodPosition.of()}
     * to create a {@link HexapodPosition}
     *
     * @param x position in millimeters
     * @param y position in millimeters
     * @param z position in millimeters
     * @param u rotation about the x axis in radians
     * @param v rotation about the y axis in radians
     * @param w rotation about the z axis in radians
     */
    private HexapodPosition(double x, double y, double z, double u, double v, double w) {
        super(x, y, z, u, v, w);
    }

    /**
     * Create a {@link HexapodPosition} from translation vector (x, y, z)
     * and rotation angles (u, v, w)
     *
     * Note: the rotation angles are given in degrees and stored in radians
     *
     * @param x position in millimeters
     * @param y position in millimeters
     * @param z position in millimeters
     * @param u rotation about the x axis in degrees
     * @param v rotation about the y axis in degrees
     * @param w rotation about the z axis in degrees
     * @return a {@link HexapodPosition}
     */
    public static HexapodPosition of(double x, double y, double z, double u, double v, double w) {
        return new HexapodPosition(x, y, z, u*Math.PI/180.0, v*Math.PI/180.0, w*Math.PI/180.0);
    }

    /**
     * Create a {@link HexapodPosition} from a translation vector (x, y, z)
     * and a {@link Matrix33} rotation matrix (u, v, w)
     *
     * @param translation vector in millimeters
     * @param rotation rotation matrix
     * @return a {@link HexapodPosition}
     */
    public static HexapodPosition of(Vector3 translation, Matrix33 rotation) {
        double x = translation.x();
        double y = translation.y();
        double z = translation.z();
        // Inverts R = Rx(u)·Ry(v)·Rz(w): m12 = −sin u·cos v, m22 = cos u·cos v, so u comes from
        // their ratio.
        double u = Math.atan2(-rotation.m12(), rotation.m22());
        // m22/cos(u) recovers cos v; if cos u is near zero the division loses precision.
        double v = Math.atan2(rotation.m02(), rotation.m22()/Math.cos(u));
        // m01 = −cos v·sin w and m00 = cos v·cos w give w; when cos v is zero (v = ±90°) u and w
        // are not separable.
        double w = Math.atan2(-rotation.m01(), rotation.m00());

        return new HexapodPosition(x, y, z, u, v, w);
    }

    /**
     * Create a {@link HexapodPosition} from
     * a {@link Transform3}
     *
     * @param transform a {@link Transform3}
     * @return a {@link HexapodPosition}
     */
    public static HexapodPosition of(Transform3 transform) {
        return of(transform.translation(), transform.matrix());
    }

    /**
     * As {@link RigidBodyPosition}
     */
    @Override
    public Transform3 asTransform() {
        // The composition order x, then y, then z must match the angle extraction in of(Vector3,
        // Matrix33) to round-trip.
        Matrix33 rotation = Matrix33.xRotation(u).multipliedBy(Matrix33.yRotation(v).multipliedBy(Matrix33.zRotation(w)));
        return Transform3.of(rotation, Vector3.of(x, y, z));
    }

    /**
     * As {@link RigidBodyPosition}
     */
    @Override
    public boolean equals(Object object) {
        // instanceof is false for null, so the later null test never fails here.
        if (! (object instanceof HexapodPosition)) {
            return false;
        }
        HexapodPosition p = (HexapodPosition)object;
        // Comparison uses ==, so BAD (NaN values) never equals any position, not even itself.
        if (p != null && x == p.x && y == p.y && z == p.z && u == p.u && v == p.v && w == p.w) {
            return true;
        } else {
            return false;
        }
    }

    public boolean equals(HexapodPosition p) {
        if (p != null && x == p.x && y == p.y && z == p.z && u == p.u && v == p.v && w == p.w) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tolerance applies to every component alike: millimetres for x, y, z and radians for u, v, w.
     * Both a NaN and an infinite difference fail the test.
     */
    public boolean equals(HexapodPosition p, double epsilon) {
        if (p == null) {
            return false;
        } else {
            double dx = Math.abs(x - p.x);
            double dy = Math.abs(y - p.y);
            double dz = Math.abs(z - p.z);
            double du = Math.abs(u - p.u);
            double dv = Math.abs(v - p.v);
            double dw = Math.abs(w - p.w);
            if (dx < epsilon && dy < epsilon && dz < epsilon && du < epsilon && dv < epsilon && dw < epsilon) {
                return true;
            } else {
                return false;
            }
        }
    }
}
