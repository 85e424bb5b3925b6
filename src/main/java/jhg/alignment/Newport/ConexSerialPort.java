/*
 * Adapts EldeTraLibrary calls to ConexSerialDevice as one process-wide instance. open parses the
 * port number and loads the library on first use. send and receive then use that shared library
 * handle, so they return false or null until an open has loaded it. Outgoing text ends with CR LF,
 * and replies are read one byte at a time up to LF.
 */
package jhg.alignment.Newport;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import eldetra.EldeTraLibrary;

public class ConexSerialPort implements ConexSerialDevice {
	/**
	 * Shared by every caller and kept after close, so a later open reuses it.
	 */
	private static EldeTraLibrary eldeTra = null;
	
	private static ConexSerialPort instance = null;
	private ConexSerialPort() {}
	
	public static ConexSerialPort instance() {
		if (instance == null) {
			synchronized(ConexSerialPort.class) {
				if (instance == null) instance = new ConexSerialPort();
			}
		}
		return instance;
	}

	public boolean open(String comPortName) {
		int portNumber;
		// Accepts names such as "COM7", giving port 7. "COM" fails the length test and "COMx"
		// fails the parse below; both return false before the library is touched.
		if (comPortName.length() < 4 || !comPortName.startsWith("COM")) return false;
		try {portNumber = Integer.parseInt(comPortName.substring(3));} catch (Exception ex) {return false;}
		if (eldeTra == null) {
			try {
				eldeTra = EldeTraLibrary.INSTANCE;		
			} catch (Exception ex) {
				return false;
			}
		}
		if (eldeTra.eldeTra_open(portNumber) == 0) return true;
		return false;
	}
	
	public boolean close() {		
		if (eldeTra == null) return false;
		if (eldeTra.eldeTra_close() == 0) return true;
		return false;
	}
	
	public boolean send(String text) {
		byte[] bytes;
		
		if (eldeTra == null) return false;
		
	    try {
		    bytes = text.getBytes("US-ASCII");
		    byte[] b = new byte[bytes.length+2];
		    for (int i = 0; i < bytes.length; i++) b[i] = bytes[i];
		    // Adds CR LF as the line terminator, so "1TS" goes out as five bytes.
		    b[bytes.length] = 0x0d; b[bytes.length+1] = 0x0a;
		    bytes = b;
		} catch (UnsupportedEncodingException ex) {
		    return false;
		}
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		if (eldeTra.eldeTra_send(bytes.length, buffer) == 0) return true;
		return false;
	}

	public String receive(int maxBytes) {
		return receive(maxBytes,1000);
	}
	
	public String receive(int maxBytes, int timeout) {
		byte b;
		StringBuffer reply;
		int replyIndex;
		ByteBuffer buffer;
		
		if (eldeTra == null) return null;
		
	    reply = new StringBuffer(maxBytes);
	    replyIndex = 0;
		buffer = ByteBuffer.allocate(1);
	    // Each byte is a separate native read with its own timeout, and any failed read returns
	    // null and drops the partial text. CR is skipped and LF ends the line. Only maxBytes-1
	    // characters are kept (19 for 20), but reading continues to LF so the rest of the line is
	    // still consumed.
	    while (true) {
	    	buffer.position(0);
	    	if (eldeTra.eldeTra_readByte(buffer, timeout) != 0) return null;
	    	b = buffer.get();
	        if (b == 0x0a) break;
	        if (b != 0x0d) {
	        	if (replyIndex < maxBytes-1) {reply.append((char)b); replyIndex++;}
	        }
	    }
	    return reply.toString();
	}
}
