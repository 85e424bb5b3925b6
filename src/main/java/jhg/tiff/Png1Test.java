/*
 * Builds a 256×128 image with three 16-bit unsigned samples per pixel, sets one pixel, writes the
 * image as PNG through ImageIO, then reads the file back. It prints the size, the band count and
 * that pixel's samples, so the output shows what the PNG round trip keeps.
 */
package jhg.tiff;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

public class Png1Test {

	public static void main(String[] args) {
		int w = 256;
		int h = 128;
		int[] bits = new int[] {16, 16, 16};
		ColorSpace colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
		ColorModel colorModel = new ComponentColorModel(colorSpace, bits, false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
		int[] bandOffsets = new int[] {0, 1, 2};
		// With a pixel stride of 3 and a scanline stride of 3*w, sample b of pixel (x, y) sits at
		// 3*(y*w + x) + b. For example, (10, 10, 1) is at 3871.
		SampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT,
				w, h,
		        3,
		        3*w,
		        bandOffsets);
		// One bank holding all 98,304 samples.
		DataBufferUShort dataBuffer = new DataBufferUShort(3*w*h, 1);
		Point location = new Point(0, 0);
		WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, location);
		BufferedImage image = new BufferedImage(colorModel, raster, true, null);
		// This image has a single tile, so tile (0, 0) is the whole raster and prints as 256 x
		// 128.
		WritableRaster tile = image.getWritableTile(0, 0);
		int tileWidth = tile.getWidth();
		int tileHeight = tile.getHeight();
		System.out.println(tileWidth + " x " + tileHeight);
		// Full scale on the first two bands and zero on the third.
		int[] pixel = new int[] { 0xFFFF, 0xFFFF, 0 };
		tile.setPixel(10, 10, pixel);
		
		try {
			ImageOutputStream ops = new FileImageOutputStream(new File("junk.png"));
			ImageIO.write(image, "png", ops);
			ops.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			File ipf = new File("junk.png");
			BufferedImage png = ImageIO.read(ipf);
			WritableRaster pngTile = png.getWritableTile(0, 0);
			int pngWidth = pngTile.getWidth();
			int pngHeight = pngTile.getHeight();
			int pngNum = pngTile.getNumBands();
			System.out.println(pngWidth + " x " + pngHeight);
			System.out.println(pngNum);
			int[] pngPixel = new int[pngNum];
			// The read-back pixel holds as many samples as the decoded image has bands.
			pngPixel = pngTile.getPixel(10, 10, pngPixel);
			for (int i = 0; i < pngPixel.length; i++)
				System.out.print("\t" + pngPixel[i]);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
}
