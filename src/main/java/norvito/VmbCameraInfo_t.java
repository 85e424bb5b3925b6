/*
 * Mirrors the native camera-description record so JNA can fill it in place. VmbCamerasList and
 * VmbCameraInfoQuery write into these structures, and each Pointer field then holds the address of
 * a native string rather than Java text. The field-order list fixes the native memory layout.
 */
package norvito;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class VmbCameraInfo_t extends Structure {
    public Pointer cameraIdString;
    public Pointer cameraName;
    public Pointer modelName;
    public Pointer serialString;
    public int permittedAccess;
    public Pointer interfaceIdString;

    public VmbCameraInfo_t() {
        super();
    }

    /**
     * This order sets the native layout. The names must match the fields exactly, and reordering
     * them shifts every offset the native side writes.
     */
    protected List<?> getFieldOrder() {
        return Arrays.asList(new String[]{"cameraIdString", "cameraName", "modelName", "serialString",
                "permittedAccess", "interfaceIdString"});
    }

    public VmbCameraInfo_t(Pointer cameraIdString, Pointer cameraName, Pointer modelName, Pointer serialString,
            int permittedAccess, Pointer interfaceIdString) {
        super();
        this.cameraIdString = cameraIdString;
        this.cameraName = cameraName;
        this.modelName = modelName;
        this.serialString = serialString;
        this.permittedAccess = permittedAccess;
        this.interfaceIdString = interfaceIdString;
    }

    public static class ByValue extends VmbCameraInfo_t implements Structure.ByValue { }
    public static class ByReference extends VmbCameraInfo_t implements Structure.ByReference { }
}
