/*
 * Measures where a bright spot sits in a numbered series of PNG frames read from a fixed data
 * folder. main runs stabilityTest, which finds the centroid of each of 300 frames, scales it and
 * prints the spread of x and y. bearingRotationTest reads 19 frames and writes one angle,x,y CSV
 * row per frame. It also keeps a per-pixel maximum of all the frames and saves it as spots.png.
 * Both methods call centroid, which loads the frame again by its file name.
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
public class AlignmentCamera {

  public static void main(String[] args) {
    stabilityTest();
  }
  
  /*
   * Centroid stability test over a sequence of images; prints the standard
   * deviation of the scaled x and y centroid positions
   */
  public static void stabilityTest() {

    String basePath = "Z:\\543-S1\\Technical\\Design\\GSESoftware\\S1GSE\\Data\\";
    
    // Running sums of x, y and their squares give the mean and spread in one pass, without storing
    // the positions.
    double sx = 0.0;
    double sy = 0.0;
    double sxx = 0.0;
    double syy = 0.0;
    int n = 0;
    for (int i = 0; i < 300; i++) {
      String fileName = basePath + String.format("AlignmentCamera-VideoAirOn-%05d.png", i);
      Point2 p = centroid(fileName);
      // Pixel coordinates are scaled by 4.65/16, so a centroid at x = 320 px becomes 93.0;
      // bearingRotationTest uses the same factor.
      double y = p.y() * 4.65 / 16.0;
      double x = p.x() * 4.65 / 16.0;
      sx += x;
      sy += y;
      sxx += x * x;
      syy += y * y;
      n++;
    }
    double xm = sx / n;
    double ym = sy / n;
    // Population standard deviation, taken as the square root of the mean of squares minus the
    // squared mean: x values 1, 2, 3 give sqrt(14/3 - 4) ≈ 0.816.
    double sdx = Math.sqrt(sxx / n - xm * xm);
    double sdy = Math.sqrt(syy / n - ym * ym);
    System.out.println(String.format("%f\t%f%n", sdx, sdy));
  }


  public static void bearingRotationTest() {

    String basePath = "Z:\\543-S1\\Technical\\Design\\GSESoftware\\S1GSE\\Data\\";
    String outputFile = "AlignmentCamera-Bearing20degrees.csv";
    File file = new File(basePath + outputFile);

    double[][] spots = null;
    int h = 0;
    int w = 0;
    try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
      for (int i = 0; i <= 18; i++) {
        String fileName = basePath + String.format("AlignmentCamera-Bearing20degrees-%05d.png", i);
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
          // A frame that fails to load ends the whole test, and no spots image is written; rows
          // already written stay in the CSV because try-with-resources closes the writer.
          return;
        }
        // Do the max-ima here
        for (int yy = 0; yy < h; yy++) {
          for (int xx = 0; xx < w; xx++) {
            double sv = spots[yy][xx];
            // Keeps the brightest value seen at each pixel across frames, using only the low byte
            // (blue channel) of the packed ARGB value.
            double bv = bi.getRGB(xx, yy) & 0xff;
            spots[yy][xx] = Math.max(sv, bv);
          }
        }
        Point2 p = centroid(fileName);

        double y = p.y() * 4.65 / 16.0;
        double x = p.x() * 4.65 / 16.0;
        // Each frame is 20 degrees past the one before, so frames 0 to 18 cover 0 to 360 degrees.
        double angle = 20d * i;
        writer.write(String.format("%f,%f,%f%n", angle, x, y));
      }
      // Output spots
      BufferedImage si = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      for (int yy = 0; yy < h; yy++) {
        for (int xx = 0; xx < w; xx++) {
          // Rounds to the nearest level, clamps it to 0..255 and copies it into all three colour
          // bytes, so 200 becomes the grey 0xC8C8C8.
          int sv = (int) (spots[yy][xx] + 0.5);
          sv = (sv < 0) ? 0 : (sv > 255) ? 255 : sv;
          int p = sv | (sv << 8) | (sv << 16);
          si.setRGB(xx, yy, p);
        }
      }
      try (FileOutputStream fos = new FileOutputStream(basePath + "spots.png")) {
        ImageIO.write(si, "PNG", fos);
      }

    } catch (IOException ex) {
      System.err.format("Output error: %s%n", ex);
    }
  }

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
    // The search circle starts at radius h around the image centre and halves after each pass,
    // each time centred on the previous centroid; h = 480 gives radii 480, 240, 120, 60 and 30
    // over the five passes.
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
    // Only brightness above mean plus three standard deviations counts, and each pixel is weighted
    // by its excess: with mean 10 and sd 5 the cut is 25, so a pixel of 40 has weight 15.
    double offset = mean + 3 * sd;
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
