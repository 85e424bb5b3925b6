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

import jhg.math.Point3;

/**
 * Holds a caliball position read from a text file plus the file name and read and modified times
 * for logging.
 */
public class CaliballPositionFile
{
	public Point3 caliballPosition() { return caliballPosition; }

	private String originalFileName;
	private Date dateRead;
	private Date dateModified;
	private Point3 caliballPosition;

	/**
	 * Read the caliball position file and create a corresponding object. Every line not starting
	 * with ! or a space is read as three comma-separated floating point numbers; the last such
	 * line gives the position.
	 *
	 * @param fileName name of the file to read
	 * @return CaliballPositionFile
	 * @throws IOException if file not found or incorrect format
	 */
	public static CaliballPositionFile load(String fileName) throws IOException
	{
		CaliballPositionFile caliballFile = new CaliballPositionFile();

		caliballFile.originalFileName = fileName;

		Calendar calendar = Calendar.getInstance();
		caliballFile.dateRead = calendar.getTime();

		File f = new File(fileName);
		calendar.setTimeInMillis(f.lastModified());
		caliballFile.dateModified = calendar.getTime();

		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
		// Stays null when the file has no data line; callers get no exception in that case.
		caliballFile.caliballPosition = null;
		try
		{
			String line;
			String[] s;
			while ((line = br.readLine()) != null)
			{
				if (line.startsWith("!") || line.startsWith(" ")) continue;

				try
				{
					// Exactly three comma-separated fields are required, e.g. "1.0, 2.5, -3" gives
					// (1.0, 2.5, -3.0); "1,2,3," also splits to three since trailing empty fields
					// are dropped.
					s = line.split(",");
					if (s.length != 3)
					{
						throw new IOException("Incorrect file format: " + line);
					}
					double x = Double.parseDouble(s[0].trim());
					double y = Double.parseDouble(s[1].trim());
					double z = Double.parseDouble(s[2].trim());
					// Each valid line overwrites the previous one, so the last data line wins, but
					// every data line must still be well formed.
					caliballFile.caliballPosition = Point3.of(x, y, z);
				}
				catch (NumberFormatException e)
				{
					throw new IOException("Incorrect file format: " + line);
				}
			}
		}
		finally
		{
			if (br != null) br.close();
		}

		return caliballFile;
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
		wr.write(String.format("%s== CaliballPosition start\r\n", prefix));
		wr.write(String.format("%s== File name : %s\r\n", prefix, originalFileName));
		wr.write(String.format("%s== Read time : %s\r\n", prefix, df.format(dateRead)));
		wr.write(String.format("%s== Last modified: %s\r\n", prefix, df.format(dateModified)));
		wr.write(String.format("%s== CaliballPosition end\r\n", prefix));
	}
}
