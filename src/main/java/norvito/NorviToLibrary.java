package norvito;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

/**
 * Every function returns a status int to compare with VmbErrorType, where zero is success.
 * Extending StdCallLibrary makes JNA use stdcall where the platform tells the conventions apart,
 * and both callback types below extend StdCallCallback to match. In the String overloads, JNA
 * makes a NUL-terminated native copy of each name that lives only for the call.
 */
public interface NorviToLibrary extends StdCallLibrary {
    String JNA_LIBRARY_NAME = "NorviTo";
    /**
     * Both fields load NorviTo by name when this interface is first initialised. If the library
     * cannot be found, that first touch throws UnsatisfiedLinkError, and no later call gets a
     * chance to run.
     */
    NativeLibrary JNA_NATIVE_LIB = NativeLibrary.getInstance(NorviToLibrary.JNA_LIBRARY_NAME);
    NorviToLibrary INSTANCE = (NorviToLibrary) Native.loadLibrary(NorviToLibrary.JNA_LIBRARY_NAME, NorviToLibrary.class);
    /**
     * This is 4294967295, all 32 bits set. It is held as a long so it stays positive. To use it as
     * the int timeout of VmbCaptureFrameWait, cast it: (int) VMBINFINITE is -1, which has the same
     * bit pattern.
     */
    long VMBINFINITE = 0xFFFFFFFFL;

    /*************************************************************************************************** 
     * VmbVersionQuery
     * @param versionInfo A pointer to the VmbVersionInfo_t requested
     * @param sizeofVersionInfo The  size of the given VmbVersionInfo_t structure
     */
    int VmbVersionQuery(VmbVersionInfo_t versionInfo, int sizeofVersionInfo);

    /*************************************************************************************************** 
     * VmbStartup
     */
    int VmbStartup();

    /*************************************************************************************************** 
     * VmbShutdown
     */
    void VmbShutdown();

    /*************************************************************************************************** 
     * VmbCamerasList
     * @param cameraInfo Shared with VmbCameraInfo_t's
     * @param listLength Max number of cameras to return
     * @param numFound Pointer to find out many cameras were found
     * @param sizeofCameraInfo The size of VmbCameraInfo_t used
     */
    @Deprecated
    int VmbCamerasList(Pointer cameraInfo, int listLength, IntByReference numFound, int sizeofCameraInfo);
    /**
     * The elements of a Structure array must sit in one contiguous block, as made by new
     * VmbCameraInfo_t().toArray(n). Otherwise JNA rejects the call. listLength must not exceed the
     * array length. numFound needs one int remaining.
     */
    int VmbCamerasList(VmbCameraInfo_t[] cameraInfo, int listLength, IntBuffer numFound, int sizeofCameraInfo);
    /**
     * Same as above, but the count comes back through an IntByReference. Pass the size() of one
     * element as sizeofCameraInfo.
     */
    int VmbCamerasList(VmbCameraInfo_t[] cameraInfo, int listLength, IntByReference numFound, int sizeofCameraInfo);

    /*************************************************************************************************** 
     * VmbCameraInfoQuery
     * @param cameraID String containing ID for the requested camera
     * @param cameraInfo Shared with the VmbCameraInfo_t to be filled by the call
     * @param sizeofCameraInfo The size of VmbCameraInfo_t
     */
    @Deprecated
    int VmbCameraInfoQuery(Pointer cameraID, VmbCameraInfo_t cameraInfo, int sizeofCameraInfo);
    /**
     * JNA writes the structure before the call and reads it back after. Its Pointer fields then
     * point at strings owned by the native side.
     */
    int VmbCameraInfoQuery(String cameraID, VmbCameraInfo_t cameraInfo, int sizeofCameraInfo);

    /*************************************************************************************************** 
     * VmbCameraOpen
     * @param cameraID String containing ID to open
     * @param accessMode  Mode to use access to the camera
     * @param cameraHandle Pointer the handle returned by the API
     */
    @Deprecated
    int VmbCameraOpen(Pointer cameraID, int accessMode, PointerByReference cameraHandle);
    /**
     * The handle arrives in cameraHandle.getValue(). Later calls take it, and it must be given
     * back to VmbCameraClose. accessMode takes a VmbAccessModeType value.
     */
    int VmbCameraOpen(String cameraID, int accessMode, PointerByReference cameraHandle);

    /*************************************************************************************************** 
     * VmbCameraClose
     * @param cameraHandle  The handle of the camera to be closed
     */
    int VmbCameraClose(Pointer cameraHandle);

