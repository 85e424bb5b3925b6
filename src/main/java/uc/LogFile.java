/*
 * Echoes each message to the console and, while a file is open, appends it to that file with a
 * flush after every write. A failed open or write drops the file, and later messages go to the
 * console only.
 */
package uc;

import java.io.FileWriter;
import java.io.IOException;

public class LogFile
{
    private FileWriter fw = null;
    
    public LogFile(String fileName)
    {
        try
        {
            // FileWriter(String) overwrites any existing file of that name.
            fw = new FileWriter(fileName);
        }
        catch (IOException ioe)
        {
            System.out.println("Falied to create log file: " + ioe);
            fw = null;
        }
    }
    
    public void log(String message)
    {
        System.out.println(message);
        
        if (fw != null)
        {
            try
            {
                // %n appends the platform line separator.
                fw.write(String.format("%s%n", message));
                fw.flush();
            }
            catch (IOException ioe)
            {
                System.out.println("Falied to write to log file: " + ioe);
                fw = null;
            }
        }
    }
    
    public void close()
    {
        if (fw != null)
        {
            try
            {
                fw.close();
            }
            catch (IOException ioe)
            {
                System.out.println("Falied to close log file: " + ioe);
            }
            
            // Clearing fw makes close safe to call again and turns later log calls into
            // console-only output.
            fw = null;
        }
    }
}
