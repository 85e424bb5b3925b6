/*
 * Decodes LONG entries: a single value sits in the entry's own four-byte field, while larger
 * counts are read from the file at that offset as unsigned 32-bit numbers.
 */
package jhg.tiff;

import java.nio.ByteOrder;

public class TiffTagLong extends TiffTag {
  public TiffTagLong(int tag, int type, int count, long offset, ByteOrder byteOrder) {
    super(tag, type, count, offset, byteOrder);
  }

  @Override
  public long[] data(java.io.FileInputStream fis) throws java.io.IOException {
    int count = count();
    if (count == 1) {
      return new long[] { offset() };
    }
    long size = fis.getChannel().size();
    // Subtraction avoids overflow. E.g. count 3 needs 12 bytes, offset 90 in a 100-byte file
    // fails. Count 0 passes and yields an empty array.
    if (count < 0 || offset() > size || 4L * count > size - offset()) {
      throw new java.io.IOException("Tag data extends beyond end of file");
    }
    fis.getChannel().position(offset());
    byte[] buffer = new byte[4 * count];
    fis.read(buffer);
    long[] d = new long[count];
    java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(buffer);
    bb.order(this.byteOrder());
    for (int i = 0; i < count; i++) {
      d[i] = ((long) bb.getInt(4*i)) & 0xFFFFFFFFL;
    }
    return d;
  }
}