    /*************************************************************************************************** 
     * VmbFeaturesList
     * @param handle Camera handle to query
     * @param featureInfo Shared with the VmbFeatureInfo_t's to be filled by the call
     * @param listLength Maximum number of entries to be written into given list
     * @param numFound Return value for how many values were found
     * @param sizeofFetureInfo The size of VmbFeatureInfo_t used
     */
    @Deprecated
    int VmbFeaturesList(Pointer handle, Pointer featureInfo, int listLength, IntByReference numFound, int sizeofFetureInfo);
    /**
     * As with VmbCamerasList, the array must come from toArray so its elements are contiguous.
     * Keep listLength no larger than the array.
     */
    int VmbFeaturesList(Pointer handle, VmbFeatureInfo[] featureInfo, int listLength, IntBuffer numFound, int sizeofFetureInfo);
    /**
     * sizeofFetureInfo should be the size() of one VmbFeatureInfo.
     */
    int VmbFeaturesList(Pointer handle, VmbFeatureInfo[] featureInfo, int listLength, IntByReference numFound, int sizeofFetureInfo);

    /*************************************************************************************************** 
     * VmbFeatureInfoQuery
     * @param handle Camera handle to query
     * @param name String of the feature name to query 
     * @param featureInfo Shared with the VmbFeatureInfo_t to be filled by the call 
     * @param sizeofFetureInfo The size of VmbFeatureInfo_t
     */
    @Deprecated
    int VmbFeatureInfoQuery(Pointer handle, Pointer name, VmbFeatureInfo featureInfo, int sizeofFetureInfo);
    /**
     * Only this one structure is written and then read back after the call.
     */
    int VmbFeatureInfoQuery(Pointer handle, String name, VmbFeatureInfo featureInfo, int sizeofFetureInfo);

    /*************************************************************************************************** 
     * VmbFeatureListAffected
     * @param handle Camera handle to query
     * @param name String of the feature name to query 
     * @param affectedFeatures A list of affected features inside the given list
     * @param listLength Current max number of affected features shown in affectedFeatures
     * @param numFound The number of affected features in affectedFeatures
     * @param sizeofFeatureInfo The size of VmbFeatureInfo_t used
     */
    @Deprecated
    int VmbFeatureListAffected(Pointer handle, Pointer name, VmbFeatureInfo affectedFeatures, int listLength, IntByReference numFound, int sizeofFeatureInfo);
    /**
     * Only the address of affectedFeatures is passed. When listLength is above one, it must head a
     * block from toArray(listLength). JNA reads back only this first element, so call read() on
     * the rest yourself.
     */
    int VmbFeatureListAffected(Pointer handle, String name, VmbFeatureInfo affectedFeatures, int listLength, IntBuffer numFound, int sizeofFeatureInfo);

    /*************************************************************************************************** 
     * VmbFeatureListSelected
     * @param handle camera handle to query
     * @param name String of the feature name to query 
     * @param selectedFeatures A list of selected features inside the given list
     * @param listLength  Current max number of selected features shown in selectedFeatures
     * @param numFound The number of selected features in selectedFeatures
     * @param sizeofFeatureInfo The size of VmbFeatureInfo_t used
     */
    @Deprecated
    int VmbFeatureListSelected(Pointer handle, Pointer name, VmbFeatureInfo selectedFeatures, int listLength, IntByReference numFound, int sizeofFeatureInfo);
    /**
     * Same layout rule as VmbFeatureListAffected: a single structure standing for listLength
     * contiguous entries.
     */
    int VmbFeatureListSelected(Pointer handle, String name, VmbFeatureInfo selectedFeatures, int listLength, IntBuffer numFound, int sizeofFeatureInfo);

    /*************************************************************************************************** 
     * VmbFeatureAccessQuery
     * @param handle camera handle to query
     * @param name   String of the feature name to query 
     * @param isReadable Returned value with current read access mode for the feature 
     * @param isWritable Returned value with current write access mode for the feature 
     */
    @Deprecated
    int VmbFeatureAccessQuery(Pointer handle, Pointer name, Pointer isReadable, Pointer isWritable);
    /**
     * Each buffer receives one byte holding a VmbBoolVal value, so it needs at least one byte
     * remaining.
     */
    int VmbFeatureAccessQuery(Pointer handle, String name, ByteBuffer isReadable, ByteBuffer isWritable);

    /*************************************************************************************************** 
     * VmbFeatureIntGet
     * @param handle Camera handle to query
     * @param name String of the feature name to query 
     * @param value The current value of the feature
     */
    @Deprecated
    int VmbFeatureIntGet(Pointer handle, Pointer name, LongByReference value);
    /**
     * The buffer receives one 64-bit value and needs at least one long remaining.
     */
    int VmbFeatureIntGet(Pointer handle, String name, LongBuffer value);

    /*************************************************************************************************** 
     * VmbFeatureIntSet
     * @param handle Camera handle to query
     * @param name String of the feature name to query 
     * @param value The value to set to the feature
     */
    @Deprecated
    int VmbFeatureIntSet(Pointer handle, Pointer name, long value);
    /**
     * value is 64-bit on both sides, so no narrowing happens here.
     */
    int VmbFeatureIntSet(Pointer handle, String name, long value);

