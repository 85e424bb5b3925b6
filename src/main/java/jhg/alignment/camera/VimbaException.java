/*
 * Exception carrying a native library result code, with a message built from the code's name and
 * an optional prefix.
 */
package jhg.alignment.camera;

public class VimbaException extends Exception {
	int err_no;
	/**
	 * Codes 0 to -19 map to names, and any other code gives "Unknown error code:" followed by the
	 * number, e.g. -42 gives "Unknown error code:-42".
	 */
	private static String errString(int i) {
		switch(i) {
		 case 0  :return "VmbErrorSuccess"; 
		 case -1 :return "VmbErrorInternalFault";
		 case -2 :return "VmbErrorApiNotStarted";
		 case -3 :return "VmbErrorNotFound";
		 case -4 :return "VmbErrorBadHandle";
		 case -5 :return "VmbErrorDeviceNotOpen"; 
		 case -6 :return "VmbErrorInvalidAccess";
		 case -7 :return "VmbErrorBadParameter";
		 case -8 :return "VmbErrorStructSize";
		 case -9 :return "VmbErrorMoreData";
		 case -10:return "VmbErrorWrongType";
		 case -11:return "VmbErrorInvalidValue";
		 case -12:return "VmbErrorTimeout";
		 case -13:return "VmbErrorOther"; 
		 case -14:return "VmbErrorResources";
		 case -15:return "VmbErrorInvalidCall"; 
		 case -16:return "VmbErrorNoTL";
		 case -17:return "VmbErrorNotImplemented";
		 case -18:return "VmbErrorNotSupported";
		 case -19:return "VmbErrorIncomplete";  
		}
		return "Unknown error code:"+i;
	}
	public int getErrorCode() {return err_no;}
	/**
	 * Both constructors also print the message to standard output before storing the code.
	 */
	public VimbaException(int err) {
		super(errString(err));
		System.out.println(errString(err));
		err_no = err;
	}
	public VimbaException(String string, int err) {
		// The prefix is joined directly to the name, so new VimbaException("Open: ", -3) has the
		// message "Open: VmbErrorNotFound".
		super(string+errString(err));
		System.out.println(string+errString(err));
		err_no = err;
	}
}
