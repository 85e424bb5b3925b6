package norvito;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Mirrors the native version record that VmbVersionQuery fills. The three fields are unsigned 32-bit values held
 * in ints.
 */
public class VmbVersionInfo_t extends Structure {
    /**
     * JNA maps only public fields. Each holds the unsigned native value in an int.
     */
    public int major;
    public int minor;
    public int patch;

    /**
     * The position here decides the native offset. Keep it matching the declarations.
     */
    protected List<?> getFieldOrder() {
        return Arrays.asList(new String[]{"major", "minor", "patch"});
    }
}
