/*
 * Prints, for each loaded data set whose name starts with "Ori", the mean sample value of the
 * blue, green, red and near-infrared band images. For every image entry in the set it fetches the
 * four band images and adds all their data-buffer elements to per-band sums. It also adds width
 * times height to per-band counts, then divides once the set is done.
 */
package jhg.simulation4;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.util.List;

public class DataSetMean {
    public static void main(String[] args) {
        List<ImageDataSet> imageDataSets = ImageDataSet.loadSets();
        String imageLabel;
        BufferedImage bi;
        for (ImageDataSet ids : imageDataSets) {
            if (!ids.name().startsWith("Ori"))
                continue;
            System.out.print(ids.name());
            int w, h, i;
            // Sums and counts are declared inside the set loop, so each set's means cover only its
            // own images.
            double blueMean = 0, greenMean = 0, redMean = 0, nirMean = 0;
            long blueCount = 0, greenCount = 0, redCount = 0, nirCount = 0;
            for (UsgsImageInfo uiis : ids.imageInfoList()) {
                imageLabel = uiis.label();
                // "B" "G" "R" "N" spectral bands
                bi = ids.image(imageLabel, "B");
                // A missing band image (null) is skipped and adds nothing to that band's count, so
                // the mean covers only images that were found.
                if (bi != null) {
                    w = bi.getWidth();
                    h = bi.getHeight();
                    WritableRaster raster = bi.getRaster();
                    DataBuffer buffer = raster.getDataBuffer();
                    // Reads elements by flat index from the default bank, summing the first
                    // width*height of them; for a single-band image that is each pixel once.
                    for (i = 0; i < w * h; i++)
                        blueMean += buffer.getElem(i);
                    blueCount += (w * h);
                }
                bi = ids.image(imageLabel, "G");
                if (bi != null) {
                    w = bi.getWidth();
                    h = bi.getHeight();
                    WritableRaster raster = bi.getRaster();
                    DataBuffer buffer = raster.getDataBuffer();
                    for (i = 0; i < w * h; i++)
                        greenMean += buffer.getElem(i);
                    greenCount += (w * h);
                }
                bi = ids.image(imageLabel, "R");
                if (bi != null) {
                    w = bi.getWidth();
                    h = bi.getHeight();
                    WritableRaster raster = bi.getRaster();
                    DataBuffer buffer = raster.getDataBuffer();
                    for (i = 0; i < w * h; i++)
                        redMean += buffer.getElem(i);
                    redCount += (w * h);
                }
                bi = ids.image(imageLabel, "N");
                if (bi != null) {
                    w = bi.getWidth();
                    h = bi.getHeight();
                    WritableRaster raster = bi.getRaster();
                    DataBuffer buffer = raster.getDataBuffer();
                    for (i = 0; i < w * h; i++)
                        nirMean += buffer.getElem(i);
                    nirCount += (w * h);
                }
            }
            // A band with no images leaves both sum and count at zero, and the double division
            // then prints NaN.
            blueMean /= blueCount;
            greenMean /= greenCount;
            redMean /= redCount;
            nirMean /= nirCount;
            System.out.println("Blue: " + blueMean);
            System.out.println("Green: " + greenMean);
            System.out.println("Red: " + redMean);
            System.out.println("NIR: " + nirMean);
        }
    }
}
