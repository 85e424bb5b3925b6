/*
 * Line-based serial link that FlatMirror talks through, implemented by a native port and an
 * in-memory simulator.
 */
package jhg.alignment.Newport;

public interface ConexSerialDevice {
	public boolean open(String comPortName);
	public boolean close();
	
	public boolean send(String text);
	public String receive(int maxBytes);
	public String receive(int maxBytes, int timeout);
}
