/*
 * Moves greyscale and RGB images between PNG files and double arrays indexed [x][y], with samples
 * scaled to the range 0 to 1. loadGrey decodes a one-band 8- or 16-bit grey PNG through ImageIO
 * and divides each sample by 255 or 65535. The asBufferedImage methods do the reverse by
 * multiplying and truncating, and the save methods pass their result to ImageIO as PNG. Both
 * directions flip rows, so array row y maps to image row height-1-y and y grows upward; a load
 * followed by a save keeps the picture the same way up. Read and write errors are printed to
 * standard output and become a null or false return instead of an exception.
 */
package jhg.png;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

public class PngImage {
	/**
	 * Reads three grey PNGs from one folder as the red, green and blue channels and writes them as
	 * one 16-bit RGB PNG. If a load fails it returns null, and saveRgb16 then hits the null inside
	 * its try block, prints its failure message and returns false.
	 */
	public static void main(String[] args) {
		String folder = "C:\\USGS\\PNG\\WalnutCreek\\";
		double[][] r = loadGrey(folder + "WBNR.png");
		double[][] g = loadGrey(folder + "WBNG.png");
		double[][] b = loadGrey(folder + "WBNB.png");
		saveRgb16(r, g, b, folder + "RGB.png");
	}
	
	/**
	 * Returns a new [width][height] array of values in 0 to 1, or null after printing a message if
	 * the file cannot be read, is not a single tile, or is not 8- or 16-bit one-band grey.
	 */
	public static double[][] loadGrey(String greyImageFileName) {
		BufferedImage bi = null;
		try (FileInputStream fis = new FileInputStream(greyImageFileName);) {
			bi = ImageIO.read(fis);
		} catch (Exception e) {
			System.out.println("PngImage.loadGrey: failed to read "
					+ greyImageFileName);
			return null;
		}
		if (bi == null) {
			System.out.println("PngImage.loadGrey: failed to read "
					+ greyImageFileName);
			return null;
		}

		int width = bi.getWidth();
		int height = bi.getHeight();
		int tileWidth = bi.getNumXTiles();
		int tileHeight = bi.getNumYTiles();
		// Only single-tile images are accepted, because every row below is read from tile (0,0).
		if (tileWidth != 1 || tileHeight != 1) {
			System.out.println("PngImage.loadGrey: more than one tile.");
			return null;
		}
		
		int numSampleBands = bi.getSampleModel().getNumBands();
		if (numSampleBands != 1) {
			System.out.println("PngImage.loadGrey: not greyscale.");
			return null;
		}
		
		int type = bi.getType();
		double denominator = 0;
		// The image type picks the scale, so full white maps to 1.0 in both cases; any other
		// one-band type is rejected.
		switch (type) {
		case BufferedImage.TYPE_BYTE_GRAY:
			denominator = 255;
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			denominator = 65535;
			break;
		default:
			System.out.println("PngImage.loadGrey: not greyscale.");
			return null;
		}
		
		double[][] image = new double[width][height];
		
		Raster tile = bi.getTile(0, 0);

		// One row buffer is reused for every row, so each row needs only one getSamples call.
		int[] samples = new int[width];
		for (int y = 0; y < height; ++y) {
			// Reading raster row height-1-y stores the bottom image row at y = 0; with height 100,
			// y = 0 reads raster row 99.
			tile.getSamples(0, height - 1 - y, width, 1, 0, samples);
			for (int x = 0; x < width; ++x) {
				// Example: an 8-bit sample of 51 gives 51 / 255 = 0.2.
				image[x][y] = samples[x] / denominator;
			}
		}

		return image;
	}
	
	/**
	 * Any exception in opening, converting or writing is printed and returns false. The output
	 * file is opened before the conversion, so it is created even when the conversion throws.
	 */
	public static boolean save16(double[][] image, String greyImageFileName) {
		try (FileOutputStream fos = new FileOutputStream(greyImageFileName)) {
			BufferedImage bi = asBufferedImage16(image);
			ImageIO.write(bi, "png", fos);
		} catch (Exception e) {
			System.out
					.println("TileMerge.save16: failed to write to " + greyImageFileName);
			return false;
		}
		return true;
	}

	/**
	 * Three-channel form of save16 that builds the image with asBufferedImageRgb16; failures are
	 * handled the same way.
	 */
	public static boolean saveRgb16(double[][] r, double[][] g, double[][] b, String rgbImageFileName) {
		try (FileOutputStream fos = new FileOutputStream(rgbImageFileName);) {
			BufferedImage bi = asBufferedImageRgb16(r, g, b);
			ImageIO.write(bi, "png", fos);
		} catch (Exception e) {
			System.out.println("PngImage.saveRgb16: failed to write to " + rgbImageFileName);
			return false;
		}
		return true;
	}

	/**
	 * 8-bit form of save16 that builds the image with asBufferedImage8.
	 */
	public static boolean save8(double[][] image, String greyImageFileName) {
		try (FileOutputStream fos = new FileOutputStream(greyImageFileName)) {
			BufferedImage bi = asBufferedImage8(image);
			ImageIO.write(bi, "png", fos);
		} catch (Exception e) {
			System.out
					.println("PngImage.save8: failed to write to " + greyImageFileName);
			return false;
		}
		return true;
	}
	
	/**
	 * 8-bit form of saveRgb16 that builds the image with asBufferedImageRgb8.
	 */
	public static boolean saveRgb8(double[][] r, double[][] g, double[][] b, String rgbImageFileName) {
		try (FileOutputStream fos = new FileOutputStream(rgbImageFileName);) {
			BufferedImage bi = asBufferedImageRgb8(r, g, b);
			ImageIO.write(bi, "png", fos);
		} catch (Exception e) {
			System.out.println("PngImage.saveRgb8: failed to write to " + rgbImageFileName);
			return false;
		}
		return true;
	}
	
