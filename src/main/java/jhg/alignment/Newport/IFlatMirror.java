/*
 * Callbacks through which FlatMirrorInterface delivers each finished operation's state on the
 * Swing event thread.
 */
package jhg.alignment.Newport;

public interface IFlatMirror {
	public void flatMirrorGetStateComplete(FlatMirrorState state);
	public void flatMirrorOpenComplete(FlatMirrorState state);
	public void flatMirrorCloseComplete(FlatMirrorState state);
	public void flatMirrorMoveComplete(FlatMirrorState state);
}
