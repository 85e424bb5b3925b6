/*
 * Converts uncompressed four-channel TIFF orthoimages into four 8-bit PNGs each, one per channel.
 * main pairs each input path with a tile name by index and passes them to convert, which calls
 * open, then getImage, then writes the red, green, blue and near-infrared arrays as R, G, B and N
 * files. open reads the header and first image directory, accepts only 8-bit, four-sample, chunky,
 * uncompressed strips, and returns a reader that owns the still-open stream. getImage fills whole
 * planes row by row through getRow, which keeps one strip cached in stripBuffer and splits each
 * pixel's four bytes into the channels.
 */
package jhg.tiff;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class UsgsTiffReader {
    /**
     * Open stream, positioned through its channel; null after close, which makes getRow fail.
     */
    private FileInputStream fis;
    private int width;
    private int height;
    private double xResolution;
    private double yResolution;
    /**
     * Number of entries in stripOffset; getRow reports rows that fall in a strip at or beyond this
     * count as failures.
     */
    private int stripCount;
    private int rowsPerStrip;
    /**
     * Absolute file position of each strip's first byte, indexed by strip number.
     */
    private long[] stripOffset;

    public static void main(String[] args) {
        String root = "C:\\Users\\user\\Documents\\Data\\USGS\\";
        String[] fileName = {
            "3222588_DON16899923NE2013\\VA\\2013\\201302_virginia_state_north_va_3in_sp_cnir\\vol001\\do_n16_8999_23ne.2013.tif",
            "3222590_DON16899924SE2013\\VA\\2013\\201302_virginia_state_north_va_3in_sp_cnir\\vol001\\do_n16_8999_24se.2013.tif",
            "3222592_DON16899931NE2013\\VA\\2013\\201302_virginia_state_north_va_3in_sp_cnir\\vol001\\do_n16_8999_31ne.2013.tif",
            "3222593_DON16899931NW2013\\VA\\2013\\201302_virginia_state_north_va_3in_sp_cnir\\vol001\\do_n16_8999_31nw.2013.tif",
            "3222594_DON16899932SE2013\\VA\\2013\\201302_virginia_state_north_va_3in_sp_cnir\\vol001\\do_n16_8999_32se.2013.tif",
            "3222595_DON16899932SW2013\\VA\\2013\\201302_virginia_state_north_va_3in_sp_cnir\\vol001\\do_n16_8999_32sw.2013.tif",
            "3222598_DON16899933SW2013\\VA\\2013\\201302_virginia_state_north_va_3in_sp_cnir\\vol001\\do_n16_8999_33sw.2013.tif",
            "3222600_DON16899934NW2013\\VA\\2013\\201302_virginia_state_north_va_3in_sp_cnir\\vol001\\do_n16_8999_34nw.2013.tif",
            "3223051_DON16899923SE2013\\VA\\2013\\201302_virginia_state_north_va_3in_sp_cnir\\vol002\\do_n16_8999_23se.2013.tif",
            "3223053_DON16899924NE2013\\VA\\2013\\201302_virginia_state_north_va_3in_sp_cnir\\vol002\\do_n16_8999_24ne.2013.tif",
            "3223055_DON16899931SE2013\\VA\\2013\\201302_virginia_state_north_va_3in_sp_cnir\\vol002\\do_n16_8999_31se.2013.tif",
            "3223056_DON16899931SW2013\\VA\\2013\\201302_virginia_state_north_va_3in_sp_cnir\\vol002\\do_n16_8999_31sw.2013.tif",
            "3223057_DON16899932NE2013\\VA\\2013\\201302_virginia_state_north_va_3in_sp_cnir\\vol002\\do_n16_8999_32ne.2013.tif",
            "3223058_DON16899932NW2013\\VA\\2013\\201302_virginia_state_north_va_3in_sp_cnir\\vol002\\do_n16_8999_32nw.2013.tif",
            "3223059_DON16899933NW2013\\VA\\2013\\201302_virginia_state_north_va_3in_sp_cnir\\vol002\\do_n16_8999_33nw.2013.tif",
            "3223061_DON16899934SW2013\\VA\\2013\\201302_virginia_state_north_va_3in_sp_cnir\\vol002\\do_n16_8999_34sw.2013.tif",
        };
        String[] name = {
            "23NE", "24SE", "31NE", "31NW", "32SE", "32SW", "33SW", "34NW",
            "23SE", "24NE", "31SE", "31SW", "32NE", "32NW", "33NW", "34SW"
        };
        // fileName and name are parallel: entry i of each describes the same tile, so both must
        // stay in the same order and fileName must be at least as long as name.
        for (int i = 0; i < name.length; ++i) {
            convert(root + fileName[i], name[i]);
        }
    }

    public static void convert(String path, String name) {
        System.out.println("Starting: " + name);
        // open prints its own reason and returns null on any failure.
        UsgsTiffReader tr = UsgsTiffReader.open(path);
        if (tr == null) {
            System.out.println("Failed to read image: " + name);
            return;
        }
        int width = tr.width();
        int height = tr.height();
        // Four full planes are held at once; for a 5000x5000 tile each is 25 million ints, about
        // 100 MB.
        int[][] red = new int[height][width];
        int[][] green = new int[height][width];
        int[][] blue = new int[height][width];
        int[][] nir = new int[height][width];
        // getImage stops at the first row it cannot read, leaving later rows at zero.
        if (!tr.getImage(red, green, blue, nir)) {
            System.out.println("Failed to read image: " + name);
            return;
        }
        System.out.println("Saving");
        // Each plane is written as an 8-bit image named with its channel letter plus the tile
        // name, such as R23NE.png, the pattern UsgsGroup reads back.
        IntImage image = new IntImage(red, 8);
        image.write("R" + name + ".png");
        image = new IntImage(green, 8);
        image.write("G" + name + ".png");
        image = new IntImage(blue, 8);
        image.write("B" + name + ".png");
        image = new IntImage(nir, 8);
        image.write("N" + name + ".png");
        System.out.println("Done: " + name);
    }

    /**
     * Parses the header and the first image directory, checks each tag it knows, then reads the
     * strip offset, strip byte count and bits-per-sample tables that the entries point to; any
     * failed check or exception prints a message and yields null.
     */
    public static UsgsTiffReader open(String path) {
        // Typical tag values
        long imageWidth = 0;
        long imageHeight = 0;
        // When tag 278 is absent, this all-ones default makes the constructor clamp rows per strip
        // to the image height, so the whole image becomes one strip.
        long rowsPerStrip = 0xFFFFFFFFL;
        long resolutionUnit = 0;
        long photmetricInterpretation = 1;
        long compression = 1;
        long planarConfiguration = 1;
        // -1 marks a table offset whose tag has not been seen.
        long bitsPerSampleOffset = -1;
        long bitsPerSampleType = -1;
        long xResolutionOffset = -1;
        long yResolutionOffset = -1;
        long stripOffsetsOffset = -1;
        long stripOffsetsType = -1;
        long stripByteCountOffset = -1;
        long stripByteCountType = -1;
        long stripOffsetCount = 0;
        long stripByteCountCount = 0;
        long bitsPerSampleCount = 0;
        // Derived values
        double xResolution = 1;
        double yResolution = 1;

        int headerSize = 8;
        // Twelve bytes hold one directory entry: tag (2), field type (2), value count (4) and a
        // value or file offset (4); the 8-byte header also fits.
        byte[] buffer = new byte[12];
        ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

        try {
            // Open the file.
            FileInputStream fis = new FileInputStream(path);

            // Read the header
            if (fis.read(buffer, 0, headerSize) != headerSize) {
                fis.close();
                throw new IOException("TiffReader.open Failed to read file header");
            }
            // Header bytes 0-1 are the byte-order mark, II for little-endian and MM for
            // big-endian, and bytes 2-3 hold the number 42, the '*' character, in that order.
            if ((buffer[0] == 'I' && buffer[1] == 'I') || (buffer[2] == '*' && buffer[3] == 0)) {
                byteOrder = ByteOrder.LITTLE_ENDIAN;
            } else if ((buffer[0] == 'M' && buffer[1] == 'M') || (buffer[2] == 0 && buffer[3] == '*')) {
                byteOrder = ByteOrder.BIG_ENDIAN;
            } else {
                fis.close();
                throw new IOException("TiffReader.open Not a TIFF file");
            }
            // bb wraps buffer itself, so each later read into buffer is decoded through bb in the
            // file's byte order without wrapping again.
            ByteBuffer bb = ByteBuffer.wrap(buffer);
            bb.order(byteOrder);
            // Header bytes 4-7 give the file position of the first image directory.
            long offset = bb.getInt(4) & 0x00000000ffffffff;

            // Go to the first IDF
            FileChannel fc = fis.getChannel();
            // Positioning the FileInputStream's channel also moves the stream's own read position,
            // so the following fis.read calls start there; open and getRow rely on this
            // throughout.
            fc.position(offset);

            // read the image directory from disk
            fis.read(buffer, 0, 2);
            // The directory starts with a two-byte entry count, followed by that many 12-byte
            // entries.
            int directoryEntryCount = bb.getShort(0) & 0x000000ff;

            // Read each entry
            int lastTag = 0;
            for (int i = 0; i < directoryEntryCount; ++i) {
                // read the entry
                fis.read(buffer, 0, 12);

                // Check for sorting
                int tag = bb.getShort(0) & 0x0000ffff;
                // Tags must strictly ascend, so an out-of-order or repeated tag aborts the open.
                if (tag <= lastTag) {
                    fis.close();
                    throw new IOException("TiffReader.open IDF entries not ordered");
                }
                lastTag = tag;
                // Tags not listed are skipped; field types follow TIFF: 1 BYTE, 3 SHORT, 4 LONG, 5
                // RATIONAL.
                switch (tag) {
                    case 256: // Image width
                        // decodeIntegerfield yields -1 for a multi-valued or non-integer field,
                        // which the range check below rejects.
                        imageWidth = decodeIntegerfield(buffer, bb);
                        if (imageWidth < 1 || imageWidth > Integer.MAX_VALUE) {
                            fis.close();
                            throw new IOException("TiffReader.open Bad image width");
                        }
                        break;

                    case 257: // Image height
                        imageHeight = decodeIntegerfield(buffer, bb);
                        if (imageHeight < 1 || imageHeight > Integer.MAX_VALUE) {
                            fis.close();
                            throw new IOException("TiffReader.open Bad image height");
                        }
                        break;

                    case 258: // Bits per sample
                        // Four samples take 8 or 16 bytes, more than the 4-byte value slot, so
                        // bytes 8-11 hold a file offset to the table here.
                        bitsPerSampleType = bb.getShort(2) & 0x0000ffff;
                        if (bitsPerSampleType != 3 && bitsPerSampleType != 4) {
                            fis.close();
                            throw new IOException("TiffReader.open Bad bits per sample type");
                        }
                        bitsPerSampleCount = bb.getInt(4) & 0x00000000ffffffff;
                        if (bitsPerSampleCount != 4) {
                            fis.close();
                            throw new IOException("TiffReader.open Bad bits per sample count");
                        }
                        bitsPerSampleOffset = bb.getInt(8) & 0x00000000ffffffff;
                        break;

                    case 259: // Compression
                        compression = decodeIntegerfield(buffer, bb);
                        if (compression != 1) {
                            fis.close();
                            throw new IOException("TiffReader.open Compressed image");
                        }
                        break;

                    case 262: // PhotmetricInterpretation
                        photmetricInterpretation = decodeIntegerfield(buffer, bb);
                        if (photmetricInterpretation != 2) {
                            fis.close();
                            throw new IOException("TiffReader.open Expecting PhotmetricInterpretation of 2");
                        }
                        break;

                    case 273: // Strip offsets
                        stripOffsetsType = bb.getShort(2) & 0x0000ffff;
                        if (stripOffsetsType != 3 && stripOffsetsType != 4) {
                            fis.close();
                            throw new IOException("TiffReader.open Bad strip offset type");
                        }
                        stripOffsetCount = bb.getInt(4) & 0x00000000ffffffff;
                        // A single SHORT sits inline in the first two value bytes and a single
                        // LONG fills all four; otherwise the four bytes point to the table. With
                        // one strip, the stored value is the strip's offset itself.
                        stripOffsetsOffset = (stripOffsetsType == 3 && stripOffsetCount == 1) ? (bb.getShort(8) & 0x0000ffff) : (bb.getInt(8) & 0x00000000ffffffff);
                        break;

                    case 278: // Rows per strip
                        // -1 from a malformed field fails the lower bound below.
                        rowsPerStrip = Math.min(decodeIntegerfield(buffer, bb), Integer.MAX_VALUE);
                        if (rowsPerStrip < 1 || rowsPerStrip > Integer.MAX_VALUE) {
                            fis.close();
                            throw new IOException("TiffReader.open Bad rows per strip");
                        }
                        break;                    
                        
                    case 279: // Strip byte count
                        stripByteCountType = bb.getShort(2) & 0x0000ffff;
                        if (stripByteCountType != 3 && stripByteCountType != 4) {
                            fis.close();
                            throw new IOException("TiffReader.open Bad strip byte count type");
                        }
                        stripByteCountCount = bb.getInt(4) & 0x00000000ffffffff;
                        stripByteCountOffset = bb.getInt(8) & 0x00000000ffffffff;
                        break;

                    case 282: // X Resolution
                        // Resolution must be one RATIONAL, eight bytes, so the value slot is an
                        // offset to a numerator and denominator that are read after the loop.
                        if ((bb.getInt(4) & 0x00000000ffffffff) != 1 || (bb.getShort(2) & 0x0000ffff) != 5) {
                            fis.close();
                            throw new IOException("TiffReader.open Bad X resolution");
                        }
                        xResolutionOffset = bb.getInt(8) & 0x00000000ffffffff;
                        break;

                    case 283: // Y Resolution
                        if ((bb.getInt(4) & 0x00000000ffffffff) != 1 || (bb.getShort(2) & 0x0000ffff) != 5) {
                            fis.close();
                            throw new IOException("TiffReader.open Bad Y resolution");
                        }
                        yResolutionOffset = bb.getInt(8) & 0x00000000ffffffff;
                        break;

                    case 284: // Planar config
                        // Only the chunky layout, with each pixel's samples stored together, is
                        // accepted; getRow depends on that interleaving.
                        planarConfiguration = decodeIntegerfield(buffer, bb);
                        if (planarConfiguration != 1) {
                            fis.close();
                            throw new IOException("TiffReader.open Not chunky planr configuration");
                        }
                        break;

                    case 296:
                        resolutionUnit = decodeIntegerfield(buffer, bb);
                        // Per TIFF, 1 to 3 mean none, inch and centimetre; 3 triggers the
                        // conversion to inches below.
                        if (resolutionUnit < 1 || resolutionUnit > 3) {
                            fis.close();
                            throw new IOException("TiffReader.open bad resolution unit");
                        }
                        break;

                    // A colour-map tag marks a palette image, which this reader rejects.
                    case 320:
                        fis.close();
                        throw new IOException("TiffReader.open Pallet-colour image");
                }

            }
            if (stripOffsetCount != stripByteCountCount && stripOffsetCount < Integer.MAX_VALUE) {
                fis.close();
                throw new IOException("TiffReader.open Bad strip count");
            }
            int stripCount = (int)stripOffsetCount;

            // Both rationals are read only when both tags supplied offsets; otherwise the X
            // resolution becomes 600 and Y keeps its default of 1.
            if (xResolutionOffset > 0 && yResolutionOffset > 0) {
                int n, d;
                fc.position(xResolutionOffset);
                fis.read(buffer, 0, 8);
                // Numerator then denominator, both read as signed ints that must be positive; for
                // example 300/1 gives 300.
                n = bb.getInt(0);
                d = bb.getInt(4);
                if (n <= 0 || d <= 0) {
                    fis.close();
                    throw new IOException("TiffReader.open Bad X resolution");
                }
                xResolution = (double)n / d;
                fc.position(yResolutionOffset);
                fis.read(buffer, 0, 8);
                n = bb.getInt(0);
                d = bb.getInt(4);
                if (n <= 0 || d <= 0) {
                    fis.close();
                    throw new IOException("TiffReader.open Bad Y resolution");
                }
                yResolution = (double)n / d;

                // Convert from cm to inches
                if (resolutionUnit == 3) {
                    // Example: 118.11 pixels per centimetre becomes about 300 per inch.
                    xResolution *= 2.54;
                    yResolution *= 2.54;
                }
            } else {
                xResolution = 600;
            }
            long[] stripByteCount = new long[stripCount];
            long[] stripOffset = new long[stripCount];

            // Strip offsets
            if (stripOffsetsType == 3 && stripCount != 1) {
                byte[] tableBytes = new byte[stripCount * 2];
                ByteBuffer tableBuffer = ByteBuffer.wrap(tableBytes);
                tableBuffer.order(byteOrder);
                fc.position(stripOffsetsOffset);
                fis.read(tableBytes, 0, tableBytes.length);
                for (int i = 0; i < stripCount; ++i) {
                    stripOffset[i] = tableBuffer.getShort(2 * i) & 0xffff;
                }
            } else if (stripCount != 1) {
                // A LONG table holds 4 bytes per strip, and each offset must exceed 1 or the open
                // fails.
                byte[] tableBytes = new byte[stripCount * 4];
                ByteBuffer tableBuffer = ByteBuffer.wrap(tableBytes);
                tableBuffer.order(byteOrder);
                fc.position(stripOffsetsOffset);
                fis.read(tableBytes, 0, tableBytes.length);
                for (int i = 0; i < stripCount; ++i) {
                    int v = tableBuffer.getInt(4 * i);
                    if (v <= 1) {
                        fis.close();
                        throw new IOException("TiffReader.open Bad strip offset");
                    }
                    stripOffset[i] = v;
                }
            } else {
                // With one strip, the entry's value slot already held the offset, so it is taken
                // unchanged.
                stripOffset[0] = stripOffsetsOffset;
            }
            stripByteCount = new long[stripCount];

            // Bytes per strip
            if (stripByteCountType == 3) {
                byte[] tableBytes = new byte[stripCount * 2];
                ByteBuffer tableBuffer = ByteBuffer.wrap(tableBytes);
                tableBuffer.order(byteOrder);
                fc.position(stripByteCountOffset);
                fis.read(tableBytes, 0, tableBytes.length);
                for (int i = 0; i < stripCount; ++i) {
                    stripByteCount[i] = tableBuffer.getShort(2 * i) & 0xffff;
                }
            } else {
                if (stripCount != 1) {
                    byte[] tableBytes = new byte[stripCount * 4];
                    ByteBuffer tableBuffer = ByteBuffer.wrap(tableBytes);
                    tableBuffer.order(byteOrder);
                    fc.position(stripByteCountOffset);
                    fis.read(tableBytes, 0, tableBytes.length);
                    for (int i = 0; i < stripCount; ++i) {
                        int v = tableBuffer.getInt(4 * i);
                        if (v <= 1) {
                            fis.close();
                            throw new IOException("TiffReader.open Bad strip count");
                        }
                        stripByteCount[i] = v;
                    }
                } else {
                    stripByteCount[0] = stripByteCountOffset;
                }
            }

            // Bits per sample
            long[] bitsPerSample = new long[4];
            if (bitsPerSampleType == 3) {
                byte[] tableBytes = new byte[4 * 2];
                ByteBuffer tableBuffer = ByteBuffer.wrap(tableBytes);
                tableBuffer.order(byteOrder);
                fc.position(bitsPerSampleOffset);
                fis.read(tableBytes, 0, tableBytes.length);
                for (int i = 0; i < 4; ++i) {
                    int v = tableBuffer.getShort(2 * i);
                    if (v <= 1) {
                        fis.close();
                        throw new IOException("TiffReader.open Bad bits per sample");
                    }
                    bitsPerSample[i] = v;
                }
            } else {
                byte[] tableBytes = new byte[4 * 4];
                ByteBuffer tableBuffer = ByteBuffer.wrap(tableBytes);
                tableBuffer.order(byteOrder);
                fc.position(bitsPerSampleOffset);
                fis.read(tableBytes, 0, tableBytes.length);
                for (int i = 0; i < 4; ++i) {
                    int v = tableBuffer.getInt(4 * i);
                    if (v <= 1) {
                        fis.close();
                        throw new IOException("TiffReader.open bad bits per sample");
                    }
                    bitsPerSample[i] = v;
                }
            }

            // Each of the four channels must be exactly 8 bits, matching getRow's one byte per
            // sample.
            for (int i = 0; i < 4; ++i) {
                if (bitsPerSample[i] != 8) {
                    fis.close();
                    throw new IOException("TiffReader.open Bits per sample not 8");
                }
            }
            // The reader takes over fis while it is still open; callers release it with close.
            return new UsgsTiffReader(fis, byteOrder, imageWidth, imageHeight, xResolution, yResolution, stripCount, rowsPerStrip, stripOffset);

        } catch (Exception e) {
            System.out.println(("TiffReader.open " + e));
            return null;
        }
    }

    // Decode an integer field (values 1,3 or 4)
    private static long decodeIntegerfield(byte[] buffer, ByteBuffer bb) {
        // Decodes the entry currently in buffer through bb: one BYTE, SHORT or LONG stored inline
        // in bytes 8-11, or -1 for any other type or count. Example: a little-endian SHORT stored
        // as bytes 88 13 decodes to 0x1388, which is 5000.
        int type = bb.getShort(2) & 0x0000ffff;
        long count = bb.getInt(4) & 0x00000000ffffffff;
        if (count == 1) {
            switch (type) {
                case 1:
                    // A BYTE sits in the first value byte whatever the byte order.
                    return buffer[8] & 0xff;
                case 3:
                    return bb.getShort(8) & 0x0000ffff;
                case 4:
                    return bb.getInt(8) & 0x00000000ffffffffL;
            }
        }
        return -1;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public double XResolution() {
        return xResolution;
    }

    public double YResolution() {
        return yResolution;
    }
    
    /**
     * Index of the strip held in stripBuffer; -1 means none is loaded, so the first getRow always
     * reads from disk.
     */
    private int currentStrip = -1;
    /**
     * Holds one strip of rowsPerStrip rows at 4 bytes per pixel; bb wraps it for indexed access.
     */
    private byte [] stripBuffer;
    private ByteBuffer bb;
    
    private UsgsTiffReader(FileInputStream fis, ByteOrder byteOrder, long imageWidth, long imageHeight, double xResolution, double yResolution, int stripCount, long rowsPerStrip, long [] stripOffset) {
        this.fis           = fis;
        this.width         = (int)imageWidth;
        this.height        = (int)imageHeight;
        this.xResolution   = xResolution;
        this.yResolution   = yResolution;
        this.stripCount    = stripCount;
        // Rows per strip never exceeds the height, so the all-ones default becomes one strip
        // covering the whole image.
        this.rowsPerStrip  = (int)Math.min(rowsPerStrip, imageHeight);
        this.stripOffset   = stripOffset;
        // Example: width 5000 with 16 rows per strip gives a 320,000-byte buffer, while a
        // single-strip 5000x5000 image needs 100,000,000 bytes.
        this.stripBuffer   = new byte[this.rowsPerStrip * this.width * 4];
        this.bb            = ByteBuffer.wrap(stripBuffer);
        this.bb.order(byteOrder);
        this.currentStrip  = -1;        
    }
    
    /**
     * Fills the four arrays with one image row, and returns false on a closed reader, a row
     * outside 0 to height-1, any null or wrong-length array, a strip beyond stripCount, or a read
     * error.
     */
    public boolean getRow(int row, int [] red, int [] green, int [] blue, int [] nir) {
        if (fis == null || row < 0 || row >= this.height || red == null || red.length != this.width || green == null || green.length != this.width || blue == null || blue.length != this.width || nir == null || nir.length != this.width) {
            return false;
        }
        // Example: with 16 rows per strip, row 35 lies in strip 2, at row 3 within it.
        int strip = row / rowsPerStrip;
        if (strip >= this.stripCount) {
            return false;
        }
        // Consecutive rows reuse the cached strip, so a top-to-bottom pass reads each strip from
        // disk once.
        if (strip != this.currentStrip) {
            try {
            this.fis.getChannel().position(this.stripOffset[strip]);
            // Because the channel position moved the stream, this read starts at the strip's first
            // byte.
            this.fis.read(this.stripBuffer, 0, this.stripBuffer.length);
            } catch (IOException e) {
                return false;
            }
            // currentStrip changes only after a successful read, so a strip that failed is read
            // again on the next call.
            this.currentStrip = strip;
        }
        
        // Continuing the example, row 35 with width 5000 starts at byte 3 x 5000 x 4 = 60,000 of
        // the strip.
        int offset = (row % this.rowsPerStrip) * this.width * 4;
        for (int i=0;i<this.width;++i) {
            // Each pixel's four bytes are red, green, blue and near-infrared in that order;
            // masking turns the signed bytes into 0 to 255.
            red[i  ] = this.bb.get(offset + (4 * i)) & 0xff;
            green[i] = this.bb.get(offset + (4 * i) + 1) & 0xff;
            blue[i ] = this.bb.get(offset + (4 * i) + 2) & 0xff;
            nir[i  ] = this.bb.get(offset + (4 * i) + 3) & 0xff;
        }        
        
        return true;
    }
    
    /**
     * Expects each array to have height rows of width entries; returns false at the first failed
     * row, and rows filled before it keep their data.
     */
    public boolean getImage(int [][] red, int [][] green, int [][] blue, int [][] nir) {
        for(int r=0;r<this.height;++r) {
            if (!this.getRow(r, red[r], green[r], blue[r], nir[r])) {
                return false;
            }
        }
        return true;
    }

    // Close the file
    public void close() {
        // fis is cleared even when closing fails, so later getRow calls return false and a second
        // close does nothing.
        if (fis != null) {
            try {
                fis.close();
                fis = null;
            } catch (IOException e) {
                System.out.println("TiffReader.close " + e);
                fis = null;
            }
        }
    }
}
