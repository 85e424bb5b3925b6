/*
 * Entry point that loads a list of tasks from one XML file, runs each enabled task in list order,
 * then prints "Done.".
 */
package jhg.simulation4;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.List;

public class Simulate
{
	public static void main(String[] args)
	{
		String xmlFileName = "P:\\C2\\simulations\\19.01.17\\C2_20170123_V2_500\\C2_20170123.xml";
		// With no argument a built-in default file is used. More than one argument, or a name not
		// ending in ".xml" in any case, ends the process.
		if (args.length > 0)
		{
			if (args.length != 1)
			{
				System.out.println("There should be one XML file given on the command line.");
				System.exit(0);
			}

			String arg0 = args[0];

			if (!arg0.toLowerCase().endsWith(".xml"))
			{
				System.out.println("XML file name has the wrong file extension.");
				System.exit(0);
			}

			Path xmlPath = FileSystems.getDefault().getPath(arg0).toAbsolutePath();
			xmlFileName = xmlPath.toString();
		}

		List<TaskParameters> tasks = TaskParameters.load(xmlFileName);

		for (TaskParameters task : tasks) if (task.isEnabled()) task.run();
		System.out.println("Done.");
	}
}
