/*
 * Crops the central 512 by 512 window from the s_o point spread images in two folders and writes
 * each crop to an Optical subfolder of its own folder. main pairs the first base folder with the
 * six ssc names and the second with the fifteen msc names. extract does the read, crop and write
 * for one file, exiting the process on any failure.
 */
package jhg.uc;

import jhg.tiff.TiffReader;
import jhg.tiff.TiffWriter;

public class TrueColourOptical {

	private static String [] basePath = { "P:\\V3 TruColour\\Customer\\Tolerance Analysis\\PSFs for SSC images2\\",
																				 "P:\\V3 TruColour\\Customer\\Tolerance Analysis\\PSFs for MSC images\\" };
	
	private static String [] ssc = { "s_oBlueCentre.tif",  "s_oBlueEdge.tif",
																	 "s_oRed1Centre.tif", "s_oRed1Edge.tif",
																	 "s_oRed2Centre.tif", "s_oRed2Edge.tif" };
	
	private static String [] msc = { "s_oGreen1.tif", "s_oGreen2.tif", "s_oGreen3.tif", "s_oGreen4.tif", "s_oGreen5.tif",
																	 "s_oRed1.tif", "s_oRed2.tif", "s_oRed3.tif", "s_oRed4.tif", "s_oRed5.tif",
																	 "s_oNIR1.tif", "s_oNIR2.tif", "s_oNIR3.tif", "s_oNIR4.tif", "s_oNIR5.tif" };
	
	private static String folder = "Optical\\";
	
	public static void main(String [] args) {
		for(int baseIndex=0; baseIndex < 2; baseIndex++) {
			String base = basePath[baseIndex];
			// basePath is matched to the name lists by index: folder 0 uses ssc and folder 1 uses
			// msc.
			String [] names = baseIndex == 0 ? ssc : msc;
			for(int nameIndex=0; nameIndex < names.length; nameIndex++) {
				String name = names[nameIndex];
				String inName = base + name;
				String outName = base + folder + name;
				extract(inName, outName);
			}
		}
		System.out.println("Success");
	} 
	
  /**
   * The output path is printed before reading, so the console shows which file was being handled
   * if the process exits.
   */
  public static void extract(String inName, String outName) {
  	System.out.println(outName);
		double [][] centre = new double[512][512]; 
		TiffReader tr = TiffReader.open(inName);
		if(tr == null) {
			System.out.println("Failure1");
			System.exit(0);
		}
		double [][] d = tr.getImage();
		double max = 0.0;
		for(int r=0; r < 512; r++) {
			for(int c=0; c < 512; c++) {
				// Rows and columns 1792 to 2303 are copied, centring the window on index 2048. The
				// window maximum, starting from 0, becomes the upper bound passed to TiffWriter.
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
  }
}
