package jhg.alignment.hexapod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Locale;

import jhg.pi.HexapodPosition;

// TODO Function to load data from the hexapod.
// Do other get function, position, speed, etc.
// while this is connected. Update single data items,
// err, pos, vel, etc.
// TODO Retry on disconnect ?
// TODO "AM I Connected".
// TODO Faults ?
// TODO Consider PEX ?
// TODO Have stored "velocity limited" flag, if connected and can be initialised then get.
// TODO Can't seem to use servo :-( Give that up for the moment.
// TODO Proper reason for failure to initialise, maybe just servo not set.

public class Hexapod {
	/**
	 * Protocol client over a line-based TCP socket; every public operation returns a fresh
	 * HexapodState snapshot and reports failure through error rather than exceptions.
	 */
	private boolean connected;
	private boolean initialised;
	private String error;
	private HexapodPosition position;
	private double speed;
	private String host;
	private int port;
	private Socket socket;
	private PrintWriter out;
	private BufferedReader in;

	public Hexapod(String host, int port) {
		this.host = host;
		this.port = port;
		error = null;
		setStateDisconnected();
	}

	public HexapodState getState() {
		return new HexapodState(connected, initialised, error, position, speed);
	}

	/**
	 * Position and speed are set to BAD and NaN so stale values are never reported once
	 * disconnected.
	 */
	private void setStateDisconnected() {
		initialised = false;
		connected = false;
		position = HexapodPosition.BAD;
		speed = Double.NaN;
	}

	/**
	 * Connects, queries STA? and, if bit 0x00010000 is set, treats the controller as initialised
	 * and reads position then speed. Any failure closes the socket and resets to the disconnected
	 * state.
	 */
	public HexapodState open() {
		if (connected) {
			error = "Open atttempted while already connected";
			log(error);
		} else {
			try {
				socket = new Socket(host, port);
				out = new PrintWriter(socket.getOutputStream(), true);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// Set before the first command because sendCommand and getReply do nothing while
				// not connected.
				connected = true;
				error = null;
				String reply = null;
				int code = 0;
				if (!sendCommand("STA?")) {
					error = "Failed to send STA? :" + error;
				} else if ((reply = getReply()) == null) {
					error = "Failed to get a response for STA?";
				} else {
					try {
						code = Integer.parseInt(reply);
					} catch (NumberFormatException nfe) {
						error = "Bad response from STA?";
					}
				}
				if (error == null) {
					// Only bit 16 of the status word is used; e.g. a reply of 65536 means
					// initialised.
					initialised = (code & 0x00010000) != 0;
					log("Initialised = " + initialised);
					if (initialised) {
						// OK, get the current position.
						getPosition();
						// Speed is read only if the position read succeeded, so error keeps the
						// first failure.
						if (error == null) {
							getSpeed();
						}
					}
				}
				if (error != null) {
					log("Open failed -" + error);
					closeSocket();
					setStateDisconnected();
				} else {
					log("connected");
				}
			} catch (IOException e) {
				error = e.getMessage();
				log("Open failed: " + error);
				closeSocket();
				setStateDisconnected();
			}
		}
		return getState();
	}

	public HexapodState close() {
		closeSocket();
		setStateDisconnected();
		return getState();
	}

