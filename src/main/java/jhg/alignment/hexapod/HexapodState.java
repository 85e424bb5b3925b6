/*
 * Snapshot of a hexapod's connection, initialisation, error, position and speed. It keeps one
 * rule: a disconnected state is never initialised, has a BAD position and NaN speed; both
 * constructors enforce this and the getters check it again.
 */
package jhg.alignment.hexapod;

import jhg.pi.HexapodPosition;

public class HexapodState {

    private final boolean connected, initialised;
    private final String error;
    private final HexapodPosition position;
    private double speed;
    
    public boolean isConnected() {return connected;}
    public boolean isInitialised() {return connected && initialised;}
    public String error() {return error;}
    public HexapodPosition position() {return connected ? position : HexapodPosition.BAD;}
    public double speed() {return connected ? speed : Double.NaN;}
    
    public HexapodState(boolean connected, boolean initialised, String error, HexapodPosition position, double speed) {
        this.connected = connected;
        this.initialised = connected && initialised;        //if not connected then not initialised
        this.error = error;
        this.position = connected ? position : HexapodPosition.BAD;
        this.speed = connected ? speed : Double.NaN;
    }
    
    /**
     * Copies another state but replaces its error; passing null clears it.
     */
    public HexapodState(HexapodState state, String error) {
        this.connected = state.connected;
        this.initialised = connected && state.initialised;  //if not connected then not initialised
        this.error = error;
        this.position = connected ? state.position : HexapodPosition.BAD;
        this.speed = connected ? state.speed : Double.NaN;
    }

    /**
     * Disconnected state that carries only an error message.
     */
    public static HexapodState makeBad(String error) {
        return new HexapodState(false, false, error, HexapodPosition.BAD, Double.NaN);  //speed set to NaN
    }
}
