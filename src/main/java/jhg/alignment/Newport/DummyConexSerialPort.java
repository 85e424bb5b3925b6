/*
 * Simulates the controller in memory. send interprets a fixed set of commands, advances a
 * three-state machine and stores the reply that receive later returns. A reply stays until a later
 * command replaces or clears it, so repeated receive calls return the same text.
 */
package jhg.alignment.Newport;

public class DummyConexSerialPort implements ConexSerialDevice {
	private enum ControllerState {
		NOT_REFERENCED,
		READY_FROM_HOMING,
		READY_FROM_MOVING,
	}
	private ControllerState state = ControllerState.NOT_REFERENCED;
	
	private static DummyConexSerialPort instance = null;
	private boolean connected = false;
	private double position = Double.NaN;
	private String reply = null;
	
	public static DummyConexSerialPort instance() {
		if (instance == null) {
			synchronized(ConexSerialPort.class) {
				if (instance == null) instance = new DummyConexSerialPort();
			}
		}
		return instance;
	}

	public boolean open(String comPortName) {
		connected = true;
		return true;
	}
	
	public boolean close() {
		connected = false;
		return false;
	}
	
	public boolean send(String text) {
		if (!connected) return false;

		// 1RS resets from any state and clears the reply. 1TE and 1TS are answered in every state.
		if (text.equals("1RS")) {
			state = ControllerState.NOT_REFERENCED;
			reply = null;
			return true;
		}
		if (text.equals("1TE")) {
			reply = "1TE@";
			return true;
		}
		if (text.equals("1TS")) {
			if (state == ControllerState.NOT_REFERENCED) {
				reply = "1TS00000A";
				return true;
			}
			if (state == ControllerState.READY_FROM_HOMING) {				
				reply = "1TS000032";
				return true;
			}
			if (state == ControllerState.READY_FROM_MOVING) {
				reply = "1TS000033";
				return true;
			}
			return false;
		}

		// 1OR is accepted only before homing, and 1PA and 1TP only after it; any other text
		// returns false. Example: "1PA12.5" stores 12.5, then "1TP" yields "1TP12.500".
		switch (state) {
		case NOT_REFERENCED:
			if (text.equals("1OR")) {
				state = ControllerState.READY_FROM_HOMING;
				reply = null;
				return true;
			}
			break;
		case READY_FROM_HOMING:
		case READY_FROM_MOVING:
			if (text.startsWith("1PA")) {
				position = Double.parseDouble(text.substring(3));
				state = ControllerState.READY_FROM_MOVING;
				reply = null;
				return true;
			}
			if (text.equals("1TP")) {
				reply = String.format(java.util.Locale.ROOT, "1TP%.3f", position);
				return true;
			}
			break;
		}
		return false;
	}

	public String receive(int maxBytes) {
		return receive(maxBytes,1000);
	}
	
	public String receive(int maxBytes, int timeout) {
		// A reply longer than maxBytes comes back as null rather than shortened.
		if (reply != null && reply.length() > maxBytes) return null;
		return reply;
	}
}
