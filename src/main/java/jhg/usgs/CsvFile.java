/*
 * Holds string rows under a fixed header row and writes them as comma-joined lines, headers first,
 * then records in the order added. Fields are written as given, with no quoting.
 */
package jhg.usgs;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CsvFile
{
	private String[] headers;
	private List<String[]> records;
	
	public CsvFile(String[] headers)
	{
		this.headers = headers;
		this.records = new ArrayList<>();
	}
	
	public void add(String[] record)
	{
		// A record whose field count differs from the header count is rejected, so every saved
		// line has as many fields as the header.
		if (record.length != headers.length)
		{
			throw new IllegalArgumentException();
		}
		records.add(record);
	}
	
	public int size()
	{
		return records.size();
	}
	
	public void save(String fileName)
	{
		// Write headers followed by all records
		
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(fileName)))
		{
			writeLine(bw, headers);
			for (String[] record : records)
			{
				writeLine(bw, record);
			}
		}
		catch (IOException e)
		{
			System.out.println(e);
			System.exit(0);
		}
	}
	
	private void writeLine(BufferedWriter bw, String[] fields) throws IOException
	{
		if (fields.length < 1)
		{
			throw new IllegalArgumentException();
		}
		
		bw.write(fields[0]);
		// For example, {"a","b"} writes "a,b" followed by a line separator.
		for (int i = 1; i < fields.length; i++)
		{
			bw.write("," + fields[i]);
		}
		bw.newLine();
	}
}
