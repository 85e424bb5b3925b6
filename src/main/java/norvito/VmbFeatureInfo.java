/*
 * Native description of one camera feature, written by VmbFeaturesList, VmbFeatureInfoQuery and
 * the affected and selected list calls. The numeric fields take the library's data-type, flag and
 * visibility constants.
 */
package norvito;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class VmbFeatureInfo extends Structure {
    public Pointer name;
    public int featureDataType;
    /**
     * Bit mask of VmbFeatureFlagsType values; for example, read plus write gives 1 | 2 = 3.
     */
    public int featureFlags;
    public Pointer category;
    public Pointer displayName;
    public int pollingTime;
    public Pointer unit;
    public Pointer representation;
    public int visibility;
    public Pointer tooltip;
    public Pointer description;
    public Pointer sfncNamespace;
    /**
     * Each of these three bytes holds a VmbBoolVal, 1 for true or 0 for false.
     */
    public byte isStreamable;
    public byte hasAffectedFeatures;
    public byte hasSelectedFeatures;

    protected List<?> getFieldOrder() {
        return Arrays.asList(new String[]{"name", "featureDataType", "featureFlags", "category", "displayName",
                "pollingTime", "unit", "representation", "visibility", "tooltip", "description", "sfncNamespace",
                "isStreamable", "hasAffectedFeatures", "hasSelectedFeatures"});
    }

    public static class ByValue extends VmbFeatureInfo implements Structure.ByValue { }
    public static class ByReference extends VmbFeatureInfo implements Structure.ByReference { }
}
