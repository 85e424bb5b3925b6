package eldetra;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.win32.StdCallLibrary;

import java.nio.ByteBuffer;

public interface EldeTraLibrary extends StdCallLibrary{
	  /**
	   * Resolved by JNA to the platform library file, EldeTra.dll on Windows, and loaded with
	   * the stdcall calling convention.
	   */
	  String JNA_LIBRARY_NAME = "EldeTra"; // Name of the library
	  NativeLibrary JNA_NATIVE_LIB = NativeLibrary.getInstance(EldeTraLibrary.JNA_LIBRARY_NAME);
	  // Retrieve the instance
	  EldeTraLibrary INSTANCE = (EldeTraLibrary) Native.loadLibrary(EldeTraLibrary.JNA_LIBRARY_NAME, EldeTraLibrary.class);

	  int eldeTra_open(int serialPortK);
	  int eldeTra_close();
	  // Byte Buffer Must Contain The Data Bytes To Be Sent
      int eldeTra_send(int serialPortK, ByteBuffer bytesOut);
	  /**
	   * arraySize tells the native side how many bytes bytesIn can hold.
	   */
	  int eldeTra_readByte(ByteBuffer bytesIn, int arraySize);
		}
