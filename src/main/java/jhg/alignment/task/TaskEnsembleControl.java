/*
 * Fills the content pane with an EnsemblePanel driving the interface returned by the inherited
 * createEnsemble, which is given that pane. createContent always reports success.
 */
package jhg.alignment.task;

import java.awt.Container;

import jhg.alignment.ensemble.EnsembleInterface;
import jhg.alignment.ensemble.EnsemblePanel;

public class TaskEnsembleControl extends Task
{
	// Common entry point to all Tasks
	public static void main(String[] args)
	{
		createTask(TaskEnsembleControl.class);
	}

	public TaskEnsembleControl() throws Exception
	{
		super("Move the Aerotech stages");
	}

	@Override
	public boolean createContent()
	{
		Container c = getContentPane();

		EnsembleInterface ensemble = createEnsemble(c);

		EnsemblePanel ensemblePanel = new EnsemblePanel(ensemble);
		c.add(ensemblePanel);

		return true;
	}
}
