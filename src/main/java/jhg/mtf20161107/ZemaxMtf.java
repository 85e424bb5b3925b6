/*
 * Parses a Zemax text MTF export into one FieldMtf per field, each holding frequency, tangential
 * and sagittal lists. load checks a fixed header layout to read the source lens file name and the
 * date. It then scans tab-separated rows grouped under "Field: " lines. Any format or I/O error
 * prints a message and ends the JVM with System.exit(0) instead of throwing, so load only returns
 * once parsing has finished.
 */
package jhg.mtf20161107;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ZemaxMtf {
    private final String zemaxFileName;
    private final String date;
    /**
     * Holds the fields in file order; mtf(index) uses List.get, so an index outside
     * 0..mtfCount()-1 throws.
     */
    private final List<FieldMtf> mtfs;

    public String zemaxFileName() {
        return zemaxFileName;
    }

    public String date() {
        return date;
    }

    public int mtfCount() {
        return mtfs.size();
    }

    public FieldMtf mtf(int index) {
        return mtfs.get(index);
    }

    private ZemaxMtf(String zemaxFileName, String date, List<FieldMtf> mtfs) {
        this.zemaxFileName = zemaxFileName;
        this.date = date;
        this.mtfs = mtfs;
    }

    public static ZemaxMtf load(String fileName) {
        ZemaxMtf zm = null;
        try {
            try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
                String zemaxFileName = null;
                String date = null;
                List<FieldMtf> mtfs = new ArrayList<>();
                // The expected header is two lines, then the "File : " line, one line, and then
                // the "Date : " line.
                String line = br.readLine(); // Blank
                line = br.readLine(); // Blank
                line = br.readLine();
                if (line == null) {
                    System.out.println("File too short");
                    System.exit(0);
                }
                // The check is case-sensitive and needs both the exact prefix and a trailing
                // ".ZMX".
                if (!line.startsWith("File : ") || !line.endsWith(".ZMX")) {
                    System.out.println("Not a Zemax MTF file: " + line);
                    System.exit(0);
                }
                zemaxFileName = line.substring(7).trim();
                line = br.readLine(); // Blank
                line = br.readLine();
                if (line == null || !line.startsWith("Date : ")) {
                    System.out.println("Not a Zemax MTF file: " + line);
                    System.exit(0);
                }
                date = line.substring(7).trim();
                // This reads seven lines but only discards six: the seventh stays in line and is
                // the first one the while loop examines.
                for (int i=0; i<7; i++) {
                    line = br.readLine();
                }
                // "Field: ..." means move to the next field
                List<Double> frequency = new ArrayList<>();
                List<Double> sagittal = new ArrayList<>();
                List<Double> tangential = new ArrayList<>();
                String fieldName = null;
                while (line != null) {
                    if (line.startsWith("Field: ")) {
                        if (fieldName != null) {
                            // A new header closes the previous field, so each field gets the rows
                            // read since its own header.
                            mtfs.add(new FieldMtf(fieldName, frequency, tangential, sagittal));
                            fieldName = null;
                            frequency = null;
                            tangential = null;
                            sagittal = null;
                        }
                        fieldName = line.substring(7).trim();
                        frequency = new ArrayList<>();
                        tangential = new ArrayList<>();
                        sagittal = new ArrayList<>();
                        // Together with the read at the end of the loop, this means the line right
                        // after each "Field: " header is never parsed.
                        line = br.readLine(); // Skip line
                    } else {
                        String[] fields = line.split("\t");
                        // Rows that do not split into exactly three columns, such as blank lines
                        // or headings, are skipped. A three-column row with non-numeric text
                        // throws NumberFormatException, which the IOException handler does not
                        // catch.
                        if (fields.length == 3) {
                            // Data
                            double f = Double.parseDouble(fields[0].trim());
                            double t = Double.parseDouble(fields[1].trim());
                            double s = Double.parseDouble(fields[2].trim());
                            frequency.add(f);
                            tangential.add(t);
                            sagittal.add(s);
                        }
                    }
                    line = br.readLine();
                }
                // At end of file the last open field has no following header, so it is stored
                // here.
                if (fieldName != null) {
                    mtfs.add(new FieldMtf(fieldName, frequency, tangential, sagittal));
                }
                zm = new ZemaxMtf(zemaxFileName, date, mtfs);
            }
        } catch (IOException ex) {
            System.out.println(ex);
            System.exit(0);
        }
        return zm;
    }
}
