/*
 * Builds a 5×5 mosaic of 4000×4000 tiles, each stored as three interleaved bytes per pixel, into
 * one 20000×20000 virtual image, and cuts rectangular single-band windows from it. The constructor
 * builds every tile's path from the row and column number tables and opens it, which checks fixed
 * header bytes and loads all pixels into memory. The private get maps a mosaic position to a tile
 * and a local position. getImage and getIntImage fill arrays through it, and positions outside the
 * mosaic give 0. The main methods write such windows to files.
 */
package jhg.tiff;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Paths;

public class LeBourgetData {
	/**
	 * Pairs one tile's file path with its pixel bytes; a tile whose header check fails keeps no
	 * pixel array.
	 */
	private static class LeBourgetImage {
		private String filePath;
		public String filePath() { return filePath; }
		private byte[] pixels = null;
		
		private LeBourgetImage(String filePath) {
			this.filePath = filePath;
		}
		
		/**
		 * File names put the column number first: row 0, column 3 gives "6075_1395.tif" in the
		 * folder held by path.
		 */
		public static LeBourgetImage get(int row, int column) {
			if (row < 0 || row >= rowNumbers.length ||
					column < 0 || column >= columnNumbers.length)
				throw new IllegalArgumentException();
			
			String fileName	= String.format("%d_%d.tif", columnNumbers[column], rowNumbers[row]);
			String filePath	= Paths.get(path, fileName).toString();
			
			return new LeBourgetImage(filePath);
		}
		
		/**
		 * Reads a 512-byte header, requires three byte patterns at offsets 82, 106 and 118, then
		 * loads the whole pixel block from the offset stored in the header.
		 */
		public boolean open() {
			try {
				final byte[] tag111 = new byte[] {0x11, 0x01, 0x04, 0, 0x01, 0,0,0};
				final byte[] tag116 = new byte[] {0x16, 0x01, 0x03, 0, 0x01, 0,0,0, (byte)0xA0, 0x0F, 0,0};
				final byte[] tag117 = new byte[] {0x17, 0x01, 0x04, 0, 0x01, 0,0,0, 0, 0x6C, (byte)0xDC, 0x02};
				final byte[] header = new byte[512];

				try (FileInputStream fis = new FileInputStream(filePath)) {
					if (fis.read(header, 0, header.length) != header.length)
						throw new IOException("TiffReader.open Failed to read file header");

					for (int i = 0; i < tag111.length; i++) {
						if (header[82 + i] != tag111[i])
							throw new IOException("TiffReader.open Bad strip offsets tag");
					}
					for (int i = 0; i < tag116.length; i++) {
						if (header[106 + i] != tag116[i])
							throw new IOException("TiffReader.open Bad rows per strip tag");
					}
					for (int i = 0; i < tag117.length; i++) {
						if (header[118 + i] != tag117[i])
							throw new IOException("TiffReader.open Bad strip byte count tag");
					}

					// The int at byte 90 sits 8 bytes into the entry checked at 82 and is read
					// little-endian.
					ByteBuffer bb = ByteBuffer.wrap(header);
					bb.order(ByteOrder.LITTLE_ENDIAN);
					int offset = bb.getInt(90);

					if (offset <= 0)
						throw new IOException("TiffReader.open Bad strip offset");

					// Moving the channel also moves this stream's read position, so the next read
					// starts at the pixel offset.
					fis.getChannel().position(offset);
					// 4000 × 4000 × 3 = 48,000,000 bytes per tile, about 1.2 GB for all 25 tiles.
					pixels = new byte[imageWidth * imageHeight * 3];
					if (fis.read(pixels, 0, pixels.length) != pixels.length)
						throw new IOException("TiffReader.open failed to read pixels");
				}
				return true;
			} catch (Exception e) {
				System.out.println("LeBourgetImage.open " + e);
				return false;
			}
		}

		/**
		 * Plane 0..2 selects the interleaved sample: plane 1 at row 1, column 2 is index 3 × (4000
		 * + 2) + 1 = 12007. The mask turns the signed byte into 0..255.
		 */
		public int get(int plane, int row, int column) {
			if (pixels == null)
				return 0;
			int i = 3 * (row * imageWidth + column) + plane;
			byte b = pixels[i];
			return b & 0xFF;
		}
	}
	
	private static final String path = "P:\\IA-Bourget";
	/**
	 * Row index 0 is the highest row number, so rows run downward through the numbers while
	 * columns run upward.
	 */
	private static final int[] rowNumbers = new int[] { 1395, 1390, 1385,1380, 1375 };
	private static final int[] columnNumbers = new int[] { 6060, 6065, 6070,6075, 6080 };
	private static final int rows = rowNumbers.length;
	private static final int columns = columnNumbers.length;
	private static final int imageWidth = 4000;
	private static final int imageHeight = 4000;
	
	// image[row][column]
	private LeBourgetImage[][] image = new LeBourgetImage[rows][columns];

