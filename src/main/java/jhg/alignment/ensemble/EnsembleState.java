/*
 * Immutable snapshot of the ensemble: connection and initialised flags, an optional error text and
 * the position. Both constructors force initialised to false and position to BAD whenever
 * connected is false, and the accessors apply the same rule again.
 */
package jhg.alignment.ensemble;

/* Initialise state can never be true when connected state is false.
 */
public class EnsembleState {
    private final boolean connected;
    private final boolean initialised;
    private final String error;
    private final EnsemblePosition position;

    public boolean isConnected() { return connected; }
    public boolean isInitialised() { return connected && initialised; }
    public String error() { return error; }
    public EnsemblePosition position() { return connected ? position : EnsemblePosition.BAD; }

    public EnsembleState(
            boolean connected, boolean initialised,
            String error,
            double x, double y, double z) {
        this.connected = connected;
        this.initialised = connected && initialised;
        this.error = error;
        this.position = connected ? EnsemblePosition.of(x, y, z) : EnsemblePosition.BAD;
    }

    /**
     * Copies a state while replacing its error text, for example to attach a message or to clear
     * it with null.
     */
    public EnsembleState(EnsembleState state, String error) {
        this.connected = state.connected;
        this.initialised = connected && state.initialised;
        this.error = error;
        this.position = connected ? state.position : EnsemblePosition.BAD;
    }

    /**
     * Disconnected state that carries only an error message.
     */
    public static EnsembleState makeBad(String error) {
        return new EnsembleState(false, false, error, Double.NaN, Double.NaN, Double.NaN);
    }
}
