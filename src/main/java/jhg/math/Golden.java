package jhg.math;

public class Golden extends BracketMethod {
    /**
     * Return minimum location
     *
     * @return minimum location
     */
    public double minimumLocation() {
        return xmin;
    }

    /**
     * Return minimum value
     *
     * @return minimum value
     */
    public double minimumValue() {
        return fmin;
    }
    private double xmin;
    private double fmin;
    private final double tol;

    /**
     * Golden section search for minimum.
     *
     * @param tolerance tolerance on result.
     */
    public Golden(double tolerance) {
        tol = tolerance;
    }

    /**
     * Golden section search for minimum. Uses a very small default tolerance.
     */
    public Golden() {
        tol = 3.0e-8;
    }

    /**
     * Routine to find minimum.
     *
     * @param objective a ObjectiveFunction1D implementation.
     * @return the location of the minimum.
     */
    @Override
    public double minimize(ObjectiveFunction1D objective) {
        // R is the golden section fraction, about 0.618, and C is about 0.382. Each step shrinks
        // the bracket by the factor R.
        final double R = 0.61803399;
        final double C = 1.0-R;
        double x0, x1, x2, x3;
        /**
         * Organise the bisections.
         */
        x0 = ax;
        x3 = cx;
        /**
         * Work out which to test next.
         */
        if (Math.abs(cx-bx)>Math.abs(bx-ax)) {
            x1 = bx;
            x2 = bx+C*(cx-bx);
        } else {
            x2 = bx;
            x1 = bx-C*(bx-ax);
        }
        double f1 = objective.value(x1);
        double f2 = objective.value(x2);
        // The tolerance is relative to the probe magnitudes. A minimum at exactly zero may never
        // meet it.
        while (Math.abs(x3-x0)>tol*(Math.abs(x1)+Math.abs(x2))) {
            if (f2<f1) {
                x0 = x1;
                x1 = x2;
                f1 = f2;
                // The bracket shifts toward x3 and one new evaluation is made per step.
                x2 = R*x2+C*x3;
                f2 = objective.value(x2);
            } else {
                x3 = x2;
                x2 = x1;
                f2 = f1;
                x1 = R*x1+C*x0;
                f1 = objective.value(x1);
            }
        }
        if (f1<f2) {
            xmin = x1;
            fmin = f1;
        } else {
            xmin = x2;
            fmin = f2;
        }
        return xmin;
    }
}
