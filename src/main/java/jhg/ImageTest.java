/*
 * Round-trips a fixed set of PNGs: each one is read, copied pixel by pixel into a new RGB image,
 * and written beside the input with the prefix Out_. process handles one file. An I/O error inside
 * process is printed, so main goes on to the next file.
 */
package jhg;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Bit of code to see if image save/load works.
 *
 */

public class ImageTest {

	public static void main(String[] args) {
		String path = "./testData/PNG/";
		String[] fileNames = {"test1.png", "test2.png", "test3.png", "test4.png", "test5.png", "test6.png"};
		
		for(String name : fileNames) {
			process(path+name, path+"Out_" + name);
		}
	}
	
	
	private static void process(String inName, String outName) {
		try {
			
			BufferedImage bi = ImageIO.read(new FileInputStream(inName));
			int h = bi.getHeight();
			int w = bi.getWidth();
			
			// The copy is plain RGB, so any alpha channel in the input is dropped by setRGB.
			BufferedImage bio = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			
			for(int r = 0; r < h; r++) {
				for(int c = 0; c < w; c++) {
					bio.setRGB(c, r, bi.getRGB(c, r));		
				}
			}
			
			try(FileOutputStream fos = new FileOutputStream(outName)) {
				ImageIO.write(bio, "PNG", fos);
			} 
		}catch(FileNotFoundException e) {
			System.out.println(e.getMessage());
		}catch(IOException e) {
			System.out.println(e.getMessage());
		} 
	}
}
