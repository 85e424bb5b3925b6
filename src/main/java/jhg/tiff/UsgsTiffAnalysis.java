/*
 * Prints a hex dump of 960 bytes of one TIFF file from a fixed byte offset, as 60 lines, each an
 * eight-digit hex address followed by 16 bytes.
 */
package jhg.tiff;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class UsgsTiffAnalysis {
    public static void main(String[] args) {
        try {
            String path = "C:\\Users\\user\\Documents\\Data\\USGS\\3223059_DON16899933NW2013\\VA\\2013\\201302_virginia_state_north_va_3in_sp_cnir\\vol002\\do_n16_8999_33nw.2013.tif";
            // Get a channel.
            try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
                long offset = 100040240L;
                raf.seek(offset);
                // The channel shares the RandomAccessFile's position, so the seek above makes the
                // first read start at offset.
                FileChannel fc = raf.getChannel();
                ByteBuffer bb = ByteBuffer.allocate(16);
                for (int i = 0; i < 60; i++) {
                    // clear resets the buffer position so each read fills the same 16 bytes from
                    // the start.
                    bb.clear();
                    fc.read(bb);
                    byte[] b = bb.array();
                    System.out.printf("%08X:", offset);
                    for (int j = 0; j < b.length; ++j) {
                        System.out.printf(" %02X", b[j]);
                    }
                    System.out.println();
                    offset += b.length;
                }
            }
        } catch (IOException e) {
            System.out.println(e);
        }
    }
}
