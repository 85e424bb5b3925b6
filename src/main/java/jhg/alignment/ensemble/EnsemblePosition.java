/*
 * Immutable x, y, z coordinate triple used for ensemble positions, where NaN in any coordinate
 * marks an unknown or unusable position. BAD is the all-NaN value used for disconnected states and
 * unreadable input. Conversions to and from Point3 carry the three values across unchanged.
 */
package jhg.alignment.ensemble;

import jhg.math.Point3;

public class EnsemblePosition {
    public static final EnsemblePosition BAD = of(Double.NaN, Double.NaN, Double.NaN);

    private final double x;
    private final double y;
    private final double z;

    public final double x() { return x; }
    public final double y() { return y; }
    public final double z() { return z; }

    private EnsemblePosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static EnsemblePosition of(double x, double y, double z) {
        return new EnsemblePosition(x, y, z);
    }

    public static EnsemblePosition of(Point3 p) {
        return new EnsemblePosition(p.x(), p.y(), p.z());
    }

    public Point3 asPoint3() {
        return Point3.of(x, y, z);
    }

    public boolean isBad() {
        // A single NaN coordinate is enough to make the position bad.
        return Double.isNaN(x()) || Double.isNaN(y()) || Double.isNaN(z());
    }

    @Override
    public String toString() {
        return "(" + x() + ", " + y() + ", " + z() + ")";
    }

    /** for quick and dirty output */
    public final String toString(String numberFormat) {
        return "(" + String.format(numberFormat, x()) +
            ", " + String.format(numberFormat, y()) +
            ", " + String.format(numberFormat, z()) +
            ")";
    }

    @Override
    public int hashCode() {
        final long prime = 31;
        long bits = 1;
        // Zero of either sign hashes as 0 because equals compares with ==, where 0.0 == -0.0;
        // hashing the raw bits would give equal positions different hashes.
        bits = prime * bits + (x == 0.0 ? 0 : Double.doubleToLongBits(x));
        bits = prime * bits + (y == 0.0 ? 0 : Double.doubleToLongBits(y));
        bits = prime * bits + (z == 0.0 ? 0 : Double.doubleToLongBits(z));
        // Folds the 64-bit accumulator to an int by xoring its high and low halves.
        return (int) (bits ^ (bits >> 32));
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof EnsemblePosition))
            return false;

        EnsemblePosition e = (EnsemblePosition) object;
        if (x == e.x && y == e.y && z == e.z) {
            return true;
        }

        return false;
    }
    
    /**
     * Overload for a typed argument, using the same coordinate comparison as equals(Object).
     */
    public boolean equals(EnsemblePosition e) {
        if (x == e.x && y == e.y && z == e.z) {
            return true;
        }
        
        return false;
    }
}
