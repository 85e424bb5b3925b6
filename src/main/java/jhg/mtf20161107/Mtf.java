/*
 * Wraps a spline through sampled (frequency, MTF) points so the MTF can be evaluated at any
 * frequency. The three constructors take plain arrays, boxed lists or a CSV file, and each builds
 * the same kind of interpolator and range bounds.
 */
package jhg.mtf20161107;

import java.util.List;

import jhg.math.SplineInterpolation;

public class Mtf {
    private final SplineInterpolation interpolator;

    private final double minFrequency;
    private final double maxFrequency;
    public double minFrequency() { return minFrequency; }
    public double maxFrequency() { return maxFrequency; }

    public double mtf(double frequency) {
        return interpolator.interpolate(frequency);
    }

    public Mtf(double[] frequency, double[] mtf) {
        interpolator = new SplineInterpolation(frequency, mtf);
        // The first and last samples are the true lower and upper bounds only when the frequencies
        // are in ascending order.
        minFrequency = frequency[0];
        maxFrequency = frequency[frequency.length - 1];
    }

    public Mtf(List<Double> frequency, List<Double> mtf) {
        int n = frequency.size();
        double[] f = new double[n];
        double[] m = new double[n];
        for (int i = 0; i < n; i++) {
            f[i] = frequency.get(i);
            m[i] = mtf.get(i);
        }

        interpolator = new SplineInterpolation(f, m);
        minFrequency = f[0];
        maxFrequency = f[f.length - 1];
    }

    /**
     * Column 0 is parsed as frequency and column 1 as MTF, and any further columns are ignored. A
     * non-numeric field throws NumberFormatException from parseDouble.
     */
    public Mtf(String csvFileName, boolean hasHeaders) {
        CsvFile csv = CsvFile.load(csvFileName, hasHeaders);
        int n = csv.size();
        double[] f = new double[n];
        double[] m = new double[n];
        String[] fs =csv.column(0);
        String[] ms =csv.column(1);
        for (int i = 0; i < n; i++) {
            f[i] = Double.parseDouble(fs[i]);
            m[i] = Double.parseDouble(ms[i]);
        }

        interpolator = new SplineInterpolation(f, m);
        minFrequency = f[0];
        maxFrequency = f[f.length - 1];
    }
}
