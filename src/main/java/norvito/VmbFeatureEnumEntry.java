/*
 * Native record describing one entry of an enumeration feature, filled by VmbFeatureEnumEntryGet.
 * The text members arrive as raw native Pointers, and intValue carries the entry's integer code.
 */
package norvito;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class VmbFeatureEnumEntry extends Structure {
    public Pointer name;
    public Pointer displayName;
    /**
     * Holds a VmbFeatureVisibilityType value, from 0 (unknown) to 4 (invisible).
     */
    public int visibility;
    public Pointer tooltip;
    public Pointer description;
    public Pointer sfncNamespace;
    /**
     * A 64-bit field, matching the long values used by VmbFeatureEnumAsInt and
     * VmbFeatureEnumAsString.
     */
    public long intValue;

    public VmbFeatureEnumEntry() {
        super();
    }

    protected List<?> getFieldOrder() {
        return Arrays.asList(new String[]{"name", "displayName", "visibility", "tooltip", "description",
                "sfncNamespace", "intValue"});
    }

    public VmbFeatureEnumEntry(Pointer name, Pointer displayName, int visibility, 
            Pointer tooltip, Pointer description, Pointer sfncNamespace, long intValue) {
        super();
        this.name = name;
        this.displayName = displayName;
        this.visibility = visibility;
        this.tooltip = tooltip;
        this.description = description;
        this.sfncNamespace = sfncNamespace;
        this.intValue = intValue;
    }

    public static class ByValue extends VmbFeatureEnumEntry implements Structure.ByValue { }
    public static class ByReference extends VmbFeatureEnumEntry implements Structure.ByReference { }
}