    /*************************************************************************************************** 
     * VmbFeatureIntRangeQuery
     * @param handle Camera handle to query
     * @param name String of the feature name to query 
     * @param minValue The minimum value possible for feature
     * @param maxValue The maximum value possible for feature
     */
    @Deprecated
    int VmbFeatureIntRangeQuery(Pointer handle, Pointer name, LongByReference minValue, LongByReference maxValue);
    /**
     * Each buffer receives one long, giving the inclusive bounds.
     */
    int VmbFeatureIntRangeQuery(Pointer handle, String name, LongBuffer minValue, LongBuffer maxValue);

    /*************************************************************************************************** 
     * VmbFeatureIntIncrementQuery
     * @param handle Camera handle to query
     * @param name String of the feature name to query 
     * @param value The interval steps that can be skipped within the range
     */
    @Deprecated
    int VmbFeatureIntIncrementQuery(Pointer handle, Pointer name, LongByReference value);
    /**
     * The step arrives as one long in the buffer.
     */
    int VmbFeatureIntIncrementQuery(Pointer handle, String name, LongBuffer value);

    /*************************************************************************************************** 
     * VmbFeatureFloatGet
     * @param handle Camera handle to query
     * @param name String of the feature name to query 
     * @param value The current value of the feature
     */
    @Deprecated
    int VmbFeatureFloatGet(Pointer handle, Pointer name, DoubleByReference value);
    /**
     * The buffer needs one double remaining.
     */
    int VmbFeatureFloatGet(Pointer handle, String name, DoubleBuffer value);

    /*************************************************************************************************** 
     * VmbFeatureFloatSet
     * @param handle Camera handle to query
     * @param name String of the feature name to query 
     * @param value The value to set to the feature
     */
    @Deprecated
    int VmbFeatureFloatSet(Pointer handle, Pointer name, double value);
    int VmbFeatureFloatSet(Pointer handle, String name, double value);

    /*************************************************************************************************** 
     * VmbFeatureFloatRangeQuery
     * @param handle Camera handle to query
     * @param name   String of the feature name to query
     * @param minValue The minimum value possible for feature
     * @param maxValue  The maximum value possible for feature
     */
    @Deprecated
    int VmbFeatureFloatRangeQuery(Pointer handle, Pointer name, DoubleByReference minValue, DoubleByReference maxValue);
    /**
     * Each buffer receives one double.
     */
    int VmbFeatureFloatRangeQuery(Pointer handle, String name, DoubleBuffer minValue, DoubleBuffer maxValue);

    /*************************************************************************************************** 
     * VmbFeatureEnumGet
     * @param handle Camera handle to query
     * @param name String of the feature name to query 
     * @param value The current string value of the enumeration feature 
     */
    @Deprecated
    int VmbFeatureEnumGet(Pointer handle, Pointer name, PointerByReference value);
    /**
     * JNA passes String[] as an array of char pointers and copies the results back into the Java
     * array after the call. Pass an array of length at least one and read value[0].
     */
    int VmbFeatureEnumGet(Pointer handle, String name, String[] value);

    /*************************************************************************************************** 
     * VmbFeatureEnumSet
     * @param handle Camera handle to query
     * @param name String of the feature name to query 
     * @param value The value to set to the feature
     */
    @Deprecated
    int VmbFeatureEnumSet(Pointer handle, Pointer name, Pointer value);
    /**
     * value is passed as an encoded NUL-terminated string and must name one of the enumeration's
     * entries.
     */
    int VmbFeatureEnumSet(Pointer handle, String name, String value);

    /*************************************************************************************************** 
     * VmbFeatureEnumRangeQuery
     * @param handle camera handle to query
     * @param name   String of the feature name to query 
     * @param nameArray shared list of predefined strings for the enumeration feature
     * @param arraySize Current number of names in nameArray
     * @param numFound number of names found by the query
     */
    @Deprecated
    int VmbFeatureEnumRangeQuery(Pointer handle, Pointer name, PointerByReference nameArray, int arraySize, IntByReference numFound);
    /**
     * nameArray must hold at least arraySize slots. The names that come back are copied into it
     * after the call. numFound needs one int remaining.
     */
    int VmbFeatureEnumRangeQuery(Pointer handle, String name, String[] nameArray, int arraySize, IntBuffer numFound);

    /*************************************************************************************************** 
     * VmbFeatureEnumIsAvailable
     * @param handle Camera handle to query
     * @param name String of the feature name to query 
     * @param value Each value available for the enumeration feature. 
     * @param isAvailable Returned value the state of the enumeration feature
     */
    @Deprecated
    int VmbFeatureEnumIsAvailable(Pointer handle, Pointer name, Pointer value, Pointer isAvailable);
    /**
     * isAvailable receives one VmbBoolVal byte.
     */
    int VmbFeatureEnumIsAvailable(Pointer handle, String name, String value, ByteBuffer isAvailable);

