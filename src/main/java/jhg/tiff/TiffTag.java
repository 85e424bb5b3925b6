/*
 * Models one 12-byte TIFF directory entry: its tag id, field type, value count, the four-byte
 * value-or-offset field, and the byte order it was read in. The static factory `of` decodes these
 * from a buffer and picks `TiffTagShort` or `TiffTagLong` for SHORT and LONG entries, whose `data`
 * override turns the entry into values. `typeString` and `tagString` give readable names, with a
 * numeric fallback for unknown codes.
 */
package jhg.tiff;

import java.nio.ByteOrder;

public class TiffTag {
  private int        tag;
  private int        type;
  private int        count;
  /**
   * The raw value field, held unsigned: it either holds the values themselves when they fit in
   * four bytes, or is the file position where they start.
   */
  private long       offset;
  /**
   * Kept so that `data` decodes both the inline field and the bytes read from the file in the
   * order the entry was read with.
   */
  private ByteOrder  byteOrder;

  public int         tag            () { return tag;       }
  public int         type           () { return type;      }
  public int         count          () { return count;     }
  public long        offset         () { return offset;    }
  public ByteOrder   byteOrder      () { return byteOrder; }

  public TiffTag(int tag, int type, int count, long offset, ByteOrder byteOrder) {
    this.tag       = tag;
    this.type      = type;
    this.count     = count;
    this.offset    = offset;
    this.byteOrder = byteOrder;
  }

  /**
   * Reads at absolute indices 0, 2, 4 and 8, so the buffer's position is ignored. The buffer must
   * hold at least 12 bytes and already have its byte order set.
   */
  public static TiffTag of(java.nio.ByteBuffer bb) {
    int       tag       = bb.getShort( 0) & 0xFFFF;
    int       type      = bb.getShort( 2) & 0xFFFF;
    // Kept as a signed int, so a count above 2147483647 comes out negative; the subclasses reject
    // negative counts before reading.
    int       count     = bb.getInt(   4);
    // Widening and masking keeps large offsets positive, e.g. 0xFFFFFFFF gives 4294967295 rather
    // than -1.
    long      offset    = ((long) bb.getInt( 8)) & 0xFFFFFFFFL;
    ByteOrder byteOrder = bb.order();
    // Only SHORT and LONG map to subclasses that override `data`; the other ten known types get
    // the base class.
    switch (type) {
      case  1 /*BYTE*/      : return new TiffTag(tag, type, count, offset, byteOrder);
      case  2 /*ASCII*/     : return new TiffTag(tag, type, count, offset, byteOrder);
      case  3 /*SHORT*/     : return new TiffTagShort(tag, type, count, offset, byteOrder);
      case  4 /*LONG*/      : return new TiffTagLong(tag, type, count, offset, byteOrder);
      case  5 /*RATIONAL*/  : return new TiffTag(tag, type, count, offset, byteOrder);
      case  6 /*SBYTE*/     : return new TiffTag(tag, type, count, offset, byteOrder);
      case  7 /*UNDEFINED*/ : return new TiffTag(tag, type, count, offset, byteOrder);
      case  8 /*SSHORT*/    : return new TiffTag(tag, type, count, offset, byteOrder);
      case  9 /*SLONG*/     : return new TiffTag(tag, type, count, offset, byteOrder);
      case 10 /*SRATIONAL*/ : return new TiffTag(tag, type, count, offset, byteOrder);
      case 11 /*FLOAT*/     : return new TiffTag(tag, type, count, offset, byteOrder);
      case 12 /*DOUBLE*/    : return new TiffTag(tag, type, count, offset, byteOrder);
    }
    // A type outside 1 to 12 yields null, so callers of `of` must check for it.
    return null;
  }

  public long[] data(java.io.FileInputStream fis) throws java.io.IOException {
    return null;
  }

