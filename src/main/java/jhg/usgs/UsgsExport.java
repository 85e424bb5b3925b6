package jhg.usgs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Creates smaller CSV files from a large USGS CSV export
 */
public class UsgsExport
{
	public static void main(String[] args)
	{
		String basePath = "U://Download//USGS//";
		String csvFileName = "HIGH_RES_ORTHO_138120.csv";
		UsgsExport ue = new UsgsExport();
		ue.Analyse(basePath , csvFileName);
	}
	
	private void Analyse(String basePath, String csvFileName)
	{
		// Reading File
		
		try (BufferedReader br = new BufferedReader(new FileReader(basePath + csvFileName)))
		{
			// Read headers
			
			String line = br.readLine();
			String[] headers = line.split(",");
			
			// Create header map
			
			HashMap<String, Integer> columnMap = new HashMap<>();
			
			for (int i = 0; i < headers.length; i++)
			{
				columnMap.put(headers[i], i);
			}
			
			// Lists of datasets and CsvFiles
			
			List<String> datasets = new ArrayList<>(3);
			List<CsvFile> csvFiles = new ArrayList<>(3);
			
			// Columns we wish to find or reference later
			
			int bandsIndex = columnMap.get("Number of Bands");
			int vendorIndex = columnMap.get("Vendor");
			int resolutionIndex = columnMap.get("Resolution");
			int resolutionUnitIndex = columnMap.get("Units of Resolution");
			int datasetIndex = columnMap.get("Dataset");
			
			int recordCount = 0;
			
			while ((line = br.readLine()) != null)
			{
				// Splits only at commas outside quotes and keeps trailing empty fields; the fields
				// keep their quotes, so a kept row is saved as it was read.
				String[] values = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
				
				int bandCount = Integer.parseInt(values[bandsIndex]);
				String vendor = values[vendorIndex];
				double resolution = Double.parseDouble(values[resolutionIndex]);
				String resolutionUnit = values[resolutionUnitIndex];
				
				// Keeps only 4-band QUANTUM_SPATIAL rows at exactly 0.25 FEET; the exact double
				// comparison holds because "0.25" parses exactly.
				if (bandCount != 4 || !vendor.equals("QUANTUM_SPATIAL") || resolution != 0.25 || !resolutionUnit.equals("FEET"))
				{
					continue;
				}
				
				recordCount++;
				
				String dataset = values[datasetIndex];
				
				// A linear search is enough for the few datasets expected; list positions keep
				// datasets and csvFiles paired.
				int csvIndex = datasets.indexOf(dataset);
				
				if (csvIndex < 0)
				{
					csvIndex = datasets.size();
					datasets.add(dataset);
					csvFiles.add(new CsvFile(headers));
				}
				csvFiles.get(csvIndex).add(values);
			}
			System.out.println(recordCount);
			
			// Export list of datasets and record counts
			
			for (int i = 0; i < datasets.size(); i++)
			{
				String name = datasets.get(i);
				CsvFile csvFile = csvFiles.get(i);
				System.out.printf("%s\t%d\n", name, csvFile.size());
				
				// Each dataset name becomes a file name, so a name with path characters writes
				// outside basePath.
				csvFile.save(basePath + name + ".csv");
			}
		}
		catch (IOException e)
		{
			System.out.println(e);
		}
		catch (NumberFormatException nfe)
		{
			System.out.println(nfe);
		}
	}
}