    /*************************************************************************************************** 
     * VmbFeatureEnumAsInt
     * @param handle Camera  handle to query
     * @param name String of the feature name to query 
     * @param value String Value of the given enumeration feature to get the integer representation from 
     * @param intVal The integer representation of the enumeration feature 
     */
    @Deprecated
    int VmbFeatureEnumAsInt(Pointer handle, Pointer name, Pointer value, LongByReference intVal);
    /**
     * intVal receives the 64-bit value that VmbFeatureEnumAsString maps back.
     */
    int VmbFeatureEnumAsInt(Pointer handle, String name, String value, LongBuffer intVal);

    /*************************************************************************************************** 
     * VmbFeatureEnumAsString
     * @param handle Camera handle to query
     * @param name String of the feature name to query 
     * @param intVal Given integer value to get the string representation for
     * @param value  The string representation of the enumeration feature
     */
    @Deprecated
    int VmbFeatureEnumAsString(Pointer handle, Pointer name, long intVal, PointerByReference value);
    /**
     * This is the reverse of VmbFeatureEnumAsInt. The name comes back in value[0], so the array
     * needs length at least one.
     */
    int VmbFeatureEnumAsString(Pointer handle, String name, long intValue, String[] value);

    /*************************************************************************************************** 
     * VmbFeatureEnumEntryGet
     * @param handle Handle of the camera to query
     * @param name String of the feature name to query 
     * @param entryName  String of the enum feature member to query
     * @param entryInfo Allocated by the caller VmbFeatureEnumEntry_t to be filled by the API
     * @param sizeofEntryInfo Size of VmbFeatureEnumEntry_t used
     */
    @Deprecated
    int VmbFeatureEnumEntryGet(Pointer handle, Pointer name, Pointer entryName, VmbFeatureEnumEntry entryInfo, int sizeofEntryInfo);
    /**
     * sizeofEntryInfo should be entryInfo.size(). The entry's Pointer fields refer to native-owned
     * strings.
     */
    int VmbFeatureEnumEntryGet(Pointer handle, String name, String entryName, VmbFeatureEnumEntry entryInfo, int sizeofEntryInfo);

    /*************************************************************************************************** 
     * VmbFeatureStringGet
     * @param handle Camera handle to query
     * @param name String of the feature name to query
     * @param value Buffer to receive the string value of the feature
     * @param size Size of the given buffer
     * @param size_filled Size of the buffer filled by the function
     */
    @Deprecated
    int VmbFeatureStringGet(Pointer handle, Pointer name, Pointer value, int size, IntByReference size_filled);
    /**
     * size should not exceed value's remaining bytes. size_filled reports how many bytes were
     * written, and turning them into text is left to the caller.
     */
    int VmbFeatureStringGet(Pointer handle, String name, ByteBuffer value, int size, IntBuffer size_filled);

    /*************************************************************************************************** 
     * VmbFeatureStringSet
     * @param handle Camera handle to query
     * @param name String of the feature name to query
     * @param value The value to set to the feature
     */
    @Deprecated
    int VmbFeatureStringSet(Pointer handle, Pointer name, Pointer value);
    /**
     * value is sent as an encoded NUL-terminated string. VmbFeatureStringMaxlengthQuery gives the
     * limit.
     */
    int VmbFeatureStringSet(Pointer handle, String name, String value);

    /*************************************************************************************************** 
     * VmbFeatureStringMaxlengthQuery
     * @param handle Camera handle to query
     * @param name String of the feature name to query
     * @param maxLength The maximum length of the string value of the feature
     */
    @Deprecated
    int VmbFeatureStringMaxlengthQuery(Pointer handle, Pointer name, IntByReference maxLength);
    /**
     * maxLength receives one int, which is useful for sizing the buffer given to
     * VmbFeatureStringGet.
     */
    int VmbFeatureStringMaxlengthQuery(Pointer handle, String name, IntBuffer maxLength);

    /*************************************************************************************************** 
     * VmbFeatureBoolGet
     * @param handle Camera handle to query
     * @param name String of the feature name to query 
     * @param value Current boolean value of the feature
     */
    @Deprecated
    int VmbFeatureBoolGet(Pointer handle, Pointer name, Pointer value);
    /**
     * value receives one byte, compared with VmbBoolVal.
     */
    int VmbFeatureBoolGet(Pointer handle, String name, ByteBuffer value);

    /*************************************************************************************************** 
     * VmbFeatureBoolSet
     * @param handle Camera handle to query
     * @param name String of the feature name to query 
     * @param value The value to set to the feature
     */
    @Deprecated
    int VmbFeatureBoolSet(Pointer handle, Pointer name, byte value);
    /**
     * Pass (byte) VmbBoolVal.VmbBoolTrue or (byte) VmbBoolVal.VmbBoolFalse.
     */
    int VmbFeatureBoolSet(Pointer handle, String name, byte value);

