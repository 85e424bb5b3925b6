package jhg.alignment.task;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasurementSet;

/**
 * Keeps both the parsed measurement set and the raw lines, so the log can reproduce the exact file
 * content.
 */
public class FaroFile
{
	public MeasurementSet measurementSet() { return measurementSet; }

	private String originalFileName;
	private Date dateRead;
	private Date dateModified;
	private List<String> originalFileLines = new ArrayList<>();
	private MeasurementSet measurementSet;

	/**
	 * Read the Faro export file, keeping its measurement set and its original lines.
	 *
	 * @param fileName name of the file to read
	 * @return FaroFile with data read
	 * @throws IOException if file not found or incorrect format
	 */
	public static FaroFile load(String fileName) throws IOException
	{
		FaroFile faroFile = new FaroFile();

		Calendar calendar = Calendar.getInstance();
		faroFile.dateRead = calendar.getTime();

		File f = new File(fileName);
		// The canonical path is stored so the log names the file unambiguously and both reads
		// below use the same path.
		faroFile.originalFileName = f.getCanonicalPath();
		calendar.setTimeInMillis(f.lastModified());
		faroFile.dateModified = calendar.getTime();

		// Parsing comes first: a parse failure is thrown to the caller, while a failure reading
		// the raw lines below is only recorded.
		faroFile.measurementSet = Cam2ExportFile.load(faroFile.originalFileName);

		try
		{
			BufferedReader br = null;
			try
			{
				br = new BufferedReader(new FileReader(faroFile.originalFileName));
				String line;
				while ((line = br.readLine()) != null)
				{
					faroFile.originalFileLines.add(line);
				}
			}
			finally
			{
				if (br != null) br.close();
			}
		}
		catch (Exception e)
		{
			// The error message becomes a line of the logged content instead of failing the load.
			faroFile.originalFileLines.add("Exception: " + e.getMessage());
		}

		return faroFile;
	}

	/**
	 * Write file load details to given stream.
	 *
	 * @param wr Writer to write to
	 * @param prefix String to start each line with
	 * @throws IOException all exceptions are passed to caller
	 */
	public void writeStateTo(Writer wr, String prefix) throws IOException
	{
		if (prefix == null) prefix = "";

		DateFormat df = DateFormat.getDateTimeInstance();
		wr.write(String.format("%s== FaroFile start\r\n", prefix));
		wr.write(String.format("%s== File name : %s\r\n", prefix, originalFileName));
		wr.write(String.format("%s== Read time : %s\r\n", prefix, df.format(dateRead)));
		wr.write(String.format("%s== Last modified: %s\r\n", prefix, df.format(dateModified)));
		for (String s : originalFileLines) wr.write(String.format("%s%s\r\n", prefix, s));
		wr.write(String.format("%s== FaroFile end\r\n", prefix));
	}
}
