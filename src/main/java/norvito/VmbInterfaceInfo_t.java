/*
 * Native record describing one camera interface, filled through VmbInterfacesList. Text comes back
 * as native Pointers, and the two int fields take the library's interface-type and access-mode
 * constants.
 */
package norvito;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class VmbInterfaceInfo_t extends Structure {
    public Pointer interfaceIdString;
    /**
     * One of the VmbInterfaceType values, from 0 (unknown) through 3 (USB).
     */
    public int interfaceType;
    public Pointer interfaceName;
    public Pointer serialString;
    /**
     * Uses VmbAccessModeType values, each a single bit (1, 2, 4, 8), with 0 meaning none.
     */
    public int permittedAccess;

    public VmbInterfaceInfo_t(Pointer interfaceIdString, int interfaceType, Pointer interfaceName, Pointer serialString, int permittedAccess) {
        super();
        this.interfaceIdString = interfaceIdString;
        this.interfaceType = interfaceType;
        this.interfaceName = interfaceName;
        this.serialString = serialString;
        this.permittedAccess = permittedAccess;
    }

    public VmbInterfaceInfo_t() {
        super();
    }

    protected List<?> getFieldOrder() {
        return Arrays.asList(new String[]{"interfaceIdString", "interfaceType", "interfaceName", "serialString",
                "permittedAccess"});
    }

    public static class ByValue extends VmbInterfaceInfo_t implements Structure.ByValue { }
    public static class ByReference extends VmbInterfaceInfo_t implements Structure.ByReference { }
}