    /*************************************************************************************************** 
     * VmbFeatureCommandRun
     * @param handle Camera handle to query
     * @param name String of the feature name to query 
     */
    @Deprecated
    int VmbFeatureCommandRun(Pointer handle, Pointer name);
    /**
     * This only starts the command. Poll VmbFeatureCommandIsDone to see when it has finished.
     */
    int VmbFeatureCommandRun(Pointer handle, String name);

    /*************************************************************************************************** 
     * VmbFeatureCommandIsDone
     * @param handle Camera handle to query
     * @param name String of the feature name to query 
     * @param isDone true  the command has been executed and the generating device is ready for a new command
     */
    @Deprecated
    int VmbFeatureCommandIsDone(Pointer handle, Pointer name, Pointer isDone);
    /**
     * isDone receives one VmbBoolVal byte.
     */
    int VmbFeatureCommandIsDone(Pointer handle, String name, ByteBuffer isDone);

    /*************************************************************************************************** 
     * VmbFeatureRawGet
     * @param handle Camera handle to query
     * @param name String of the feature name to query 
     * @param buffer Shared buffer provided by the caller to get the current value of the feature
     * @param bufferSize Size of the buffer provided by the caller in bytes
     * @param sizeFilled Size of the buffer filled by the function in bytes
     */
    @Deprecated
    int VmbFeatureRawGet(Pointer handle, Pointer name, Pointer buffer, int bufferSize, IntByReference sizeFilled);
    /**
     * bufferSize must not exceed buffer's remaining bytes. VmbFeatureRawLengthQuery gives the size
     * currently needed.
     */
    int VmbFeatureRawGet(Pointer handle, String name, ByteBuffer buffer, int bufferSize, IntBuffer sizeFilled);

    /*************************************************************************************************** 
     * VmbFeatureRawSet
     * @param handle Camera handle to query
     * @param name String of the feature name to query 
     * @param buffer Shared buffer provided by the caller to set the value to the feature
     * @param bufferSize Size of the buffer provided by the caller in bytes
     */
    @Deprecated
    int VmbFeatureRawSet(Pointer handle, Pointer name, Pointer buffer, int bufferSize);
    /**
     * JNA encodes buffer and adds a terminator. bufferSize counts encoded bytes, not chars.
     */
    int VmbFeatureRawSet(Pointer handle, String name, String buffer, int bufferSize);

    /*************************************************************************************************** 
     * VmbFeatureRawLengthQuery
     * @param handle Camera handle to query
     * @param name String of the feature name to query 
     * @param length The current needed buffer size for the feature
     */
    @Deprecated
    int VmbFeatureRawLengthQuery(Pointer handle, Pointer name, IntByReference length);
    /**
     * length receives one int and can be used to size the buffer for VmbFeatureRawGet.
     */
    int VmbFeatureRawLengthQuery(Pointer handle, String name, IntBuffer length);

    /*************************************************************************************************** 
     * VmbFeatureInvalidationRegister
     * @param handle Camera handle to query
     * @param name String of the feature name to query
     * @param callback A function pointer to be called when the feature invalidation event occurs
     * @param userContext Pass Through value passed to callback
     */
    @Deprecated
    int VmbFeatureInvalidationRegister(Pointer handle, Pointer name, VmbInvalidationCallback callback, Pointer userContext);
    /**
     * JNA frees a callback's native stub once the Java object is collected. Keep callback strongly
     * referenced until it is unregistered. It runs on a native thread.
     */
    int VmbFeatureInvalidationRegister(Pointer handle, String name, VmbInvalidationCallback callback, Pointer userContext);

    /*************************************************************************************************** 
     * VmbFeatureInvalidationUnregister
     * @param handle Camera handle to query
     * @param name String of the feature name to query
     * @param callback Current callback to remove 
     */
    @Deprecated
    int VmbFeatureInvalidationUnregister(Pointer handle, Pointer name, VmbInvalidationCallback callback);
    /**
     * Pass the same callback object that was registered.
     */
    int VmbFeatureInvalidationUnregister(Pointer handle, String name, VmbInvalidationCallback callback);

    /*************************************************************************************************** 
     * VmbFrameAnnounce
     * @param handle Camera handle to query
     * @param frame A pointer to an allocated frame structure to announce
     * @param sizeofFrame The size of VmbFrame_t used by the caller
     */
    int VmbFrameAnnounce(Pointer handle, VmbFrame_t frame, int sizeofFrame);

    /*************************************************************************************************** 
     * VmbFrameRevoke
     * @param handle Camera handle to query
     * @param frame A pointer to an allocated frame structure to revoke
     */
    int VmbFrameRevoke(Pointer handle, VmbFrame_t frame);

    /*************************************************************************************************** 
     * VmbFrameRevokeAll
     * @param handle  Camera handle to query
     */
    int VmbFrameRevokeAll(Pointer handle);

