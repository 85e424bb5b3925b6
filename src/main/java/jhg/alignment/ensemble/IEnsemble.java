/*
 * Completion callbacks, one per ensemble operation, each receiving the resulting state. Every
 * default throws IllegalStateException, so an implementer that gets a callback it did not override
 * fails at once instead of silently dropping the result.
 */
package jhg.alignment.ensemble;

public interface IEnsemble {
    default void ensembleOpenComplete(EnsembleState state) {
        throw new IllegalStateException("IEnsemble");
    }

    default void ensembleCloseComplete(EnsembleState state) {
        throw new IllegalStateException("IEnsemble");
    }

    default void ensembleInitialiseComplete(EnsembleState state) {
        throw new IllegalStateException("IEnsemble");
    }

    default void ensembleGetStateComplete(EnsembleState state) {
        throw new IllegalStateException("IEnsemble");
    }

    default void ensembleMoveComplete(EnsembleState state) {
        throw new IllegalStateException("IEnsemble");
    }
}