	public LeBourgetData() {
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				image[r][c] = LeBourgetImage.get(r, c);
				if (!image[r][c].open())
					System.out.println(image[r][c].filePath());
			}
		}
	}

	/**
	 * Negative positions are rejected before dividing, because -1 / 4000 is 0 in Java and would
	 * wrongly land in tile 0. Row 4500, column 8100 maps to tile (1, 2) at local (500, 100).
	 */
	private int get(int plane, int row, int column) {
		if (row < 0 || column < 0)
			return 0;
		
		int imageRow = row / imageHeight;
		int imageColumn = column / imageWidth;
		if (imageRow >= rows || imageColumn >= columns)
			return 0;

		return image[imageRow][imageColumn].get(plane, row % imageHeight, column % imageWidth);
	}

	/**
	 * A plane outside 0..2 returns the all-zero array of the requested size. Window cells that
	 * fall outside the mosaic stay 0.
	 */
	public double[][] getImage(int plane, int left, int top, int width, int height) {
		double[][] result = new double[height][width];
		if (plane < 0 || plane >= 3)
			return result;
		
		for (int r = 0; r < height; r++) {
			for (int c = 0; c < width; c++) {
				result[r][c] = (double)get(plane, top + r, left + c);
			}
		}
		return result;	
	}


	/**
	 * Same walk as getImage but keeps int samples and wraps them in an IntImage with 8.
	 */
	public IntImage getIntImage(int plane, int left, int top, int width, int height) {
		int[][] result = new int[height][width];
		if (plane < 0 || plane >= 3)
			return new IntImage(result, 8);
		
		for (int r = 0; r < height; r++) {
			for (int c = 0; c < width; c++) {
				result[r][c] = get(plane, top + r, left + c);
			}
		}
		return new IntImage(result, 8);	
	}

	/**
	 * The window 7952..12047 in both directions crosses three tiles along each axis.
	 */
	public static void main1(String[] args) {
		System.out.println("Start");
		LeBourgetData data = new LeBourgetData();
		
		double[][] image;
		image = data.getImage(0, 7952, 7952, 4096, 4096);
		TiffWriter.write(image, 0, 255, "red.tif");
		
		image = data.getImage(1, 7952, 7952, 4096, 4096);
		TiffWriter.write(image, 0, 255, "green.tif");
		
		image = data.getImage(2, 7952, 7952, 4096, 4096);
		TiffWriter.write(image, 0, 255, "blue.tif");
		
		System.out.println("Done");
	}

	public static void main2(String[] args) {
		System.out.println("Start");
		LeBourgetData data = new LeBourgetData();
		
		double[][] image;
		image = data.getImage(1, 11952, 0, 4096, 4096);
		TiffWriter.write(image, 0, 255, "b6075_1395_green.tif");
		
		image = data.getImage(0, 11952, 0, 4096, 4096);
		TiffWriter.write(image, 0, 255, "b6075_1395_red.tif");
		
		image = data.getImage(2, 11952, 0, 4096, 4096);
		TiffWriter.write(image, 0, 255, "b6075_1395_blue.tif");
		
		System.out.println("Done");
	}

	public static void main3(String[] args) {
		System.out.println("Start");
		LeBourgetData data = new LeBourgetData();
		
		IntImage image;
		image = data.getIntImage(1, 11952, 0, 4096, 4096);
		image.write("b6075_1395_green.png");
		
		image = data.getIntImage(0, 11952, 0, 4096, 4096);
		image.write("b6075_1395_red.png");
		
		image = data.getIntImage(2, 11952, 0, 4096, 4096);
		image.write("b6075_1395_blue.png");
		
		System.out.println("Done");
	}

	/**
	 * Cuts 2400-pixel squares centred on each point and clamps the corner to 0..17600 so the
	 * square stays inside the mosaic. Point 0 gives corner (1908, 5164). It then joins the three
	 * single-band windows into one RGB image.
	 */
	public static void main(String[] args) {
		final int[] cx = new int[] {3108, 7456, 9176, 13554, 13374};
		final int[] cy = new int[] {6364, 17632, 11348, 2652, 4852};
		System.out.println("Start");
		LeBourgetData data = new LeBourgetData();
		
		final int size = 2400;
		for (int i = 0; i < cx.length; i++) {
			int x = Integer.max(0, cx[i] - size/2);
			int y = Integer.max(0, cy[i] - size/2);
			x = Integer.min(x, 5*imageWidth - size);
			y = Integer.min(y, 5*imageHeight - size);
			System.out.printf("%d\t%d\t%d%n",  i, x, y);

			IntImage red = data.getIntImage(0, x, y, size, size);
			IntImage green = data.getIntImage(1, x, y, size, size);
			IntImage blue = data.getIntImage(2, x, y, size, size);
                        IntImage rgb = new IntImage(red.band(0), green.band(0), blue.band(0), 8);
			rgb.write(String.format("rgb%d.png", i));
		}
		
		System.out.println("Done");
	}

}
