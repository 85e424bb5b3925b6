/*
 * An immutable holder for point-spread-function settings: a title, a field angle kept as text, a
 * minimum and maximum wavelength, and a sample spacing.
 */
package jhg.simulation4;

public class ZemaxPsfParameters {
    private final String title;
    public String title() {
        return this.title;
    }

    private final String fieldAngle;
    public String fieldAngle() {
        return this.fieldAngle;
    }

    private final double minWaveLength;
    public double minWaveLength() {
        return this.minWaveLength;
    }

    private final double maxWaveLength;
    public double maxWaveLength() {
        return this.maxWaveLength;
    }

    private final double sampleDistance;
    public double sampleDistance() {
        return this.sampleDistance;
    }

    /**
     * Values are stored as given, with no checks; the dataSpacing argument becomes sampleDistance.
     */
    public ZemaxPsfParameters(
        String title,
        String fieldAngle,
        double minWaveLength,
        double maxWaveLength,
        double dataSpacing
    ) {
        this.title = title;
        this.fieldAngle = fieldAngle;
        this.minWaveLength = minWaveLength;
        this.maxWaveLength = maxWaveLength;
        this.sampleDistance = dataSpacing;
    }
}
