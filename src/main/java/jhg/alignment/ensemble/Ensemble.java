/*
 * Drives a three-axis motion controller over a TCP socket using a line-based text protocol, and
 * keeps a local copy of the connection state, homed state and X, Y, Z positions. Each public
 * operation runs a chain of commands through sendCommand. On any failure, sendCommand records the
 * reason in error, drops the connection and returns null, so the later steps in a chain are
 * skipped or read as failures. open must succeed first, because sendCommand refuses to write while
 * disconnected. Each public method returns a fresh EnsembleState snapshot of the fields.
 */
package jhg.alignment.ensemble;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Locale;

public class Ensemble {
    
    private boolean connected;
    private boolean initialised;
    private String error;
    private double x;
    private double y;
    private double z;
    
    private String host;
    private int port;
    private Socket socket;
    private PrintWriter out;
    private BufferedReader in;
    
    public Ensemble(String host,int port) {
        this.host = host;
        this.port = port;
        error = null;
        setStateDisconnected();
    }
    
    public EnsembleState getState() {
        return new EnsembleState(connected,initialised,error,x,y,z);
    }
    
    /**
     * Positions are set to NaN rather than zero, so a snapshot taken while disconnected never
     * shows a coordinate.
     */
    private void setStateDisconnected() {
        initialised = false;
        connected = false;
        z = y = x = Double.NaN;
    }
    
    /**
     * Connects, acknowledges faults, selects in-position waiting and enables the axes, running
     * each step only if the previous one got a reply.
     */
    public EnsembleState open() {
        if (connected) {
            error = "Open atttempted while already connected";
            log(error);
        } else {
            try {
                socket = new Socket(host,port);
                out = new PrintWriter(socket.getOutputStream(),true);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                connected = true;
                error = null;
                if (sendCommand("ACKNOWLEDGEALL") == null) {
                    error = "Failed to acknowledge all faults";
                } else if (sendCommand("WAIT MODE INPOS") == null) {
                    error = "Failed to set wait mode";
                } else {
                    if (!setEnabled(true)) error = "Failed to enable axes";
                }
                // Once error is set, each call returns false without sending anything, and &&
                // stops at the first axis that does not report as homed.
                initialised = getInitialised("X") && getInitialised("Y") && getInitialised("Z");
                // A failure in the setup chain drops the connection again, but a failure at the
                // later disable step leaves it open with error set.
                if (error != null) {
                    log("Open failed -" + error);
                    closeSocket();
                    setStateDisconnected();
                } else {
                    // Positions are read only if all three axes reported homed; otherwise they
                    // stay NaN.
                    if (!setEnabled(false)) error = "Failed to disable axes";
                    else if (initialised) getPosition();
                }
                if (error == null) log("Connected");
            } catch (IOException e) {
                error = e.getMessage();
                log("Open failed: " + error);
                closeSocket();
                setStateDisconnected();
            }
        }
        return getState();
    }
    /**
     * The AXISSTATUS reply is parsed as an integer whose bits 1 and 2 must both be set: 7 gives 7
     * & 6 = 6, so true, while 4 gives 4, so false. A non-numeric reply disconnects.
     */
    private boolean getInitialised(String axis) {
        if (error == null) {
            String reply = sendCommand("AXISSTATUS " + axis);
            if (reply != null) {
                try {
                    int code = Integer.parseInt(reply);
                    if ((code & 6) == 6) return true;
                } catch(NumberFormatException nfe) {
                    error = "Bad reply to AXISSTATUS " + axis;
                    closeSocket();
                    setStateDisconnected();
                }
            }
        }
        return false;
    }
    public EnsembleState close() {
        closeSocket();
        setStateDisconnected();
        if (error == null) log("Disconnected");
        else log("Close error: " + error);
        return getState();
    }
    
    /**
     * Each resource is closed only if present and then nulled, so repeated calls do nothing extra.
     * Close exceptions are ignored so the remaining resources still get released.
     */
    private void closeSocket() {
        if (socket != null) {
            try {socket.close();}
            catch(IOException e) {}
            socket = null;
        }
        if (in != null) {
            try {in.close();}
            catch(IOException e) {}
            in = null;
        }
        if (out != null) {
            out.close();
            out = null;
        }
    }
    
