/*
 * Drives one stage over a ConexSerialDevice and keeps its connection flag, last error and
 * position. open uses the simulator when given no port, then resets the controller, homes it and
 * reads the position. move sends an absolute target and polls until the controller reports ready.
 * A failed step sets error and closes the link, and each public method returns a FlatMirrorState
 * snapshot. The private helpers share the device field and overwrite error, so they need an open
 * device.
 */
package jhg.alignment.Newport;

public class FlatMirror {
	/**
	 * Holds the two parts of a 1TS reply: the four-character error code and the two-character
	 * state.
	 */
	private class ControllerState {
		private final String errorCode;
		public String errorCode() {return errorCode;}
		private final String state;
		public String state() {return state;}
		public ControllerState(String errorCode, String state) {
			this.errorCode = errorCode;
			this.state = state;
		}
	}
	
	private ConexSerialDevice flatMirror = null;
	
	private boolean connected = false;
	public boolean isConnected() {return connected;}
	
	private String error = null;
	public String error() {return error;}
	
	private double position = Double.NaN;
	/**
	 * Reports NaN while disconnected, so a value from an earlier session is hidden.
	 */
	public double position() {return connected ? position : Double.NaN;}
	
	public FlatMirrorState getState() {
		return new FlatMirrorState(connected,error,position());
	}
	
	public FlatMirrorState open(String comPort) {
		ControllerState cs;
		
		// A second open leaves the existing link alone and only reports the error.
		if (flatMirror != null) {error = "Already connected"; return getState();}
		error = null;
		
		if (comPort == null) {
			flatMirror = DummyConexSerialPort.instance();
		}
		else {
			flatMirror = ConexSerialPort.instance();
		}
		if (!flatMirror.open(comPort)) {error = "Failed to open serial port"; flatMirror = null; return getState();}
		connected = true;
		
		// Reading the state first confirms the link answers and the controller shows error code
		// 0000 before the reset.
		if ((cs = getControllerState()) == null) return close();		
		if (!flatMirror.send("1RS")) {error = "Failed to send 1RS"; return close();}
		// Waits one second after the reset before asking for the command error.
		sleep();
		if (!getError()) return close();
		
		if (!flatMirror.send("1OR")) {error = "Failed to send 1OR"; return close();}
		// Polls once a second, with no upper limit, while the state is "1E". Any other state ends
		// the wait, and only "32" is accepted.
		do {
			sleep();
			if ((cs = getControllerState()) == null) return close();
		} while (cs.state().equals("1E"));
		if (!cs.state().equals("32")) {error = "Failed to reach READY from HOMING state: " + cs.state(); return close();}
		if (!getError()) return close();
		
		if (!getPosition()) return close();
		
		return getState();
	}
	
	public FlatMirrorState close() {
		if (flatMirror != null) {
			flatMirror.close();
			flatMirror = null;
		}
		connected = false;
		return getState();
	}
	
	public FlatMirrorState move(double position) {
		ControllerState cs = null;
		
		if (flatMirror == null) {error = "Not connected"; return getState();}
		
		// The target is sent with four decimals in ROOT locale, so 12.5 becomes "1PA12.5000" and
		// the decimal point never follows the user's locale.
		if (!flatMirror.send(String.format(java.util.Locale.ROOT,"1PA%.4f",position))) {error = "Failed to send 1PA"; return close();}
		
		// Polls once a second while the state is "28" and then requires "33". A bad or error reply
		// during polling also closes the link.
		do {
			sleep();
			if ((cs = getControllerState()) == null) return close();
		} while (cs.state.equals("28"));
		if (!cs.state.equals("33")) {error = "Failed to reach READY from MOVING state: " + cs.state; return close();}

		if (!getPosition()) return close();
		
		return getState();
	}
	
	/**
	 * Returns null with error set when the send fails, when the reply is not exactly 9 characters
	 * starting with 1TS, or when the error code is not 0000. Example: "1TS000032" gives code
	 * "0000" and state "32".
	 */
	private ControllerState getControllerState() {
		error = null;
		if (!flatMirror.send("1TS")) {error = "Failed to send 1TS"; return null;}
		String reply = flatMirror.receive(20);
		if (reply == null || !reply.startsWith("1TS") || reply.length() != 9) {error = "Bad reply to 1TS"; return null;}
		ControllerState cs = new ControllerState(reply.substring(3, 7), reply.substring(7));
		if (!cs.errorCode().equals("0000")) {error = "Conex error: " + cs.errorCode(); return null;}
		return cs;
	}
	
	/**
	 * Maps the fourth character of the 1TE reply to a message. Only "@" returns true, and an
	 * unlisted letter returns false with error left null.
	 */
	private boolean getError() {
		error = null;
		if (!flatMirror.send("1TE")) {error = "Failed to send 1TE"; return false;}
		String reply = flatMirror.receive(20);
		if (reply == null) {error = "Failed to get reply from 1TE"; return false;}
		if (!reply.startsWith("1TE") || reply.length() != 4) {error = "Bad reply to 1TE: " + reply; return false;}
		char code = reply.charAt(3);
		switch (code) {
		case '@':	return true;
		case 'A':	error = "Commnd error: Unknown message code or floating point controller address"; break;
		case 'B':	error = "Commnd error: Controller address not correct"; break;
		case 'C':	error = "Parameter missing or out of range"; break;
		case 'D':	error = "Commnd error: Command not allowed"; break;
		case 'E':	error = "Commnd error: Home sequence already started"; break;
		case 'G':	error = "Commnd error: Displacement out of limits"; break;
		case 'H':	error = "Commnd error: Command not allowed in NOT REFERENCED state"; break;
		case 'I':	error = "Commnd error: Command not allowed in CONFIGURATION state"; break;
		case 'J':	error = "Commnd error: Command not allowed in DISABLE state"; break;
		case 'K':	error = "Commnd error: Command not allowed in READY state"; break;
		case 'L':	error = "Commnd error: Command not allowed in HOMING state"; break;
		case 'M':	error = "Commnd error: Command not allowed in MOVING state"; break;
		case 'N':	error = "Commnd error: Current position out of software limit"; break;
		case 'P':	error = "Command not allowed in TRACKING state"; break;
		case 'S':	error = "Commnd error: Communication Time Out"; break;
		case 'U':	error = "Commnd error: Error during EEPROM access"; break;
		case 'V':	error = "Commnd error: Error during command execution"; break;
		}
		return false;
	}
		
	/**
	 * Parses everything after the first three characters without checking the prefix. "1TP12.500"
	 * gives 12.5, while a bare "1TP" fails the parse and sets error.
	 */
	private boolean getPosition() {
		if (!flatMirror.send("1TP")) {error = "Failed to send 1TP"; return false;}
		String reply = flatMirror.receive(20);
		if (reply == null || reply.length() < 3) {error = "Bad reply to 1TP"; return false;}
		double p;
		try {p = Double.parseDouble(reply.substring(3));} catch (NumberFormatException ex) {error = "Bad reply to 1TP"; return false;}
		position = p;
		return true;
	}
	
	/**
	 * Fixed one-second pause; an interrupt is swallowed and just ends the pause early.
	 */
	private void sleep() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ex) {}
	}
}
