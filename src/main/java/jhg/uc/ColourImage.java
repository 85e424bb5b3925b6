package jhg.uc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/**
 * A class to handle colour images in the context of this project.
 */
public class ColourImage {

	/** Each pixel is RGB order: least significant byte is blue, next is green, then red. */
	private int[] pixels;

	private int height;
	public int width() { return width; }

	private int width;
	public int height() { return height; }

	public void setPixel(int row, int column, int value) {
		// The mask drops the top byte, so alpha or stray high bits never reach the stored pixel.
		pixels[row * width + column] = value & 0x00ffffff;
	}

	public void setPixel(int row, int column, int red, int green, int blue) {
		// Each channel is masked to 8 bits before shifting; a value of 256 wraps to 0 rather than
		// saturating.
		pixels[row * width + column] = ((red & 0x000000ff) << 16) | ((green & 0x000000ff) << 8) | (blue & 0x000000ff);
	}

	public int getPixel(int row, int column) {
		return pixels[row * width + column] & 0x00ffffff;
	}

	public ColourImage(int height, int width) {
		if (height < 1 || width < 1)  {
			throw new IllegalArgumentException("ColourImage: bad image size");
		}
		this.height = height;
		this.width = width;
		this.pixels = new int[width * height];
	}

	public static ColourImage of(ComplexImage inputImage) {
		final int originalImageSize = inputImage.size();
		double max = inputImage.max();
		// The complex image is square, so its size serves as both height and width.
		ColourImage image = new ColourImage(originalImageSize, originalImageSize);
		for (int r = 0; r < image.height(); r++) {
			for (int c = 0; c < image.width(); c++) {
				double v = inputImage.real(r, c);
				// Scales by the maximum alone, so values must lie in 0 to max: negative values
				// give a negative iv, whose sign bits spill into the other channels. A max of zero
				// yields NaN, which the cast turns to 0.
				int iv = (int) Math.floor(255.0 * v / max);
				// Packs the same 8-bit level into red, green and blue to give grey.
				int grey = (iv << 16) | (iv << 8) | iv;
				image.setPixel(r, c, grey);
			}
		}
		return image;
	}

	public static ColourImage readFromFile(String fileName) {
		BufferedImage bi = null;
		try (FileInputStream fis = new FileInputStream(fileName)) {
			bi = ImageIO.read(fis);
		} catch (Exception ex) {
			System.out.println("ColourImage: failed to read " + fileName);
			return null;
		}
		// ImageIO.read returns null when no reader recognises the format
		if (bi == null) {
			System.out.println("ColourImage: failed to read " + fileName);
			return null;
		}
		return of(bi);
	}

	public static ColourImage of(BufferedImage inputImage) {
		final int width = inputImage.getWidth();
		final int height = inputImage.getHeight();
		ColourImage image = new ColourImage(height, width);
		for (int r = 0; r < height; r++) {
			for (int c = 0; c < width; c++) {
				// getRGB takes column then row, the reverse of setPixel.
				image.setPixel(r, c, inputImage.getRGB(c, r) & 0x00ffffff);
			}
		}
		return image;
	}

	public BufferedImage asBufferedImage() {
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		WritableRaster wr = bi.getRaster();
		// TYPE_INT_RGB uses the same 0xRRGGBB packing as pixels, so the array can be copied in
		// without conversion.
		wr.setDataElements(0, 0, width, height, pixels);
		return bi;
	}

