/*
 * Base for the configured tasks: each carries a name and an enabled flag and implements run. The
 * static load reads an XML file whose root must be imageSimulations with version 5.0. It turns
 * each simulation, average or merge child into the matching TaskParameters subclass in document
 * order. Each error it reports prints a message and ends the process with System.exit(0).
 */
package jhg.simulation5;

import java.util.ArrayList;
import java.util.List;

import jhg.xml.SimpleElement;
import jhg.xml.SimpleElementException;

public abstract class TaskParameters
{
    private final String name;
    public String name() { return name; }

    private final boolean isEnabled;
    public boolean isEnabled() { return isEnabled; }

    public TaskParameters(String name, boolean isEnabled)
    {
        this.name = name;
        this.isEnabled = isEnabled;
    }

    // ---------------------------------------------------------------------------------------------

    abstract public void run();

    // ---------------------------------------------------------------------------------------------

    public static List<TaskParameters> load(String xmlFileName)
    {
        List<TaskParameters> tasks = new ArrayList<>();

        try
        {
            SimpleElement root = SimpleElement.load(xmlFileName);

            if (!root.name().equals("imageSimulations"))
            {
                System.out.println("Root entry is not \"imageSimulations\"");
                System.exit(0);
            }

            String av = root.attributeValue("version");
            try
            {
                // The version is compared as a number, so "5", "5.0" and "5.00" all pass, while
                // "5.1" or a non-number stops the process.
                double version = Double.parseDouble(av);
                if (version != 5.0)
                {
                    System.out.println("Incorrect XML file version: " + av);
                    System.exit(0);
                }
            }
            catch (NumberFormatException nfe)
            {
                System.out.println("Incorrect XML file version: " + av);
                System.exit(0);
            }

            // Tasks keep document order, and children with other names are skipped.
            for (int j = 0; j < root.childCount(); j++)
            {
                SimpleElement simulationElement = root.child(j);

                switch (simulationElement.name())
                {
                    case "simulation":
                        tasks.add(SimulationTaskParameters.load(simulationElement));
                        break;

                    case "average":
                        tasks.add(AverageTaskParameters.load(simulationElement));
                        break;

                    case "merge":
                        tasks.add(MergeTaskParameters.load(simulationElement));
                        break;
                }
            }
        }
        catch (SimpleElementException e)
        {
            // A SimpleElementException is printed and ends the process, so a returned list always
            // comes from a file that loaded.
            System.out.println(e.getMessage());
            System.exit(0);
        }

        return tasks;
    }
}
