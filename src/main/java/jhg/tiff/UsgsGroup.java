/*
 * Stitches a 4x4 grid of single-band PNG tiles into overlapping 2x2 mosaics, once per band letter.
 * For each band, main slides a 2x2 window over nine grid positions, and combine copies the four
 * tiles into one 10000x10000 array and writes it as band, window row and column, such as G12.png.
 */
package jhg.tiff;

public class UsgsGroup {
	public static void main(String [] args) {
		String path = "P:\\USGS\\PNG\\";
		String [][] name = {
			{"23NE","32NW","32NE","33NW"},
			{"23SE","32SW","32SE","33SW"},
			{"24NE","31NW","31NE","34NW"},
			{"24SE","31SW","31SE","34SW"},
		};
		String [] band = {"G","B","N","R"};
		
		for(int i=0;i<band.length;++i) {
			// r and c stop at 2 so that r+1 and c+1 stay inside the grid; neighbouring windows
			// share a row or column of tiles.
			for(int r=0;r<3;++r) {
				for(int c=0;c<3;++c) {
					String s00 = path + band[i] + name[r  ][c  ] + ".png";
					String s01 = path + band[i] + name[r  ][c+1] + ".png";
					String s10 = path + band[i] + name[r+1][c  ] + ".png";
					String s11 = path + band[i] + name[r+1][c+1] + ".png";
					combine(r, c, band[i], s00, s01, s10, s11);
				}
			}
		}
	}
	
	private static void combine(int row, int column, String band, String s00, String s01, String s10, String s11) {
		int [][] big = new int[10000][10000];
		
		int [][] pixels = IntImage.read(s00).band(0);
		// Each tile must be at least 5000x5000; only its top-left 5000x5000 is copied.
		for(int r=0;r<5000;++r) {
			for(int c=0;c<5000;++c) {
				big[r][c] = pixels[r][c];
			}
		}
		pixels = IntImage.read(s01).band(0);
		for(int r=0;r<5000;++r) {
			for(int c=0;c<5000;++c) {
				big[r][5000+c] = pixels[r][c];
			}
		}
		pixels = IntImage.read(s10).band(0);
		for(int r=0;r<5000;++r) {
			for(int c=0;c<5000;++c) {
				big[5000+r][c] = pixels[r][c];
			}
		}
		pixels = IntImage.read(s11).band(0);
		for(int r=0;r<5000;++r) {
			for(int c=0;c<5000;++c) {
				big[5000+r][5000+c] = pixels[r][c];
			}
		}
		
		IntImage out = new IntImage(big, 8);
		String name = String.format("%s%d%d.png", band, row, column);
		out.write(name);
		System.out.println(name);
	}
}
