/*
 * Keeps a table of string fields under a fixed header row and reads or writes it as
 * comma-separated text. load builds an instance from a file and takes the headers from the first
 * line or generates Column0, Column1 and so on. add appends rows whose length must equal the
 * header count, column gathers one field from every row in insertion order, and save writes the
 * header line and then the rows. Fields are never quoted: reading splits on every comma and
 * writing emits fields as they are. I/O failures print the exception and end the JVM with status
 * 0.
 */
package jhg.mtf20161107;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CsvFile {
    private String[] headers;
    private List<String[]> records;

    public String header(int columnIndex) { return headers[columnIndex]; }
    public int columns() { return headers.length; }
    /**
     * Every stored row has the header length, so columnIndex must be below columns(); the result
     * follows row insertion order.
     */
    public String[] column(int columnIndex) {
        String[] c = new String[records.size()];
        for (int i = 0; i < c.length; i++) {
            c[i] = records.get(i)[columnIndex];
        }

        return c;
    }

    /**
     * Stores the caller's array itself, not a copy, and starts with no rows.
     */
    public CsvFile(String[] headers) {
        this.headers = headers;
        records = new ArrayList<>();
    }

    public void add(String[] record) {
        if (record.length != headers.length) { throw new IllegalArgumentException(); }
        records.add(record);
    }

    /**
     * %g under Locale.ROOT uses a dot decimal separator and six significant digits, e.g. 0.5
     * becomes "0.500000" and 12345678.0 becomes "1.23457e+07". A locale decimal comma would split
     * one value into two fields on reload.
     */
    public void add(double[] data) {
        if (data.length != headers.length) { throw new IllegalArgumentException(); }
        String[] record = new String[data.length];
        for (int i = 0; i < data.length; i++) {
            record[i] = String.format(java.util.Locale.ROOT, "%g", data[i]);
        }
        records.add(record);
    }

    public int size() {
        return records.size();
    }

    public void save(String fileName) {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(fileName))) {
            writeLine(bw, headers);
            for (String[] record : records) {
                writeLine(bw, record);
            }
        } catch (IOException e) {
            System.out.println(e);
            System.exit(0);
        }
    }

    private static void writeLine(BufferedWriter bw, String[] fields) throws IOException  {
        if (fields.length < 1) { throw new IllegalArgumentException(); }
        bw.write(fields[0]);
        for (int i = 1; i < fields.length; i++) {
            bw.write("," + fields[i]);
        }
        bw.newLine();
    }

    /**
     * Without headers, the first line becomes data row 0 under generated names. An empty file, or
     * any later line whose field count differs from the first, prints the message and exits.
     */
    public static CsvFile load(String fileName, boolean hasHeaders) {
        CsvFile csv = null;

        try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
            String[] fields = readLine(br);
            if (fields == null) { throw new IOException("Empty file"); }
            if (!hasHeaders) {
                String[] headers = new String[fields.length];
                for (int i = 0; i < headers.length; i++) { headers[i] = String.format("Column%d", i); }
                csv = new CsvFile(headers);
                csv.add(fields);
            } else {
                csv = new CsvFile(fields);
            }

            while ((fields = readLine(br)) != null) {
                if (fields.length != csv.columns()) { throw new IOException("Inconsistent record size"); }
                csv.add(fields);
            }
        } catch (IOException e) {
            System.out.println(e);
            System.exit(0);
        }

        return csv;
    }

    private static String[] readLine(BufferedReader br) throws IOException {
        String line = br.readLine();
        if (line == null) { return null; }
        // String.split drops trailing empty fields, so "a,b," gives two fields, which can trip the
        // size check in load. Surrounding whitespace is trimmed from each field.
        String[] fields = line.split(",");
        for (int i = 0; i < fields.length; i++) { fields[i] = fields[i].trim(); }
        return fields;
    }
}
