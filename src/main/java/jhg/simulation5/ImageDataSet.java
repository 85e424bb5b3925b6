/*
 * Describes one image data set and builds square sample areas from its grid of PNG tiles. The
 * static loadSets reads an XML description and creates one instance per dataSet element from its
 * image, csv, png and mean children. It fills each instance's image list from a CSV file, and any
 * malformed entry or failed load prints a message and ends the process. point and contains search
 * that list in order. loadImage maps a requested area onto the tiles it overlaps, reads one
 * channel per tile through image and scales samples into 0 to 1, and loadTile calls it once per
 * requested colour plane.
 */
package jhg.simulation5;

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
import java.util.EnumSet;
import java.util.List;

import javax.imageio.ImageIO;

import jhg.xml.SimpleElement;
import jhg.xml.SimpleElementException;
import lombok.SneakyThrows;

//*****************************************************************************
//**
//**   ImageDataSet
//**
//*****************************************************************************

public class ImageDataSet {
	
	private final String name;
	private final String colourSpace;
	private final int width;
	private final int length;
	private final double pixelSize;
	private final String csvFileName;
	private final String pngFolder;
	private final String imagePrefix;
	private final double meanBlue;
	private final double meanGreen;
	private final double meanRed;
	private final double meanNir;
	
	private final List<UsgsImageInfo> imageInfoList;
	/**
	 * Fixed location of the XML description read by loadSets; every data set comes from this one
	 * file.
	 */
	private static final String usgsFileName = "C:\\USGS\\USGS.xml";
	
	public final String name() { return name; }
	public final String colourSpace() { return colourSpace; }
	public final int width() { return width; }
	public final int length() { return length; }
	public final double pixelSize() { return pixelSize; }
	public final String csvFileName() { return csvFileName; }
	public final String pngFolder() { return pngFolder; }
	public final String imagePrefix() { return imagePrefix; }
	public double meanBlue() { return meanBlue; }
	public double meanGreen() { return meanGreen; }
	public double meanRed() { return meanRed; }
	public double meanNir() { return meanNir; }
	/**
	 * Means are divided by 255 in loadSets, so they share the 0 to 1 scale of loadImage samples;
	 * an enum value outside B, G, R and N throws.
	 */
	public double mean(ColourPlane plane) {
		switch (plane) {
			case B: return meanBlue;
			case G: return meanGreen;
			case R: return meanRed;
			case N: return meanNir;
			default: throw new IllegalArgumentException();
		}
	}
	/**
	 * Returns a read-only view, so callers cannot add or remove entries.
	 */
	public final List<UsgsImageInfo> imageInfoList(){ return Collections.unmodifiableList(imageInfoList); }
	
	// constructor
	
	private ImageDataSet(String name,
			String colourSpace,
			int width, int length,
			double pixelSize,
			String csvFileName,
			String pngFolder,
			String imagePrefix,
			List<UsgsImageInfo> imageInfoList,
			double meanBlue,
			double meanGreen,
			double meanRed,
			double meanNir
			) {
		
		this.name = name;
		this.colourSpace = colourSpace;
		this.width = width;
		this.length = length;
		this.pixelSize = pixelSize;
		this.csvFileName = csvFileName;
		this.pngFolder = pngFolder;
		this.imagePrefix = imagePrefix;
		this.imageInfoList = imageInfoList;
		this.meanBlue = meanBlue;
		this.meanGreen = meanGreen;
		this.meanRed = meanRed;
		this.meanNir = meanNir;
		
	}
	
	// finds the position on a tile for this data set of a given geo-position
	
	public Point point(double latitude, double longitude) {
		// Asks each image record in list order for a position within a tile of this set's width
		// and length; the first non-null answer wins, and null means no record covers the point.
		for (UsgsImageInfo info : imageInfoList) {
			Point p = info.point(latitude, longitude, width, length);
			if (p != null) return p;
		}
		return null;
	}
	
	// determines if a given geo-position is within an image of a data set

	public boolean contains(double latitude, double longitude) {
		for (UsgsImageInfo info : imageInfoList) if (info.contains(latitude, longitude)) return true;
		return false;
	}
	
	// loads an image
	
	public BufferedImage image(String imageId, String band) {
		// The file name is folder, prefix, two-letter tile id and band letter joined, so prefix P,
		// id BA and band G give PBAG.png; a read failure yields null, which loadImage treats as a
		// missing tile.
		String imageFileName = pngFolder + imagePrefix + imageId + band + ".png";
		try { return ImageIO.read(new File(imageFileName)); }
		catch (IOException x) { return null; }
	}

