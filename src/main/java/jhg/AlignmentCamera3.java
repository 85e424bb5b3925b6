/*
 * Tracks a spot through a range of PNG frames and writes each frame's scaled centroid and angle to
 * CentreFirst.csv. It also saves the per-pixel maximum of all the frames as an image. main
 * processes frames 24 to 53 of one named series into SpotsTemp.png. Each frame is read once for
 * the maximum and read again by centroid for the position. Finished is printed after the image is
 * written or after an output error, but not when a frame fails to load.
 */
package jhg;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import javax.imageio.ImageIO;

import jhg.math.Point2;

/**
 * Analysis of alignment camera images
 *
 */
public class AlignmentCamera3 {

  public static void main(String[] args) {
    bearingRotationTest("20140814 - Barrel Tilt", 24, 53, "SpotsTemp.png");
  }

  public static void bearingRotationTest(String nameBase, int start, int end, String outName) {

    String basePath = "Z:\\543-S1\\Technical\\Design\\GSESoftware\\S1GSE\\Data\\";
    String outputFile = "CentreFirst.csv";
    File file = new File(basePath + outputFile);

    double[][] spots = null;
    int h = 0;
    int w = 0;
    // The CSV is opened before any frame is read, so an existing file is overwritten even if the
    // first frame then fails to load.
    try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
      for (int i = start; i <= end; i++) {
        String fileName = basePath + String.format("%s%05d.png", nameBase, i);
        BufferedImage bi = null;
        try {
          bi = ImageIO.read(new File(fileName));
          if (spots == null) {
            w = bi.getWidth();
            h = bi.getHeight();
            spots = new double[h][w];
          }
        } catch (IOException ex) {
          System.out.println("Failed to load " + fileName);
          return;
        }
        // Do the max-ima here
        for (int yy = 0; yy < h; yy++) {
          for (int xx = 0; xx < w; xx++) {
            double sv = spots[yy][xx];
            double bv = bi.getRGB(xx, yy) & 0xff;
            spots[yy][xx] = Math.max(sv, bv);
          }
        }
        // Position uses the same 4.65/16 scale as AlignmentCamera, so a centroid y of 160 px
        // becomes 46.5.
        Point2 p = centroid(fileName);

        double y = p.y() * 4.65 / 16.0;
        double x = p.x() * 4.65 / 16.0;
        // The angle drops by 10 degrees per frame from 180 at the start index: with start 24,
        // frame 30 is at 120 and frame 53 at -110.
        double angle = 180d + 10d * (start - i);
        writer.write(String.format("%f,%f,%f%n", angle, x, y));
      }
      // Output spots
      BufferedImage aveSpotImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      for (int yy = 0; yy < h; yy++) {
        for (int xx = 0; xx < w; xx++) {
          int sv = (int) (spots[yy][xx] + 0.5);
          sv = (sv < 0) ? 0 : (sv > 255) ? 255 : sv;
          int p = sv | (sv << 8) | (sv << 16);
          aveSpotImage.setRGB(xx, yy, p);
        }
      }
      try (FileOutputStream fos = new FileOutputStream(basePath + outName)) {
        ImageIO.write(aveSpotImage, "PNG", fos);
      }

    } catch (IOException ex) {
      System.err.format("Output error: %s%n", ex);
    }
    System.out.println("Finished");
  }

  /**
   * Uses the same thresholded, shrinking-circle centroid as AlignmentCamera; pixels at or below
   * mean plus three standard deviations get no weight at all rather than a negative one.
   */
  private static Point2 centroid(String fileName) {
    BufferedImage bi = null;
    try {
      bi = ImageIO.read(new File(fileName));
    } catch (IOException ex) {
      System.out.println("Failed to load " + fileName);
      return Point2.ORIGIN;
    }
    int h = bi.getHeight();
    int w = bi.getWidth();
    double[][] d = new double[h][w];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        d[y][x] = bi.getRGB(x, y) & 0xff;
      }
    }
    // Iterative centroid calculation with thresholding
    double cx = 0.5 * w;
    double cy = 0.5 * h;
    double radius = (double) h;
    // Get a threshold
    int n = 0;
    double mean = 0;
    double svv = 0.0;
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        double v = d[y][x];
        mean += v;
        svv += v * v;
        n++;
      }
    }
    mean /= n;
    double sd = Math.sqrt(svv / (w * h) - mean * mean);
    double offset = mean + 3 * sd;
    // Each of the five passes moves the centre to the weighted mean of the above-threshold pixels
    // inside the current circle, then halves the radius.
    for (int i = 0; i < 5; i++) {
      double sxv = 0.0;
      double syv = 0.0;
      double sv = 0.0;
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          if ((x - cx) * (x - cx) + (y - cy) * (y - cy) < radius * radius) {
            double v = Math.max(d[y][x] - offset, 0);
            if (v > 0) {
              syv += y * v;
              sxv += x * v;
              sv += v;
            }
          }
        }
      }
      cx = sxv / sv;
      cy = syv / sv;
      radius /= 2.0; // adapt radius to converged position
    }
    return Point2.of(cx, cy);
  }
}
