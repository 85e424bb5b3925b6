/*
 * Dumps the tags of a TIFF file's first IFD. It checks the byte order, decodes each 12-byte entry
 * with TiffTag.of, checks that the tags ascend, and prints each tag's name, type, count and at
 * most eight values. open always returns null, and try-with-resources closes the stream.
 */
package jhg.tiff;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TiffReader2
{
	public static void main(String[] args)
	{
		open("P:\\USGS\\California\\CA\\2014\\201406_walnut_creek_ca_3in_sp_cnir\\vol001\\l09a4_3.tif");
	}
	public static TiffReader2 open(String path)
	{
		int headerSize = 8;
		byte[] buffer = new byte[12];
		ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
		try (FileInputStream fis = new FileInputStream(path))
		{
			// Byte Order
			if (fis.read(buffer,0,headerSize)!=headerSize)
			{
				fis.close();
				throw (new IOException("TiffReader.open Failed to read file header"));
			}
			// Accepts "II" or "MM" as the marker, or else the magic number 42 written in either
			// byte order.
			if ((buffer[0]==73)&&(buffer[1]==73))
				byteOrder = ByteOrder.LITTLE_ENDIAN;
			else if ((buffer[2]==42)&&(buffer[3]==0)) // for straight TIFF file
				byteOrder = ByteOrder.LITTLE_ENDIAN;
			else if ((buffer[0]==77)&&(buffer[1]==77))
				byteOrder = ByteOrder.BIG_ENDIAN;
			else if ((buffer[2]==0)&&(buffer[3]==42)) // for straight TIFF file
				byteOrder = ByteOrder.BIG_ENDIAN;
			else
			{
				fis.close();
				throw (new IOException("TiffReader.open Not a TIFF file"));
			}
			ByteBuffer bb = ByteBuffer.wrap(buffer);
			bb.order(byteOrder);
			// IFD
			long offset = bb.getInt(4) & ~0L;
			fis.getChannel().position(offset);
			fis.read(buffer,0,2);
			int directoryEntryCount = bb.getShort(0)&255;
			TiffTag[] tags = new TiffTag[directoryEntryCount];
			int lastTag = 0;
			for (int i=0; i<directoryEntryCount; ++i)
			{
				fis.read(buffer,0,12);
				// Entries that TiffTag.of returns as null are kept in tags but skipped by both the
				// order check and the printing.
				TiffTag tt = TiffTag.of(bb);
				tags[i] = tt;
				if (tt==null)
					continue;
				if (tt.tag()<=lastTag)
				{
					fis.close();
					throw (new IOException("TiffReader.open IDF entries not ordered"));
				}
				lastTag = tt.tag();
			}
			for (int i=0; i<tags.length; ++i)
			{
				TiffTag tt = tags[i];
				if (tt==null)
					continue;
				System.out.print(tt.tagString()+"\t"+tt.typeString()+"\t"+tt.count());
				long[] data = tt.data(fis);
				if (data!=null)
				{
					// Prints at most eight values per tag so long strip tables stay on one line.
					int n = Math.min(8,data.length);
					for (int k=0; k<n; ++k)
						System.out.print("\t"+data[k]);
				}
				System.out.println();
			}
			return (null);
		}
		catch (Exception e)
		{
			System.out.println("TiffReader.open "+e);
			return (null);
		}
	}
}
