/*
 * Native frame record passed to the frame announce, revoke, queue and wait calls and handed to
 * VmbFrameCallback. buffer and bufferSize describe the image memory, while the status, size,
 * geometry, ID and timestamp fields report a captured image.
 */
package norvito;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class VmbFrame_t extends Structure {
    public Pointer buffer;
    public int bufferSize;
    /**
     * Fixed four-slot array laid out inline in the struct; changing its length changes the struct
     * size and every later offset.
     */
    public Pointer[] context = new Pointer[4];
    public int receiveStatus;
    public int receiveFlags;
    public int imageSize;
    public int ancillarySize;
    public int pixelFormat;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public long frameID;
    public long timestamp;

    protected List<?> getFieldOrder() {
        return Arrays.asList(new String[]{"buffer", "bufferSize", "context", "receiveStatus", "receiveFlags",
                "imageSize", "ancillarySize", "pixelFormat", "width", "height", "offsetX", "offsetY", "frameID",
                "timestamp"});
    }

    public static class ByValue extends VmbFrame_t implements Structure.ByValue { }
    public static class ByReference extends VmbFrame_t implements Structure.ByReference { }
}
