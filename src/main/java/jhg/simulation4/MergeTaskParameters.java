/*
 * Builds and runs a merge task from an XML element. load reads the element's name and enable
 * attributes, then reads its children in document order. Each "rgb" or "demosaic" child becomes an
 * RgbMerge that holds absolute input and output PNG paths. An rgb or demosaic entry needs the
 * folders and prefix to have been read already, so children must come in that order. A missing or
 * duplicated element prints a message and ends the process, and an enabled instance hands itself
 * to MergeTask when run is called.
 */
package jhg.simulation4;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jhg.xml.SimpleElement;

public class MergeTaskParameters extends TaskParameters
{
	private final Path inputFolder;
	public Path inputFolder() {return this.inputFolder;}

	private final Path outputFolder;
	public Path outputFolder() {return this.outputFolder;}

	private final String fileNamePrefix;
	public String fileNamePrefix() {return this.fileNamePrefix;}

	/**
	 * Holds the merges in the order their elements appear in the XML.
	 */
	private final List<RgbMerge> merges;
	public List<RgbMerge> merges() {return this.merges;}

	public MergeTaskParameters(String name, boolean isEnabled, Path inputFolder, Path outputFolder, String fileNamePrefix, List<RgbMerge> merges)
	{
		super(name, isEnabled);

		this.inputFolder = inputFolder;
		this.outputFolder = outputFolder;
		this.fileNamePrefix = fileNamePrefix;
		// Wraps the caller's list so merges() cannot be changed through this object, though later
		// changes to the original list still show through.
		this.merges = Collections.unmodifiableList(merges);
	}

	@Override
	public void run()
	{
		// Disabled instances do nothing, even when run is called directly.
		if (isEnabled())
		{
			MergeTask merge = new MergeTask(this);
			merge.run();
		}
	}

	public static TaskParameters load(SimpleElement mergeElement)
	{
		String name = mergeElement.attributeValue("name");
		// A name is required; without one the process ends here instead of returning.
		if (name == null)
		{
			System.out.println("Merge XML element without a name");
			System.exit(0);
		}

		boolean isEnabled = true;
		String enable = mergeElement.attributeValue("enable");
		if (enable != null)
		{
			enable = enable.trim().toLowerCase();
			// Only "true", ignoring case and surrounding spaces, enables the task: " TRUE "
			// enables it, while "yes" or "1" disables it. A missing attribute leaves the task
			// enabled.
			isEnabled = enable.equals("true");
		}

		Path inputFolder = null;
		Path outputFolder = null;
		String fileNamePrefix = null;
		String simulationName = null;
		List<RgbMerge> merges = new ArrayList<RgbMerge>();
		FileSystem fileSystem = FileSystems.getDefault();

		// Children are handled in document order, and names other than the four cases below are
		// ignored.
		for (int i = 0; i < mergeElement.childCount(); i++)
		{
			SimpleElement child = mergeElement.child(i);
			switch(child.name())
			{
				case "folders":
				{
					if (inputFolder != null || outputFolder != null)
					{
						System.out.println("Duplicate \"folders\". element");
						System.exit(0);
					}

					// Both paths are made absolute against the working directory and normalised,
					// so "out/../img" resolves to the "img" folder there.
					inputFolder = fileSystem.getPath(child.attributeValue("inputFolder")).toAbsolutePath().normalize();
					outputFolder = fileSystem.getPath(child.attributeValue("outputFolder")).toAbsolutePath().normalize();
					break;
				}
				case "prefix":
				{
					if (fileNamePrefix != null)
					{
						System.out.println("Duplicate \"prefix\" element.");
						System.exit(0);
					}

					// The prefix element also carries the optional simulation name, and the next
					// check allows only one of those.
					fileNamePrefix = child.attributeValue("fileNamePrefix");
					if (simulationName != null)
					{
						System.out.println("Duplicate \"simulation\" element.");
						System.exit(0);
					}

					simulationName = child.attributeValue("simulation");
					break;
				}
				case "rgb":
				{
					// File names are built as soon as each entry is read, so the folders and
					// prefix must appear earlier in the document.
					if (fileNamePrefix == null || inputFolder == null || outputFolder == null)
					{
						System.out.println("\"rgb\" element before file paths defined.");
						System.exit(0);
					}

					// With prefix "C2" and simulation "run1", an "rgb" named "col" with R="red"
					// reads "C2_run1_red.png" and writes "C2_run1_col.png". With no simulation
					// attribute the names start with the prefix alone.
					String baseName = (simulationName != null) ? fileNamePrefix + "_" + simulationName : fileNamePrefix;
					String outputFileName = outputFolder.resolve(baseName + "_" + child.attributeValue("name") + ".png").toString();
					String redFileName = inputFolder.resolve(baseName + "_" + child.attributeValue("R") + ".png").toString();
					String greenFileName = inputFolder.resolve(baseName + "_" + child.attributeValue("G") + ".png").toString();
					String blueFileName = inputFolder.resolve(baseName + "_" + child.attributeValue("B") + ".png").toString();
					String bitsString = child.attributeValue("bits");
					// bits defaults to 8 and scale to 1.0 when absent, and a non-numeric value
					// throws NumberFormatException out of load.
					int bits = (bitsString != null) ? Integer.parseInt(bitsString) : 8;
					String scaleString = child.attributeValue("scale");
					double scale = scaleString != null ? Double.parseDouble(scaleString) : 1.0;

					merges.add(new RgbMerge(redFileName, greenFileName, blueFileName, outputFileName, false, bits, scale));
					break;
				}
				case "demosaic":
				{
					if (fileNamePrefix == null || inputFolder == null || outputFolder == null)
					{
						System.out.println("\"rgb\" element before file paths defined.");
						System.exit(0);
					}

					// Same naming and defaults as "rgb"; only the demosaic flag passed to RgbMerge
					// differs.
					String baseName = (simulationName != null) ? fileNamePrefix + "_" + simulationName : fileNamePrefix;
					String outputFileName = outputFolder.resolve(baseName + "_" + child.attributeValue("name") + ".png").toString();
					String redFileName = inputFolder.resolve(baseName + "_" + child.attributeValue("R") + ".png").toString();
					String greenFileName = inputFolder.resolve(baseName + "_" + child.attributeValue("G") + ".png").toString();
					String blueFileName = inputFolder.resolve(baseName + "_" + child.attributeValue("B") + ".png").toString();
					String bitsString = child.attributeValue("bits");
					int bits = (bitsString != null) ? Integer.parseInt(bitsString) : 8;
					String scaleString = child.attributeValue("scale");
					double scale = scaleString != null ? Double.parseDouble(scaleString) : 1.0;

					merges.add(new RgbMerge(redFileName, greenFileName, blueFileName, outputFileName, true, bits, scale));
					break;
				}
			}
		}

		// Checked after the loop, so a merge with no prefix fails even when it has no rgb entries.
		if (fileNamePrefix == null)
		{
			System.out.println("\"merge\" no file name prefix given.");
			System.exit(0);
		}
 
		// Add the simulation name to the file prefix.
		if (simulationName != null) fileNamePrefix += "_" + simulationName;

		return new MergeTaskParameters(name, isEnabled, inputFolder, outputFolder, fileNamePrefix, merges);
	}
}
