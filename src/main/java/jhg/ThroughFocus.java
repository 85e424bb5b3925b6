/*
 * Inverts the grey levels of a fixed list of images so a dark object on a bright background
 * becomes bright on dark, and saves each result under a new name in the same directory.
 */
package jhg;

import jhg.alignment.camera.CameraImage;

/**
 * Reverse the contrast of a set of images to get a 
 * bright object on a dark background.
 *
 */
public class ThroughFocus {
	
	public static void main(String[] args) {
		String directory = "Z:/543-S1/Technical/AIT/Tower/Imager 1/20150206 - Imager investigation/" +
				"Through focus at centre field - candidate RLA alignment position/";
		
		// Each row pairs an input file with its output name. The output numbering does not follow
		// input order: the last four inputs are written to 103 down to 100.
		String[][] names = {
			{"Image00000.png", "104.png"},
			{"Image00001.png", "105.png"},
			{"Image00002.png", "106.png"},
			{"Image00003.png", "107.png"},
			{"Image00004.png", "108.png"},
			{"Image00005.png", "109.png"},
			{"Image00006.png", "110.png"},
			{"Image00007.png", "111.png"},
			{"Image00008.png", "112.png"},
			{"Image00009.png", "113.png"},
			{"Image00010.png", "114.png"},
			{"Image00011.png", "115.png"},
			{"Image00012.png", "116.png"},
			{"Image00013.png", "117.png"},
			{"Image00014.png", "118.png"},
			{"Image00015.png", "119.png"},
			{"Image00016.png", "120.png"},
			{"Image00017.png", "121.png"},
			{"Image00018.png", "122.png"},
			{"Image00019.png", "123.png"},
			{"Image00020.png", "124.png"},
			{"Image00021.png", "125.png"},
			{"Image00022.png", "103.png"},//  Image00023 not used
			{"Image00024.png", "102.png"},
			{"Image00025.png", "101.png"},
			{"Image00026.png", "100.png"}
		};
		
		for (int i = 0; i < names.length; i++) {
			String inName = names[i][0];
			String outName = names[i][1];
			
			CameraImage in = CameraImage.load(directory + inName);
			
			for (int x = 0; x < in.width(); x++) {
				for (int y = 0; y < in.height(); y++) {
					// Values are treated as 8-bit grey levels, so 0 becomes 255 and 30 becomes
					// 225.
					in.setValue(x, y, 255 - in.value(x, y));
				}
			}
			
			// The image is changed in memory only, and the output name differs from the input
			// name, so the input file is left as it was.
			in.save(directory + outName);
		}
	}
}