    /*************************************************************************************************** 
     * VmbCaptureStart
     * @param handle Camera handle to query
     */
    int VmbCaptureStart(Pointer handle);

    /*************************************************************************************************** 
     * VmbCaptureEnd
     * @param handle  Camera handle to query
     */
    int VmbCaptureEnd(Pointer handle);

    /**
     * The frame must be announced before it is queued. Keep both frame and frameCallback reachable
     * while the frame is queued. The frame handed to the callback is a separate Java object mapped
     * over the same native memory.
     */
    int VmbCaptureFrameQueue(Pointer handle, VmbFrame_t frame, VmbFrameCallback frameCallback);

    /**
     * timeout is unsigned on the native side. Pass (int) VMBINFINITE, which is -1, to wait without
     * limit.
     */
    int VmbCaptureFrameWait(Pointer handle, VmbFrame_t frame, int timeout);

    /**
     * Queued frames are released from the queue; they stay announced until revoked.
     */
    int VmbCaptureQueueFlush(Pointer handle);

    /**
     * interfaceInfo counts as a list of listLength contiguous entries. Only the first is read back
     * by JNA.
     */
    @Deprecated
    int VmbInterfacesList(VmbInterfaceInfo_t interfaceInfo, int listLength, IntByReference numFound, int sizeofInterfaceInfo);
    /**
     * Build interfaceInfo with toArray(listLength) when asking for more than one entry. numFound
     * needs one int remaining.
     */
    int VmbInterfacesList(VmbInterfaceInfo_t interfaceInfo, int listLength, IntBuffer numFound, int sizeofInterfaceInfo);

    @Deprecated
    int VmbInterfaceOpen(Pointer interfaceID, PointerByReference handle);
    /**
     * Close the returned handle with VmbInterfaceClose.
     */
    int VmbInterfaceOpen(String interfaceID, PointerByReference handle);

    int VmbInterfaceClose(Pointer handle);

    /**
     * Close the returned handle with VmbAncillaryDataClose.
     */
    int VmbAncillaryDataOpen(VmbFrame_t frame, PointerByReference handle);

    int VmbAncillaryDataClose(Pointer handle);

    @Deprecated
    int VmbMemoryRead(Pointer handle, long address, int bufferSize, Pointer data, IntByReference completed);
    /**
     * address is 64-bit. data must hold at least bufferSize bytes. completed receives the number
     * of bytes actually read.
     */
    int VmbMemoryRead(Pointer handle, long address, int bufferSize, ByteBuffer data, IntBuffer completed);

    @Deprecated
    int VmbMemoryWrite(Pointer handle, long address, int bufferSize, Pointer data, IntByReference completed);
    /**
     * data is sent encoded with a terminator. bufferSize counts encoded bytes, and completed
     * reports how many were written.
     */
    int VmbMemoryWrite(Pointer handle, long address, int bufferSize, String data, IntBuffer completed);

    @Deprecated
    int VmbRegistersRead(Pointer handle, int count, LongByReference registerAddress, LongByReference data, IntByReference completed);
    /**
     * registerAddress and data must each have count longs remaining, paired by index.
     */
    int VmbRegistersRead(Pointer handle, int count, LongBuffer registerAddress, LongBuffer data, IntBuffer completed);

    @Deprecated
    int VmbRegistersWrite(Pointer handle, int count, LongByReference registerAddress, LongByReference data, IntByReference completed);
    /**
     * The same pairing as VmbRegistersRead: entry i of data goes to entry i of registerAddress.
     */
    int VmbRegistersWrite(Pointer handle, int count, LongBuffer registerAddress, LongBuffer data, IntBuffer completed);

    /**
     * NorviToLibrary.VmbErrorType
     */
    interface VmbErrorType {
        /**
         * These must equal the native codes exactly. Zero is the only success value and every
         * other code is negative.
         */
        int VmbErrorSuccess = 0;
        int VmbErrorInternalFault = -1;
        int VmbErrorApiNotStarted = -2;
        int VmbErrorNotFound = -3;
        int VmbErrorBadHandle = -4;
        int VmbErrorDeviceNotOpen = -5;
        int VmbErrorInvalidAccess = -6;
        int VmbErrorBadParameter = -7;
        int VmbErrorStructSize = -8;
        int VmbErrorMoreData = -9;
        int VmbErrorWrongType = -10;
        int VmbErrorInvalidValue = -11;
        int VmbErrorTimeout = -12;
        int VmbErrorOther = -13;
        int VmbErrorResources = -14;
        int VmbErrorInvalidCall = -15;
        int VmbErrorNoTL = -16;
        int VmbErrorNotImplemented = -17;
        int VmbErrorNotSupported = -18;
        int VmbErrorIncomplete = -19;
    }

