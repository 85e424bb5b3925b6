/*
 * Entry point that loads a task list from an XML file through TaskParameters.load and runs each
 * enabled task in list order. An optional single argument, which must end in ".xml" in any letter
 * case, replaces the built-in file name and is made absolute first.
 */
package jhg.simulation5;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.List;

public class Simulate
{
	public static void main(String[] args)
	{
		String xmlFileName = "P:\\C2\\simulations\\Test\\C2_20170123.xml";
		if(args.length > 0)
		{
			// More than one argument, or a wrong extension, prints a message and exits with status
			// 0 before anything is loaded.
			if(args.length != 1)
			{ System.out.println("There should be one XML file given on the command line."); System.exit(0); }
			String arg0 = args[0];
			if(!arg0.toLowerCase().endsWith(".xml"))
			{ System.out.println("XML file name has the wrong file extension."); System.exit(0); }
			Path xmlPath = FileSystems.getDefault().getPath(arg0).toAbsolutePath();
			xmlFileName = xmlPath.toString();
		}
		List<TaskParameters> tasks = TaskParameters.load(xmlFileName);
		for(TaskParameters task : tasks)
		{
			if(task.isEnabled())
			{ task.run(); }
		}
		System.out.println("Done.");
	}
}
