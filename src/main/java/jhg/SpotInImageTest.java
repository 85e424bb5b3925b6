/*
 * Reads a focus series of 31 positions with 10 images each and prints one row per position: "*"
 * where spotInImage(5) holds for an image and "." otherwise. The first file that fails to load
 * prints a message and ends the run.
 */
package jhg;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import jhg.alignment.camera.CameraImage;
import jhg.alignment.camera.CameraImageProperties;

public class SpotInImageTest {
  public static void main(String[] args) {
    String path = "./testdata/FocusSet/";
    String nameBase = "F";

    int focusPositions = 31;
    int imageCount = 10;

    for (int i = 0; i < focusPositions; i++) {
      for (int j = 0; j < imageCount; j++) {
        int n = i * imageCount + j;
        // Adding 100000 and dropping the first digit gives a five-digit zero-padded index, so n=42
        // becomes "00042" and the file F00042.png.
        String fileName = path + nameBase + Integer.toString(100000 + n).substring(1) +".png";
        BufferedImage bi = null;
        try {
          bi = ImageIO.read(new File(fileName));
        } catch (IOException e) {
          System.out.println("Failed to load " + fileName);
          return;
        }
        CameraImage ci = new CameraImage(bi);
        CameraImageProperties cip = ci.pixelProperties();
        if (cip.spotInImage(5)) {
          System.out.print("*");
        }
        else {
          System.out.print(".");
        }
      }
      System.out.println();
    }
  }
}
