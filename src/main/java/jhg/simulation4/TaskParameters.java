/*
 * Base type of all task parameter objects: each has a name and an enabled flag, and subclasses
 * implement run. The static load reads an XML task file whose root must be imageSimulations with
 * version 4. It hands each average, simulation or merge child to the matching subclass loader and
 * returns the tasks in document order.
 */
package jhg.simulation4;

import java.util.ArrayList;
import java.util.List;

import jhg.xml.SimpleElement;
import jhg.xml.SimpleElementException;

public abstract class TaskParameters
{
    private final String name;
    private final boolean isEnabled;
    
    public String name() { return name; }
    public boolean isEnabled() { return isEnabled; }

    public TaskParameters(String name, boolean isEnabled)
    {
        this.name = name;
        this.isEnabled = isEnabled;
    }

    public abstract void run();
    
    /**
     * Errors end the process with System.exit(0) rather than returning, so a returned list always
     * comes from a fully read file.
     */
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
            String versionString = root.attributeValue("version");
            try
            {
                double version = Double.parseDouble(versionString);
                // The version must parse to exactly 4.0; "4" and "4.0" are both accepted.
                if (version != 4.0)
                {
                    System.out.println("Incorrect XML file version: " + versionString);
                    System.exit(0);
                }
            }
            catch (NumberFormatException nfe)
            {
                System.out.println("Incorrect XML file version: " + versionString);
                System.exit(0);
            }

            for (int j = 0; j < root.childCount(); j++)
            {
                SimpleElement simulationElement = root.child(j);
                // Children with any other name are skipped without a message.
                switch (simulationElement.name())
                {
                    case "average":
                    {
                        tasks.add(AverageTaskParameters.load(simulationElement));
                        break;
                    }
                    case "simulation":
                    {
                        tasks.add(SimulationTaskParameters.load(simulationElement));
                        break;
                    }
                    case "merge":
                    {
                        tasks.add(MergeTaskParameters.load(simulationElement));
                        break;
                    }
                }
            }
        }
        catch (SimpleElementException see)
        {
            System.out.println(see.getMessage());
            System.exit(0);
        }
        
        return tasks;
    }
}
