package jhg.tiff;

/**
 * Writes uncompressed single-page grayscale TIFFs: 16 bits per sample, little-endian, one row per
 * strip, 600 dpi. Each method returns false instead of throwing.
 */
public class TiffWriter {
  public static boolean write(double[][] image, double min, double max, String path) {
    // The header is 198 bytes: 8 of file header, a 2-byte entry count, 14 entries of 12 bytes, a
    // 4-byte next-IFD pointer and 16 bytes for the two resolution rationals. Entry n starts at 10
    // + 12n, with its count at +4 and its value at +8; this gives the fixed indexes patched below,
    // e.g. width at 30. The X and Y Resolution entries point at bytes 182 and 190, the last 16
    // bytes. Adding or reordering entries moves all of these.
    byte[] header = {
      0x49, 0x49, // "II" Little Endian
      0x2A, 0x00, // Magic Number
      0x08, 0x00, 0x00, 0x00, // Offset to 1st IFD
      0x0E, 0x00, // Number of IFD entries (0xe)
      // IFD Entries - IMPORTANT: tags must be in numerical order in the IFD for a valid TIFF file.
      (byte) 0xFE, 0x00, 0x04, 0x00, 0x01, 0x0, 0x0, 0x0, 0x00, 0x0, 0x00, 0x0, // New Subfile Type
      0x00, 0x01, 0x04, 0x00, 0x01, 0x0, 0x0, 0x0, 0x00, 0x0, 0x00, 0x0, // Image Width
      0x01, 0x01, 0x04, 0x00, 0x01, 0x0, 0x0, 0x0, 0x00, 0x0, 0x00, 0x0, // Image Length
      0x02, 0x01, 0x03, 0x00, 0x01, 0x0, 0x0, 0x0, 0x10, 0x0, 0x00, 0x0, // Bits Per Sample
      0x03, 0x01, 0x03, 0x00, 0x01, 0x0, 0x0, 0x0,
      0x01, 0x0, 0x00, 0x0, // Compression (None)
      0x06, 0x01, 0x03, 0x00, 0x01, 0x0, 0x0, 0x0,
      0x01, 0x0, 0x00, 0x0, // Photometric Interpretation (1==BlackIsZero, 0==WhiteIsZero)
      0x11, 0x01, 0x04, 0x00, 0x00, 0x0, 0x0, 0x0, 0x00, 0x0, 0x00, 0x0, // Strip Offsets (Byte Offset to Pixel Data)
      0x15, 0x01, 0x03, 0x00, 0x01, 0x0, 0x0, 0x0,
      0x01, 0x0, 0x00, 0x0, // Samples Per Pixel
      0x16, 0x01, 0x04, 0x00, 0x01, 0x0, 0x0, 0x0, 0x01, 0x0, 0x00, 0x0, // Rows Per Strip
      0x17, 0x01, 0x04, 0x00, 0x00, 0x0, 0x0, 0x0, 0x00, 0x0, 0x00, 0x0, // Strip Byte Counts
      0x1a, 0x01, 0x05, 0x00, 0x01, 0x0, 0x0, 0x0, (byte) 0xb6, 0x0, 0x00, 0x0, // X Resolution
      0x1b, 0x01, 0x05, 0x00, 0x01, 0x0, 0x0, 0x0, (byte) 0xbe, 0x0, 0x00, 0x0, // Y Resolution
      0x1c, 0x01, 0x03, 0x00, 0x01, 0x0, 0x0, 0x0,
      0x01, 0x0, 0x00, 0x0, // Planar Configuration (1=contiguous or chunky, 2=separate)
      0x28, 0x01, 0x03, 0x00, 0x01, 0x0, 0x0, 0x0, 0x02, 0x0, 0x00, 0x0, // Resolution Unit (2=inch)
      // Primary data area
      0x00, 0x00, 0x00, 0x00, // Pointer to next IFD (here, we're only creating one)
      // Extra data area
      0x00, 0x00, 0x00, 0x00, // XResolution (numerator first)
      0x00, 0x00, 0x00, 0x00, // XResolution (denominator)
      0x00, 0x00, 0x00, 0x00, // YResolution (numerator first)
      0x00, 0x00, 0x00, 0x00, // YResolution (denominator)
    };

    double xResolution = 600.0;
    double yResolution = 600.0;
    // min must be strictly below max, because max - min divides every sample.
    if ((image == null) || (min >= max)) {
      return false;
    }
    int height = image.length;
    if (height <= 0) {
      return false;
    }
    // Width comes from row 0, and every other row must match it.
    int width = image[0].length;
    if (width <= 0) {
      return false;
    }

    // Ragged rows are rejected before the file is opened, so a failed check never creates or
    // truncates the output file.
    for (int i = 1; i < height; i++) {
      if (image[i].length != width) {
        return false;
      }
    }

    try (java.io.FileOutputStream fos = new java.io.FileOutputStream(path)) {
      // Write TIFF header
      java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(header);
      // Matches the "II" marker, so every integer in the file is little-endian.
      bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
      bb.putInt(30, width);                                  // Image Width
      bb.putInt(42, height);                                 // Image Length
      // After the header come the byte counts at 198, then the row offsets at 198 + 4*height, then
      // the pixel rows. For height 3 the offsets start at 210 and row 0 at 222.
      bb.putInt(122, height);                                // Strip Byte Counts (number of values, one per row)
      bb.putInt(126, height == 1 ? 2*width : header.length); // Strip Byte Counts (inline for one row, else the byte counts follow immediately after the header)
      bb.putInt(86, height);                                 // Strip Offsets (number of values, one per row)
      bb.putInt(90, height == 1 ? header.length + 8 : header.length + 4*height); // Strip Offsets (inline for one row, else the row offsets follow the byte counts)
      // Resolution is stored as a rational in tenths: 600.0 becomes 6000/10.
      int xn = (int) Math.round(10.0*xResolution);
      int xd = 10;
      int yn = (int) Math.round(10.0*yResolution);
      int yd = 10;
      bb.putInt(header.length - 16,  xn);                    // XResolution (numerator)
      bb.putInt(header.length - 12,  xd);                    // XResolution (denominator)
      bb.putInt(header.length -  8,  yn);                    // YResolution (numerator)
      bb.putInt(header.length -  4,  yd);                    // YResolution (denominator)

      fos.write(header);

      int offset = header.length;
      byte[] bcBuffer = new byte[4 * height];
      bb = java.nio.ByteBuffer.wrap(bcBuffer);
      bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
      // Write byte counts for all strips (i.e., rows)
      for (int i = 0; i < height; i++) {
        bb.putInt(i*4, 2*width); // 2 bytes per pixel
      }
      fos.write(bcBuffer);
      offset += bcBuffer.length;
      byte[] boBuffer = new byte[4 * height];
      // Added before the offsets are filled because they must point past their own array. offset
      // is now 198 + 8*height, where row 0 begins.
      offset += boBuffer.length;
      bb = java.nio.ByteBuffer.wrap(boBuffer);
      bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
      // Write byte offsets for all strips (i.e., rows)
      for (int i = 0; i < height; i++) {
        // Row i starts 2*width*i bytes after row 0; with width 4, row 2 is 16 bytes in.
        bb.putInt(i*4, offset + 2*width*i);
      }
      fos.write(boBuffer);
      // The row buffer is reused, and every column is overwritten on each pass, so nothing carries
      // over from the previous row.
      byte[] row = new byte[2 * width];
      bb = java.nio.ByteBuffer.wrap(row);
      bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
      for (int r = 0; r < height; r++) {
        double[] p = image[r];
        for (int c = 0; c < width; c++) {
          double v = p[c];
          // Maps min to 0 and max to 65535 linearly; e.g. min 0, max 2 and value 1 give 32767.5,
          // truncated to 32767. Values outside the range are clamped below. NaN ends as 0, because
          // both comparisons fail and the int cast gives 0.
          v = 65535.0 * (v-min) / (max-min);
          if (v < 0.0) { v = 0.0; }
          if (v >= 65535.0) { v = 65535.0; }
          // Values above 32767 become negative shorts but keep the same 16 bits, so the file holds
          // the unsigned value.
          short s = (short) (((int) v) & 0XFFFF);
          bb.putShort(2*c, s);
        }
        fos.write(row);
      }
    } catch (java.io.IOException e) {
      // Any I/O failure returns false, and the file may already exist and be partly written.
      return false;
    }
    return true;
  }