	/**
	 * Return the sub-image centred at the given row and column and dimension size.
	 * <p>
	 * Returned image is always the requested size but its contents are unspecified (0, blank) if the input image has insufficient size.
	 * </p>
	 */
	public ColourImage extract(int centreRow, int centreColumn, int size)  {
		// A size below 1 makes the constructor throw IllegalArgumentException.
		ColourImage result = new ColourImage(size, size);
		// For even sizes the centre falls just below and right of the middle; with size 4 and
		// centre 10, rows 8 to 11 are taken.
		final int rTop = centreRow - size / 2;
		final int cLeft = centreColumn - size / 2;
		for (int r = 0; r < size; r++) {
			final int r2 = rTop + r;
			// Pixels outside this image are skipped and stay 0, which is black.
			if (r2 >= 0 && r2 < height) {
				for (int c = 0; c < size; c++) {
					final int c2 = cLeft + c;
					if (c2 >= 0 && c2 < width) {
						result.setPixel(r, c, getPixel(r2, c2));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Paste the given image into this image at the given row and column; clip it to fit.
	 *
	 * @param topRow the row in this image at which the first row of the input image is to be pasted.
	 * @param leftColumn the column in this image at which the first column of the input image is to be pasted.
	 * @param image the image to be pasted in
	 */
	public void paste(int topRow, int leftColumn, ColourImage image)  {
		for (int r = 0; r < image.height(); r++) {
			final int r2 = topRow + r;
			// Rows and columns outside this image are silently clipped; negative offsets are
			// allowed.
			if (r2 >= 0 && r2 < height) {
				for (int c = 0; c < image.width(); c++) {
					final int c2 = leftColumn + c;
					if (c2 >= 0 && c2 < width) {
						setPixel(r2, c2, image.getPixel(r, c));
					}
				}
			}
		}
	}

	/**
	 * Always writes PNG whatever the file extension; returns false on any exception.
	 */
	public boolean writeToFile(String fileName) {
		try (FileOutputStream fos = new FileOutputStream(fileName)) {
			ImageIO.write(asBufferedImage(), "png", fos);
		} catch (Exception ex) {
			System.out.println("ColourImage: failed to write to " + fileName);
			return false;
		}
		return true;
	}

	public static void main(String[] args) {
		String directory = "C:\\Users\\Alex\\Documents\\Data\\Test7\\";
		String inputFileName = directory + "Test7_ssb.tif";
		ComplexImage inputImage = ComplexImage.read(inputFileName);
		final int originalImageSize = inputImage.size();
		double min = inputImage.min();
		double max = inputImage.max();
		ColourImage image = new ColourImage(originalImageSize, originalImageSize);
		for (int r = 0; r < image.height(); r++) {
			for (int c = 0; c < image.width(); c++) {
				double v = inputImage.real(r, c);
				// Normalises to 0 to 255 using min and max; a flat image (max equal to min) gives
				// NaN, which the cast turns to 0.
				int iv = (int) Math.floor(255.0 * (v - min) / (max - min));
				image.setPixel(r, c, iv, iv, iv);
			}
		}
		BufferedImage bi = image.asBufferedImage();
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Font font = new Font("SansSerif", Font.PLAIN, 36);
		g.setFont(font);
		g.setColor(Color.YELLOW);
		// The text is drawn on the BufferedImage copy only; the pixels array is unchanged, so
		// out.png has no labels.
		g.drawString("Noise: SNR 100", 100.0f, 56.0f);
		g.drawString("Sampling: 0.5m", 100.0f, 106.0f);
		g.drawString("Inverse filter: 0.3", 100.0f, 156.0f);
		g.dispose();
		String fileName = "test.png";
		try (FileOutputStream fos = new FileOutputStream(fileName)) {
			ImageIO.write(bi, "png", fos);
		} catch (Exception ex) {
			System.out.println("ColourImage: failed to write to " + fileName);
		}

		image.writeToFile("out.png");
	}

	public static void main1(String[] args) {
		ColourImage image = new ColourImage(1157, 1143);
		int v = 0;
		for (int r = 0; r < image.height(); r++) {
			for (int c = 0; c < image.width(); c++) {
				// Each pixel sets a single bit that steps through all 24 colour bits; shifts 24 to
				// 31 would be masked off, but the modulus keeps the shift below 24.
				image.setPixel(r, c, 255 << (v++ % 24));
			}
		}
		image.writeToFile("out.png");
	}
}
