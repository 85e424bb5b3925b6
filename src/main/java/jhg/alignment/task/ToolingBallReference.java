/*
 * Loads named tooling balls from a comma-separated text file, keeps the file's raw lines with its
 * read and last-modified times, and can write the balls back out or echo the original file into a
 * state log. The static load method builds an instance: it parses each non-comment line into name,
 * radius, x, y and z, rejects duplicate names, sorts the balls and records the canonical path. The
 * lookup methods search that sorted list by name. writeStateTo depends on the file name and raw
 * lines that load sets, so it needs an instance made by load.
 */
package jhg.alignment.task;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jhg.math.Point3;
import jhg.metrology.ToolingBall;

public class ToolingBallReference
{
    /**
     * Replaced as a whole by load with a sorted list; lookups, names and save all walk it in that
     * order.
     */
    protected List<ToolingBall> balls = new ArrayList<ToolingBall>();
    
    protected String originalFileName = null;
    
    /**
     * Every line read, comment lines included, so writeStateTo can reproduce the file; stays null
     * unless load set it.
     */
    private List<String> originalFileLines;
    
    protected Date dateRead;
    
    protected Date dateModified;
    
    /**
     * Linear search returning the first ball whose name matches exactly, or null when none does.
     */
    public ToolingBall get(String name)
    {
        for (ToolingBall t : balls) {
            if (name.equals(t.name())) {
                return t;
            }
        }
        return null;
    }
    
    public List<ToolingBall> toolingBalls()
    {
        // A new list, so callers cannot add to or reorder the internal list, though they share the
        // ToolingBall objects in it.
        return new ArrayList<ToolingBall>(balls);
    }
    
    public List<String> names()
    {
        int N = (balls == null) ? 0 : balls.size();
        List<String> ret = new ArrayList<String>(N);
        for (int i = 0; i < N; ++i) {
            ret.add(balls.get(i).name());
        }
        return ret;
    }
    
    public Point3 position(String name)
    {
        ToolingBall t = get(name);
        // Null for an unknown name, unlike raduis, which throws NullPointerException because it
        // calls radius on get's null result.
        return ((t != null) ? t.centre() : null);
    }
    
    public double raduis(String name)
    {
        return get(name).radius();
    }
    
    protected ToolingBallReference()
    {
    
    }
    
    public static ToolingBallReference load(String fileName) throws IOException
    {
        ToolingBallReference ref = new ToolingBallReference();
        
        ref.originalFileLines = new ArrayList<String>();
        
        // One Calendar gives both dates: the current time first, then it is reset to the file's
        // last-modified time; getTime returns a new Date each call, so dateRead is not
        // overwritten.
        Calendar cal = Calendar.getInstance();
        ref.dateRead = cal.getTime();
        
        File f = new File(fileName);
        // The canonical path resolves relative parts, so the state log shows where the file really
        // was.
        ref.originalFileName = f.getCanonicalPath();
        cal.setTimeInMillis(f.lastModified());
        ref.dateModified = cal.getTime();
        
        String line;
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
        List<ToolingBall> balls = new ArrayList<ToolingBall>();
        try {
            while ((line = in.readLine()) != null) {
                
                ref.originalFileLines.add(line);
                
                // allow comment lines
                if (line.startsWith("!") || line.startsWith(" ")) {
                    // Lines starting with a space are skipped too, so an indented data line is
                    // ignored rather than parsed.
                    continue;
                }
                
                // The limit of 5 keeps anything after the fourth comma in st[4], so "a,1,2,3,4,5"
                // gives "4,5" there and fails to parse; an empty line yields one field and is
                // rejected.
                String[] st = line.split(",", 5);
                if (st.length != 5) {
                    throw new IOException("Incorrect file format: " + line);
                }
                
                String name = st[0].trim();
                
                /* check the tooling ball name is unique. */
                for (ToolingBall t : balls) {
                    // Names are compared after trimming and with case, so "b1" and "B1" are
                    // distinct balls.
                    if (name.equals(t.name())) {
                        throw new IOException("Duplicate tooling ball name: " + line);
                    }
                }
                
                try {
                    double r = Double.parseDouble(st[1].trim());
                    double x = Double.parseDouble(st[2].trim());
                    double y = Double.parseDouble(st[3].trim());
                    double z = Double.parseDouble(st[4].trim());
                    // Example: "B1, 6.35, 10, 20, 30" gives name B1, radius 6.35 and centre (10,
                    // 20, 30).
                    ToolingBall b = ToolingBall.of(name, r, x, y, z);
                    balls.add(b);
                } catch (NumberFormatException e) {
                    // The parse error becomes an IOException, so callers of load deal with one
                    // exception type for every format fault.
                    throw new IOException("Incorrect file format: " + line);
                }
            }
        }
        finally {
            if (in != null) {
                in.close();
            }
        }
        
        // Sorting relies on ToolingBall's own ordering and happens only after every line parsed,
        // so a failed load leaves no partial instance.
        Collections.sort(balls);
        ref.balls = balls;
        
        return ref;
    }
    
    /**
     * Writes one "name, r, x, y, z" line per ball, each number with three decimals in a field of
     * width 8 (6.35 becomes "   6.350") and CRLF endings; load trims the padding, so the output
     * can be read back, rounded to three decimals.
     */
    public boolean save(String path)
    {
        FileWriter out = null;
        
        // A null or empty list writes nothing and leaves any existing file untouched.
        if (balls == null || balls.size() <= 0)
            return false;
            
        try {
            out = new FileWriter(path);
            for (ToolingBall b : balls) {
                Point3 centre = b.centre();
                out.write(String.format("%s, %8.3f, %8.3f, %8.3f, %8.3f\r\n", b.name(), b.radius(), centre
                    .x(), centre.y(), centre.z()));
            }
            
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // This return replaces the earlier return true, so a failed close reports
                    // failure.
                    return false;
                }
            }
        }
    }
    
    /**
     * Writes a start marker, file name, read and modified times, every original line and an end
     * marker, each prefixed with dp.
     */
    public void writeStateTo(Writer out, String dp) throws IOException
    {
        if (originalFileName == null) {
            // Thrown when the instance was not built by load, since the file name and raw lines
            // would be missing.
            throw new IllegalStateException("ToolingBallReference.writeStateTo");
        }
        
        if (dp == null) {
            dp = "";
        }
        DateFormat df = DateFormat.getDateTimeInstance();
        
        out.write(dp + "== ReferenceFile start" + "\r\n");
        out.write(dp + "== File name : " + originalFileName + "\r\n");
        out.write(dp + "== Read time : " + df.format(dateRead) + "\r\n");
        out.write(dp + "== Last modified: " + df.format(dateModified) + "\r\n");
        
        for (String line : originalFileLines) {
            out.write(dp + line + "\r\n");
        }
        
        out.write(dp + "== ReferenceFile end" + "\r\n");
    }
}
