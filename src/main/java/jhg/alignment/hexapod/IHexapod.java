/*
 * Completion callbacks, each taking the resulting HexapodState. Every default throws
 * IllegalStateException, so an implementer must override each callback it can receive;
 * HexapodPanel overrides all seven.
 */
package jhg.alignment.hexapod;

public interface IHexapod {

    default void hexapodOpenComplete(HexapodState state) {
        throw new IllegalStateException("IHexapod");
    }
    
    default void hexapodCloseComplete(HexapodState state) {
        throw new IllegalStateException("IHexapod");
    }

    default void hexapodInitialiseComplete(HexapodState state) {
        throw new IllegalStateException("IHexapod");
    }

    default void hexapodSetSpeedComplete(HexapodState state) {
        throw new IllegalStateException("IHexapod");
    }

    default void hexapodGetStateComplete(HexapodState state) {
        throw new IllegalStateException("IHexapod");
    }

    default void hexapodCheckMoveComplete(HexapodState state) {
        throw new IllegalStateException("IHexapod");
    }

    default void hexapodMoveComplete(HexapodState state) {
        throw new IllegalStateException("IHexapod");
    }
}
