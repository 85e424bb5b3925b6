/*
 * Immutable bundle of point-spread-function settings: a title, a field angle kept as text, a
 * wavelength range and a sample spacing.
 */
package jhg.simulation5;

public class ZemaxPsfParameters
{
    private final String title;
    public String title() { return title; }

    private final String fieldAngle;
    public String fieldAngle() { return fieldAngle; }

    private final double minWaveLength;
    public double minWaveLength() { return minWaveLength; }

    private final double maxWaveLength;
    public double maxWaveLength() { return maxWaveLength; }

    private final double sampleDistance;
    public double sampleDistance() { return sampleDistance; }

    public ZemaxPsfParameters (String title, String fieldAngle, double minWaveLength, double maxWaveLength, double dataSpacing)
    {
        this.title = title;
        this.fieldAngle = fieldAngle;
        this.minWaveLength = minWaveLength;
        this.maxWaveLength = maxWaveLength;
        // The constructor's dataSpacing argument is the value sampleDistance() returns, and no
        // check is made that minWaveLength is below maxWaveLength.
        this.sampleDistance = dataSpacing;
    }
}
