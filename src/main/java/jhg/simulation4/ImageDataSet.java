/*
 * Describes one set of PNG image tiles and assembles pixel windows from them. loadSets reads an
 * XML description at a fixed path and, for each dataSet element, gathers image size, sample size,
 * CSV file, PNG folder and prefix and band means, checks the required ones, then reads the CSV
 * rows into UsgsImageInfo records. An instance answers position queries by asking those records in
 * list order, and loadImage stitches a square window from each tile it overlaps, one band per
 * call, with samples scaled into 0..1.
 */
package jhg.simulation4;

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
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import jhg.xml.SimpleElement;
import jhg.xml.SimpleElementException;

/**
 * 
 * ImageDataSet holds information about a set of tiled images, loaded from the image data set descriptions.
 * 
 * <br>
 * <br>Information in the image data set includes:
 * <br> colour space, image size in pixels, sample size, csv file of image information, png folder and prefix, mean band values
 * 
 */
public class ImageDataSet
	{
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
	
	/**
	 * One record per CSV data row in file order; point and contains stop at the first record that
	 * matches.
	 */
	private final List<UsgsImageInfo> imageInfoList;
	
	public final String name()
		{
		return name;
		}

	public final String colourSpace()
		{
		return colourSpace;
		}

	public final int width()
		{
		return width;
		}
	
	public final int length()
		{
		return length;
		}
	
	public final double pixelSize()
		{
		return pixelSize;
		}
	
	public final String csvFileName()
		{
		return csvFileName;
		}
	
	public final String pngFolder()
		{
		return pngFolder;
		}
	
	public final String imagePrefix()
		{
		return imagePrefix;
		}
	
	public double meanBlue()
		{
		return meanBlue;
		}
	
	public double meanGreen()
		{
		return meanGreen;
		}
	
	public double meanRed()
		{
		return meanRed;
		}
	
	public double meanNir()
		{
		return meanNir;
		}
	
	/**
	 * Means are already divided by 255 in loadSets, so they share the 0..1 scale of loadImage
	 * samples; any plane other than B, G, N or R throws IllegalArgumentException.
	 */
	public double mean(ColourPlane plane)
		{
		switch(plane)
			{
			case B:
				return meanBlue;
				
			case G:
				return meanGreen;

			case N:
				return meanNir;

			case R:
				return meanRed;
			
			default:
				throw new IllegalArgumentException();
			
			}
		}
	
	public final List<UsgsImageInfo> imageInfoList()
		{
		return Collections.unmodifiableList(imageInfoList);
		}

	private ImageDataSet
			(
			String name,
			String colourSpace,
			int width, int length,
			double pixelSize,
			String csvFileName,
			String pngFolder,
			String imagePrefix,
			List<UsgsImageInfo> imageInfoList,
			double meanBlue, double meanGreen, double meanRed, double meanNir
			)
		{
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
	
	public Point point(double latitude, double longitude)
		{
		for (UsgsImageInfo info : imageInfoList)
			{
			// Tile pixel size is passed so the record can convert the position; a null reply moves
			// on to the next record, and null is returned when none answers.
			Point p = info.point(latitude, longitude, width, length);
			if (p != null)
				{
				return p;
				}
			}
		
		return null;
		}

	public boolean contains(double latitude, double longitude)
		{
		for (UsgsImageInfo info : imageInfoList)
			{
			if (info.contains(latitude, longitude))
				{
				return true;
				}
			}
		
		return false;
		}
	
	public BufferedImage image(String imageId, String band)
		{
		// Plain concatenation, relying on loadSets ending pngFolder with a backslash; for id "BC"
		// and band "G" the name is folder + prefix + "BCG.png".
		String imageFileName = pngFolder + imagePrefix + imageId + band + ".png";
		
		try
			{
			// An IOException and a file ImageIO has no reader for both give null, which loadImage
			// fills as grey.
			return ImageIO.read  (new File(imageFileName));
			}
		catch (IOException e)
			{
			// return null
			}
		
		return null;
		}

	public double[][] loadImageTest(int x, int y, int size, int channelIndex)
		{
		// Synthetic pattern: the central square from size/4 to 3*size/4 on each axis is 0 except
		// its low-index quarter, set to 0.5; outside it a product of sines over absolute position,
		// shifted into 0..1. For size 8 the square is indices 2..5 and the 0.5 block 2..3.
		final double frequency = 0.0078125;

		double[][] fullImage = new double[size][size];

		for (int iy = 0; iy < size; iy++)
			{
			for (int ix = 0; ix < size; ix++)
				{
				if (ix >= size / 4 && ix < 3 * size / 4 && iy >= size / 4 && iy < 3 * size / 4)
					{
					if (ix < size / 2 && iy < size / 2)
						{
						fullImage[ix][iy] = 0.5;
						}
					}
				else
					{
					double u = frequency * (x + ix);
					double v = frequency * (y + iy);

					fullImage[ix][iy] = 0.5 * (1 + Math.sin(u) * Math.sin(v));
					}
				}
			}
		
		return fullImage;
		}

	public UsgsTile loadTile(int x, int y, int size, EnumSet<ColourPlane> planes)
		{
		boolean blueRequired = false;
		boolean greenRequired = false;
		boolean redRequired = false;
		boolean nirRequired = false;
		
		for (ColourPlane cp : planes)
			{
			switch (cp)
				{
				case B:
					blueRequired = true;
					break;
				
				case G:
					greenRequired = true;
					break;
				
				case R:
					redRequired = true;
					break;
				
				case N:
					nirRequired = true;
					break;
					
				default:
					break;
				}
			}
	
		// Only requested planes are read and the rest stay null in the tile; indices 0..3 pick B,
		// G, R, N through channelLetter in loadImage.
		double[][] blue = blueRequired ? loadImage(x, y, size, 0) : null;
		double[][] green = greenRequired ? loadImage(x, y, size, 1) : null;
		double[][] red = redRequired ? loadImage(x ,y, size, 2) : null;
		double[][] nir = nirRequired ? loadImage(x ,y, size, 3) : null;
		
		return new UsgsTile(blue, green, red, nir);
		}

	// x, y is the bottom left of the target area (left low in XYZ)
	
	public double[][] loadImage(int x, int y, int size, int channelIndex)
		{
		// The window covers columns x to x + size − 1 and rows y to y + size − 1 of the whole
		// mosaic, counted from the bottom-left with rows rising upward; tile (tc, tr) starts at
		// column tc * width and row tr * length.
		int imageWidth = width();
		int imageLength = length();
		
		int cMin = x;
		int cMax = x + size;
		
		int rMin = y;
		int rMax = y + size;
		
		// find the tile range
		
		int cTileMin = cMin / imageWidth;
		// Minimum tile by floor division, exclusive maximum by rounding up: with tile width 1000,
		// x = 1900 and size 200, cMax is 2100 and tiles 1 and 2 are visited.
		int rTileMin = rMin / imageLength;
		int cTileMax = (cMax + imageWidth - 1) / imageWidth;
		int rTileMax = (rMax + imageLength - 1) / imageLength;
		
		// Both sides equal size, so the loops below can store as [column][row], the [x][y] order
		// loadImageTest also uses.
		double[][] fullImage = new double[rMax - rMin][cMax - cMin];
		
		// for each tile

		String[] channelLetter = { "B", "G", "R", "N" };
		
		for (int tr = rTileMin; tr < rTileMax; tr++)
			{
			// Clip the window to this tile's row band so each output cell is written by exactly
			// one tile.
			int rStart = Math.max(rMin, tr * imageLength);
			int rEnd = Math.min(rMax, (tr + 1) * imageLength);
				
			for (int tc = cTileMin; tc < cTileMax; tc++)
				{
				int cStart = Math.max(cMin, tc * imageWidth);
				int cEnd = Math.min(cMax, (tc + 1) * imageWidth);
				
				// use XY cell reference
				
				StringBuilder sb = new StringBuilder(2);
				// Tile id is the column letter then the row letter counted from 'A': tc = 1, tr =
				// 2 gives "BC".
				sb.append((char)('A' + tc));
				sb.append((char)('A' + tr));
				
				String id = sb.toString();
				
				BufferedImage image = image(id, channelLetter[channelIndex]);
				
				if (image == null)
					{
					// no image
					
					for (int r = rStart; r < rEnd; r++)
						{
						int rg = r - rMin;
						
						for (int c = cStart; c < cEnd; c++)
							{
							int cg = c - cMin;
							
							// Missing or unreadable tile: its part of the window becomes mid-grey
							// 0.5.
							fullImage[cg][rg] = 0.5;
							}
						}
					}
				else
					{
					// copy data to the full image

					WritableRaster wr = image.getWritableTile(0, 0);
					
					for (int r = rStart; r < rEnd; r++)
						{
						int rg = r - rMin;
						
						// Image rows run top-down while r rises upward, so the row is flipped
						// within the tile: with length 1000 and tr = 0, r = 0 reads image row 999.
						int ri = (tr + 1) * imageLength - 1 - r;
						
						for (int c = cStart; c < cEnd; c++)
							{
							int cg = c - cMin;
							int ci = c - tc * imageWidth;
							
							// First band only, scaled by 1/255 so 8-bit samples land in 0..1.
							double v = wr.getSample(ci, ri, 0);
							fullImage[cg][rg] = v / 255.0;
							}
						}
					}
				}
			}
		
		return fullImage;
		}
	
	private static final String usgsFileName = "C:\\USGS\\USGS.xml";
	
	/**
	 * Each failure, whether a wrong root, a missing required entry, an unreadable CSV or an XML
	 * load error, prints a message and calls System.exit(0), so a caller gets every dataSet or
	 * nothing; children other than dataSet are skipped.
	 */
	public static List<ImageDataSet> loadSets()
		{
		List<ImageDataSet> dataSets = new ArrayList<ImageDataSet>();
		
		try
			{
			SimpleElement root = SimpleElement.load(usgsFileName);
			if (!root.name().equals("imageDataSets"))
				{
				System.out.println("Root entry is not \"imageDataSet\"");
				System.exit(0);
				}
			
			for (int j = 0; j < root.childCount(); j++)
				{
				SimpleElement se = root.child(j);
				if (se.name().equals("dataSet"))
					{
					String name = se.attributeValue("name");
					
					String colourSpace = null;
					
					int width = 0;
					int length = 0;
					
					double sampleSize = 0;
					
					String csvFileName = null;
					String pngFolder = null;
					String imagePrefix = null;
					
					double bMean = 0, gMean = 0, rMean = 0, nMean = 0;
					
					// A repeated child element overwrites values from an earlier one; unknown
					// element names are ignored.
					for (int i = 0; i < se.childCount(); i++)
						{
						SimpleElement child = se.child(i);
						
						switch (child.name())
							{
							case "image":
								colourSpace = child.attributeValue("colourSpace");
								// Non-numeric values throw NumberFormatException, which the catch
								// below does not cover.
								width = Integer.parseInt(child.attributeValue("pixelWidth"));
								length = Integer.parseInt(child.attributeValue("pixelLength"));
								sampleSize = Double.parseDouble(child.attributeValue("sampleSize"));
								break;
							
							case "csv":
								csvFileName = child.attributeValue("file");
								break;
								
							case "png":
								pngFolder = child.attributeValue("folder");
								if (!pngFolder.endsWith("\\"))
									{
									pngFolder += "\\";
									}
								
								imagePrefix = child.attributeValue("prefix");
								break;
								
							case "mean":
								bMean = Double.parseDouble(child.attributeValue("B")) / 255.0;
								gMean = Double.parseDouble(child.attributeValue("G")) / 255.0;
								rMean = Double.parseDouble(child.attributeValue("R")) / 255.0;
								nMean = Double.parseDouble(child.attributeValue("N")) / 255.0;
								break;
								
							default:
								break;
							}
						}
					
					// Means are not checked and stay 0 when no mean element is present.
					boolean error =
						name == null || colourSpace == null
						|| width <= 0 || length <= 0 || sampleSize <= 0
						|| csvFileName == null || pngFolder == null || imagePrefix == null;
					
					if (error)
						{
						System.out.println("Bad or missing entry in description of image data set.");
						System.exit(0);
						}
					
					// load the csv file, skipping the header line
					
					List<UsgsImageInfo> imageInfoList = new ArrayList<UsgsImageInfo>();
					
					Path p = FileSystems.getDefault().getPath(csvFileName);
					
					// ISO-8859-1 maps every byte to a character, so decoding cannot fail on the
					// CSV contents.
					try (BufferedReader br = Files.newBufferedReader(p, Charset.forName("ISO-8859-1")))
						{
						// Read and discard the header line before the data rows.
						String line = br.readLine();
						while ((line = br.readLine()) != null)
							{
							imageInfoList.add(new UsgsImageInfo(line));
							}
						}
					catch (IOException e)
						{
						System.out.println("failed to load USGS image information.");
						System.exit(0);
						}
					
					ImageDataSet ids =
							new ImageDataSet(name, colourSpace, width, length, sampleSize, csvFileName, pngFolder, imagePrefix, imageInfoList, bMean, gMean, rMean, nMean);
					
					dataSets.add(ids);
					}
				}
			}
		catch (SimpleElementException e)
			{
			System.out.println("Failed to load image data set descriptions.");
			System.out.println(e);
			System.exit(0);
			}
		
		return dataSets;
		}
	}
