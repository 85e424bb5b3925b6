package jhg.simulation;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

import jhg.TestRun;

/**
 * The USGS data set the simulations read: 2 x 2 tiles of 256² pixels at 0.5 m, tile AA (column A, row A) covering
 * longitude 0..1 and latitude 0..1. Planes B, G and R hold 51, 102 and 204 everywhere; N holds 0, 100, 200 and 255 in
 * tiles AA, AB, BA and BB. Plus Zemax PSF listings: a 16² Gaussian (sigma 1.5 µm) at 1 µm spacing.
 */
public final class UsgsTestData
{
	private UsgsTestData() {}

	public static void write() throws Exception
	{
		// N's mean 138.75 is the four tile values averaged: (0 + 100 + 200 + 255)/4 = 555/4.
		TestRun.write("C:\\USGS\\USGS.xml", "<imageDataSets><dataSet name=\"OriTest\">"
			+ "<image colourSpace=\"BGRN\" pixelWidth=\"256\" pixelLength=\"256\" sampleSize=\"0.5\"/>"
			+ "<csv file=\"tiles.csv\"/><png folder=\"png\" prefix=\"T_\"/><mean B=\"51\" G=\"102\" R=\"204\" N=\"138.75\"/>"
			+ "</dataSet></imageDataSets>\n");
		StringBuilder csv = new StringBuilder("label,id,nwLon,nwLat,neLon,neLat,swLon,swLat,seLon,seLat\n");
		for (int c = 0; c < 2; c++)
			for (int r = 0; r < 2; r++)
			{
				String id = "" + (char)('A' + c) + (char)('A' + r);
				// Tile c, r spans longitude c..c+1 and latitude r..r+1, with corners in nw, ne,
				// sw, se order. For example, AB (c 0, r 1) gives 0,2,1,2,0,1,1,1.
				csv.append(String.format("%s,t%s,%d,%d,%d,%d,%d,%d,%d,%d\n", id, id, c, r + 1, c + 1, r + 1, c, r, c + 1, r));
				tile(id + "B", 51);
				tile(id + "G", 102);
				tile(id + "R", 204);
				// 2c + r indexes the N values in the order AA, AB, BA, BB.
				tile(id + "N", new int[] {0, 100, 200, 255}[2*c + r]);
			}
		TestRun.write("tiles.csv", csv.toString());
	}

	/** A tile plane of one value; the folder "png" with its backslash makes one flat name. */
	public static void tile(String name, int value) throws Exception
	{
		BufferedImage bi = new BufferedImage(256, 256, BufferedImage.TYPE_BYTE_GRAY);
		Arrays.fill(((DataBufferByte)bi.getRaster().getDataBuffer()).getData(), (byte)value);
		ImageIO.write(bi, "png", new File("png\\T_" + name + ".png"));
	}

	public static void psf(String name, Charset charset) throws Exception
	{
		// A bare file name has no parent, and createDirectories needs one.
		if (Paths.get(name).getParent() != null) Files.createDirectories(Paths.get(name).getParent());
		try (PrintWriter w = new PrintWriter(name, charset))
		{
			w.print("Listing of FFT PSF Data\r\n\r\nFile : test.zmx\r\nTitle: test lens\r\n\r\n\r\n\r\n\r\n"
				+ "0.4500 to 0.5200 \u00b5m at 0.0000 (deg).\r\nData spacing is 1.000 \u00b5m\r\n\r\n\r\n\r\n"
				+ "Pupil grid size: 32 by 32\r\nImage grid size: 16 by 16\r\n\r\n\r\n\r\n");
			for (int r = 0; r < 16; r++)
			{
				String[] v = new String[16];
				for (int c = 0; c < 16; c++)
					v[c] = String.format(java.util.Locale.ROOT, "%.6E", Math.exp(-((r - 8)*(r - 8) + (c - 8)*(c - 8))/4.5));
				w.print(String.join("\t", v) + "\r\n");
			}
		}
	}
}
