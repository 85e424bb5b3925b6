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
 * An image of bytes that have a grey scale interpretation.  An image of this
 * type can be easily converted to a BufferedImage.  
 */
public class GreyScaleImage 
{	
	/**
	 * The image width, the number of columns.
	 */
	private int width;
	
	/**
	 * The width of the image, the number of columns.
	 */
	public int width() { return width; }
	
	/**
	 * The image height, the number of rows
	 */
	private int height;
	
	/**
	 * The height of the image, the number of rows.
	 */
	public int height() { return height; }
	
	/**
	 * The pixel values, stored on a row major basis.
	 */
	private byte [] pixels;
	
	/**
	 * Set a pixel value.  Only the low 8 bits of the passed value are kept;
	 * value data above the low 8 bits is ignored.
	 * 
	 * @param row the row
	 * @param column the column
	 * @param value the value to set.
	 */
	public void setPixel(int row, int column, int value)
	{
		// Example: 300 is stored as 44, and -1 is stored as 255.
		pixels[row * width + column] = (byte)(value & 255);
	}
	
	/**
	 * Get a pixel value in the range 0 to 255.
	 * 
	 * @param row the row
	 * @param column the column
	 * @return the pixel value.
	 */
	public int getPixel(int row, int column)
	{
		// Java bytes are signed, so the mask turns a stored -1 back into 255.
		return ((int)pixels[row * width + column]) & 255;
	}
	
	/**
	 * Create an image with the given dimensions.  All pixel values are set
	 * initially to zero.
	 * 
	 * @param height the image height, top to bottom.
	 * @param width the image width, left to right.
	 */
	public GreyScaleImage(int height, int width)
	{
		if (height < 1 || width < 1)
		{
			throw new IllegalArgumentException("GreyScaleImage: bad image size");
		}
		
		this.height = height;
		this.width = width;
		pixels = new byte [width * height];
	}
	
	/**
	 * Maps a complex image to grey scale by taking the real part of the 
	 * pixels.  The pixel values are scaled by 255 relative to the image
	 * maximum.
	 * 
	 * @param inputImage the complex image to map to grey scale.
	 * @return the grey scale image.
	 */
	public static GreyScaleImage of(ComplexImage inputImage)
	{
		// The input is treated as square, size by size.
		final int originalImageSize = inputImage.size();
		final double max = inputImage.max();
		
		GreyScaleImage image = new GreyScaleImage(originalImageSize, originalImageSize);
		
		for (int r = 0; r < image.height(); r++)
		{
			for (int c = 0; c < image.width(); c++)
			{
				double v = inputImage.real(r,  c);
				int iv = Math.max(0, (int)Math.floor(255.0 * v / max));
				image.setPixel(r, c, iv);
			}
		}	
		
		return image;
	}
	
	/**
	 * Maps a double image to grey scale by taking the amplitude of the 
	 * pixels.  The pixel values are mapped to the
	 * range 0 to 255.
	 * 
	 * @param d the input image.
	 * @return the grey scale image.
	 */
	public static GreyScaleImage of(double [][] d)
	{
		final int originalImageSize = d.length;
		
		// Only the first row's length is checked; the input must be square.
		if (d[0].length != originalImageSize)
		{
			throw new IllegalArgumentException();
		}

		// Because max starts at 0, an all-zero input gives 0/0, which is NaN, and the int cast
		// turns that into 0.
		double max = 0;
		for (int r = 0; r < originalImageSize; r++)
		{
			for (int c = 0; c < originalImageSize; c++)
			{
				max = Math.max(max, Math.abs(d[r][c]));
			}
		}
		
		GreyScaleImage image = new GreyScaleImage(originalImageSize, originalImageSize);
		
		for (int r = 0; r < image.height(); r++)
		{
			for (int c = 0; c < image.width(); c++)
			{
				double v = Math.abs(d[r][c]);
				// Taking the absolute value keeps results in 0..255; the largest amplitude maps to
				// 255.
				int iv = (int)Math.floor(255.0 * v / max);
				image.setPixel(r, c, iv);
			}
		}	
		
		return image;
	}
	
	/**
	 * Get a grey scale BufferedImage holding the pixel values.
	 * 
	 * @return the buffered image.
	 */
	public BufferedImage asBufferedImage()
	{
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster wr = bi.getRaster();
		// TYPE_BYTE_GRAY stores one byte per pixel in row-major order, which matches the layout of
		// pixels (width * height bytes).
		wr.setDataElements(0, 0, width, height, pixels);
		return bi;
	}
	
	/**
	 * Extracts a square sub-region of this grey scale image.  Pixels that
	 * fall outside this image are left at zero.
	 * 
	 * @param centreRow the row that is the centre of the region to extract
	 * @param centreColumn the column at the centre of the region to extract
	 * @param size the size of the square region to extract.
	 * @return the extracted region
	 */
	public GreyScaleImage extract(int centreRow, int centreColumn, int size)
	{
		GreyScaleImage result = new GreyScaleImage(size, size);
		
		// For an even size the centre falls at index size/2. For example, size 128 around row 936
		// covers rows 872 to 999.
		int rTop = centreRow - size / 2;
		int cLeft = centreColumn - size / 2;
		
		for (int r = 0; r < size; r++)
		{
			int r2 = rTop + r;
			// Rows and columns outside this image are skipped, so those result pixels stay zero.
			if (r2 < 0 || r2 >= height)
			{
				continue;
			}
			
			for (int c = 0; c < size; c++)
			{
				int c2 = cLeft + c;
				if (c2 < 0 || c2 >= width)
				{
					continue;
				}
				
				result.setPixel(r, c, getPixel(r2, c2));
			}
		}
		
		return result;
	}
	