	/**
	 * Width comes from the outer array and height from the first column, so image needs at least
	 * one column and every column is taken to be as long as the first.
	 */
	public static BufferedImage asBufferedImage16(double[][] image) {
		int w = image.length;
		int h = image[0].length;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster wr = bi.getRaster();
		
		final double denominator = 65535;
		int[] samples = new int[w];
		for (int y = 0; y < h; ++y) {
			for (int x = 0; x < w; ++x) {
				// The int cast truncates toward zero: 0.5 gives 32767 and 1.0 gives 65535.
				samples[x] = (int)(image[x][y] * denominator);
			}
			// The whole row goes into raster row h-1-y, the same flip loadGrey applies.
			wr.setSamples(0, h - 1 - y, w, 1, 0, samples);
		}
		return bi;
	}
	
	/**
	 * 8-bit form of asBufferedImage16: 0.5 gives 127 and 1.0 gives 255.
	 */
	public static BufferedImage asBufferedImage8(double[][] image) {
		int w = image.length;
		int h = image[0].length;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster wr = bi.getRaster();
		
		final double denominator = 255;
		int[] samples = new int[w];
		for (int y = 0; y < h; ++y) {
			for (int x = 0; x < w; ++x) {
				samples[x] = (int)(image[x][y] * denominator);
			}
			wr.setSamples(0, h - 1 - y, w, 1, 0, samples);
		}
		return bi;
	}
	
	/**
	 * Only the outer lengths and the first column of each channel are compared. The image is built
	 * by hand from an sRGB ComponentColorModel over a pixel-interleaved byte raster, with one byte
	 * per channel in R, G, B order.
	 */
	public static BufferedImage asBufferedImageRgb8(double[][] r, double[][] g, double[][] b) {
		final int width = r.length;
		if (g.length != width || b.length != width) {
			throw new IllegalArgumentException("Input array have different sizes");
		}
		
		final int height = r[0].length;
		if (g[0].length != height || b[0].length != height) {
			throw new IllegalArgumentException("Input array have different sizes");
		}
		// Prepare pixel interleaved 3-banded raster
		int[] bandOffsets = {0, 1, 2};
		int sampleBits = 8;
		int dataType = DataBuffer.TYPE_BYTE;
		int[] numBits = {sampleBits, sampleBits, sampleBits};
		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
		ColorModel cm = new ComponentColorModel(cs, numBits, false, false, Transparency.OPAQUE, dataType);
		// Each pixel takes 3 consecutive samples, so a row holds 3*width samples and the buffer
		// holds 3*width*height: width 4 and height 2 give 24 bytes.
		int scanlineStride = 3 * width;
		SampleModel csm = new PixelInterleavedSampleModel(dataType, width, height, 3, scanlineStride, bandOffsets);
		int dataBufferSize = scanlineStride * height;
		DataBuffer db = new DataBufferByte(dataBufferSize, 1);
		Point location = new Point(0, 0);
		WritableRaster raster = Raster.createWritableRaster(csm, db, location);
		// Assemble image from Raster and ColorModel
		BufferedImage bi = new BufferedImage(cm, raster, true, null);
		// The raster is one tile placed at (0,0), so tile (0,0) is the whole image. setPixel
		// writes R, G and B together with the same vertical flip as the grey builders; for example
		// r 1.0, g 0.5, b 0 gives (255, 127, 0).
		WritableRaster wr = bi.getWritableTile(0, 0);
		int[] pixel = new int[3];
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				pixel[0] = (int)(r[x][y] * 255);
				pixel[1] = (int)(g[x][y] * 255);
				pixel[2] = (int)(b[x][y] * 255);
				wr.setPixel(x, height - 1 - y, pixel);
			}
		}
		
        return bi;
	}
	
	/**
	 * 16-bit form of asBufferedImageRgb8 that uses unsigned-short samples scaled by 65535, with
	 * the same size checks and interleaved layout.
	 */
	public static BufferedImage asBufferedImageRgb16(double[][] r, double[][] g, double[][] b) {
		final int width = r.length;
		if (g.length != width || b.length != width) {
			throw new IllegalArgumentException("Input array have different sizes");
		}
		
		final int height = r[0].length;
		if (g[0].length != height || b[0].length != height) {
			throw new IllegalArgumentException("Input array have different sizes");
		}
		// Prepare pixel interleaved 3-banded raster
		int[] bandOffsets = {0, 1, 2};
		int sampleBits = 16;
		int dataType = DataBuffer.TYPE_USHORT;
		int[] numBits = {sampleBits, sampleBits, sampleBits};
		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
		ColorModel cm = new ComponentColorModel(cs, numBits, false, false, Transparency.OPAQUE, dataType);
		int scanlineStride = 3 * width;
		int pixelStride = 3;
		SampleModel csm = new PixelInterleavedSampleModel(dataType, width, height, pixelStride, scanlineStride, bandOffsets);
		int dataBufferSize = scanlineStride * height;
		DataBuffer db = new DataBufferUShort(dataBufferSize, 1);
		Point location = new Point(0, 0);
		WritableRaster raster = Raster.createWritableRaster(csm, db, location);
		// Assemble image from Raster and ColorModel
		BufferedImage bi = new BufferedImage(cm, raster, true, null);
		WritableRaster wr = bi.getWritableTile(0, 0);
		int[] pixel = new int[3];
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				pixel[0] = (int)(r[x][y] * 65535);
				pixel[1] = (int)(g[x][y] * 65535);
				pixel[2] = (int)(b[x][y] * 65535);
				wr.setPixel(x, height - 1 - y, pixel);
			}
		}
		
        return bi;
	}
}