	/**
	 * Each resource is closed independently and close errors are ignored, so this is safe to call
	 * with any subset already null.
	 */
	private void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
			in = null;
		}
		if (out != null) {
			out.close();
			out = null;
		}
	}

	/**
	 * After sending INI, ERR? is read; only error code 0 marks the hexapod initialised.
	 */
	public HexapodState initialise() {
		if (!connected) {
			error = "Not connected";
		} else if (!sendCommand("INI")) {
			// TODO close/disconnect/error ?
			error = "Failed to send INI: " + error;
		} else {
			// TODO Do we know it has been accepted ?
			getError();
			if (error == null) {
				initialised = true;
				log("Initialised !");
				getPosition();
				if (error == null) {
					getSpeed();
				}
			}
		}
		return getState();
	}
	
	public HexapodState setSpeed(double speed) {
		error = null;
		// Accepted range is 0.0 to 0.5 inclusive.
		if ((speed < 0.0) || (speed > 0.5)) {
			error = "Speed out of range";
		} else if (!sendCommand(String.format(Locale.ROOT, "VEL %.3f", speed))) {
			error = "Failed to send VEL - " + error;
		} else {
			getSpeed();
		}
		return getState();
	}

	/**
	 * Sends the absolute MOV, then checks the MOV? reply, which must be exactly "1"; on success
	 * the actual position is reread.
	 */
	public HexapodState move(HexapodPosition target) {
		if (target.isBad()) {
			error = "Bad target for move";
		} else {
			if (!sendCommand(String.format(Locale.ROOT, "MOV X%.3f Y%.3f Z%.3f U%.3f V%.3f W%.3f",
					target.x(), target.y(), target.z(), target.u(), target.v(), target.w()))) {
				error = "Failed to send MOV: " + error;
			} else if (!sendCommand("MOV?")) {
				error = "Failed to send MOV? : " + error;
			} else {
				String reply = getReply();
				if (!"1".equals(reply)) {
					error = "Bad reply from MOV?";
				} else {
					error = null;
				}
			}
			// TODO Unreachable albeit to the same target ?
			if (error == null) {
				// Get the actual position.
				// TODO What about an intended target from which we can differ ? (move is relative) ?
				getPosition();
			}
		}
		return getState();
	}

	// First check that an absolute move is OK.
	// We can set a position if OK.
	public HexapodState checkMove(HexapodPosition target) {
		if (target.isBad()) {
			error = "Bad target for move";
		// TODO Check max rotation angles in target or reply error.
		} else if (!sendCommand(String.format(Locale.ROOT, "VMO X%.3f Y%.3f Z%.3f U%.3f V%.3f W%.3f",
				target.x(), target.y(), target.z(), target.u(), target.v(), target.w()))) {
			error = "Failed to send VMO: " + error;
		} else {
			String reply = getReply();
			boolean canMove = "0".equals(reply);
			// For whatever reason we cannot move ?? Need an event per item later.
			if (canMove) {
				error = null;
			} else if ("1".equals(reply)) {
				error = "Move not valid";
			} else {
				error = "Bad reply from VMO";
			}
		}
		// If we can move we already have the position, shouldn't need to get it.
		return getState();
	}

	// Reads the controller's error code and sets error to its description.
	private void getError() {
		if (!connected) {
			error = "Not connected";
			return;
		}
		if (!sendCommand("ERR?")) {
			error = "Failed to send ERR? : " + error;
			return;
		}
		int errorCode = 0;
		String reply;
		if ((reply  = getReply()) == null) {
			error = "Failed to get a response for ERR?";
			return;
		}
		try {
			errorCode = Integer.parseInt(reply);
		} catch (NumberFormatException nfe) {
			error = "Bad reply from ERR?";
			return;
		}
		switch (errorCode) {
		case 0:
			error = null;
			break;
		case 1:
			error = "Parameter syntax error";
			break;
		case 2:
			error = "Unknown command";
			break;
		case 3:
			error = "Command too long";
			break;
		case 5:
			error = "INI or Servo ON required before move at this time";
			break;
		case 6:
			error = "SGA parameter out of range";
			break;
		case 7:
			error = "Motion range exceeded";
			break;
		case 8:
			error = "Speed range exceeded";
			break;
		case 9:
			error = "Attempt to set pivot point while U, V or W not all equal to 0";
			break;
		case 10:
			error = "Last command was STOP or DRV";
			break;
		case 11:
			error = "SST parameter out of range";
			break;
		case 13:
			error = "NAV parameter out of range";
			break;
		case 14:
			error = "Invalid analog channel";
			break;
		case 15:
			error = "Invalid axis identifier";
			break;
		case 17:
			error = "Command parameter out of range";
			break;
		case 23:
			error = "Invalid Axis";
			break;
		case 25:
			error = "Invalid Real Number";
			break;
		case 26:
			error = "Missing Parameter";
			break;
		case 27:
			error = "Soft Limit out of Range";
			break;
		case 46:
			error = "F-361 (Optical Power Meter) missing";
			break;
		case 47:
			error = "F-361 cannot be initialized/is not initialized";
			break;
		case 48:
			error = "F-361 communications error";
			break;
		case 53:
			error = "MOV! command motion in progress";
			break;
		case 54:
			error = "Unknown parameter";
			break;
		case 57:
			error = "Data Record Table does not exist";
			break;
		case 63:
			error = "INI is running";
			break;
		case 200:
			error = "No stage connected";
			break;
		case 201:
			error = "File with stage/axis parameters not found";
			break;
		case 202:
			error = "Invalid Axis Parameter File";
			break;
		case 210:
			error = "Illegal File Name";
			break;
		case 211:
			error = "File not found";
			break;
		case 212:
			error = "File write Error";
			break;
		case 213:
			error = "DTR hinders Speed Change";
			break;
		case 214:
			error = "Position Unknown";
			break;
		case 217:
			error = "Unexpected Strut Stop";
			break;
		case 218:
			error = "Reported Position is based on Interpolation (MOV, MWG or MAR! is running)";
			break;
		case 219:
			error = "Reported Position is based on Estimation (MOV! is running)";
			break;
		case 301:
			error = "Buffer overflow";
			break;
		case 333:
			error = "Hardware Error, motion deviation limit exceeded";
			break;
		default:
			error = "Unknown error: " + errorCode;
		}
	}

	/**
	 * Reads one reply line per axis until a line without a trailing space. The value starts at
	 * index 2, so each line must be at least 3 characters. Axes not reported stay NaN.
	 */
	private void getPosition() {
		if (!sendCommand("POS?")) {
			error = "Failed to send POS? : " + error;
		} else {
			// Each line is an axis letter, a separator and a value.
			// A trailing space means another line follows.
			double w = Double.NaN;
			double v = Double.NaN;
			double u = Double.NaN;
			double z = Double.NaN;
			double y = Double.NaN;
			double x = Double.NaN;
			String reply;
			for (;;) {
				reply = getReply();
				if ((reply == null) || (reply.length() < 3)) {
					error = "Failed to get reply from POS?";
					position = HexapodPosition.BAD;
					return;
				}
				double rv;
				try {
					rv = Double.parseDouble(reply.substring(2));
				} catch (NumberFormatException nfe) {
					error = "Bad reply from POS?";
					position = HexapodPosition.BAD;
					return;
				}
				// Axis letters may arrive in any order; an unknown letter rejects the whole reply.
				switch (reply.charAt(0)) {
				case 'U': u = rv; break;
				case 'V': v = rv; break;
				case 'W': w = rv; break;
				case 'X': x = rv; break;
				case 'Y': y = rv; break;
				case 'Z': z = rv; break;
				default:
					error = "Bad reply from POS?";
					position = HexapodPosition.BAD;
					return;
				}
				if (!reply.endsWith(" ")) {
					break;
				}
			}
			// Clears error only after a complete, fully parsed reply.
			error = null;
			// TODO Could check for NaN's or bad axis.
			position = HexapodPosition.of(x, y, z, u, v, w);
		}
	}

	private void getSpeed() {
		if (!sendCommand("VEL?")) {
			error = "Failed to send VEL?";
			speed = Double.NaN;
			return;
		}
		String reply;
		if ((reply = getReply()) == null) {
			error = "Failed to get reply from VEL?";
			speed = Double.NaN;
		} else {
			try {
				speed = Double.parseDouble(reply);
			} catch (NumberFormatException nfe) {
				error = "Bad reply from VEL?";
				speed = Double.NaN;
			}
		}
	}

	/**
	 * Returns false without setting error when not connected. A send failure disconnects, so later
	 * calls also fail fast.
	 */
	private boolean sendCommand(String command) {
		char TERMINATOR = '\n'; // Maybe also '\r'.
		if (connected) {
			try {
				log("-->[" + command + ']');
				// Commands are terminated with a single line feed.
				out.write(command + '\n');
				out.flush();
				return true;
			} catch (Exception e) {
				error = "Send failed - " + e.getMessage();
				closeSocket(); // Deal with failure to receive data.
				setStateDisconnected();
				return false;
			}
		} else {
			return false;
		}
	}


	/**
	 * Returns null on end of stream or when not connected; a read failure disconnects and sets
	 * error.
	 */
	private String getReply() {
		String reply;
		if (connected) {
			try {
				reply = in.readLine();
				log("<--[" + reply + "]");
				return reply;
			} catch (IOException e) {
				error = "Receive failed - " + e.getMessage();
				closeSocket(); // Deal with failure to receive data.
				setStateDisconnected();
				return null;
			}
		} else {
			return null;
		}
	}

	// Logging is disabled.
	private void log(String message) {
	}
	
	
}
