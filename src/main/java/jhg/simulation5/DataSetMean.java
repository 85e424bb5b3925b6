/*
 * For each loaded image data set whose name starts with "Ori", prints the mean sample value of its
 * B, G, R and N band images, labelled Blue, Green, Red and NIR. Each band keeps a running sum and
 * pixel count across every label in the set, and the means are computed only after all labels are
 * read.
 */
package jhg.simulation5;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.util.List;

public class DataSetMean {

    public static void main(String[] args) {
        List<ImageDataSet> imageDataSets = ImageDataSet.loadSets();
        for (ImageDataSet ids : imageDataSets) {
            if (!ids.name().startsWith("Ori")) {
                continue;
            }
            // Uses print without a newline, so the set name shares a line with the Blue result.
            System.out.print(ids.name());
            // Sums are kept as double and counts as long, giving one pooled mean per band over all
            // of the set's images rather than an average of per-image means. A larger image
            // therefore weighs more.
            double blueMean = 0.0;
            double greenMean = 0.0;
            double redMean = 0.0;
            double nirMean = 0.0;
            long blueCount = 0L;
            long greenCount = 0L;
            long redCount = 0L;
            long nirCount = 0L;
            for (UsgsImageInfo uii : ids.imageInfoList()) {
                final String label = uii.label();
                BufferedImage bi;
                int w, h;
                WritableRaster raster;
                // A null image means that band is absent for this label; it is skipped and adds
                // neither sum nor count.
                bi = ids.image(label, "B");
                if (bi != null) {
                    w = bi.getWidth();
                    h = bi.getHeight();
                    raster = bi.getRaster();
                    DataBuffer buffer = raster.getDataBuffer();
                    // Reads the first w * h elements of bank 0 of the data buffer, treating each
                    // element as one pixel's sample.
                    for (int i = 0; i < w * h; ++i) {
                        int v = buffer.getElem(i);
                        blueMean += (double) v;
                    }
                    blueCount += (long) (w * h);
                }
                bi = ids.image(label, "G");
                if (bi != null) {
                    w = bi.getWidth();
                    h = bi.getHeight();
                    raster = bi.getRaster();
                    DataBuffer buffer = raster.getDataBuffer();
                    for (int i = 0; i < w * h; ++i) {
                        int v = buffer.getElem(i);
                        greenMean += (double) v;
                    }
                    greenCount += (long) (w * h);
                }
                bi = ids.image(label, "R");
                if (bi != null) {
                    w = bi.getWidth();
                    h = bi.getHeight();
                    raster = bi.getRaster();
                    DataBuffer buffer = raster.getDataBuffer();
                    for (int i = 0; i < w * h; ++i) {
                        int v = buffer.getElem(i);
                        redMean += (double) v;
                    }
                    redCount += (long) (w * h);
                }
                bi = ids.image(label, "N");
                if (bi != null) {
                    w = bi.getWidth();
                    h = bi.getHeight();
                    raster = bi.getRaster();
                    DataBuffer buffer = raster.getDataBuffer();
                    for (int i = 0; i < w * h; ++i) {
                        int v = buffer.getElem(i);
                        nirMean += (double) v;
                    }
                    nirCount += (long) (w * h);
                }
            }
            // A band with no images leaves its count at 0, so its mean is 0/0 and prints as NaN.
            blueMean /= (double) blueCount;
            greenMean /= (double) greenCount;
            redMean /= (double) redCount;
            nirMean /= (double) nirCount;
            System.out.println("Blue: " + blueMean);
            System.out.println("Green: " + greenMean);
            System.out.println("Red: " + redMean);
            System.out.println("NIR: " + nirMean);
        }
    }
}
