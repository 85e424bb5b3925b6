/*
 * Reads uncompressed 16-bit greyscale TIFF images that are stored in strips. open parses the
 * header and the first image file directory and rejects any tag value it does not support. It then
 * resolves the strip offsets and hands the still-open stream to the private constructor. The
 * reader keeps that stream and a one-strip buffer, which getRow, getImage and getIntImage share
 * through currentStrip, so a strip is read from disk only when a row outside the cached strip is
 * asked for. Callers must close the reader, and after that getRow returns false. The main methods
 * drive test runs: a per-column spectrum, a copy through TiffWriter, and a value histogram.
 */
package jhg.tiff;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jhg.math.Complex;
import jhg.math.Fourier;

public class TiffReader
{
	/**
	 * Reads each row, wraps its samples as Complex values and passes them through
	 * Fourier.transform. It then adds the squared magnitude of each output bin to result[c], so
	 * that after the loop each column holds the root mean square over all h rows, and it writes
	 * one tab-separated index and value line per column.
	 */
	public static void main(String[] args)
	{
		System.out.println("Start");
		TiffReader tr = TiffReader.open("C:/Users/user/Documents/Data/OSImages/London.tif");
		if (tr!=null)
		{
			int w = tr.Width();
			int h = tr.Height();
			// These buffers are reused for every row, and getRow requires pixels.length to equal
			// the width exactly.
			int[] pixels = new int[w];
			double[] result = new double[w];
			Complex[] crow = new Complex[w];
			for (int r=0; r<h; ++r)
			{
				if (!tr.getRow(r,pixels))
				{
					System.out.println("getRow failed");
					// Stops reading rows at the first failure.
					break;
				}
				for (int c=0; c<w; ++c)
					crow[c] = Complex.of(pixels[c]);
				Complex[] ct = Fourier.transform(crow,true);
				for (int c=0; c<w; ++c)
				{
					double v = ct[c].abs();
					result[c] += v*v;
				}
			}
			// Root mean square magnitude over all rows
			for (int c=0; c<w; ++c)
				result[c] = Math.sqrt(result[c]/h);
			// Zero the centre bin
			result[w/2] = 0.0;
			try (FileWriter fw = new FileWriter("C:/Users/user/Documents/Data/OSImages/out.txt"))
			{
				for (int c=0; c<w; ++c)
					fw.write(String.format("%d\t%e%n",c,result[c]));
			}
			catch (IOException e)
			{
				System.out.println("Failed to write output");
			}
			tr.close();
		}
		System.out.println("Done");
	}
	/**
	 * Loads the whole image as doubles and passes it to TiffWriter with 0.0 and 65535.0, which is
	 * the full range an unsigned 16-bit sample can take.
	 */
	public static void main1(String[] args)
	{
		System.out.println("Start");
		TiffReader tr = TiffReader.open("C:/Users/user/Documents/Data/OSImages/London.tif");
		if (tr!=null)
		{
			double[][] image = tr.getImage();
			if (!TiffWriter.write(image, 0.0, 65535.0, "C:/Users/user/Documents/Data/OSImages/out.tif"))
				System.out.println("Failed to write file");
			tr.close();
		}
		System.out.println("Done");
	}
	/**
	 * Prints the largest and smallest sample. Then, for each value that occurs, it prints the
	 * value, the gap from the previous value that occurs, and its count.
	 */
	public static void main2(String[] args)
	{
		TiffReader tr = TiffReader.open("C:/Users/user/Documents/Data/OSImages/out.tif");
		if (tr!=null)
		{
			int w = tr.Width();
			int h = tr.Height();
			int[] pixels = new int[w];
			int min = Integer.MAX_VALUE;
			int max = Integer.MIN_VALUE;
			// 65536 slots cover every value getRow can return, because samples are masked to 16
			// bits.
			int[] histogram = new int[65536];
			for (int r=0; r<h; ++r)
			{
				if (!tr.getRow(r,pixels))
				{
					System.out.println("getRow failed");
					break;
				}
				for (int c=0; c<w; ++c)
				{
					final int v = pixels[c];
					min = Math.min(min,v);
					max = Math.max(max,v);
					histogram[v] ++;
				}
			}
			System.out.println(max);
			System.out.println(min);
			int last = 0;
			for (int i=0; i<histogram.length; ++i)
			{
				int v = histogram[i];
				if (v!=0)
				{
					System.out.println(String.format("%8d %8d %8d",i,i-last,v));
					last = i;
				}
			}
			tr.close();
		}
		System.out.println("Done");
	}
	/**
	 * Parses the header and the first IFD into locals, then reads the resolution and strip offset
	 * tables. Any exception, including the IOExceptions thrown for unsupported tags, is caught,
	 * printed and turned into a null return, so callers must check for null.
	 */
	public static TiffReader open(String path)
	{
		long imageWidth = 0;
		long imageHeight = 0;
		// The default of 2^32-1 means a single strip holds the whole image when the RowsPerStrip
		// tag is absent, and the constructor clamps it to the height.
		long rowsPerStrip = 0xFFFFFFFFL;
		long resolutionUnit = 0;
		long photmetricInterpretation = 1;
		long compression = 1;
		long bitsPerSample = 0;
		long xResolutionOffset = -1;
		long yResolutionOffset = -1;
		long stripOffsetsOffset = -1;
		long stripOffsetsType = -1;
		long stripByteCountOffset = -1;
		long stripByteCountType = -1;
		long stripCount1 = 0;
		long stripCount2 = 0;
		double xResolution = 1.0;
		double yResolution = 1.0;
		int headerSize = 8;
		// 12 bytes is the size of one IFD entry, and the 8-byte header also fits in it.
		byte[] buffer = new byte[12];
		ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
		try
		{
			FileInputStream fis = new FileInputStream(path);
			// Byte Order
			if (fis.read(buffer,0,headerSize)!=headerSize)
			{
				fis.close();
				throw (new IOException("TiffReader.open Failed to read file header"));
			}
			// 73 and 77 are the ASCII codes for 'I' and 'M'. "II" marks little-endian and "MM"
			// marks big-endian, and 42 is the TIFF magic number in the next two bytes.
			if (((buffer[0]==73)&&(buffer[1]==73))||((buffer[2]==42)&&(buffer[3]==0)))
			{
				byteOrder = ByteOrder.LITTLE_ENDIAN;
			}
			else if (((buffer[0]==77)&&(buffer[1]==77))||((buffer[2]==0)&&(buffer[3]==42)))
			{
				byteOrder = ByteOrder.BIG_ENDIAN;
			}
			else
			{
				fis.close();
				throw (new IOException("TiffReader.open Not a TIFF file"));
			}
			// bb views the same array, so every read into buffer can be decoded in the file's byte
			// order. Absolute gets do not move its position, so the view can be reused for every
			// read.
			ByteBuffer bb = ByteBuffer.wrap(buffer);
			bb.order(byteOrder);
			// IFD
			long offset = bb.getInt(4) & ~0L;
			// Bytes 4 to 7 of the header hold the file position of the first IFD.
			fis.getChannel().position(offset);
			fis.read(buffer,0,2);
			// The two bytes at the IFD start give the entry count. Each entry that follows is 12
			// bytes: tag (2), type (2), value count (4), and a value word or offset (4).
			int directoryEntryCount = bb.getShort(0)&255;
			int lastTag = 0;
			for (int i=0; i<directoryEntryCount; ++i)
			{
				fis.read(buffer,0,12);
				int tag = bb.getShort(0)&65535;
				// TIFF entries must have strictly ascending tags, so a repeated or out-of-order
				// tag is rejected here.
				if (tag<=lastTag)
				{
					fis.close();
					throw (new IOException("TiffReader.open IDF entries not ordered"));
				}
				lastTag = tag;
				switch (tag)
				{
					case 256: //ImageWidth
						imageWidth = decodeIntegerfield(buffer,bb);
						// Bounding the value by Integer.MAX_VALUE keeps the later int casts exact.
						// The -1 that decodeIntegerfield returns for an unsupported entry fails
						// the lower bound.
						if ((imageWidth<1)||(imageWidth>Integer.MAX_VALUE))
						{
							fis.close();
							throw (new IOException("TiffReader.open Bad image width"));
						}
						break;
					case 257: //ImageHeight
						imageHeight = decodeIntegerfield(buffer,bb);
						if ((imageHeight<1)||(imageHeight>Integer.MAX_VALUE))
						{
							fis.close();
							throw (new IOException("TiffReader.open Bad image height"));
						}
						break;
					case 258: //BitsPerSample
						bitsPerSample = decodeIntegerfield(buffer,bb);
						if (bitsPerSample!=16)
						{
							fis.close();
							throw (new IOException("TiffReader.open Not 16 bit greyscale"));
						}
						break;
					case 259: //Compression
						compression = decodeIntegerfield(buffer,bb);
						if (compression!=1)
						{
							fis.close();
							throw (new IOException("TiffReader.open Compressed image"));
						}
						break;
					case 262: //PhotometricInterpretation
						photmetricInterpretation = decodeIntegerfield(buffer,bb);
						if (photmetricInterpretation!=1)
						{
							fis.close();
							throw (new IOException("TiffReader.open Black is not zero"));
						}
						break;
					case 273: //StripOffsets
						// Type 3 is SHORT and type 4 is LONG, and bytes 4 to 7 give how many
						// strips there are.
						stripOffsetsType = bb.getShort(2) & 65535;
						if ((stripOffsetsType!=3)&&(stripOffsetsType!=4))
						{
							fis.close();
							throw (new IOException("TiffReader.open Bad strip offset type"));
						}
						stripCount1 = bb.getInt(4) & ~0L;
						// A single SHORT offset sits in the first two bytes of the value word.
						// Otherwise the word holds either the single LONG offset or the file
						// position of the offset array.
						stripOffsetsOffset = ((stripOffsetsType==3)&&(stripCount1==1)) ? (bb.getShort(8) & 65535) : (bb.getInt(8) & ~0);
						break;
					case 278: //RowsPerStrip
						// Clamping first turns any huge value into Integer.MAX_VALUE, which
						// passes. Only the -1 from an unsupported entry fails.
						rowsPerStrip = Math.min(decodeIntegerfield(buffer,bb),Integer.MAX_VALUE);
						if ((rowsPerStrip<1)||(rowsPerStrip>Integer.MAX_VALUE))
						{
							fis.close();
							throw (new IOException("TiffReader.open Bad rows per strip"));
						}
						break;
					case 279: //StripByteCounts
						stripByteCountType = bb.getShort(2) & 65535;
						if ((stripByteCountType!=3)&&(stripByteCountType!=4))
						{
							fis.close();
							throw (new IOException("TiffReader.open Bad strip byte count type"));
						}
						stripCount2 = bb.getInt(4) & ~0L;
						stripByteCountOffset = bb.getInt(8) & ~0;
						break;
					case 282: //XResolution
						// The entry must hold exactly one RATIONAL (type 5), and its value word is
						// the position of an 8-byte numerator and denominator pair.
						if (((bb.getInt(4)&~0L)!=1)||((bb.getShort(2)&65535)!=5))
						{
							fis.close();
							throw (new IOException("TiffReader.open Bad X resolution"));
						}
						xResolutionOffset = bb.getInt(8) & ~0;
						break;
					case 283: //YResolution
						if (((bb.getInt(4)&~0L)!=1)||((bb.getShort(2)&65535)!=5))
						{
							fis.close();
							throw (new IOException("TiffReader.open Bad Y resolution"));
						}
						yResolutionOffset = bb.getInt(8) & ~0;
						break;
					case 296: //ResolutionUnit
						resolutionUnit = decodeIntegerfield(buffer,bb);
						if ((resolutionUnit<1)||(resolutionUnit>3))
						{
							fis.close();
							throw (new IOException("TiffReader.open bad resolution unit"));
						}
						break;
					case 320: //ColourMap
						fis.close();
						throw (new IOException("TiffReader.open Pallet-colour image"));
					default:
						break;
				}
			}
			// Rejects files whose StripOffsets and StripByteCounts counts differ while the offset
			// count stays below Integer.MAX_VALUE.
			if ((stripCount1!=stripCount2)&&(stripCount1<Integer.MAX_VALUE))
			{
				fis.close();
				throw (new IOException("TiffReader.open Bad strip count"));
			}
			int stripCount = (int)stripCount1;
			// Resolution
			if ((xResolutionOffset>0)&&(yResolutionOffset>0))
			{
				// Each rational is read as two 32-bit integers. For example, 300/1 gives 300.0,
				// and a zero or negative part rejects the file.
				fis.getChannel().position(xResolutionOffset);
				fis.read(buffer,0,8);
				int n = bb.getInt(0);
				int d = bb.getInt(4);
				if ((n>0)&&(d>0))
					xResolution = (double)n / (double)d;
				else
				{
					fis.close();
					throw (new IOException("TiffReader.open Bad X resolution"));
				}
				fis.getChannel().position(yResolutionOffset);
				fis.read(buffer,0,8);
				n = bb.getInt(0);
				d = bb.getInt(4);
				if ((n>0)&&(d>0))
					yResolution = (double)n / (double)d;
				else
				{
					fis.close();
					throw (new IOException("TiffReader.open Bad Y resolution"));
				}
				if (resolutionUnit==3) // In centimetres
				{
					// There are 2.54 centimetres per inch, so 118.11 per centimetre becomes about
					// 300 per inch.
					xResolution*=2.54;
					yResolution*=2.54;
				}
			}
			else // assume 600 dpi
				xResolution = 600.0;
			// Strips
			long[] stripByteCount = new long[stripCount];
			long[] stripOffset = new long[stripCount];
			// Offsets are read as an array for more than one strip, while a single offset is
			// taken straight from the entry's value word.
			if ((stripOffsetsType==3)&&(stripCount!=1))
			{
				// Two bytes per strip are read from the table at stripOffsetsOffset. For example,
				// 10 strips read 20 bytes.
				byte[] buffer2 = new byte[stripCount * 2];
				ByteBuffer bb2 = ByteBuffer.wrap(buffer2);
				bb2.order(byteOrder);
				fis.getChannel().position(stripOffsetsOffset);
				fis.read(buffer2,0,buffer2.length);
				for (int i=0; i<stripCount; ++i)
						stripOffset[i] = bb2.getShort(2*i) & 65535;
			}
			else if (stripCount!=1)
			{
				byte[] buffer2 = new byte[stripCount * 4];
				ByteBuffer bb2 = ByteBuffer.wrap(buffer2);
				bb2.order(byteOrder);
				fis.getChannel().position(stripOffsetsOffset);
				fis.read(buffer2,0,buffer2.length);
				for (int i=0; i<stripCount; ++i)
				{
					// Each entry is read as a signed int, so an offset of 2^31 or more turns
					// negative and is rejected along with 0 and 1.
					int v = bb2.getInt(4*i);
					if (v<=1)
					{
						fis.close();
						throw (new IOException("TiffReader.open Bad strip offset"));
					}
					stripOffset[i] = v;
				}
			}
			else
				stripOffset[0] = stripOffsetsOffset;
			stripByteCount = new long[stripCount];
			if (stripByteCountType==3)
			{
				byte[] buffer2 = new byte[stripCount * 2];
				ByteBuffer bb2 = ByteBuffer.wrap(buffer2);
				bb2.order(byteOrder);
				fis.getChannel().position(stripByteCountOffset);
				fis.read(buffer2,0,buffer2.length);
				for (int i=0; i<stripCount; ++i)
					stripByteCount[i] = bb2.getShort(2*i) & 65535;
			}
			else if (stripCount!=1)
			{
				byte[] buffer2 = new byte[stripCount * 4];
				ByteBuffer bb2 = ByteBuffer.wrap(buffer2);
				bb2.order(byteOrder);
				fis.getChannel().position(stripByteCountOffset);
				fis.read(buffer2,0,buffer2.length);
				for (int i=0; i<stripCount; ++i)
				{
					int v = bb2.getInt(4*i);
					if (v<=1)
					{
						fis.close();
						throw (new IOException("TiffReader.open Bad strip count"));
					}
					stripByteCount[i] = v;
				}
			}
			else
				stripByteCount[0] = stripByteCountOffset;
			// The returned reader takes over the open stream and closes it in close.
			return (new TiffReader(fis,byteOrder,imageWidth,imageHeight,xResolution,yResolution,stripCount,rowsPerStrip,stripOffset));
		}
		catch (Exception e)
		{
			System.out.println("TiffReader.open "+e);
			return (null);
		}
	}
	/**
	 * Decodes an entry that holds exactly one BYTE, SHORT or LONG in its value word. Any other
	 * count or type gives -1, and every caller's range check rejects that value.
	 */
	private static long decodeIntegerfield(byte[] buffer, ByteBuffer bb)
	{
		int type = bb.getShort(2) & 65535;
		long count = bb.getInt(4)&~0L;
		if (count==1)
		{
			switch (type)
			{
				case 1: // byte
					// A single byte sits in the first byte of the value word whatever the byte
					// order.
					return (buffer[8] & 255);
				case 3: // short (2 bytes)
					return (bb.getShort(8) & 65535);
				case 4: // long (4 bytes)
					// Masked to 32 bits so a value of 2^31 or more stays positive.
					return (bb.getInt(8) & 0xFFFFFFFFL);
			}
		}
		return (-1);
	}
	public int Width() { return (width); }
	public int Height() { return (height); }
	public double XResolution() { return (xResolution); }
	public double YResolution() { return (yResolution); }
	private int width;
	private int height;
	private double xResolution;
	private double yResolution;
	private FileInputStream fis;
	private int stripCount;
	private int rowsPerStrip;
	private long[] stripOffset;
	/**
	 * -1 means no strip has been loaded yet, so the first row read always fills the buffer.
	 */
	private int currentStrip = -1;
	private byte[] stripBuffer;
	private ByteBuffer bb;
	/**
	 * rowsPerStrip is clamped to the height so the buffer never exceeds one full image. At 2 bytes
	 * per sample, a width of 4000 with 16 rows per strip needs 128000 bytes.
	 */
	private TiffReader(FileInputStream fis, ByteOrder byteOrder, long imageWidth, long imageHeight, double xResolution, double yResolution, int stripCount, long rowsPerStrip, long[] stripOffset)
	{
		this.fis = fis;
		width = (int)imageWidth;
		height = (int)imageHeight;
		this.xResolution = xResolution;
		this.yResolution = yResolution;
		this.stripCount = stripCount;
		this.rowsPerStrip = (int) Math.min(rowsPerStrip, imageHeight);
		this.stripOffset = stripOffset;
		stripBuffer = new byte[this.rowsPerStrip*width*2];
		bb = ByteBuffer.wrap(stripBuffer);
		bb.order(byteOrder);
		currentStrip = -1;
	}
	public boolean getRow(int row, int[] pixels)
	{
		if (fis==null)
			return (false);
		if ((row<0)||(row>=height))
			return (false);
		if ((pixels==null)||(pixels.length!=width))
			return (false);
		// Finds the strip and the byte offset of the row within it. With 16 rows per strip, row 37
		// is in strip 2 at row 5, so it starts at byte 2*5*width.
		int strip = row / rowsPerStrip;
		if (strip>=stripCount)
			return (false);
		// A strip is reread only when the row lies outside the cached strip, so reading rows in
		// order costs one read per strip.
		if (strip!=currentStrip)
		{
			try
			{
				fis.getChannel().position(stripOffset[strip]);
				// Fills the buffer from the start of the strip.
				fis.read(stripBuffer,0,stripBuffer.length);
			}
			catch (IOException e)
			{
				return (false);
			}
			currentStrip = strip;
		}
		int offset = 2*(row % rowsPerStrip) * width;
		for (int i=0; i<width; ++i)
			pixels[i] = bb.getShort(offset+2*i) & 65535;
		return (true);
	}
	/**
	 * Builds the image row by row with the same strip caching as getRow and shares currentStrip
	 * with it. It returns null if repositioning or reading throws.
	 */
	public double[][] getImage()
	{
		double[][] image = new double[height][width];
		for (int r=0; r<height; ++r)
		{
			double[] p = image[r];
			int strip = r / rowsPerStrip;
			if (strip!=currentStrip)
			{
				try
				{
					fis.getChannel().position(stripOffset[strip]);
					fis.read(stripBuffer,0,stripBuffer.length);
				}
				catch (IOException e)
				{
					return (null);
				}
				currentStrip = strip;
			}
			int offset = 2*(r % rowsPerStrip) * width;
			for (int c=0; c<width; ++c)
				p[c] = bb.getShort(offset+2*c) & 65535;
		}
		return (image);
	}
	/**
	 * Does the same as getImage but stores the samples as ints.
	 */
	public int[][] getIntImage()
	{
		int[][] image = new int[height][width];
		for (int r=0; r<height; ++r)
		{
			int[] p = image[r];
			int strip = r / rowsPerStrip;
			if (strip!=currentStrip)
			{
				try
				{
					fis.getChannel().position(stripOffset[strip]);
					fis.read(stripBuffer,0,stripBuffer.length);
				}
				catch (IOException e)
				{
					return (null);
				}
				currentStrip = strip;
			}
			int offset = 2*(r % rowsPerStrip) * width;
			for (int c=0; c<width; ++c)
				p[c] = bb.getShort(offset+2*c) & 65535;
		}
		return (image);
	}
	/**
	 * Can be called more than once. fis is cleared even when closing throws, so later getRow calls
	 * return false.
	 */
	public void close()
	{
		if (fis!=null)
		{
			try
			{
				fis.close();
				fis = null;
			}
			catch (IOException e)
			{
				System.out.println("TiffReader.close "+e);
				fis = null;
			}
		}
	}
}
