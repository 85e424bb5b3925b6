/*
 * Fills the content pane with a FlatMirrorPanel bound to a FlatMirrorInterface constructed
 * directly here, not through a Task factory. createContent always reports success.
 */
package jhg.alignment.task;

import java.awt.Container;

import jhg.alignment.Newport.FlatMirrorInterface;
import jhg.alignment.Newport.FlatMirrorPanel;

public class TaskFlatMirrorControl extends Task
{
	// Common entry point to all Tasks
	public static void main(String[] args)
	{
		createTask(TaskFlatMirrorControl.class);
	}

	public TaskFlatMirrorControl() throws Exception
	{
		super("Move the flat mirror");
	}

	@Override
	public boolean createContent()
	{
		Container c = getContentPane();

		FlatMirrorInterface flatMirror = new FlatMirrorInterface();

		FlatMirrorPanel flatMirrorPanel = new FlatMirrorPanel(flatMirror);
		c.add(flatMirrorPanel);

		return true;
	}
}