	// loads a small image for testing
	
	public double[][] loadImageTest(int x, int y, int size, int channelIndex) {
		
		// With k of 1/128 the sine product varies slowly between 0 and 1 and depends on absolute
		// position x+ix and y+iy, so adjacent test areas join up.
		double k = 1.0 / 128.0;
		
		double[][] fullImage = new double[size][size];
		
		for (int iy = 0; iy < size; iy++) {
			for (int ix = 0; ix < size; ix++) {
				// The outer quarter on each side gets the smooth pattern, for size 8 any index
				// below 2 or at least 6; inside the centre only the quadrant with both indexes
				// below size/2 is set to 0.5, and the rest stays 0.
				if (ix < size / 4 || ix >= 3 * size / 4 || iy < size / 4 || iy >= 3 * size / 4) {
					double u = k * (x + ix);
					double v = k * (y + iy);
					fullImage[ix][iy] = 0.5 * (1 + Math.sin(u) * Math.sin(v));
				} else if (ix < size / 2 && iy < size / 2) {
					fullImage[ix][iy] = 0.5;
				}
			}
		}
		return fullImage;
		
	}
	
	// loads a tile of images
	
	public UsgsTile loadTile(int x, int y, int size, EnumSet<ColourPlane> planes) {
		boolean blueRequired = false;
		boolean greenRequired = false;
		boolean redRequired = false;
		boolean nirRequired = false;
		for (ColourPlane cp : planes) switch (cp) {
			case B: blueRequired = true; break;
			case G: greenRequired = true; break;
			case R: redRequired = true; break;
			case N: nirRequired = true; break;
		}
		
		// Channel indexes 0 to 3 follow the B, G, R, N order of channelLetter in loadImage; planes
		// not in the set are left null in the tile.
		double[][] blue = blueRequired ? loadImage(x, y, size, 0) : null;
		double[][] green = greenRequired ? loadImage(x, y, size, 1) : null;
		double[][] red = redRequired ? loadImage(x, y, size, 2) : null;
		double[][] nir = nirRequired ? loadImage(x, y, size, 3) : null;
		
		return new UsgsTile(blue, green, red, nir); 
	}
	
	// loads a sub-area, but without refining any information
	
	public double[][] loadImage(int x, int y, int size, int channelIndex) {
		
		// get some information
		
		int imageWidth = width();
		int imageLength = length();
		int cMin = x;
		int cMax = x + size;
		int rMin = y;
		int rMax = y + size;
		// The lower tile bound uses floor division and the upper one rounds up, so the loops visit
		// every tile the area touches: with tile width 1000, x 900 and size 300, cTileMin is 0 and
		// cTileMax is (1200 + 999) / 1000 = 2.
		int cTileMin = cMin / imageWidth;
		int rTileMin = rMin / imageLength;
		int cTileMax = (cMax + imageWidth - 1) / imageWidth;
		int rTileMax = (rMax + imageLength - 1) / imageLength;
		
		// make the full area image in memory
		
		double[][] fullImage = new double[rMax - rMin][cMax - cMin];
		
		// load and fill in each tile as it arrives
		
		String[] channelLetter = {"B", "G", "R", "N"};
		
		for (int tr = rTileMin; tr < rTileMax; tr++) {
			int rStart = Math.max(rMin, tr * imageLength);
			int rEnd = Math.min(rMax, (tr + 1) * imageLength);
			for (int tc = cTileMin; tc < cTileMax; tc++) {
				// Clips the area to this tile: in that example tile 0 supplies columns 900 to 999
				// and tile 1 supplies 1000 to 1199, addressed inside the tile as 0 to 199.
				int cStart = Math.max(cMin, tc * imageWidth);
				int cEnd = Math.min(cMax, (tc + 1) * imageWidth);
				StringBuilder sb = new StringBuilder(2);
				// The tile id is the column letter then the row letter, counting from A, so column
				// 1, row 0 gives BA.
				sb.append((char) (65 + tc));
				sb.append((char) (65 + tr));
				String id = sb.toString();
				BufferedImage image = image(id, channelLetter[channelIndex]);
				if (image == null) {
					
					// file not available
					
					for (int r = rStart; r < rEnd; r++) {
						int rg = r - rMin;
						for (int c = cStart; c < cEnd; c++) {
							int cg = c - cMin;
							// An unreadable tile is filled with mid grey 0.5 instead of failing
							// the whole load.
							fullImage[cg][rg] = 0.5;
						}
					}
				} else {
					
					// get data from tile
					
					WritableRaster wr = image.getWritableTile(0, 0);
					for (int r = rStart; r < rEnd; r++) {
						int rg = r - rMin;
						// Rows are read from the bottom of the tile upward: with tile length 1000
						// and tr 1, global row 1000 reads image row 999 and row 1999 reads image
						// row 0; columns are not flipped.
						int ri = (tr + 1) * imageLength - 1 - r;
						for (int c = cStart; c < cEnd; c++) {
							int cg = c - cMin;
							int ci = c - tc * imageWidth;
							// Only band 0 of the first raster tile is read, and dividing by 255
							// puts 8-bit samples in 0 to 1; the result is indexed column first, as
							// [cg][rg].
							double v = wr.getSample(ci, ri, 0);
							fullImage[cg][rg] = v / 255.0;
						}
					}
					
				}
				
			}
		}
		
		return fullImage;
		
	}
	