    /**
     * Each step runs only when the previous one returned a reply, so the first failure sets error
     * and skips the rest. Z is cleared of faults and homed first, then Y, then X.
     */
    public EnsembleState initialise() {
        error = null;
        if (!connected) error = "Not connected";
        else if (!setEnabled(true)) error = "Failed to enable axes";
        // First clear any z-fault
        else if (sendCommand("FAULTACK Z") == null) error = "Failed to clear Z axis fault";
        // Now home and wait for inposition
        else if (sendCommand("HOME Z") == null) error = "Failed to home Z axis";
        else if (sendCommand("HOME Y") == null) error = "Failed to home Y axis";
        else if (sendCommand("HOME X") == null) error = "Failed to home X axis";
        else if (!setEnabled(false)) error = "Failed to disable axes";
        else getPosition();
        // This also turns false if the final position read failed, because getPosition sets error.
        initialised = error == null;
        if (initialised==true) log("Initialised");
        else log("Initialise error: " + error);
        return getState();
    }
    
    public EnsembleState move(double speed,EnsemblePosition pos) {
        error = null;
        if (!connected) error = "Not connected";
        else {
            if (!setEnabled(true)) {
                log(error);
                error = "Failed to enable axes";
            } else {
                // With String.format's %f, each value is sent with six decimals and a dot as
                // decimal separator, for example X1.500000. The same speed is applied to every axis.
                String cmd = String.format(Locale.ROOT,
                        "MOVEABS X%f XF%f Y%f YF%f Z%f ZF%f",
                        pos.x(),speed,pos.y(),speed,pos.z(),speed);
                if (sendCommand(cmd) == null) {error = "Move failed: " + cmd;}
            }
        }  
        // Positions are re-read even after a failure. With error set or the link down, each read
        // returns NaN, so the snapshot shows NaN coordinates.
        getPosition();
        if (error == null) log("Move complete");
        else log("Move error: " + error);
        return getState();
    }
    
    /**
     * Enabling names all three axes, while disabling sends DISABLE X Y. Returns false when no
     * reply came back.
     */
    private boolean setEnabled(boolean enabled) {
        if (enabled) return sendCommand("ENABLE X Y Z") != null;
        else return sendCommand("DISABLE X Y") != null;
    }
    
    private void getPosition() {
        x = getPosition("X");
        y = getPosition("Y");
        z = getPosition("Z");
    }
    
    /**
     * Parses the PFBK reply as a double, so "12.5" gives 12.5. Once error is set the read is
     * skipped and returns NaN, so after X fails, Y and Z are not queried.
     */
    private double getPosition(String id) {
        String reply;
        if (connected && error == null) {
            reply = sendCommand("PFBK " + id);
            if (reply != null) 
                try {return Double.parseDouble(reply);}
                catch(NumberFormatException nfe) {
                    error = "Bad reply to PBFK " + id;
                    closeSocket();
                    setStateDisconnected();
                } 
            else error = "Get position " + id + " failed";
        } 
        return Double.NaN;
    }

    /**
     * Writes the command followed by a newline, waits 100 ms, then reads one status character. A
     * percent sign means success, and the rest of the line is the reply. An exclamation mark, a
     * hash, end of stream or any other character becomes an exception, which is caught below,
     * recorded in error and drops the connection, so callers only ever see null.
     */
    private String sendCommand(String cmd) {
        // send a command to the ensemble and get the reply
        final char TERMINATOR = (char)0xA;
        String reply;
        if (connected == true) {
            try {
                log("-->[" + cmd + "]");
                out.write(cmd + TERMINATOR);
                out.flush();
                try {Thread.sleep(100);}
                catch(InterruptedException ex) {}
                int response = in.read();
                switch (response) {
                    case '%':
                        reply = getReply();
                        break;
                    case '!':
                        throw new IOException("Invalid command");
                    case -1:
                        throw new IOException("End of input stream");
                    case '#':
                        throw new IOException("Command fault");
                    default:
                        // %X prints the code in hex, so a response of 65 appears as 41.
                        String msg = String.format("Unexpected response character: %X",response);
                        log(msg);
                        throw new IOException(msg);
                }
            } catch (Exception e) {
                error = "Send failed - " + e.getMessage();
                closeSocket();
                setStateDisconnected();
                reply = null;
            }
        } else reply = null;
        return reply;
    }

    private String getReply() {
        String reply;
        if (connected == true) {
            try {
                reply = in.readLine();
                log("<--[" + reply + "]");
            } catch (IOException e) {
                error = "Receive failed - " + e.getMessage();
                log(error);
                closeSocket();
                setStateDisconnected();
                reply = null;
            }
        } else reply = null;
        return reply;
    }
    
    private void log(String msg) {
    }
    
}
