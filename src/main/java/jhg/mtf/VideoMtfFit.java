/*
 * Reads a TIFF with TiffReader, cuts out a 200-pixel-wide strip that follows the straight line
 * between two fixed image points, and saves it as a 16-bit greyscale PNG. Each strip row is taken
 * from one image row, starting at the column where the line crosses that row, so the line runs
 * down the strip's left edge.
 */
package jhg.mtf;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.FileOutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import jhg.tiff.TiffReader;

public class VideoMtfFit {

    public VideoMtfFit() {
    }

    /**
     * Extract a strip of the image along the diagonal on which the line
     * pair groups lie and write it out as a PNG image.
     */
    public static void main(String[] args) {
        VideoMtfFit vmf = new VideoMtfFit();
        vmf.run();
    }

    private void run() {
        String baseFolder = "P:\\ClientProject\\Technical\\Design\\VideoMTFMeasurement";
        Path basePath = FileSystems.getDefault().getPath(baseFolder).toAbsolutePath();
        Path imageFolder = basePath.resolve("K1615010127_HDR_FirstSet");
        Path extractFolder = imageFolder.resolve("jhg");
        String fileName = "K1615010127_HDR_661_0.tif";
        TiffReader tr = TiffReader.open(imageFolder.resolve(fileName).toString());
        int w = tr.Width();
        int h = tr.Height();
        int[][] image = tr.getIntImage();
        System.out.printf("%d\t%d\n", w, h);
        System.out.println(image.length);

        int x1 = 978;   // End points of the diagonal in the image
        int y1 = 1860;
        int x2 = 4304;
        int y2 = 1519;
        double slope = ((double) (y2 - y1)) / ((double) (x2 - x1));
        System.out.println(slope);
        // ySign sets whether rows are stepped down or up the image; here y2 < y1, so slope is
        // about −0.1025 and rows are read upward.
        int ySign = slope > 0 ? 1 : -1;
        int sliceLength = 200;
        int xStart = x1 + sliceLength / 2;
        // The start is half a strip width along the line from the first point: xStart = 1078 and
        // yStart = 1860 + round(−10.25) = 1850.
        int yStart = y1 + (int) Math.round(slope * sliceLength / 2);
        int xEnd = x2 - sliceLength * 3 / 2;
        // yEnd = 1519 − round(10.25) = 1509, so yRange is −341; xEnd and xRange are only printed.
        int yEnd = y2 - (int) Math.round(-slope * sliceLength / 2);
        int yRange = yEnd - yStart;
        int xRange = xEnd - xStart;
        System.out.println(yRange + "\t" + xRange);

        int eWidth = sliceLength;
        // Multiplying by ySign makes the height positive, 341 rows here.
        int eHeight = yRange * ySign;
        short[] extract = new short[eHeight * eWidth];
        int[] xSliceOffset = new int[eHeight];
        for (int y = 0; y < eHeight; y++) {
            // Each row starts at the diagonal's column for that row, measured from xStart.
            // Offsets below zero are clamped to 0.
            int x = Math.max(0, xStart + (int) Math.round(ySign * y / slope));
            xSliceOffset[y] = x;
            // Casting to short keeps the low 16 bits, which the unsigned short buffer reads back
            // as 0 to 65535.
            for (int i = 0; i < sliceLength; i++)
                extract[y * eWidth + i] = (short) image[yStart + y * ySign][x + i];
        }

        DataBufferUShort buffer = new DataBufferUShort(extract, extract.length);
        // A packed raster with 16 bits per pixel gives one sample per pixel, matching
        // TYPE_USHORT_GRAY.
        WritableRaster raster = Raster.createPackedRaster(buffer, eWidth, eHeight, 16, null);
        BufferedImage bi = new BufferedImage(eWidth, eHeight, BufferedImage.TYPE_USHORT_GRAY);
        bi.setData(raster);
        String outName = extractFolder.resolve("out.png").toString();
        try (FileOutputStream fos = new FileOutputStream(outName)) {
            ImageIO.write(bi, "png", fos);
        } catch (Exception e) {
            // A write failure prints the output name and ends the program with status 0.
            System.out.println("Failed to write to " + outName);
            System.exit(0);
        }

        for (int yOffset = 0; yOffset < 2; yOffset++) {
            for (int xOffset = 0; xOffset < 2; xOffset++) {
                
            }
        }
    }
}
