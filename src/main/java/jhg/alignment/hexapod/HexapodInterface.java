package jhg.alignment.hexapod;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import jhg.pi.HexapodPosition;

// TODO Convert status to human readable string.
// TODO This  may be dead.
// TODO SwingWorkers failed or interrupted.
// TODO Think about state and error. State can have error ?

public class HexapodInterface {
	/**
	 * Wraps Hexapod so each call runs off the Swing event thread and its result is delivered back
	 * on it.
	 */
	private Hexapod hexapod;
	
	/**
	 * Written only in done(), on the event dispatch thread, so it is read there without locking.
	 */
	private HexapodState currentState;
	
	/**
	 * Last state delivered by a finished worker; it may lag behind operations still running.
	 */
	public HexapodState currentState() { return currentState; }
	
	public HexapodInterface(String host, int port) {
		hexapod = new Hexapod(host, port);
		currentState = hexapod.getState();
	}
	
	/**
	 * Must be called on the event dispatch thread. The hexapod call runs on a SwingWorker thread
	 * and the receiver is notified in done() on the dispatch thread. Concurrent workers share one
	 * Hexapod object without synchronisation.
	 */
	public void getState(IHexapod receiver) {
		//Check for the right thread.
		if (!SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException();
		//Create the worker.
		SwingWorker<HexapodState, Void> worker = new SwingWorker<HexapodState, Void>() {
			// Background thread.
			@Override protected HexapodState doInBackground() {
				return hexapod.getState();
			}
			// Dispatch thread
			@Override public void done() {
				HexapodState state;
				try {
					state = get();
				} catch (InterruptedException e) {
					// An interrupted or failed worker still produces a state, so the receiver is
					// always called exactly once.
					state = HexapodState.makeBad("InterruptedException");
				} catch (ExecutionException e) {
					// The background exception is unwrapped so its own message reaches the
					// receiver.
					state = HexapodState.makeBad(e.getCause().getMessage());
				}
				// Update current state here to meet the dispatch thread requirement.
				currentState = state;
				receiver.hexapodGetStateComplete(state);
			}
		};
		worker.execute();
	}
	
	public void open(IHexapod receiver) {
		//Check for the right thread.
		if (!SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException();
		//Create the worker.
		SwingWorker<HexapodState, Void> worker = new SwingWorker<HexapodState, Void>() {
			// Background thread.
			@Override protected HexapodState doInBackground() {
				return hexapod.open();
			}
			// Dispatch thread
			@Override public void done() {
				HexapodState state;
				try {
					state = get();
				} catch (InterruptedException e) {
					state = HexapodState.makeBad("InterruptedException");
				} catch (ExecutionException e) {
					state = HexapodState.makeBad(e.getCause().getMessage());
				}
				// Update current state here to meet the dispatch thread requirement.
				currentState = state;
				receiver.hexapodOpenComplete(state);
			}
		};
		worker.execute();
	}
	
	public void close(IHexapod receiver) {
		//Check for the right thread.
		if (!SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException();
		//Create the worker.
		SwingWorker<HexapodState, Void> worker = new SwingWorker<HexapodState, Void>() {
			// Background thread.
			@Override protected HexapodState doInBackground() {
				return hexapod.close();
			}
			// Dispatch thread
			@Override public void done() {
				HexapodState state;
				try {
					state = get();
				} catch (InterruptedException e) {
					state = HexapodState.makeBad("InterruptedException");
				} catch (ExecutionException e) {
					state = HexapodState.makeBad(e.getCause().getMessage());
				}
				// Update current state here to meet the dispatch thread requirement.
				currentState = state;
				receiver.hexapodCloseComplete(state);
			}
		};
		worker.execute();
	}
	
	public void initialise(IHexapod receiver) {
		//Check for the right thread.
		if (!SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException();
		//Create the worker.
		SwingWorker<HexapodState, Void> worker = new SwingWorker<HexapodState, Void>() {
			// Background thread.
			@Override protected HexapodState doInBackground() {
				return hexapod.initialise();
			}
			// Dispatch thread
			@Override public void done() {
				HexapodState state;
				try {
					state = get();
				} catch (InterruptedException e) {
					state = HexapodState.makeBad("InterruptedException");
				} catch (ExecutionException e) {
					state = HexapodState.makeBad(e.getCause().getMessage());
				}
				// Update current state here to meet the dispatch thread requirement.
				currentState = state;
				receiver.hexapodInitialiseComplete(state);
			}
		};
		worker.execute();
	}
	
	public void setSpeed(IHexapod receiver, double speed) {
		//Check for the right thread.
		if (!SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException();
		//Create the worker.
		SwingWorker<HexapodState, Void> worker = new SwingWorker<HexapodState, Void>() {
			// Background thread.
			@Override protected HexapodState doInBackground() {
				// A NaN speed would pass the range check in Hexapod.setSpeed, since every
				// comparison with NaN is false, so it is caught here. An existing error is kept
				// and the call falls through to Hexapod.setSpeed, which reports the range error.
				if (Double.isNaN(speed)) {
					HexapodState state = hexapod.getState();
					if (state.error() == null) {
						return new HexapodState(state, "Attempy to set bad speed value");
					}
				}
				return hexapod.setSpeed(speed);
			}
			// Dispatch thread
			@Override public void done() {
				HexapodState state;
				try {
					state = get();
				} catch (InterruptedException e) {
					state = HexapodState.makeBad("InterruptedException");
				} catch (ExecutionException e) {
					state = HexapodState.makeBad(e.getCause().getMessage());
				}
				// Update current state here to meet the dispatch thread requirement.
				currentState = state;
				receiver.hexapodSetSpeedComplete(state);
			}
		};
		worker.execute();
	}
	
	/**
	 * Moves without confirmation; any ConfirmMove prompt must be shown by the caller before this
	 * is invoked.
	 */
	public void move(IHexapod receiver, HexapodPosition target) {
		//Check for the right thread.
		if (!SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException();
		//Create the worker.
		SwingWorker<HexapodState, Void> worker = new SwingWorker<HexapodState, Void>() {
			// Background thread.
			@Override protected HexapodState doInBackground() {
				return hexapod.move(target);
			}
			// Dispatch thread
			@Override public void done() {
				HexapodState state;
				try {
					state = get();
				} catch (InterruptedException e) {
					state = HexapodState.makeBad("InterruptedException");
				} catch (ExecutionException e) {
					state = HexapodState.makeBad(e.getCause().getMessage());
				}
				// Update current state here to meet the dispatch thread requirement.
				currentState = state;
				receiver.hexapodMoveComplete(state);
			}
		};
		worker.execute();
	}
	
	/**
	 * Only validates the target on the controller; a later move call is needed to actually move.
	 */
	public void checkMove(IHexapod receiver, HexapodPosition target) {
		//Check for the right thread.
		if (!SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException();
		//Create the worker.
		SwingWorker<HexapodState, Void> worker = new SwingWorker<HexapodState, Void>() {
			// Background thread.
			@Override protected HexapodState doInBackground() {
				return hexapod.checkMove(target);
			}
			// Dispatch thread
			@Override public void done() {
				HexapodState state;
				try {
					state = get();
				} catch (InterruptedException e) {
					state = HexapodState.makeBad("InterruptedException");
				} catch (ExecutionException e) {
					state = HexapodState.makeBad(e.getCause().getMessage());
				}
				// Update current state here to meet the dispatch thread requirement.
				currentState = state;
				receiver.hexapodCheckMoveComplete(state);
			}
		};
		worker.execute();
	}
}
