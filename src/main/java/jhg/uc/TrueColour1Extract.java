/*
 * Reads each s_sdao TIFF for three bands and five fields, copies a 512x512 block and writes it to
 * the Extract subfolder, scaled from 0 to the block's maximum.
 */
package jhg.uc;

import jhg.tiff.TiffReader;
import jhg.tiff.TiffWriter;

// Extracts the central 512x512 region of each s_sdao image

public class TrueColour1Extract {
	private static String basePath = "P:\\V3 TruColour\\ClientCo\\Tolerance Analysis\\PSFs for MSC images\\";
	private static String folder = "Extract\\";
	
	public static void main(String[] args) {
		String[] bandName = { "Green", "Red", "NIR" };
		for (int bandIndex=0; bandIndex<bandName.length; bandIndex++) {
			for (int fieldIndex=0; fieldIndex<5; fieldIndex++) {
				String bandField = String.format("%s%d", bandName[bandIndex], fieldIndex+1);
				String intName = new StringBuilder(basePath).append("s_sdao").append(bandField).append(".tif").toString(); 
				String outName = new StringBuilder(basePath).append(folder).append(bandField).append(".tif").toString();
				 
				double[][] centre = new double[512][512];
				TiffReader tr = TiffReader.open(intName);
				// Each read or write failure prints a distinct message and exits, skipping any
				// remaining bands and fields.
				if (tr == null) {
					System.out.println("Failure1");
					System.exit(0);
				}
				double[][] d = tr.getImage();
				if (d == null) {
					System.out.println("Failure2");
					System.exit(0);
				}
				double max = 0.0;
				for (int r=0; r<512; r++) {
					for (int c=0; c<512; c++) {
						// Offsets 2048-256 take rows and columns 1792 to 2303, centring the block
						// on pixel 2048, the middle of a 4096-pixel image.
						double v = d[r+2048-256][c+2048-256];
						centre[r][c] = v;
						max = Math.max(max, v);
					}
				}
				System.out.println(max);
				tr.close();
				if (!TiffWriter.write(centre, 0.0, max, outName)) {
					System.out.println("Failure3");
					System.exit(0);
				}
				System.out.println("Success");
			}
		}
	}
}
