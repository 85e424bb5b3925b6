package jhg.alignment.task;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds the barrel rotation read from a text file plus the file name and read and modified times
 * for logging.
 */
public class BarrelRotationFile
{
	public double barrelRotation() { return barrelRotation; }

	private String originalFileName;
	private Date dateRead;
	private Date dateModified;
	private double barrelRotation;

	/**
	 * Read the barrel rotation file and create a corresponding object. The first line not
	 * starting with ! or a space is read as the barrel rotation.
	 *
	 * @param fileName name of the file to read
	 * @return BarrelRotationFile
	 * @throws IOException if file not found or incorrect format
	 */
	public static BarrelRotationFile load(String fileName) throws IOException
	{
		BarrelRotationFile rotationFile = new BarrelRotationFile();

		rotationFile.originalFileName = fileName;

		Calendar calendar = Calendar.getInstance();
		rotationFile.dateRead = calendar.getTime();

		File f = new File(fileName);
		// lastModified() returns 0 for a missing file, so dateModified becomes the epoch before
		// the open below fails.
		calendar.setTimeInMillis(f.lastModified());
		rotationFile.dateModified = calendar.getTime();

		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
		// Stays NaN when the file has no data line, so callers must check for NaN rather than
		// expect an exception.
		rotationFile.barrelRotation = Double.NaN;
		try
		{
			String line;
			while ((line = br.readLine()) != null)
			{
				//noinspection ConstantConditions
				if (line.startsWith("!") || line.startsWith(" ")) continue;

				try
				{
					rotationFile.barrelRotation = Double.parseDouble(line.trim());
				}
				catch (NumberFormatException e)
				{
					throw new IOException("Incorrect file format: " + line);
				}
				// Only the first data line counts; any later lines are never read or checked.
				break;
			}
		}
		finally
		{
			if (br != null) br.close();
		}

		return rotationFile;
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
		wr.write(String.format("%s== BarrelRotation start\r\n", prefix));
		wr.write(String.format("%s== File name : %s\r\n", prefix, originalFileName));
		wr.write(String.format("%s== Read time : %s\r\n", prefix, df.format(dateRead)));
		wr.write(String.format("%s== Last modified: %s\r\n", prefix, df.format(dateModified)));
		wr.write(String.format("%s== BarrelRotation end\r\n", prefix));
	}
}
