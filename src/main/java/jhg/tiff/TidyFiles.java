/*
 * For each cell of a 6×6 grid, reads the red, green and blue PNGs (cell 2,5 uses PR25.png,
 * PG25.png and PB25.png) and writes their weighted sum as PA25.png with 16 passed to IntImage.
 */
package jhg.tiff;

import java.nio.file.Path;
import java.nio.file.Paths;

public class TidyFiles {
	public static void main(String[] args) {
		Path folder = Paths.get("C:\\Users\\sampleuser\\Documents\\Data\\UsgsPNG");
		for (int r = 0; r < 6; r++) {
			for (int c = 0; c < 6; c++) {
				System.out.printf("%d\t%d%n", r, c);
				Path redName = folder.resolve(String.format("PR%d%d.png", r, c));
				Path greenName = folder.resolve(String.format("PG%d%d.png", r, c));
				Path blueName = folder.resolve(String.format("PB%d%d.png", r, c));
				Path panName = folder.resolve(String.format("PA%d%d.png", r, c));
				
				int[][] red = IntImage.read(redName.toString()).band(0);
				int[][] green = IntImage.read(greenName.toString()).band(0);
				int[][] blue = IntImage.read(blueName.toString()).band(0);
				int[][] pan = new int[4096][4096];
				// Both dimensions are 4096, so the [x][y] order covers every cell, provided each
				// band is at least 4096×4096.
				for(int y = 0; y < 4096; y++) {
					for (int x = 0; x < 4096; x++) {
						// luminance-weighted sum of the colour bands
						double v = 0.2126*red[x][y] + 0.7152*green[x][y] + 0.0722*blue[x][y];
						// The cast truncates: inputs 100, 200 and 50 give 167.91, stored as 167.
						// Since the weights sum to 1, the result never exceeds the largest input.
						pan[x][y] = (int)v;
					}
				}
				IntImage panImage = new IntImage(pan, 16);
				panImage.write(panName.toString());
			}
		}

	}
}