  /**
   * The image is written as a square: width and height both come from size(), and each pixel from
   * rangeValue(r, c). Layout and scaling are the same as in the double[][] version.
   */
  public static boolean write(ComplexImageBase image, double min, double max, String path) {
    byte[] header = {
      0x49, 0x49, // "II" Little Endian
      0x2A, 0x00, // Magic Number
      0x08, 0x00, 0x00, 0x00, // Offset to 1st IFD
      0x0E, 0x00, // Number of IFD entries (0xe)
      // IFD Entries - IMPORTANT: tags must be in numerical order in the IFD for a valid TIFF file.
      (byte) 0xFE, 0x00, 0x04, 0x00, 0x01, 0x0, 0x0, 0x0, 0x00, 0x0, 0x00, 0x0, // New Subfile Type
      0x00, 0x01, 0x04, 0x00, 0x01, 0x0, 0x0, 0x0, 0x00, 0x0, 0x00, 0x0, // Image Width
      0x01, 0x01, 0x04, 0x00, 0x01, 0x0, 0x0, 0x0, 0x00, 0x0, 0x00, 0x0, // Image Length
      0x02, 0x01, 0x03, 0x00, 0x01, 0x0, 0x0, 0x0, 0x10, 0x0, 0x00, 0x0, // Bits Per Sample
      0x03, 0x01, 0x03, 0x00, 0x01, 0x0, 0x0, 0x0,
      0x01, 0x0, 0x00, 0x0, // Compression (None)
      0x06, 0x01, 0x03, 0x00, 0x01, 0x0, 0x0, 0x0,
      0x01, 0x0, 0x00, 0x0, // Photometric Interpretation (1==BlackIsZero, 0==WhiteIsZero)
      0x11, 0x01, 0x04, 0x00, 0x00, 0x0, 0x0, 0x0, 0x00, 0x0, 0x00, 0x0, // Strip Offsets (Byte Offset to Pixel Data)
      0x15, 0x01, 0x03, 0x00, 0x01, 0x0, 0x0, 0x0,
      0x01, 0x0, 0x00, 0x0, // Samples Per Pixel
      0x16, 0x01, 0x04, 0x00, 0x01, 0x0, 0x0, 0x0, 0x01, 0x0, 0x00, 0x0, // Rows Per Strip
      0x17, 0x01, 0x04, 0x00, 0x00, 0x0, 0x0, 0x0, 0x00, 0x0, 0x00, 0x0, // Strip Byte Counts
      0x1a, 0x01, 0x05, 0x00, 0x01, 0x0, 0x0, 0x0, (byte) 0xb6, 0x0, 0x00, 0x0, // X Resolution
      0x1b, 0x01, 0x05, 0x00, 0x01, 0x0, 0x0, 0x0, (byte) 0xbe, 0x0, 0x00, 0x0, // Y Resolution
      0x1c, 0x01, 0x03, 0x00, 0x01, 0x0, 0x0, 0x0,
      0x01, 0x0, 0x00, 0x0, // Planar Configuration (1=contiguous or chunky, 2=separate)
      0x28, 0x01, 0x03, 0x00, 0x01, 0x0, 0x0, 0x0, 0x02, 0x0, 0x00, 0x0, // Resolution Unit (2=inch)
      // Primary data area
      0x00, 0x00, 0x00, 0x00, // Pointer to next IFD (here, we're only creating one)
      // Extra data area
      0x00, 0x00, 0x00, 0x00, // XResolution (numerator first)
      0x00, 0x00, 0x00, 0x00, // XResolution (denominator)
      0x00, 0x00, 0x00, 0x00, // YResolution (numerator first)
      0x00, 0x00, 0x00, 0x00, // YResolution (denominator)
    };

    double xResolution = 600.0;
    double yResolution = 600.0;
    if ((image == null) || (min >= max)) {
      return false;
    }
    int height = image.size();
    int width = height;

    try (java.io.FileOutputStream fos = new java.io.FileOutputStream(path)) {
      // Write TIFF header
      java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(header);
      bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
      bb.putInt(30, width);                                  // Image Width
      bb.putInt(42, height);                                 // Image Length
      bb.putInt(122, height);                                // Strip Byte Counts (number of values, one per row)
      bb.putInt(126, height == 1 ? 2*width : header.length); // Strip Byte Counts (inline for one row, else the byte counts follow immediately after the header)
      bb.putInt(86, height);                                 // Strip Offsets (number of values, one per row)
      bb.putInt(90, height == 1 ? header.length + 8 : header.length + 4*height); // Strip Offsets (inline for one row, else the row offsets follow the byte counts)
      int xn = (int) Math.round(10.0*xResolution);
      int xd = 10;
      int yn = (int) Math.round(10.0*yResolution);
      int yd = 10;
      bb.putInt(header.length - 16,  xn);                    // XResolution (numerator)
      bb.putInt(header.length - 12,  xd);                    // XResolution (denominator)
      bb.putInt(header.length -  8,  yn);                    // YResolution (numerator)
      bb.putInt(header.length -  4,  yd);                    // YResolution (denominator)

      fos.write(header);

      int offset = header.length;
      byte[] bcBuffer = new byte[4 * height];
      bb = java.nio.ByteBuffer.wrap(bcBuffer);
      bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
      // Write byte counts for all strips (i.e., rows)
      for (int i = 0; i < height; i++) {
        bb.putInt(i*4, 2*width); // 2 bytes per pixel
      }
      fos.write(bcBuffer);
      offset += bcBuffer.length;
      byte[] boBuffer = new byte[4 * height];
      offset += boBuffer.length;
      bb = java.nio.ByteBuffer.wrap(boBuffer);
      bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
      // Write byte offsets for all strips (i.e., rows)
      for (int i = 0; i < height; i++) {
        bb.putInt(i*4, offset + 2*width*i);
      }
      fos.write(boBuffer);
      byte[] row = new byte[2 * width];
      bb = java.nio.ByteBuffer.wrap(row);
      bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
      for (int r = 0; r < height; r++) {
        for (int c = 0; c < width; c++) {
          double v = image.rangeValue(r, c);
          // Same linear mapping and clamping as the double[][] version.
          v = 65535.0 * (v-min) / (max-min);
          if (v < 0.0) { v = 0.0; }
          if (v >= 65535.0) { v = 65535.0; }
          short s = (short) (((int) v) & 0XFFFF);
          bb.putShort(2*c, s);
        }
        fos.write(row);
      }
    } catch (java.io.IOException e) {
      return false;
    }
    return true;
  }

