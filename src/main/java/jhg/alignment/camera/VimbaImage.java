/*
 * Wraps a grey image with one byte per pixel, built from a captured frame or from an existing
 * BufferedImage, and can save it as PNG or report its average brightness.
 */
package jhg.alignment.camera;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import norvito.VmbFrame_t;

public class VimbaImage {
	int width, height;
	BufferedImage bim;
	
	public VimbaImage(VmbFrame_t frame) {
		width = frame.width;
		height = frame.height;
		
		// The frame buffer is read as one unsigned byte per pixel, row by row, so it must hold at
		// least width × height bytes for setDataElements.
		bim = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster rast = bim.getRaster();
		byte[] bb = frame.buffer.getByteArray(0, frame.bufferSize);
		rast.setDataElements(0, 0, width, height, bb);
	}
	
	public VimbaImage(BufferedImage b) {
		width = b.getWidth();
		height = b.getHeight();
		bim = b;
	}
	
	@Override
	public String toString() {
		return String.format("VimbaImage W%d, H%d", width, height);
	}

	/**
	 * The image is always written in PNG format, whatever extension the filename has.
	 */
	public void saveAs(String filename) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(filename)) {
			ImageIO.write(bim, "png", fos);
		} catch (Exception e) {
			throw e;
		}
    }
	
    /**
     * Reads every pixel into a byte array of width × height and averages them as unsigned values.
     */
    public double averagePixelValue() {
        byte[] bb = new byte[width * height];
        bim.getData().getDataElements(0, 0, width, height, bb);
        long total = 0;
        
		for (byte b : bb) {
			// Masking with 0xFF makes a stored -1 count as 255, so values range from 0 to 255.
			total += b & 0xFF;
		}
		        
        // An image with no pixels gives 0 / 0.0, which is NaN.
        return total / (double) (width * height);
	}
	
	public Image getBim() {
		return bim;
	}
	
	
}
