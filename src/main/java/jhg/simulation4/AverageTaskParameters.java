/*
 * Holds the settings of one averaging task and builds them from an XML element, which has a name
 * attribute, an optional enable attribute and the children folders, prefix, spectralBands and
 * simulations. Each known child may appear at most once; a duplicate or a missing name prints a
 * message and ends the process with System.exit(0). Child names that are not recognised are
 * ignored. run hands the settings to an AverageTask only when the task is enabled.
 */
package jhg.simulation4;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jhg.xml.SimpleElement;

public class AverageTaskParameters extends TaskParameters {
	private final Path inputFolder;
	private final Path outputFolder;
	private final String prefix;
	private final List<String> spectralBands;
	private final List<String> simulations;

	public Path inputFolder() { return inputFolder; }
	public Path outputFolder() { return outputFolder; }
	public String prefix() { return prefix; }
	public List<String> spectralBands() { return spectralBands; }
	public List<String> simulations() { return simulations; }

	public AverageTaskParameters(final String name, final boolean isEnabled, final Path inputFolder, final Path outputFolder, final String prefix, final List<String> spectralBands, final List<String> simulations) {
		super(name, isEnabled);

		this.inputFolder = inputFolder;
		this.outputFolder = outputFolder;
		this.prefix = prefix;
		// Both lists must be non-null, because Collections.unmodifiableList rejects null, so the
		// spectralBands and simulations children are in effect required.
		this.spectralBands = Collections.unmodifiableList(spectralBands);
		this.simulations = Collections.unmodifiableList(simulations);
	}

	@Override
	public void run() {
		if(isEnabled()) {
			final AverageTask average = new AverageTask(this);
			average.run();
		}
	}


	public static AverageTaskParameters load(final SimpleElement averageElement) {
		final String name = averageElement.attributeValue("name");
		if(name == null) {
			System.out.println("Average XML element without a name");
			System.exit(0);
		}

		boolean isEnabled = true;
		String enable = averageElement.attributeValue("enable");
		if(enable != null) {
			enable = enable.trim().toLowerCase();
			// Any value other than "true", after trimming and lower-casing, disables the task; for
			// example, " TRUE " enables it and "yes" disables it, and a missing attribute leaves
			// it enabled.
			isEnabled = enable.equals("true");
		}

		Path inputFolder = null, outputFolder = null;
		String prefix = null;
		List<String> spectralBands = null;
		List<String> simulations = null;
		final FileSystem fileSystem = FileSystems.getDefault();

		for(int i = 0; i < averageElement.childCount(); ++i) {
			final SimpleElement se = averageElement.child(i);

			switch(se.name()) {
			case "folders":
				// A child counts as a duplicate when the field it sets is already non-null.
				if(inputFolder != null || outputFolder != null) {
					System.out.println("Duplicate \"folders\". element");
					System.exit(0);
				}

				// Relative folder paths are resolved against the working directory and normalized.
				inputFolder = fileSystem.getPath(se.attributeValue("inputFolder")).toAbsolutePath().normalize();
				outputFolder = fileSystem.getPath(se.attributeValue("outputFolder")).toAbsolutePath().normalize();
				break;
			case "prefix":
				if(prefix != null) {
					System.out.println("Duplicate \"prefix\" element.");
					System.exit(0);
				}

				prefix = se.attributeValue("fileNamePrefix");
				break;
			case "spectralBands":
				if(spectralBands != null) {
					System.out.println("Duplicate \"spectralBands\" element.");
					System.exit(0);
				}

				// A value such as " a, b" gives ["a", "b"]; empty entries between commas are kept
				// as empty strings.
				final String[] sbNames = se.attributeValue("names").split(",");
				spectralBands = new ArrayList<>(sbNames.length);

				for(final String s : sbNames) {
					spectralBands.add(s.trim());
				}

				break;
			case "simulations":
				if(simulations != null) {
					System.out.println("Duplicate \"simulations\" element.");
					System.exit(0);
				}

				final String[] sNames = se.attributeValue("names").split(",");
				simulations = new ArrayList<>(sNames.length);

				for(final String s : sNames) {
					simulations.add(s.trim());
				}

				break;
			}
		}


		return new AverageTaskParameters(name, isEnabled, inputFolder, outputFolder, prefix, spectralBands, simulations);
	}
}
