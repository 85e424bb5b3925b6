/*
 * Writes three 2 x 2 grey PNGs for the red, green and blue bands into the folder PngImage reads
 * from, runs its program, and checks that RGB.png is 16-bit with each band's sample scaled into
 * its own channel.
 */
package jhg.png;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * PngImage's program merges three grey PNGs into one 16-bit RGB PNG.
 */
public class PngImageTest
{
	@Test
	public void mainMergesThreeGreyImagesInto16BitRgb() throws Exception
	{
		String folder = "C:\\USGS\\PNG\\WalnutCreek\\";
		// Row i holds band i's four samples in raster order: (0,0), (1,0), (0,1), (1,1).
		int[][] samples = {{255, 0, 51, 102}, {0, 255, 51, 0}, {0, 0, 255, 204}};
		String[] band = {"WBNR", "WBNG", "WBNB"};
		for (int i = 0; i < 3; i++)
		{
			BufferedImage bi = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY);
			bi.getRaster().setPixels(0, 0, 2, 2, samples[i]);
			ImageIO.write(bi, "png", new File(folder + band[i] + ".png"));
		}
		PngImage.main(new String[0]);
		Raster rgb = ImageIO.read(new File(folder + "RGB.png")).getRaster();
		assertEquals(16, rgb.getSampleModel().getSampleSize(0));
		// 8-bit v becomes v/255·65535 = 257·v; rows keep their places
		assertArrayEquals(new int[] {65535, 0, 0}, rgb.getPixel(0, 0, (int[])null));
		assertArrayEquals(new int[] {0, 65535, 0}, rgb.getPixel(1, 0, (int[])null));
		assertArrayEquals(new int[] {13107, 13107, 65535}, rgb.getPixel(0, 1, (int[])null));
		// 102 x 257 = 26214 and 204 x 257 = 52428.
		assertArrayEquals(new int[] {26214, 0, 52428}, rgb.getPixel(1, 1, (int[])null));
	}
}
