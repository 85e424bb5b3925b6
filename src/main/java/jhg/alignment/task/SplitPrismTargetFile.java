/*
 * Loads a transform from a text file through Transform3DIO and records the file name, the read
 * time and the file's last-modified time. writeStateTo reports where the transform came from, but
 * it does not write the transform itself.
 */
package jhg.alignment.task;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import jhg.math.Transform3;

/**
 * Split-prism target transform, loaded from a file.
 */
public class SplitPrismTargetFile
{
  private String originalFileName;
  private Date dateRead;
  private Date dateModified;

  private Transform3 transform;

  public Transform3 transform() { return transform; }

  public static SplitPrismTargetFile load(String fileName) throws IOException
  {
    SplitPrismTargetFile targetFile = new SplitPrismTargetFile();
    targetFile.originalFileName = fileName;
    Calendar calendar = Calendar.getInstance();
    targetFile.dateRead = calendar.getTime();
    File input = new File(fileName);
    // File.lastModified returns 0 for a missing file, which would mean the epoch, but the
    // FileReader below then throws anyway.
    calendar.setTimeInMillis(input.lastModified());
    targetFile.dateModified = calendar.getTime();
    FileReader reader = null;
    try
    {
      reader = new FileReader(fileName);
      targetFile.transform = Transform3DIO.readFrom(reader);
    }
    finally
    {
      // The reader is closed whether or not parsing throws; if opening fails, it stays null and
      // nothing is closed.
      if (reader != null)
        reader.close();
    }
    return targetFile;
  }

  public void writeStateTo(Writer writer, String prefix) throws IOException
  {
    if (prefix == null)
      prefix = "";
    DateFormat df = DateFormat.getDateTimeInstance();
    // Lines end in CRLF on every platform, and dates use the default locale's date-time format.
    writer.write(prefix + "== SplitPrismTarget start\r\n");
    writer.write(prefix + "== File name : " + originalFileName + "\r\n");
    writer.write(prefix + "== Read time : " + df.format(dateRead) + "\r\n");
    writer.write(prefix + "== Last modified: " + df.format(dateModified) + "\r\n");
    writer.write(prefix + "== SplitPrismTarget end\r\n");
  }
}
