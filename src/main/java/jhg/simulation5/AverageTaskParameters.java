/*
 * Parameters for the averaging task: load builds them from an XML element, and run passes them to
 * an AverageTask only when enabled. load reads the name and enable attributes, then walks the
 * children and accepts each of folders, prefix, spectralBands and simulations once. A missing name
 * or a repeated child prints a message and ends the process with status 0. Both name lists are
 * wrapped as unmodifiable views.
 */
package jhg.simulation5;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jhg.xml.SimpleElement;

public class AverageTaskParameters extends TaskParameters {
    private final Path inputFolder;
    public Path inputFolder() {
        return inputFolder;
    }

    private final Path outputFolder;
    public Path outputFolder() {
        return outputFolder;
    }

    private final String prefix;
    public String prefix() {
        return prefix;
    }

    private final List<String> spectralBands;
    public List<String> spectralBands() {
        return spectralBands;
    }

    private final List<String> simulations;
    public List<String> simulations() {
        return simulations;
    }

    public AverageTaskParameters(
        String name,
        boolean isEnabled,
        Path inputFolder,
        Path outputFolder,
        String prefix,
        List<String> spectralBands,
        List<String> simulations
    ) {
        super(name, isEnabled);
        this.inputFolder = inputFolder;
        this.outputFolder = outputFolder;
        this.prefix = prefix;
        // Collections.unmodifiableList throws NullPointerException on null, so a loaded element
        // without spectralBands or simulations fails here.
        this.spectralBands = Collections.unmodifiableList(spectralBands);
        this.simulations = Collections.unmodifiableList(simulations);
    }

    @Override
    public void run() {
        if (isEnabled()) {
            AverageTask average = new AverageTask(this);
            average.run();
        }
    }

    public static AverageTaskParameters load(SimpleElement averageElement) {
        String name = averageElement.attributeValue("name");
        if (name == null) {
            System.out.println("Average XML element without a name");
            // System.exit ends the JVM, so the code below never runs with a null name.
            System.exit(0);
        }

        // Enabled is the default when the attribute is absent. After trimming and lowercasing,
        // only "true" enables: " TRUE " enables, but "yes" disables.
        boolean isEnabled = true;
        String enable = averageElement.attributeValue("enable");
        if (enable != null) {
            enable = enable.trim().toLowerCase();
            isEnabled = (enable.equals("true"));
        }

        Path inputFolder = null;
        Path outputFolder = null;
        String prefix = null;
        List<String> spectralBands = null;
        List<String> simulations = null;

        FileSystem fileSystem = FileSystems.getDefault();
        SimpleElement se;
        // Children are read in document order, and unrecognised names fall through the switch and
        // are ignored.
        for (int i = 0; i < averageElement.childCount(); i++) {
            se = averageElement.child(i);
            switch (se.name()) {
                case "folders":
                    // If either folder is already set, a folders element has already been read.
                    if ((inputFolder != null) || (outputFolder != null)) {
                        System.out.println("Duplicate \"folders\". element");
                        System.exit(0);
                    }
                    // Relative paths resolve against the working directory and are then
                    // normalized, so "data/../in" becomes the absolute path of "in".
                    inputFolder = fileSystem.getPath(se.attributeValue("inputFolder")).toAbsolutePath().normalize();
                    outputFolder = fileSystem.getPath(se.attributeValue("outputFolder")).toAbsolutePath().normalize();
                    break;
                case "prefix":
                    if (prefix != null) {
                        System.out.println("Duplicate \"prefix\" element.");
                        System.exit(0);
                    }
                    prefix = se.attributeValue("fileNamePrefix");
                    break;
                case "spectralBands":
                    if (spectralBands != null) {
                        System.out.println("Duplicate \"spectralBands\" element.");
                        System.exit(0);
                    }
                    // The value is split on commas and each name is trimmed, so "B, G ,R" gives B,
                    // G and R. Trailing commas are dropped by split, but "B,,G" keeps an empty
                    // name.
                    String[] sbNames = se.attributeValue("names").split(",");
                    spectralBands = new ArrayList<>(sbNames.length);
                    for (String s : sbNames) {
                        spectralBands.add(s.trim());
                    }
                    break;
                case "simulations":
                    if (simulations != null) {
                        System.out.println("Duplicate \"simulations\" element.");
                        System.exit(0);
                    }
                    // Parsed the same way as spectralBands: names are split on commas and each is
                    // trimmed.
                    String[] sNames = se.attributeValue("names").split(",");
                    simulations = new ArrayList<>(sNames.length);
                    for (String s : sNames) {
                        simulations.add(s.trim());
                    }
                    break;
            }
        }

        return new AverageTaskParameters(
            name,
            isEnabled,
            inputFolder,
            outputFolder,
            prefix,
            spectralBands,
            simulations
        );
    }
}
