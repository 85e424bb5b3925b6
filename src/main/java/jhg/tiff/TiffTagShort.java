package jhg.tiff;

import java.nio.ByteOrder;

public class TiffTagShort extends TiffTag {
  public TiffTagShort(int tag, int type, int count, long offset, ByteOrder byteOrder) {
    super(tag, type, count, offset, byteOrder);
  }

  @Override
  public long[] data(java.io.FileInputStream fis) throws java.io.IOException {
    int count = count();
    // The values fill the four-byte field from its first byte, so a big-endian file holds the
    // first value in the high half; swapping the halves puts it in the low half for both orders.
    long field = byteOrder() == ByteOrder.BIG_ENDIAN ? offset() >>> 16 | (offset() & 0XFFFF) << 16 : offset();
    if (count == 1) {
      return new long[] { field & 0XFFFF }; 
    }
    // Two values share the four-byte field, the first from the low half and the second from the
    // high half; e.g. field 0x00030002 gives {2, 3}.
    if (count == 2) {
      long v0 = field & 0XFFFF;
      long v1 = field >> 16;
      return new long[] { v0, v1 };
    }
    long size = fis.getChannel().size();
    // 2L keeps the size check in long arithmetic. A count of 0 yields an empty array.
    if (count < 0 || offset() > size || 2L * count > size - offset()) {
      throw new java.io.IOException("Tag data extends beyond end of file");
    }
    fis.getChannel().position(offset());
    byte[] buffer = new byte[2 * count];
    fis.read(buffer);
    long[] d = new long[count];
    java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(buffer);
    bb.order(this.byteOrder());
    for (int i = 0; i < count; i++) {
      d[i] = bb.getShort(2*i) & 0xFFFF;
    }
    return d;
  }
}