  public String typeString() {
    switch (type) {
      case  1 : return "BYTE";
      case  2 : return "ASCII";
      case  3 : return "SHORT";
      case  4 : return "LONG";
      case  5 : return "RATIONAL";
      case  6 : return "SBYTE";
      case  7 : return "UNDEFINED";
      case  8 : return "SSHORT";
      case  9 : return "SLONG";
      case 10 : return "SRATIONAL";
      case 11 : return "FLOAT";
      case 12 : return "DOUBLE";
    }
    // Unknown types print as two-wide decimal, e.g. 13 gives "13" and a type of 0 gives " 0".
    return String.format("%2d", type);
  }
  public String tagString() {
    switch (tag) {
      case  254 : return "NewSubfileType";
      case  255 : return "SubfileType";
      case  256 : return "ImageWidth";
      case  257 : return "ImageLength";
      case  258 : return "BitsPerSample";
      case  259 : return "Compression";
      case  262 : return "PhotometricInterpretation";
      case  263 : return "Threshholding";
      case  264 : return "CellWidth";
      case  265 : return "CellLength";
      case  266 : return "FillOrder";
      case  269 : return "DocumentName";
      case  270 : return "ImageDescription";
      case  271 : return "Make";
      case  272 : return "Model";
      case  273 : return "StripOffsets";
      case  274 : return "Orientation";
      case  277 : return "SamplesPerPixel";
      case  278 : return "RowsPerStrip";
      case  279 : return "StripByteCounts";
      case  280 : return "MinSampleValue";
      case  281 : return "MaxSampleValue";
      case  282 : return "XResolution";
      case  283 : return "YResolution";
      case  284 : return "PlanarConfiguration";
      case  285 : return "PageName";
      case  286 : return "XPosition";
      case  287 : return "YPosition";
      case  288 : return "FreeOffsets";
      case  289 : return "FreeByteCounts";
      case  290 : return "GrayResponseUnit";
      case  291 : return "GrayResponseCurve";
      case  292 : return "T4Options";
      case  293 : return "T6Options";
      case  296 : return "ResolutionUnit";
      case  297 : return "PageNumber";
      case  301 : return "TransferFunction";
      case  305 : return "Software";
      case  306 : return "DateTime";
      case  315 : return "Artist";
      case  316 : return "HostComputer";
      case  317 : return "Predictor";
      case  318 : return "WhitePoint";
      case  319 : return "PrimaryChromaticities";
      case  320 : return "ColorMap";
      case  321 : return "HalftoneHints";
      case  322 : return "TileWidth";
      case  323 : return "TileLength";
      case  324 : return "TileOffsets";
      case  325 : return "TileByteCounts";
      case  332 : return "InkSet";
      case  333 : return "InkNames";
      case  334 : return "NumberOfInks";
      case  336 : return "DotRange";
      case  337 : return "TargetPrinter";
      case  338 : return "ExtraSamples";
      case  339 : return "SampleFormat";
      case  340 : return "SMinSampleValue";
      case  341 : return "SMaxSampleValue";
      case  342 : return "TransferRange";
      case  512 : return "JPEGProc";
      case  513 : return "JPEGInterchangeFormat";
      case  514 : return "JPEGInterchangeFormatLngth";
      case  515 : return "JPEGRestartInterval";
      case  517 : return "JPEGLosslessPredictors";
      case  518 : return "JPEGPointTransforms";
      case  519 : return "JPEGQTables";
      case  520 : return "JPEGDCTables";
      case  521 : return "JPEGACTables";
      case  529 : return "YCbCrCoefficients";
      case  530 : return "YCbCrSubSampling";
      case  531 : return "YCbCrPositioning";
      case  532 : return "ReferenceBlackWhite";
      case 33432: return "Copyright";
    }
    // Unknown tags print as four lowercase hex digits, e.g. 50706 gives "c612"; since `of` masks
    // to 16 bits, a tag built there never needs more digits.
    return String.format("%04x", tag);
  }

}
