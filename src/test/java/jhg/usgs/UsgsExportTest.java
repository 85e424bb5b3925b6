/*
 * Tests that UsgsExport.main reads HIGH_RES_ORTHO_138120.csv from the download folder, filters its
 * rows and prints the kept total and then each data set's count. It also writes one CSV per data
 * set, starting with the input header.
 */
package jhg.usgs;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import jhg.TestRun;

/**
 * UsgsExport keeps the 4-band QUANTUM_SPATIAL rows at 0.25 FEET, one CSV per data set.
 */
public class UsgsExportTest
{
	@Test
	public void mainSplitsTheKeptRowsByDataSet() throws Exception
	{
		String dir = "U://Download//USGS//";
		String header = "Entity ID,Dataset,Vendor,Number of Bands,Resolution,Units of Resolution";
		// Each rejected row fails on exactly one column: e2 on bands, e4 on vendor, e5 on
		// resolution, e6 on units. e3 shows that 0.250 passes like 0.25.
		TestRun.write(dir + "HIGH_RES_ORTHO_138120.csv", String.join("\n", header,
			"e1,WalnutCreek,QUANTUM_SPATIAL,4,0.25,FEET",
			"e2,WalnutCreek,QUANTUM_SPATIAL,3,0.25,FEET",
			"e3,Oakland,QUANTUM_SPATIAL,4,0.250,FEET",
			"e4,Oakland,OTHER,4,0.25,FEET",
			"e5,WalnutCreek,QUANTUM_SPATIAL,4,0.5,FEET",
			"e6,WalnutCreek,QUANTUM_SPATIAL,4,0.25,METERS",
			"e7,WalnutCreek,QUANTUM_SPATIAL,4,0.25,FEET") + "\n");
		// Carriage returns are stripped so the check holds with either line ending. Data sets
		// print in first-seen order: WalnutCreek (e1) before Oakland (e3).
		assertEquals("3\nWalnutCreek\t2\nOakland\t1\n", TestRun.stdout(() -> UsgsExport.main(new String[0])).replace("\r", ""));
		assertEquals(List.of(header, "e1,WalnutCreek,QUANTUM_SPATIAL,4,0.25,FEET", "e7,WalnutCreek,QUANTUM_SPATIAL,4,0.25,FEET"),
			Files.readAllLines(Paths.get(dir + "WalnutCreek.csv")));
		assertEquals(List.of(header, "e3,Oakland,QUANTUM_SPATIAL,4,0.250,FEET"), Files.readAllLines(Paths.get(dir + "Oakland.csv")));
	}

	@Test
	public void mainKeepsQuotedCommasAndEmptyLastFields() throws Exception
	{
		String dir = "U://Download//USGS//";
		String header = "Entity ID,Dataset,Vendor,Number of Bands,Resolution,Units of Resolution,Comments";
		String quoted = "\"e1, north\",Berkeley,QUANTUM_SPATIAL,4,0.25,FEET,\"cloud, 2%\"";
		String empty = "e2,Berkeley,QUANTUM_SPATIAL,4,0.25,FEET,";
		TestRun.write(dir + "HIGH_RES_ORTHO_138120.csv", String.join("\n", header, quoted, empty) + "\n");
		// Both rows count under Berkeley. So the comma in "e1, north" does not shift the columns,
		// and the trailing empty field does not drop the row.
		assertEquals("2\nBerkeley\t2\n", TestRun.stdout(() -> UsgsExport.main(new String[0])).replace("\r", ""));
		// The kept rows are saved as they were read
		assertEquals(List.of(header, quoted, empty), Files.readAllLines(Paths.get(dir + "Berkeley.csv")));
	}
}