    /**
     * NorviToLibrary.VmbAccessModeType
     */
    interface VmbAccessModeType {
        /**
         * The values are powers of two, so a mask is tested with &. For example, Full | Read is 3.
         */
        int VmbAccessModeNone = 0;
        int VmbAccessModeFull = 1;
        int VmbAccessModeRead = 2;
        int VmbAccessModeConfig = 4;
        int VmbAccessModeLite = 8;
    }

    /**
     * NorviToLibrary.VmbInterfaceType
     */
    interface VmbInterfaceType {
        /**
         * These are values for VmbInterfaceInfo_t.interfaceType, compared with ==, not bit tests.
         */
        int VmbInterfaceUnknown = 0;
        int VmbInterfaceFirewire = 1;
        int VmbInterfaceEthernet = 2;
        int VmbInterfaceUsb = 3;
    }

    /**
     * NorviToLibrary.VmbFeatureDataType
     */
    interface VmbFeatureDataType {
        /**
         * This is the featureDataType of VmbFeatureInfo. It picks which Get/Set family applies.
         */
        int VmbFeatureDataUnknown = 0;
        int VmbFeatureDataInt = 1;
        int VmbFeatureDataFloat = 2;
        int VmbFeatureDataEnum = 3;
        int VmbFeatureDataString = 4;
        int VmbFeatureDataBool = 5;
        int VmbFeatureDataCommand = 6;
        int VmbFeatureDataRaw = 7;
        int VmbFeatureDataNone = 8;
    }

    /**
     * NorviToLibrary.VmbFeatureVisibilityType
     */
    interface VmbFeatureVisibilityType {
        /**
         * Used by the visibility fields of VmbFeatureInfo and VmbFeatureEnumEntry. Higher numbers
         * come later in this list.
         */
        int VmbFeatureVisibilityUnknown = 0;
        int VmbFeatureVisibilityBeginner = 1;
        int VmbFeatureVisibilityExpert = 2;
        int VmbFeatureVisibilityGuru = 3;
        int VmbFeatureVisibilityInvisible = 4;
    }

    /**
     * NorviToLibrary.VmbFeatureFlagsType
     */
    interface VmbFeatureFlagsType {
        /**
         * Bit flags for VmbFeatureInfo.featureFlags. Value 4 has no name here. Read | Write is 3.
         */
        int VmbFeatureFlagsNone = 0;
        int VmbFeatureFlagsRead = 1;
        int VmbFeatureFlagsWrite = 2;
        int VmbFeatureFlagsVolatile = 8;
        int VmbFeatureFlagsModifyWrite = 16;
    }

    /**
     * NorviToLibrary.VmbInvalidationCallback
     */
    interface VmbInvalidationCallback extends StdCallLibrary.StdCallCallback {
        /**
         * name points at a native string that is valid during the call; copy it with getString(0)
         * before returning.
         */
        void apply(Pointer cameraHandle, Pointer name, Pointer context);
    }

    /**
     * NorviToLibrary.VmbBoolVal
     */
    interface VmbBoolVal {
        /**
         * Cast to byte before passing to the byte parameters above.
         */
        int VmbBoolTrue = 1;
        int VmbBoolFalse = 0;
    }

    /**
     * NorviToLibrary.VmbFrameFlagsType
     */
    interface VmbFrameFlagsType {
        /**
         * Bits in VmbFrame_t.receiveFlags that mark which fields hold valid data.
         */
        int VmbFrameFlagsNone = 0;
        int VmbFrameFlagsDimension = 1;
        int VmbFrameFlagsOffset = 2;
        int VmbFrameFlagsFrameID = 4;
        int VmbFrameFlagsTimestamp = 8;
    }

    /**
     * NorviToLibrary.VmbFrameStatusType
     */
    interface VmbFrameStatusType {
        /**
         * Values of VmbFrame_t.receiveStatus. Only zero marks a complete frame.
         */
        int VmbFrameStatusComplete = 0;
        int VmbFrameStatusIncomplete = -1;
        int VmbFrameStatusTooSmall = -2;
        int VmbFrameStatusInvalid = -3;
    }

    /** 
     * NorviToLibrary.VmbPixelType
     */
    interface VmbPixelType {
        /**
         * These sit in the top byte: 16777216 is 1 << 24 and 33554432 is 2 << 24.
         */
        int VmbPixelMono = 16777216;
        int VmbPixelColor = 33554432;
    }

    /** 
     * NorviToLibrary.VmbPixelOccupyType
     */
    interface VmbPixelOccupyType {
        /**
         * Each value is the bit count shifted left 16. For example, 8 << 16 is 524288 and 48 << 16
         * is 3145728. So (format >> 16) & 0xFF gives the bits per pixel.
         */
        int VmbPixelOccupy8Bit = 524288;
        int VmbPixelOccupy12Bit = 786432;
        int VmbPixelOccupy16Bit = 1048576;
        int VmbPixelOccupy24Bit = 1572864;
        int VmbPixelOccupy32Bit = 2097152;
        int VmbPixelOccupy48Bit = 3145728;
    }