  /**
   * Writes the ints as 16-bit samples with no scaling, so callers must supply values already in
   * 0..65535.
   */
  public static boolean write(int[][] image, String path) {
    byte[] header = {
      0x49, 0x49, // "II" Little Endian
      0x2A, 0x00, // Magic Number
      0x08, 0x00, 0x00, 0x00, // Offset to 1st IFD
      0x0E, 0x00, // Number of IFD entries (0xe)
      // IFD Entries - IMPORTANT: tags must be in numerical order in the IFD for a valid TIFF file.
      (byte) 0xFE, 0x00, 0x04, 0x00, 0x01, 0x0, 0x0, 0x0, 0x00, 0x0, 0x00, 0x0, // New Subfile Type
      0x00, 0x01, 0x04, 0x00, 0x01, 0x0, 0x0, 0x0, 0x00, 0x0, 0x00, 0x0, // Image Width
      0x01, 0x01, 0x04, 0x00, 0x01, 0x0, 0x0, 0x0, 0x00, 0x0, 0x00, 0x0, // Image Length
      0x02, 0x01, 0x03, 0x00, 0x01, 0x0, 0x0, 0x0, 0x10, 0x0, 0x00, 0x0, // Bits Per Sample
      0x03, 0x01, 0x03, 0x00, 0x01, 0x0, 0x0, 0x0,
      0x01, 0x0, 0x00, 0x0, // Compression (None)
      0x06, 0x01, 0x03, 0x00, 0x01, 0x0, 0x0, 0x0,
      0x01, 0x0, 0x00, 0x0, // Photometric Interpretation (1==BlackIsZero, 0==WhiteIsZero)
      0x11, 0x01, 0x04, 0x00, 0x00, 0x0, 0x0, 0x0, 0x00, 0x0, 0x00, 0x0, // Strip Offsets (Byte Offset to Pixel Data)
      0x15, 0x01, 0x03, 0x00, 0x01, 0x0, 0x0, 0x0,
      0x01, 0x0, 0x00, 0x0, // Samples Per Pixel
      0x16, 0x01, 0x04, 0x00, 0x01, 0x0, 0x0, 0x0, 0x01, 0x0, 0x00, 0x0, // Rows Per Strip
      0x17, 0x01, 0x04, 0x00, 0x00, 0x0, 0x0, 0x0, 0x00, 0x0, 0x00, 0x0, // Strip Byte Counts
      0x1a, 0x01, 0x05, 0x00, 0x01, 0x0, 0x0, 0x0, (byte) 0xb6, 0x0, 0x00, 0x0, // X Resolution
      0x1b, 0x01, 0x05, 0x00, 0x01, 0x0, 0x0, 0x0, (byte) 0xbe, 0x0, 0x00, 0x0, // Y Resolution
      0x1c, 0x01, 0x03, 0x00, 0x01, 0x0, 0x0, 0x0,
      0x01, 0x0, 0x00, 0x0, // Planar Configuration (1=contiguous or chunky, 2=separate)
      0x28, 0x01, 0x03, 0x00, 0x01, 0x0, 0x0, 0x0, 0x02, 0x0, 0x00, 0x0, // Resolution Unit (2=inch)
      // Primary data area
      0x00, 0x00, 0x00, 0x00, // Pointer to next IFD (here, we're only creating one)
      // Extra data area
      0x00, 0x00, 0x00, 0x00, // XResolution (numerator first)
      0x00, 0x00, 0x00, 0x00, // XResolution (denominator)
      0x00, 0x00, 0x00, 0x00, // YResolution (numerator first)
      0x00, 0x00, 0x00, 0x00, // YResolution (denominator)
    };

    double xResolution = 600.0;
    double yResolution = 600.0;
    if (image == null) {
      return false;
    }
    int height = image.length;
    if (height <= 0) {
      return false;
    }
    int width = image[0].length;
    if (width <= 0) {
      return false;
    }

    for (int i = 1; i < height; i++) {
      if (image[i].length != width) {
        return false;
      }
    }

    try (java.io.FileOutputStream fos = new java.io.FileOutputStream(path)) {
      // Write TIFF header
      java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(header);
      bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
      bb.putInt(30, width);                                  // Image Width
      bb.putInt(42, height);                                 // Image Length
      bb.putInt(122, height);                                // Strip Byte Counts (number of values, one per row)
      bb.putInt(126, height == 1 ? 2*width : header.length); // Strip Byte Counts (inline for one row, else the byte counts follow immediately after the header)
      bb.putInt(86, height);                                 // Strip Offsets (number of values, one per row)
      bb.putInt(90, height == 1 ? header.length + 8 : header.length + 4*height); // Strip Offsets (inline for one row, else the row offsets follow the byte counts)
      int xn = (int) Math.round(10.0*xResolution);
      int xd = 10;
      int yn = (int) Math.round(10.0*yResolution);
      int yd = 10;
      bb.putInt(header.length - 16,  xn);                    // XResolution (numerator)
      bb.putInt(header.length - 12,  xd);                    // XResolution (denominator)
      bb.putInt(header.length -  8,  yn);                    // YResolution (numerator)
      bb.putInt(header.length -  4,  yd);                    // YResolution (denominator)

      fos.write(header);

      int offset = header.length;
      byte[] bcBuffer = new byte[4 * height];
      bb = java.nio.ByteBuffer.wrap(bcBuffer);
      bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
      // Write byte counts for all strips (i.e., rows)
      for (int i = 0; i < height; i++) {
        bb.putInt(i*4, 2*width); // 2 bytes per pixel
      }
      fos.write(bcBuffer);
      offset += bcBuffer.length;
      byte[] boBuffer = new byte[4 * height];
      offset += boBuffer.length;
      bb = java.nio.ByteBuffer.wrap(boBuffer);
      bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
      // Write byte offsets for all strips (i.e., rows)
      for (int i = 0; i < height; i++) {
        bb.putInt(i*4, offset + 2*width*i);
      }
      fos.write(boBuffer);
      byte[] row = new byte[2 * width];
      bb = java.nio.ByteBuffer.wrap(row);
      bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
      for (int r = 0; r < height; r++) {
        int[] p = image[r];
        for (int c = 0; c < width; c++) {
          int v = p[c];
          // Clamped rather than masked; e.g. 70000 becomes 65535, not 4464.
          if (v < 0) { v = 0; }
          if (v >= 65535) { v = 65535; }
          short s = (short) (v & 0XFFFF);
          bb.putShort(2*c, s);
        }
        fos.write(row);
      }
    } catch (java.io.IOException e) {
      return false;
    }
    return true;
  }
}