	/**
	 * Paste another image into this one at the given location.   This image
	 * is altered in place.
	 * 
	 * @param topRow the row to which the top edge of the pasted image is aligned
	 * @param leftColumn the column to which the left edge of the pasted image is aligned
	 * @param image the image to paste.
	 */
	public void paste(int topRow, int leftColumn, GreyScaleImage image)
	{
		// The pasted image is clipped to this image, so it may hang over any edge.
		for (int r = 0; r < image.height(); r++)
		{
			int r2 = topRow + r;
			if (r2 < 0 || r2 >= height)
			{
				continue;
			}
			
			for (int c = 0; c < image.width(); c++)
			{
				int c2 = leftColumn + c;
				if (c2 >= 0 && c2 < width)
				{
					setPixel(r2, c2, image.getPixel(r, c));
				}
			}
		}
	}
	
	/**
	 * Save the image as an ImageIO PNG image.
	 * 
	 * @param fileName the output file name.
	 * @return true if okay.
	 */
	public boolean writeToFile(String fileName)
	{
		// try-with-resources closes the stream. Any exception, including one from ImageIO, returns
		// false.
		try (FileOutputStream fos = new FileOutputStream(fileName))
		{
			ImageIO.write(asBufferedImage(), "png", fos);
			return true;
		}
		catch (Exception ex)
		{
			System.out.println("GreyScaleImage: failed to write to " + fileName);
		}
		
		return false;
	}
	
	public static void main(String [] args)
	{
		BufferedImage bi = null;
		try (FileInputStream fis = new FileInputStream("C:\\Users\\analyst\\Documents\\Data\\Test18\\Test18_optical_canvas_canvas.png"))
		{
			bi = ImageIO.read(fis);
		}
		catch (Exception ex)
		{
			System.out.println("GreyScaleImage: failed to read input");
		}

		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Font font = new Font("SansSerif", Font.PLAIN, 36);
        g.setFont(font);
        g.setColor(Color.WHITE);
		// The text lines are at x 1600 with baselines 50 pixels apart.
		g.drawString("Noise: SNR 100", 1600.0F, 56.0F);
		g.drawString("Sampling: 0.5m", 1600.0F, 106.0F);
		g.drawString("Inverse filter: 0.3", 1600.0F, 156.0F);
		g.dispose();
		
		try (FileOutputStream fos = new FileOutputStream("text.png"))
		{
			ImageIO.write(bi, "png", fos);
		}
		catch (Exception ex)
		{
			System.out.println("GreyScaleImage: failed to write to text.png");
		}
	}
	
	public static void main4(String [] args)
	{
		GreyScaleImage canvas = new GreyScaleImage(1080, 1920);
		
		String directory = "U:\\Data\\Test7\\";
		String inputFileName = directory + "Test7_ssb.tif";
		
		ComplexImage inputImage = ComplexImage.read(inputFileName);
		
		GreyScaleImage image = GreyScaleImage.of(inputImage);
		
		canvas.paste(28, 28, image);
		
		canvas.writeToFile("canvas.png");
	}
	
	public static void main3(String [] args)
	{
		String directory = "U:\\Data\\Test7\\";
		String inputFileName = directory + "Test7_ssb.tif";
		
		ComplexImage inputImage = ComplexImage.read(inputFileName);
		
		GreyScaleImage image = GreyScaleImage.of(inputImage);
		
		GreyScaleImage plane = image.extract(936, 523, 128);
		GreyScaleImage edge = image.extract(657, 403, 128);
		
		edge.writeToFile("edge.png");
		plane.writeToFile("plane.png");
	}
	
	public static void main2(String [] args)
	{
		String directory = "U:\\Data\\Test7\\";
		String inputFileName = directory + "Test7_ssb.tif";
		
		ComplexImage inputImage = ComplexImage.read(inputFileName);
		
		final int originalImageSize = inputImage.size();
		
		final double min = inputImage.min();
		final double max = inputImage.max();
		
		GreyScaleImage image = new GreyScaleImage(originalImageSize, originalImageSize);
		
		for (int r = 0; r < image.height(); r++)
		{
			for (int c = 0; c < image.width(); c++)
			{
				double v = inputImage.real(r,  c);
				// A min-max stretch: min maps to 0 and max maps to 255.
				int iv = (int)Math.floor(255.0 * (v - min) / (max - min));
				image.setPixel(r, c, iv);
			}
		}
		
		image.writeToFile("out.png");
	}
	
	public static void main1(String [] args)
	{
		GreyScaleImage image = new GreyScaleImage(57, 43);
		
		// The values count up from -300 and pass through the 8-bit mask, giving a repeating ramp
		// over 57 * 43 = 2451 pixels.
		int v = -300;
		for (int r = 0; r < image.height(); r++)
		{
			for (int c = 0; c < image.width(); c++)
			{
				image.setPixel(r, c, v++);
			}
		}
		
		image.writeToFile("out.png");
	}
}