    /** 
     * NorviToLibrary.VmbPixelFormatType
     */
    interface VmbPixelFormatType {
        /**
         * Format = type | occupy | id. Mono8 is 16777216 + 524288 + 1 = 17301505, or 0x01080001.
         */
        int VmbPixelFormatMono8 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy8Bit | 0x0001;
        int VmbPixelFormatMono10 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy16Bit | 0x0003;
        int VmbPixelFormatMono12 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy16Bit | 0x0005;
        int VmbPixelFormatMono12Packed = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy12Bit | 0x0006;
        int VmbPixelFormatMono14 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy16Bit | 0x0025;
        int VmbPixelFormatMono16 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy16Bit | 0x0007;
        /**
         * The Bayer formats carry the VmbPixelMono bit, so a test on the type byte counts them as
         * mono.
         */
        int VmbPixelFormatBayerGR8 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy8Bit | 0x0008;
        int VmbPixelFormatBayerRG8 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy8Bit | 0x0009;
        int VmbPixelFormatBayerGB8 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy8Bit | 0x000A;
        int VmbPixelFormatBayerBG8 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy8Bit | 0x000B;
        int VmbPixelFormatBayerGR10 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy16Bit | 0x000C;
        int VmbPixelFormatBayerRG10 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy16Bit | 0x000D;
        int VmbPixelFormatBayerGB10 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy16Bit | 0x000E;
        int VmbPixelFormatBayerBG10 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy16Bit | 0x000F;
        int VmbPixelFormatBayerGR12 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy16Bit | 0x0010;
        int VmbPixelFormatBayerRG12 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy16Bit | 0x0011;
        int VmbPixelFormatBayerGB12 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy16Bit | 0x0012;
        int VmbPixelFormatBayerBG12 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy16Bit | 0x0013;
        int VmbPixelFormatBayerGR12Packed = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy12Bit | 0x002A;
        int VmbPixelFormatBayerRG12Packed = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy12Bit | 0x002B;
        int VmbPixelFormatBayerGB12Packed = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy12Bit | 0x002C;
        int VmbPixelFormatBayerBG12Packed = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy12Bit | 0x002D;
        int VmbPixelFormatBayerGR16 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy16Bit | 0x002E;
        int VmbPixelFormatBayerRG16 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy16Bit | 0x002F;
        int VmbPixelFormatBayerGB16 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy16Bit | 0x0030;
        int VmbPixelFormatBayerBG16 = VmbPixelType.VmbPixelMono | VmbPixelOccupyType.VmbPixelOccupy16Bit | 0x0031;
        int VmbPixelFormatRgb8 = VmbPixelType.VmbPixelColor | VmbPixelOccupyType.VmbPixelOccupy24Bit | 0x0014;
        int VmbPixelFormatBgr8 = VmbPixelType.VmbPixelColor | VmbPixelOccupyType.VmbPixelOccupy24Bit | 0x0015;
        int VmbPixelFormatArgb8 = VmbPixelType.VmbPixelColor | VmbPixelOccupyType.VmbPixelOccupy32Bit | 0x0016;
        /**
         * Argb8 and Rgba8 share id 0x0016 and so are equal. A switch cannot list both as case
         * labels.
         */
        int VmbPixelFormatRgba8 = VmbPixelType.VmbPixelColor | VmbPixelOccupyType.VmbPixelOccupy32Bit | 0x0016;
        int VmbPixelFormatBgra8 = VmbPixelType.VmbPixelColor | VmbPixelOccupyType.VmbPixelOccupy32Bit | 0x0017;
        int VmbPixelFormatRgb12 = VmbPixelType.VmbPixelColor | VmbPixelOccupyType.VmbPixelOccupy48Bit | 0x001A;
        int VmbPixelFormatRgb16 = VmbPixelType.VmbPixelColor | VmbPixelOccupyType.VmbPixelOccupy48Bit | 0x0033;
        int VmbPixelFormatYuv411 = VmbPixelType.VmbPixelColor | VmbPixelOccupyType.VmbPixelOccupy12Bit | 0x001E;
        int VmbPixelFormatYuv422 = VmbPixelType.VmbPixelColor | VmbPixelOccupyType.VmbPixelOccupy16Bit | 0x001F;
        int VmbPixelFormatYuv444 = VmbPixelType.VmbPixelColor | VmbPixelOccupyType.VmbPixelOccupy24Bit | 0x0020;
    }

    /**
     * NorviToLibrary.VmbFrameCallback
     */
    interface VmbFrameCallback extends StdCallLibrary.StdCallCallback {
        /**
         * JNA builds frame from the native address on each call. Changes to it are written back
         * when the callback returns.
         */
        void apply(Pointer handle, VmbFrame_t frame);
    }
}
