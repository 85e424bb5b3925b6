/*
 * Crops the central 512 by 512 window from each s_sdao TIFF that TrueColour2 writes, for three
 * bands at centre and edge fields. Each crop is saved under the Extract subfolder with 0 and the
 * crop's maximum as the range, and any read or write failure prints a message and exits.
 */
package jhg.uc;

import jhg.tiff.TiffReader;
import jhg.tiff.TiffWriter;

public class TrueColour2Extract {
	private static String basePath = "P:\\V3 TruColour\\Customer\\Tolerance Analysis\\PSFs for SSC images2\\";
	private static String folder = "Extract\\";

	public static void main(String [] args) {
		String[] bandName = { "Blue", "Red1", "red2" };

		for(int bandIndex=0; bandIndex < bandName.length; bandIndex++) {
			for(int fieldIndex=0; fieldIndex < 2; fieldIndex++) {
				String bandField = String.format("%s%s", bandName[bandIndex], fieldIndex == 0 ? "Centre" : "Edge");
				String intName = basePath + "s_sdao" + bandField + ".tif";
				String outName = basePath + folder + bandField + ".tif";
				double [][] centre = new double[512][512]; 
				TiffReader tr = TiffReader.open(intName);
				if(tr == null) {
					System.out.println("Failure1");
					System.exit(0);
				}
				double [][] d = tr.getImage();
				// max starts at 0, so a crop with no positive value is written with 0 as its upper
				// bound.
				double max = 0.0;
				for(int r=0; r < 512; r++) {
					for(int c=0; c < 512; c++) {
						// The offset 2048 - 256 = 1792 centres the window on index 2048, half of
						// psfSize, so rows and columns 1792 to 2303 are copied.
						double v = d[r + 2048 - 256][c + 2048 - 256];  
						centre[r][c] = v;
						max = Math.max(max,  v);
					}
				}
				System.out.println(max);
				tr.close();
				if(d == null) {
					System.out.println("Failure2");
					System.exit(0);
				}
				if(!TiffWriter.write(centre,  0.0,  max,  outName)) {
					System.out.println("Failure3");
					System.exit(0);
				}
				System.out.println("Success");
			}
		}
	}
}
