/*
 * Traces the moves given by SearchStep for step indices 0 to 288 over an integer grid starting at
 * (0, 0), and writes each visited position as an "x, y" row of search.csv.
 */
package jhg;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import jhg.alignment.task.rla.SearchStep;

/*
 * Writes the grid positions visited by the search steps to a CSV file.
 * 
 */
public class SearchTest {
	public static void main(String[] args) {
		int size = 8;
		int count = 289;
		File csv = new File("search.csv");
		
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(csv))) { 
			int ix = 0;
			int iy = 0;
			
			for (int k = 0; k < count; ++k) {
				// Written before step k is applied, so row k is the position after k moves.
				writer.write(String.format("%d, %d%n", ix, iy));
				
				SearchStep step = SearchStep.of(k);
				
				switch (step) {
				case LEFT:
					--ix;
					break;
				case RIGHT:
					++ix;
					break;
				case UP:
					++iy;
					break;
				case DOWN:
					--iy;
					break;							
				}
			}
		}
		catch (IOException ex) {
            System.err.format("Output error: %s%n", ex);
		}
	}
}
