package jhg;

import jhg.alignment.Newport.ConexSerialPort;

/**
 * Test the serial port control DLL.
 * <p>
 * Run while the CONEX is connected to 'COM9' and switched on.
 *
 */
public class TestEldeTra {
	
	public static void main(String[] args) {
		ConexSerialPort sp = ConexSerialPort.instance();
		
		// Each step returns on failure, so the port is not closed after a failed send.
		if (!sp.open("COM9")) {
			System.out.println("open failed");
			return;
		}
		
		if (!sp.send("HELLO")) {
			System.out.println("send failed");
			return;
		}
		
		// Argument 5 is passed to receive as it stands; a null reply is reported and the port is
		// still closed.
		String reply = sp.receive(5);
		if (reply == null) {
			System.out.println("receive null");
		} else {
			System.out.println(reply);
		}
		
		if (!sp.close()) {
			System.out.println("close failed");
			return;
		}
		
		System.out.println("Done");
	}
}
