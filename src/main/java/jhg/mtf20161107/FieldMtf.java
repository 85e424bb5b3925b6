/*
 * Holds a named pair of tangential and sagittal MTF curves, both built on the same frequency list.
 */
package jhg.mtf20161107;

import java.util.List;

public class FieldMtf {
    private final String fieldName;
    public String filedName() { return fieldName; }

    private Mtf tangential = null;
    private Mtf sagittal = null;

    /**
     * The range comes from the tangential curve; because both curves share the frequency list, the
     * sagittal range is identical.
     */
    public double minFrequency() { return tangential.minFrequency(); }
    public double maxFrequency() { return tangential.maxFrequency(); }

    public Mtf tangential() { return tangential; }
    public Mtf sagittal() { return sagittal; }

    public FieldMtf(String fieldName, List<Double> frequency, List<Double> tangential, List<Double> sagittal) {
        this.fieldName = fieldName;
        this.tangential = new Mtf(frequency, tangential);
        this.sagittal = new Mtf(frequency, sagittal);
    }
}
