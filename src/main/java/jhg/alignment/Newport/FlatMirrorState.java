/*
 * Immutable snapshot of the connection flag, last error and position, passed from FlatMirror to
 * IFlatMirror receivers.
 */
package jhg.alignment.Newport;

public class FlatMirrorState {
	private final boolean connected;
	public boolean isConnected() {return connected;}

	private final String error;
	public String error() {return error;}
	
	private final double position;
	/**
	 * Hides the stored position as NaN whenever disconnected.
	 */
	public double position() {return connected ? position : Double.NaN;}

	public FlatMirrorState(boolean connected, String error, double position) {
		this.connected = connected;
		this.error = error;
		this.position = position;
	}
	
	/**
	 * Used when a background operation throws or is interrupted.
	 */
	public static FlatMirrorState makeBad(String error) {return new FlatMirrorState(false,error,Double.NaN);}

}
