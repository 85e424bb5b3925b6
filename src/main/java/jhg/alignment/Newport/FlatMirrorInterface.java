/*
 * Runs each FlatMirror operation off the Swing event thread and returns the resulting
 * FlatMirrorState to an IFlatMirror receiver. Each method must be called on the event dispatch
 * thread. It starts a SwingWorker that calls the shared FlatMirror in the background. The worker's
 * done() then passes the result to the matching callback on the event thread. Failures never reach
 * the receiver as exceptions; they become a disconnected state carrying an error message.
 */
package jhg.alignment.Newport;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class FlatMirrorInterface {
	/**
	 * Shared by all workers, and nothing here stops two workers using it at once. FlatMirrorPanel
	 * avoids that by waiting for each callback before starting another call.
	 */
	private FlatMirror flatMirror = new FlatMirror();

	public void getState(IFlatMirror receiver) {
		// Throws IllegalStateException when called from any other thread.
		if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException();
		SwingWorker<FlatMirrorState,Void> worker = new SwingWorker<FlatMirrorState,Void>() {
			@Override protected FlatMirrorState doInBackground() {return flatMirror.getState();}
			@Override public void done() {
				FlatMirrorState state;
				// done() runs after doInBackground finishes, so get() does not wait here. An
				// exception thrown in the background is unwrapped, and its message becomes the
				// error of a disconnected state.
				try {state = get();} catch (InterruptedException ex) {state = FlatMirrorState.makeBad("InterruptedException");} catch (ExecutionException ex) {state = FlatMirrorState.makeBad(ex.getCause().getMessage());}
				receiver.flatMirrorGetStateComplete(state);
			}
		};
		worker.execute();
	}
		
	public void open(IFlatMirror receiver, String comPort) {
		if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException();
		SwingWorker<FlatMirrorState,Void> worker = new SwingWorker<FlatMirrorState,Void>() {
			@Override protected FlatMirrorState doInBackground() {return flatMirror.open(comPort);}
			@Override public void done() {
				FlatMirrorState state;
				try {state = get();} catch (InterruptedException ex) {state = FlatMirrorState.makeBad("InterruptedException");} catch (ExecutionException ex) {state = FlatMirrorState.makeBad(ex.getCause().getMessage());}
				receiver.flatMirrorOpenComplete(state);
			}
		};
		worker.execute();
	}
	
	public void close(IFlatMirror receiver) {
		if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException();
		SwingWorker<FlatMirrorState,Void> worker = new SwingWorker<FlatMirrorState,Void>() {
			@Override protected FlatMirrorState doInBackground() {return flatMirror.close();}
			@Override public void done() {
				FlatMirrorState state;
				try {state = get();} catch (InterruptedException ex) {state = FlatMirrorState.makeBad("InterruptedException");} catch (ExecutionException ex) {state = FlatMirrorState.makeBad(ex.getCause().getMessage());}
				receiver.flatMirrorCloseComplete(state);
			}
		};
		worker.execute();
	}
	
	public void move(IFlatMirror receiver, double position) {
		if (!SwingUtilities.isEventDispatchThread()) throw new IllegalStateException();
		SwingWorker<FlatMirrorState,Void> worker = new SwingWorker<FlatMirrorState,Void>() {
			@Override protected FlatMirrorState doInBackground() {return flatMirror.move(position);}
			@Override public void done() {
				FlatMirrorState state;
				try {state = get();} catch (InterruptedException ex) {state = FlatMirrorState.makeBad("InterruptedException");} catch (ExecutionException ex) {state = FlatMirrorState.makeBad(ex.getCause().getMessage());}
				receiver.flatMirrorMoveComplete(state);
			}
		};
		worker.execute();
	}
}
