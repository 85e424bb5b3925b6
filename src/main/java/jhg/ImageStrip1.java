/*
 * Builds one horizontal strip image from a fixed list of spot camera PNGs and writes it out as a
 * PNG. main picks the images in the order given by an index table and loads each with ImageIO. It
 * wraps each one in a CameraImage and copies a 300-pixel square, centred on the rounded point from
 * centre(), into that image's slot in a wider CameraImage. Slots sit side by side, so image i
 * starts at column i * 300. A failure to load any image ends the run before anything is written.
 */
package jhg;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import jhg.alignment.camera.CameraImage;
import jhg.math.Point2;

public class ImageStrip1 {

	public static void main(String[] args) {
		// Directory prefix that is joined straight onto each name, so it must end with a
		// separator.
		String path = "Z:/543-S1/Technical/Design/Transfer/workspaceJhg/DMC3Alignment/testdata/camera/";
		
		// The names are only used as file names and the numbers inside them are never parsed.
		// Entries are reached by position through fileIndices, so reordering this array changes
		// which files are picked.
		String[] fileNames = {
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.1920 Spot00005.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.2420 Spot00020.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.2520 Spot00021.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.1820 Spot00006.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.3520 Spot00031.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.1320 Spot00011.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.2120 Spot00002.png",
				"x 34.906 y  1.632 z -0.687 u -0.0070 v -2.0200 w -0.0920 Spot00000.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.2220 Spot00000.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.1420 Spot00010.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.1020 Spot00015.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.2620 Spot00022.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.0920 Spot00016.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.2120 Spot00017.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.2720 Spot00023.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.1720 Spot00007.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.3220 Spot00028.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.1220 Spot00012.png",
				"x 34.906 y  1.632 z -0.087 u -0.0070 v -2.0200 w -0.0920 Spot00001.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.2120 Spot00001.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.3120 Spot00027.png",
				"x 34.906 y  1.632 z -0.487 u -0.0070 v -2.0200 w -0.0920 Spot00000.png",
				"x 34.906 y  1.632 z -0.587 u -0.0070 v -2.0200 w -0.0920 Spot00001.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.2920 Spot00025.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.2320 Spot00019.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.3820 Spot00034.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.3320 Spot00029.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.3020 Spot00026.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.2820 Spot00024.png",
				"x 34.906 y  1.632 z -0.187 u -0.0070 v -2.0200 w -0.0920 Spot00000.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.1120 Spot00014.png",
				"x 34.906 y  1.632 z -0.187 u -0.0070 v -2.0200 w -0.0920 Spot00002.png",
				"x 34.906 y  1.632 z -0.387 u -0.0070 v -2.0200 w -0.0920 Spot00001.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.2220 Spot00018.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.2020 Spot00004.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.1620 Spot00008.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.2120 Spot00003.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.1520 Spot00009.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.3720 Spot00033.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.1220 Spot00013.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.3620 Spot00032.png",
				"x 33.806 y  0.932 z -0.687 u -0.0070 v -2.0200 w -0.3420 Spot00030.png",
				};
		
		// Gives the left-to-right order of images in the strip. Each value is a position in
		// fileNames, so every value must be below fileNames.length.
		int[] fileIndices = {
				25, 38, 40, 4, 26, 16, 20, 27, 23, 28, 14, 11, 2,
				1, 24,  8, 33, 6, 13, 19, 36, 34, 0, 3, 15, 35, 37, 
				9, 5, 17, 39, 30, 10, 12, 7, 22, 21, 32, 29, 31, 18
		};
				 
		int[] useFileIndices = fileIndices;	

		// Only the first length - 7 indices are drawn. With 41 indices the strip holds 34 images
		// and the last seven indices are ignored.
		int numberOfImages = useFileIndices.length - 7;

		int imageSize = 300;
		
		// The strip is as wide as all the slots together, 34 * 300 = 10200 pixels, and 300 pixels
		// high. Pixels that no crop reaches keep whatever value the constructor gives them.
		CameraImage imageStrip = new CameraImage(imageSize * numberOfImages, imageSize, 128);
		

		for(int i = 0; i < numberOfImages; i++) {
			String fullFilename = path + fileNames[useFileIndices[i]];
			
			System.out.println(fileNames[useFileIndices[i]]);
			
			BufferedImage bi = null;
			
			// On a read error the method returns at once, so no partial strip is saved.
			try {
				bi = ImageIO.read(new File(fullFilename));
			} catch(IOException e) {
				System.out.println("Failed to load " + fullFilename);
				return;
			}	
	
			CameraImage ci = new CameraImage(bi);
			int h = ci.height();
			int w = ci.width();
			Point2 centre = ci.centre();
			// Rounding the centre to whole pixels fixes the crop window: rows cy - 150 to cy +
			// 149, and the same span of columns around cx.
			int cx = (int)Math.round(centre.x());
			int cy = (int)Math.round(centre.y());
			
			// Copy a square around the spot centre into this image's slot in the strip
			int fx = i * imageSize;
			for(int y = 0; y < imageSize; y++) {
				int yy = cy - imageSize / 2 + y;
				// Rows and columns that fall outside the source are skipped rather than clamped,
				// so a spot near an edge leaves part of its slot unfilled. For cx = 100, source
				// columns -50 to -1 are skipped and the first 50 columns of the slot are left as
				// they were.
				if(yy >=0 && yy < h) {
					for(int x = 0; x < imageSize; x++) {
						int xx = cx - imageSize / 2 + x;
						if(xx >= 0 && xx < w) {
							// A failure on one pixel is only reported, and the copy goes on with
							// the next pixel.
							try {
								imageStrip.setValue(fx + x, y, ci.value(xx, yy));
							} catch(Exception e) {
								System.out.println("Ouch!");
							}
						}
					}
				}
			}
		}
		
		// The file is written to the working directory. Any failure while writing is only
		// reported, and the program then ends.
		try(FileOutputStream fos = new FileOutputStream("imageStrip0.png")) {
			imageStrip.image();
			ImageIO.write(imageStrip.image(), "png", fos);	
		} catch(Exception e) {
			System.out.println("Ouch!");
		}

	}

}
