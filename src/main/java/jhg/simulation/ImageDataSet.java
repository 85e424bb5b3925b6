package jhg.simulation;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import jhg.xml.SimpleElement;
import jhg.xml.SimpleElementException;

public class ImageDataSet {
	public static void main(String[] args) {
		List<ImageDataSet> sets = loadSets();
		for (ImageDataSet ids : sets) {
			System.out.println(ids.name());
		}
	}
	
	private final String name;
	public final String name() {
		return name;
	}
	
	private final String colourSpace;
	public final String colourSpace() {
		return colourSpace;
	}
	
	private final int width;
	public final int width() {
		return width;
	}
	
	private final int length;
	public final int length() {
		return length;
	}
	
	private final double pixelSize;
	public final double pixelSize() {
		return pixelSize;
	}
	
	private final String csvFileName;
	public final String csvFileName() {
		return csvFileName;
	}
	
	private final String pngFolder;
	public final String pngFolder() {
		return pngFolder;
	}
	
	private final String imagePrefix;
	public final String imagePrefix() {
		return imagePrefix;
	}
	
	private final List<UsgsImageInfo> imageInfoList;
	public final List<UsgsImageInfo> imageInfoList() {
		// Callers get a read-only view; changes made through loadSets still show through it.
		return Collections.unmodifiableList(imageInfoList);
	}
	
	private ImageDataSet(String name, String colourSpace, int width, int length, double pixelSize, String csvFileName, String pngFolder, String imagePrefix, List<UsgsImageInfo> imageInfoList) {
		this.name = name;
		this.colourSpace = colourSpace;
		this.width = width;
		this.length = length;
		this.pixelSize = pixelSize;
		this.csvFileName = csvFileName;
		this.pngFolder = pngFolder;
		this.imagePrefix = imagePrefix;
		this.imageInfoList = imageInfoList;
	}
	
	// Returns null if latitude, longitude not in data set.
	public Point point(double latitude, double longitude) {
		for (UsgsImageInfo info : imageInfoList) {
			Point p = info.point(latitude, longitude, width, length);
			// Tiles may overlap, and list order from the CSV decides which tile wins.
			if (p != null) return p;  // Get the point from the first image file encountered.
		}
		return null;
	}
	
	// Returns false if latitude, longitude not in data set.
	public boolean contains(double latitude, double longitude) {
		for (UsgsImageInfo info : imageInfoList) {
			if (info.contains(latitude, longitude)) return true;
		}
		
		return false;
	}
	
	// An image file may be missing; null will be returned.
	public BufferedImage image(String imageId, String band) {
		// pngFolder always ends in a backslash (see loadSets), so this is a Windows-style path.
		String imageFileName = pngFolder + imagePrefix + imageId + band + ".png";
		try {
			BufferedImage image = ImageIO.read(new File(imageFileName));
			return image;
		} catch (IOException e) {
			System.out.println("ImageIO.read: " + imageId + " " + e);
			return null;
		}
	}
	
	public double[][] loadImageTest(int x, int y, int size, int channelIndex) {
		final double freq = 1.0/128.0;
		
		double[][] fullImage = new double[size][size];
		
		for (int iy = 0; iy < size; iy++) {
			for (int ix = 0; ix < size; ix++) {
				// Test pattern: the centre half square is left at 0 except its lower quarter, set
				// to 0.5; elsewhere a product of sines with period 2*pi*128 pixels, scaled to
				// [0..1].
				if (ix >= size/4 && ix < 3*size/4 && iy >= size/4 && iy < 3*size/4) {
					if (ix < size/2 && iy < size/2) {
						fullImage[ix][iy] = 0.5;
					}
				} else {
					double u = freq * (x + ix);
					double v = freq * (y + iy);
					fullImage[ix][iy] = 0.5 * (1.0 + Math.sin(u) * Math.sin(v));
				}
			}
		}
		
		return fullImage;
	}
	
