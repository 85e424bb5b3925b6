/*
 * Fills the content pane with a HexapodPanel driving the interface returned by the inherited
 * createHexapod, which is given that pane. createContent always reports success.
 */
package jhg.alignment.task;

import java.awt.Container;

import jhg.alignment.hexapod.HexapodInterface;
import jhg.alignment.hexapod.HexapodPanel;

public class TaskHexapodControl extends Task
{
	// Common entry point to all Tasks
	public static void main(String[] args)
	{
		createTask(TaskHexapodControl.class);
	}

	public TaskHexapodControl() throws Exception
	{
		super("Hexapod Control");
	}

	@Override
	public boolean createContent()
	{
		Container c = getContentPane();

		HexapodInterface hexapod = createHexapod(c);

		HexapodPanel hexapodPanel = new HexapodPanel(hexapod);
		c.add(hexapodPanel);

		return true;
	}
}
