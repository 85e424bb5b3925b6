package jhg.pi;

import jhg.math.Matrix33;

/**
 * Rotation of a Hexapod as u, v and w angles
 *
 */
public final class HexapodRotation {
    // Angles are stored in radians
    private final double u;
    private final double v;
    private final double w;

    /**
     * Rotation angle of the x axis
     *
     * @return rotation angle of the x axis in decimal degrees
     */
    public final double u() {
        // Angles are stored in radians and returned in degrees; 0.5π gives 90.
        return (u*180)/Math.PI;
    }

    /**
     * Rotation angle of the y axis
     *
     * @return rotation angle of the y axis in decimal degrees
     */
    public final double v() {
        return (v*180)/Math.PI;
    }

    /**
     * Rotation angle of the z axis
     *
     * @return rotation angle of the z axis in decimal degrees
     */
    public final double w() {
        return (w*180)/Math.PI;
    }

    private HexapodRotation(double u, double v, double w) {
        this.u = u;
        this.v = v;
        this.w = w;
    }

    /**
     * Create a rotation from u, v, and w rotation angles
     *
     * @param u rotation about the x axis in decimal degrees
     * @param v rotation about the y axis in decimal degrees
     * @param w rotation about the z axis in decimal degrees
     * @return a new {@link HexapodRotation}
     */
    public static final HexapodRotation of(double u, double v, double w) {
        return new HexapodRotation((u*Math.PI)/180.0, (v*Math.PI)/180.0, (w*Math.PI)/180.0);
    }

    /**
     * Create a rotation from a Matrix33 rotation
     *
     * @param rotation rotation matrix
     * @return a new HexapodRotation
     */
    public static final HexapodRotation of(Matrix33 rotation) {
        // The extraction assumes the order Rx(u)·Ry(v)·Rz(w), the same order used by rotation().
        double u = Math.atan2(-rotation.m12(), rotation.m22());
        // Dividing m22 by cos(u) recovers cos v; with cos(u) near zero the result loses precision.
        double v = Math.atan2(rotation.m02(), rotation.m22()/Math.cos(u));
        // For v = ±90° the matrix cannot separate u from w, so the angles returned may differ from
        // the input angles.
        double w = Math.atan2(-rotation.m01(), rotation.m00());
        return new HexapodRotation(u, v, w);

    }

    /**
     * Rotation matrix
     *
     */
    public final Matrix33 rotation() {
        return Matrix33.xRotation(u).multipliedBy(Matrix33.yRotation(v).multipliedBy(Matrix33.zRotation(w)));
    }

    /**
     * As {@link Object}
     */
    @Override
    public String toString() {
        return "(" + u() + ", " + v() + ", " + w() + ")";
    }

    /**
     * Converts this rotation to a String with custom format
     *
     * @param numberFormat the format used to convert each real number to a string
     * @return String representation of this rotation
     */
    public final String toString(String numberFormat) {
        return "("+ String.format(numberFormat, u()) + ", " + String.format(numberFormat, v()) + ", " + String.format(numberFormat, w()) + ")";
    }

    /**
     * As {@link Object}
     */
    @Override
    public int hashCode() {
        long bits = 1L;
        // Zero is hashed as 0 so that −0.0 and 0.0, which are equal under ==, get the same hash.
        bits = 31L * bits + (u == 0.0 ? 0L : Double.doubleToLongBits(u));
        bits = 31L * bits + (v == 0.0 ? 0L : Double.doubleToLongBits(v));
        bits = 31L * bits + (w == 0.0 ? 0L : Double.doubleToLongBits(w));
        // Folds the 64-bit accumulator into an int by XOR of its upper and lower halves.
        return (int)(bits ^ (bits >> 32));
    }

    /**
     * As {@link Object}
     */
    @Override
    public boolean equals(Object object) {
        if (! (object instanceof HexapodRotation)) {
            return false;
        }
        HexapodRotation h = (HexapodRotation)object;
        // Exact == comparison: a NaN angle makes the rotation unequal even to itself, and an angle
        // that differs only by rounding gives a different result.
        if (u == h.u && v == h.v && w == h.w) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean equals(HexapodRotation h) {
        if (h != null && u == h.u && v == h.v && w == h.w) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * epsilon is compared with radian differences, not with the degree values that u(), v() and
     * w() return.
     */
    public boolean equals(HexapodRotation h, double epsilon) {
        if (h == null) {
            return false;
        }
        double du = Math.abs(u - h.u);
        double dv = Math.abs(v - h.v);
        double dw = Math.abs(w - h.w);
        if (du < epsilon && dv < epsilon && dw < epsilon) {
            return true;
        } else {
            return false;
        }
    }
}
