/*
 * Turns a "merge" XML element into an immutable list of RgbMerge jobs, and runs them through a
 * MergeTask when the task is enabled. load reads the name and enable attributes first. It then
 * walks the children in document order: "folders" sets absolute input and output folders, "prefix"
 * sets the file name prefix and optional simulation name, and each "rgb" or "demosaic" child
 * becomes one RgbMerge. Each job's file names are resolved when its child is read, so "folders"
 * and "prefix" must come before any "rgb" or "demosaic" element. Bad configuration prints a
 * message and ends the process with System.exit(0).
 */
package jhg.simulation5;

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
	public Path inputFolder() { return inputFolder; }
	
	private final Path outputFolder;
	public Path outputFolder() { return outputFolder; }
	
	private final String fileNamePrefix;
	public String fileNamePrefix() { return fileNamePrefix; }
	
	private final List<RgbMerge> merges;
	public List<RgbMerge> merges() { return merges; }
	
	public MergeTaskParameters(String name, boolean isEnabled, Path inputFolder, Path outputFolder,
		String fileNamePrefix, List<RgbMerge> merges)
	{
		super(name, isEnabled);
		this.inputFolder = inputFolder;
		this.outputFolder = outputFolder;
		this.fileNamePrefix = fileNamePrefix;
		// The caller's list is wrapped in a read-only view, so merges() cannot be used to add or
		// remove jobs.
		this.merges = Collections.unmodifiableList(merges);
	}
	@Override
	public void run()
	{
		// Simulate checks isEnabled too; this check keeps a direct call on a disabled task from
		// doing any work.
		if(isEnabled())
		{
			MergeTask merge = new MergeTask(this);
			merge.run();
		}
	}
	
	public static TaskParameters load(SimpleElement mergeElement)
	{
		String name = mergeElement.attributeValue("name");
		if(name == null) { System.out.println("Merge XML element without a name"); System.exit(0); }
		String enable;
		boolean isEnabled = true;
		// With no enable attribute the task is enabled. Otherwise the value is trimmed and
		// lower-cased, and only "true" enables it, so " TRUE " enables the task and "yes" disables
		// it.
		if((enable = mergeElement.attributeValue("enable")) != null) { enable = enable.trim().toLowerCase(); isEnabled = enable.equals("true"); }
		Path inputFolder = null, outputFolder = null;
		String fileNamePrefix = null, simulationName = null;
		List<RgbMerge> merges = new ArrayList<RgbMerge>();
		FileSystem fileSystem = FileSystems.getDefault();
		for(int i = 0; i < mergeElement.childCount(); i++)
		{
			SimpleElement child = mergeElement.child(i);
			// Child elements with any other name fall through the switch and are ignored.
			switch(child.name())
			{
			case "folders":
				if(inputFolder != null || outputFolder != null) { System.out.println("Duplicate \"folders\". element"); System.exit(0); }
				// Relative folder paths resolve against the working directory, and normalize drops
				// "." and ".." segments.
				inputFolder = fileSystem.getPath(child.attributeValue("inputFolder")).toAbsolutePath().normalize();
				outputFolder = fileSystem.getPath(child.attributeValue("outputFolder")).toAbsolutePath().normalize();
				break;
			case "prefix":
				if(fileNamePrefix != null) { System.out.println("Duplicate \"prefix\" element."); System.exit(0); }
				fileNamePrefix = child.attributeValue("fileNamePrefix");
				if(simulationName != null) { System.out.println("Duplicate \"simulation\" element."); System.exit(0); }
				simulationName = child.attributeValue("simulation");
				break;
			case "rgb": {
					if(fileNamePrefix == null || inputFolder == null || outputFolder == null)
					{ System.out.println("\"rgb\" element before file paths defined."); System.exit(0); }
					// The base name is built before simulationName is appended to the stored
					// prefix; with no "simulation" attribute it is the prefix alone.
					String baseName = simulationName != null ? fileNamePrefix + "_" + simulationName : fileNamePrefix;
					// With prefix "C2", simulation "sim1", name "rgb1" and R "red", the output is
					// outputFolder/C2_sim1_rgb1.png and the red input is
					// inputFolder/C2_sim1_red.png.
					String outputFileName = outputFolder.resolve(baseName + "_" + child.attributeValue("name") + ".png").toString();
					String redFileName = inputFolder.resolve(baseName + "_" + child.attributeValue("R") + ".png").toString();
					String greenFileName = inputFolder.resolve(baseName + "_" + child.attributeValue("G") + ".png").toString();
					String blueFileName = inputFolder.resolve(baseName + "_" + child.attributeValue("B") + ".png").toString();
					String bitsString = child.attributeValue("bits");
					// Bits default to 8 and scale to 1. A value that is not a number throws
					// NumberFormatException, which load does not catch.
					int bits = bitsString != null ? Integer.parseInt(bitsString) : 8;
					String scaleString = child.attributeValue("scale");
					double scale = scaleString != null ? Double.parseDouble(scaleString) : 1;
					// The demosaic flag is false for "rgb" elements; the "demosaic" case builds
					// the same names but passes true.
					RgbMerge merge = new RgbMerge(redFileName, greenFileName, blueFileName, outputFileName, false, bits, scale);
					merges.add(merge);
				}break;	
			case "demosaic": {
				if(fileNamePrefix == null || inputFolder == null || outputFolder == null)
				{ System.out.println("\"rgb\" element before file paths defined."); System.exit(0); }
					String baseName = simulationName != null ? fileNamePrefix + "_" + simulationName : fileNamePrefix;
					String outputFileName = outputFolder.resolve(baseName + "_" + child.attributeValue("name") + ".png").toString();
					String redFileName = inputFolder.resolve(baseName + "_" + child.attributeValue("R") + ".png").toString();
					String greenFileName = inputFolder.resolve(baseName + "_" + child.attributeValue("G") + ".png").toString();
					String blueFileName = inputFolder.resolve(baseName + "_" + child.attributeValue("B") + ".png").toString();
					String bitsString = child.attributeValue("bits");
					int bits = bitsString != null ? Integer.parseInt(bitsString) : 8;
					String scaleString = child.attributeValue("scale");
					double scale = scaleString != null ? Double.parseDouble(scaleString) : 1;
					RgbMerge merge = new RgbMerge(redFileName, greenFileName, blueFileName, outputFileName, true, bits, scale);
					merges.add(merge);	
			}break;
			}
		}
		// A prefix is required even when the element has no "rgb" or "demosaic" children.
		if(fileNamePrefix == null) { System.out.println("\"merge\" no file name prefix given."); System.exit(0); }
		// The stored prefix gets the simulation suffix so that fileNamePrefix() matches the base
		// name already used in every merge file name.
		if(simulationName != null) { fileNamePrefix = fileNamePrefix + "_" + simulationName; }
		// If there were no "folders" element and no merge children, the two folders are passed as
		// null.
		return new MergeTaskParameters(name, isEnabled, inputFolder, outputFolder, fileNamePrefix, merges);
	}
}
