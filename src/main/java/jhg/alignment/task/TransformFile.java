/*
 * Base class for a transform read from a file. load records the file name as given, the read time
 * and the file's last-modified time, then parses the transform with Transform3DIO. writeStateTo
 * emits a header naming the file and those times, with start and end markers labelled by the
 * subclass's transformName. transform() returns null until a load succeeds.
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

public abstract class TransformFile
{
    protected String originalFileName;
    
    protected Date dateRead;
    
    protected Date dateModified;
    
    protected Transform3 transform;
    
    public Transform3 transform()
    {
        return transform;
    }
    
    protected abstract String transformName();
    
    protected TransformFile()
    {
    
    }
    
    public void load(String fileName) throws IOException
    {
        originalFileName = fileName;
        
        Calendar cal = Calendar.getInstance();
        dateRead = cal.getTime();
        
        File f = new File(fileName);
        cal.setTimeInMillis(f.lastModified());
        dateModified = cal.getTime();
        
        // The reader is closed even when parsing throws; transform is then left at its earlier
        // value, while the name and dates are already updated.
        FileReader in = null;
        try {
            in = new FileReader(fileName);
            transform = Transform3DIO.readFrom(in);
        }
        finally {
            if (in != null) {
                in.close();
            }
        }
        
    }
    
    /**
     * Only the file details are logged, with each line prefixed by dp; the transform values are
     * not written.
     */
    void writeStateTo(Writer out, String dp) throws IOException
    {
        if (dp == null) {
            dp = "";
        }
        DateFormat df = DateFormat.getDateTimeInstance();
        
        out.write(dp + "== " + transformName() + " start" + "\r\n");
        out.write(dp + "== File name : " + originalFileName + "\r\n");
        out.write(dp + "== Read time : " + df.format(dateRead) + "\r\n");
        out.write(dp + "== Last modified: " + df.format(dateModified) + "\r\n");
        out.write(dp + "== " + transformName() + " end" + "\r\n");
    }
}