	// static method to load all data sets
	
	@SneakyThrows
	public static List<ImageDataSet> loadSets() {
		
		// load all image data set descriptions, whose location is specified in code
		
		List<ImageDataSet> dataSets = new ArrayList<>();
		try {
			SimpleElement root = SimpleElement.load(usgsFileName);
			// A wrong root element ends the process with exit status 0, so callers never receive
			// an exception for it.
			if (!root.name().equals("imageDataSets")) {
				System.out.println("Root entry is not \"imageDataSet\"");
				System.exit(0);
			}
			for (int j = 0; j < root.childCount(); j++) {
				SimpleElement se = root.child(j);
				// Children with other names are skipped, and within a dataSet a repeated child
				// overwrites the values read from an earlier one.
				if (se.name().equals("dataSet")) {
					
					// create sub-objects
					
					String name = se.attributeValue("name");
					String colourSpace = null;
					int width = 0;
					int length = 0;
					double sampleSize = 0.0;
					String csvFileName = null;
					String pngFolder = null;
					String imagePrefix = null;
					double bMean = 0.0;
					double gMean = 0.0;
					double rMean = 0.0;
					double nMean = 0.0;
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
								// A trailing backslash is added when missing, so image can join
								// folder and file name by plain concatenation.
								if (!pngFolder.endsWith("\\")) pngFolder = pngFolder + "\\";
								imagePrefix = child.attributeValue("prefix");
								break;
							case "mean":
								bMean = Double.parseDouble(child.attributeValue("B"));
								gMean = Double.parseDouble(child.attributeValue("G"));
								rMean = Double.parseDouble(child.attributeValue("R"));
								nMean = Double.parseDouble(child.attributeValue("N"));
								bMean /= 255;
								gMean /= 255;
								rMean /= 255;
								nMean /= 255;
								break;
						}
					}
					// Means are not checked, so a missing mean element leaves all four at 0.0; any
					// other null or non-positive entry ends the process.
					if (name == null ||
							colourSpace == null ||
							width <= 0 ||
							length <= 0 ||
							sampleSize <= 0 ||
							csvFileName == null ||
							pngFolder == null ||
							imagePrefix == null) {
						System.out.println("Bad or missing entry in description of image data set.");
						System.exit(0);
					}
					
					// load the images' information, skipping the header line
					
					List<UsgsImageInfo> imageInfoList = new ArrayList<>();
					Path p = FileSystems.getDefault().getPath(csvFileName);
					try (BufferedReader br = Files.newBufferedReader(p, Charset.forName("ISO-8859-1"))) {
						// The first line is discarded as a header; each later line becomes one
						// image record in file order, which is the search order used by point and
						// contains.
						String line = br.readLine();
						while ((line = br.readLine()) != null) imageInfoList.add(new UsgsImageInfo(line));
					} catch (IOException x) {
						System.out.println("failed to load USGS image information.");
						System.exit(0);
					}
					
					// create the object to represent this data set and add it to the resulting collection
					
					ImageDataSet ids = new ImageDataSet(name, colourSpace, width, length, sampleSize, csvFileName, pngFolder, imagePrefix, imageInfoList, bMean, gMean, rMean, nMean);
					dataSets.add(ids);
				}
			}
		} catch (SimpleElementException x) {
			System.out.println("Failed to load image data set descriptions.");
			System.out.println(x);
			System.exit(0);
		}
		return dataSets;
	}
	

}
