/*
 * Reads a numbered series of PNG files from a fixed folder and merges them into one image that
 * keeps each pixel's maximum value. It also marks the rounded centroid of every image's centre
 * point at 0xff and saves the result as a "_merged" file. run builds each file name and hands the
 * image to add. On the first image add creates maxImage, and it rejects later images of a
 * different size.
 */
package jhg;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jhg.alignment.camera.CameraImage;
import jhg.math.Point2;

public class ImageMax
{
    private String directory = "Z:/543-S1/Technical/Design/GSESoftware/S1GSE/Data/";
    private String baseName = "Set2_";
    private int firstImage = 0;
    /**
     * The range is inclusive at both ends, so 0 to 30 reads 31 files.
     */
    private int lastImage = 30;
    /**
     * Stays null until the first add and takes its size from that image.
     */
    private CameraImage maxImage;

    public static void main(String[] args)
    {
        final ImageMax im = new ImageMax();
        im.run();
    }

    /**
     * Holds one centre per accepted image. The 36 is only the initial capacity.
     */
    private List<Point2> centres = new ArrayList<>(36);

    private void run()
    {
        // last must be greater than first, so equal values are rejected too.
        if (lastImage <= firstImage)
        {
            System.out.println("Silly first and last image numbers");
            return;
        }

        for (int i = firstImage; i <= lastImage; i++)
        {
            // Adding 100000 and dropping the first character pads the index to five digits. For
            // example, 7 becomes "100007" and then "00007".
            final String n = String.format("%d", i + 100000).substring(1);
            final String name = directory + baseName + n + ".png";
            System.out.println(name);
            BufferedImage bi = null;
            try
            {
                bi = ImageIO.read(new File(name));
            }
            catch (IOException e)
            {
                // The first unreadable file ends the whole run, and nothing is saved.
                System.out.println("Failed to load " + name); return;
            }

            // add's result is ignored, so an image of the wrong size is skipped and its centre is
            // not counted.
            add(new CameraImage(bi));
        }

        // Mark the centroid of the image centres at full brightness
        final Point2 centroid = Point2.centroid(centres);
        // Math.round rounds halves up, so 10.5 becomes 11. The bounds check stops a centroid that
        // falls off the image from being written.
        final int cx = (int) Math.round(centroid.x());
        final int cy = (int) Math.round(centroid.y());
        if ((cx >= 0) && (cx < maxImage.width()) && (cy >= 0) && (cy < maxImage.height()))
        {
            maxImage.setValue(cx, cy, 0xff);
        }

        // baseName already ends in an underscore, so the output name has two, such as
        // "Set2__merged.png".
        final String outName = directory + baseName + "_merged" + ".png";

        maxImage.save(outName);
    }

    boolean add(CameraImage image)
    {
        if (maxImage == null)
        {
            // The new image starts at value 0, and the loop below then takes the maximum with this
            // first image.
            maxImage = new CameraImage(image.width(), image.height(), 0);
        }
        else
        {
            if (image.width() != maxImage.width() || image.height() != maxImage.height())
            {
                System.out.println("Images not all the same size");
                return false;
            }
        }

        // The centre is recorded only for images that pass the size check.
        centres.add(image.centre());

        // Merges images by giving each pixel the maximum of the merged image and the next image
        for (int x = 0; x < maxImage.width(); x++)
        {
            for (int y = 0; y < maxImage.height(); y++)
            {
                maxImage.setValue(x, y, Math.max(maxImage.value(x, y), image.value(x, y)));
            }
        }

        return true;
    }
}
