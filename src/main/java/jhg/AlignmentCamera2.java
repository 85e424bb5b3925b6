/*
 * Builds a per-pixel maximum image from a numbered range of PNG frames and saves it as a PNG. main
 * turns frames 2 to 10 of one named series into Spots2.png. Each frame name is the base name
 * followed by a five-digit index, for example index 7 becomes 00007.
 */
package jhg;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Analysis of alignment camera images
 *
 */
public class AlignmentCamera2 {

  public static void main(String[] args) {
    bearingRotationTest("20140814 - Barrel Tilt", 2, 10, "Spots2.png");
  }

  public static void bearingRotationTest(String nameBase, int start, int end, String outName) {

    String basePath = "Z:\\543-S1\\Technical\\Design\\GSESoftware\\S1GSE\\Data\\";

    double[][] spots = null;
    int h = 0;
    int w = 0;
    try {
      for (int i = start; i <= end; i++) {
        String fileName = basePath + String.format("%s%05d.png", nameBase, i);
        BufferedImage bi = null;
        try {
          bi = ImageIO.read(new File(fileName));
          // The accumulator takes its size from the first frame, and a frame that fails to load
          // stops the method before any image is written.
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
      }
      // Output spots
      BufferedImage aveSpotImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      for (int yy = 0; yy < h; yy++) {
        for (int xx = 0; xx < w; xx++) {
          // Rounds each maximum and clamps it to 0..255, so 254.6 becomes 255 and is written as
          // equal red, green and blue.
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
  }

}