	// Loads a size x size region with lower left corner (x,y) from the tiles
	// of this data set. The region can span multiple tiles in the x and / or
	// y direction. Tiles are named by a column letter and a row letter,
	// starting with 'A'.
	// channelIndex: 0 is blue, 1 is green, 2 is red, 3 is near-infrared.
	// Pixels whose tile image is missing get an intensity of 0.5.
	// Intensities are scaled to [0..1].
	public double[][] loadImage(int x, int y, int size, int channelIndex) {
		int imageWidth = width();
		int imageLength = length();
		
		// The image spans [cMin..cMax) x [rMin..rMax).
		int cMin = x;
		// x and y must be non-negative; integer division would otherwise round toward zero and
		// choose the wrong tile.
		int cMax = x + size;
		int rMin = y;
		int rMax = y + size;
		
		// The original image is made of tiles with the lower left tile [0,0] and 
		// each tile of size
		//     imageWidth x imageLength
		// The image of interest spans
		//     [cTileMin..cTileMax) x [rTileMin..rTileMax) tiles
		// The lowest column index of the tiles containing interested pixels.
		int cTileMin = cMin/imageWidth;
		
		// The lowest row index of the tiles containing interested pixels.
		int rTileMin = rMin/imageLength;
		
		// The column index beyond the tiles containing interested pixels.
		int cTileMax = (cMax + imageWidth - 1)/imageWidth;
		
		// The row index beyond the tiles containing interested pixels.
		int rTileMax = (rMax + imageLength - 1)/imageLength;
		
		// Indexed as [column][row], matching the writes below. It is only correct because the
		// region is square; otherwise the dimensions would be swapped.
		double[][] fullImage = new double[rMax - rMin][cMax - cMin];

		String[] channelLetter = { "B", "G", "R", "N" };

		// Get each tile containing pixels of interest starting from the lower
		// left tile.
		for (int tr = rTileMin; tr < rTileMax; tr++) {
			// [rStart..rEnd) is the r range available for this row of tiles.
			// Pixels in the image of interest are stored at [c-cMin][r-rMin].
			int rStart = Math.max(rMin, tr*imageLength);  // Image lower edge
			int rEnd = Math.min(rMax, (tr+1)*imageLength);  // Image upper edge + 1.
			for (int tc = cTileMin; tc < cTileMax; tc++) {
				// The same arithmetic for c.
				int cStart = Math.max(cMin, tc*imageWidth);
				int cEnd = Math.min(cMax, (tc+1)*imageWidth);
				
				StringBuilder sb = new StringBuilder(2);
				// One letter per index, so only indexes 0..25 give letter ids.
				sb.append((char)('A' + tc));
				sb.append((char)('A' + tr));
				String id = sb.toString();
				BufferedImage image = image(id, channelLetter[channelIndex]);
				if (image == null) {
					for (int r = rStart; r < rEnd; r++) {
						int rg = r - rMin;
						for (int c = cStart; c < cEnd; c++) {
							int cg = c - cMin;
							fullImage[cg][rg] = 0.5;
						}
					}
				} else {
					// Only tile (0,0) of the raster is read, on the assumption that a PNG decodes
					// as a single tile; band 0 is used, whatever channels the file has.
					WritableRaster wr = image.getWritableTile(0,0);
					for (int r = rStart; r < rEnd; r++) {
						int rg = r - rMin;
						// Image rows run top-down while region rows run bottom-up, so rows are
						// flipped within the tile: the tile's bottom row r = tr*imageLength maps
						// to ri = imageLength - 1.
						int ri = (tr+1)*imageLength - 1 - r;  // Pixel row in image.
						for (int c = cStart; c < cEnd; c++) {
							int cg = c - cMin;
							int ci = c - tc*imageWidth;  // Pixel column in image.
							double v = wr.getSample(ci,ri,0);
							// Dividing by 255 assumes 8-bit samples.
							fullImage[cg][rg] = v/255.0;
						}
					}
				}
			}
		}
		
		return fullImage;
	}
	
	/**
	 * Fixed Windows location; loadSets reads no other configuration.
	 */
	private static final String usgsFileName = "C:\\USGS\\USGS.xml";
	
	// The format for the data set file:
	// <imageDataSets>
	//   <dataSet name=...>
	//     <image colourSpace=... pixelWidth=... pixelLength=... sampleSize=.../>
	//     <csv file=position info file name/>
	//     <png folder=path to image .png files prefix=image file name prefix/>
	//   </dataSet>
	// </imageDataSets>
	public static List<ImageDataSet> loadSets() {
		List<ImageDataSet> dataSets = new ArrayList<>();
		
		try {
			SimpleElement root = SimpleElement.load(usgsFileName);
			if (!root.name().equals("imageDataSets")) {
				System.out.println("Root entry is not \"imageDataSet\"");
				// Every load failure ends the process with exit status 0 instead of throwing, so
				// callers never see an error.
				System.exit(0);
			}
			
			for (int j = 0; j < root.childCount(); j++) {
				SimpleElement se = root.child(j);
				if (se.name().equals("dataSet")) {
					String name = se.attributeValue("name");
					
					String colourSpace = null;
					int width = 0;
					int length = 0;
					double sampleSize = 0;
					String csvFileName = null;
					String pngFolder = null;
					String imagePrefix = null;
					
					for (int i = 0; i < se.childCount(); i++) {
						SimpleElement child = se.child(i);
						switch (child.name()) {
						case "image":
							colourSpace = child.attributeValue("colourSpace");
							width = Integer.parseInt(child.attributeValue("pixelWidth"));
							length = Integer.parseInt(child.attributeValue("pixelLength"));
							sampleSize = Double.parseDouble(child.attributeValue("sampleSize"));
							break;
						case "csv":
							csvFileName = child.attributeValue("file");
							break;
						case "png":
							pngFolder = child.attributeValue("folder");
							// Guarantees the separator that image() depends on when it joins
							// folder and prefix.
							if (!pngFolder.endsWith("\\")) pngFolder += "\\";
							imagePrefix = child.attributeValue("prefix");
							break;
						}
					}
					
					// If a dataSet lists several image, csv or png children, the last one wins;
					// any required value still missing stops the program.
					if (name == null || colourSpace == null || width <= 0 || length <= 0 || sampleSize <= 0 || csvFileName == null || pngFolder == null || imagePrefix == null) {
						System.out.println("Bad or missing entry in description of image data set.");
						System.exit(0);
					}
					
					List<UsgsImageInfo> imageInfoList = new ArrayList<>();
					Path p = FileSystems.getDefault().getPath(csvFileName);
					try (BufferedReader br = Files.newBufferedReader(p,Charset.forName("ISO-8859-1"))) {
						// The first CSV line is a header and is discarded; each later line becomes
						// one UsgsImageInfo.
						String line = br.readLine();  // Header line.
						while ((line = br.readLine()) != null) {
							UsgsImageInfo imageInfo = new UsgsImageInfo(line);
							imageInfoList.add(imageInfo);
						}
					} catch (IOException e) {
						System.out.println("failed to load USGS image information.");
						System.exit(0);
					}
					
					ImageDataSet ids = new ImageDataSet(name, colourSpace, width, length, sampleSize, csvFileName, pngFolder, imagePrefix,imageInfoList);  
					dataSets.add(ids);
				}
			}
		} catch (SimpleElementException e) {
			System.out.println("Failed to load image data set descriptions.");
			System.out.println(e);
			System.exit(0);
		}
		
		return dataSets;
	}
}
