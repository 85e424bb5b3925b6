/*
 * Wraps one Ensemble so a Swing GUI can run its operations on SwingWorker background threads. Each
 * public method must be called on the event dispatch thread. It starts a worker that calls the
 * matching Ensemble method while holding the Ensemble's lock. Then, in done(), which runs back on
 * the event dispatch thread, it stores the result in currentState and passes it to the receiver
 * callback. Overlapping calls are serialised by the lock in whatever order the workers acquire it.
 * Failures inside a worker reach the receiver as a bad state, never as a thrown exception.
 */
package jhg.alignment.ensemble;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/*
 * The EnsembleInterface implements a non-blocking interface with the executable Ensemble interface.
 * Designed for GUI, each method launches a method on a background task an immediately returns
 * control: the user can then carry on.
 * Those methods which modify state (currently open(), initialise, move() and close()) require
 * a calback handler. This uses the IEnsemble interface to bind a function which gets invoked when
 * the command completes. The new Ensemble state is supplied as an argument to the handler
 * so that the calling GUI can redraw itself.
 */

public class EnsembleInterface {
    
    /**
     * The Ensemble holds socket state and is not synchronised. Worker threads lock on it so that
     * overlapping calls do not interleave commands on the same socket.
     */
    private Ensemble ensemble;      // The executable ensemble interface
    /**
     * Holds the last state delivered by any worker. It is written only in done(), and is seeded
     * from the Ensemble at construction, so it is never null before the first callback.
     */
    private EnsembleState currentState;
    
    public EnsembleState currentState() {
        return currentState;
    }
    
    /**
     * No connection is made here; open must be called separately.
     */
    public EnsembleInterface(String host,int port) {
        ensemble = new Ensemble(host,port);
        currentState = ensemble.getState();
    }
    
    /**
     * Sends nothing to the controller and only snapshots fields, but still waits for the lock, so
     * it reports the state after any operation already holding it.
     */
    public void getState(final IEnsemble receiver) {
        // Calls from any other thread throw IllegalStateException.
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException();
        SwingWorker<EnsembleState,Void> worker = new SwingWorker<EnsembleState,Void>() {
            @Override
            protected EnsembleState doInBackground() {
                synchronized (ensemble) { return ensemble.getState(); }
            }
            @Override
            public void done() {
                EnsembleState state;
                try {
                    // get() rethrows any exception from doInBackground wrapped in
                    // ExecutionException, and the cause's message becomes the bad state's error.
                    state = get();
                } catch(InterruptedException ex) {
                    state = EnsembleState.makeBad("InterruptedException");
                } catch(ExecutionException ex) {
                    state = EnsembleState.makeBad(ex.getCause().getMessage());
                }
                currentState = state;
                receiver.ensembleGetStateComplete(state);
            }
        };
        worker.execute();
    }
    
    /**
     * A failed connection comes back as a state with error set, not as an exception.
     */
    public void open(final IEnsemble receiver) {
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException();
        SwingWorker<EnsembleState,Void> worker = new SwingWorker<EnsembleState,Void>() {
            @Override
            protected EnsembleState doInBackground() {
                synchronized (ensemble) { return ensemble.open(); }
            }
            @Override
            public void done() {
                EnsembleState state;
                try {
                    state = get();
                } catch(InterruptedException ex) {
                    state = EnsembleState.makeBad("InterruptedException");
                } catch(ExecutionException ex) {
                    state = EnsembleState.makeBad(ex.getCause().getMessage());
                }
                currentState = state;
                receiver.ensembleOpenComplete(state);
            }
        };
        worker.execute();
    }
    
    /**
     * Closing takes the same lock, so it waits for any command in progress rather than closing the
     * socket beneath it.
     */
    public void close(final IEnsemble receiver) {
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException();
        SwingWorker<EnsembleState,Void> worker = new SwingWorker<EnsembleState,Void>() {
            @Override
            protected EnsembleState doInBackground() {
                synchronized (ensemble) { return ensemble.close(); }
            }
            @Override
            public void done() {
                EnsembleState state;
                try {
                    state = get();
                } catch(InterruptedException ex) {
                    state = EnsembleState.makeBad("InterruptedException");
                } catch(ExecutionException ex) {
                    state = EnsembleState.makeBad(ex.getCause().getMessage());
                }
                currentState = state;
                receiver.ensembleCloseComplete(state);
            }
        };
        worker.execute();
    }
    
    /**
     * The lock is held for the whole homing chain, so other calls wait behind it.
     */
    public void initialise(final IEnsemble receiver) {
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException();
        SwingWorker<EnsembleState,Void> worker = new SwingWorker<EnsembleState,Void>() {
            @Override
            protected EnsembleState doInBackground() {
                synchronized (ensemble) { return ensemble.initialise(); }
            }
            @Override
            public void done() {
                EnsembleState state;
                try {
                    state = get();
                } catch(InterruptedException ex) {
                    state = EnsembleState.makeBad("InterruptedException");
                } catch(ExecutionException ex) {
                    state = EnsembleState.makeBad(ex.getCause().getMessage());
                }
                currentState = state;
                receiver.ensembleInitialiseComplete(state);
            }
        };
        worker.execute();
    }
    
    /**
     * speed and position are captured as finals for use on the worker thread.
     */
    public void move(final IEnsemble receiver,final double speed,final EnsemblePosition position) {
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException();
        SwingWorker<EnsembleState,Void> worker = new SwingWorker<EnsembleState,Void>() {
            @Override
            protected EnsembleState doInBackground() {
                synchronized (ensemble) { return ensemble.move(speed,position); }
            }
            @Override
            public void done() {
                EnsembleState state;
                try {
                    state = get();
                } catch(InterruptedException ex) {
                    state = EnsembleState.makeBad("InterruptedException");
                } catch(ExecutionException ex) {
                    state = EnsembleState.makeBad(ex.getCause().getMessage());
                }
                currentState = state;
                receiver.ensembleMoveComplete(state);
            }
        };
        worker.execute();
    }
    
    /**
     * Works like move, but after a move without error the worker sleeps waitDureation milliseconds
     * before reporting, so 500 delays the callback by half a second.
     */
    public void moveAndWait(
            final IEnsemble receiver,final double speed,
            final EnsemblePosition position,final int waitDureation) {
        if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException();
        SwingWorker<EnsembleState,Void> worker = new SwingWorker<EnsembleState,Void>() {
            @Override
            protected EnsembleState doInBackground() {
                EnsembleState es;
                // The lock is released before sleeping, so other commands can run during the wait.
                synchronized (ensemble) { es = ensemble.move(speed,position); }
                if (es.error() == null) {
                    // An interrupt cuts the wait short, and the move state is returned as it is.
                    try {Thread.sleep(waitDureation);}
                    catch(InterruptedException ex) {}
                }
                return es;
            }
            @Override
            public void done() {
                EnsembleState es;
                try {
                    es = get();
                } catch(InterruptedException ex) {
                    es = EnsembleState.makeBad("InterruptedException");
                } catch(ExecutionException ex) {
                    es = EnsembleState.makeBad(ex.getCause().getMessage());
                }
                currentState = es;
                // Reports through the same callback as move, so the receiver cannot tell the two
                // apart.
                receiver.ensembleMoveComplete(es);
            }
        };
        worker.execute();
    }
    
  
}
