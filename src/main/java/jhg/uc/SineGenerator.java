/*
 * Writes a 128-pixel test image of the product of one full sine period along each axis, mapped to
 * 0..255. main writes it to out2.png through a BufferedImage; main1 builds the same values in a
 * GreyScaleImage and writes out.png.
 */
package jhg.uc;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

public class SineGenerator
{
  public static void main(String[] args)
  {
    int size=128;
    BufferedImage image = new BufferedImage(size,size,BufferedImage.TYPE_INT_RGB);
    for (int r=0; r<size; r++) {
      double sr = Math.sin(2.0*Math.PI*r/size);
      for (int c=0; c<size; c++) {
        double sc = Math.sin(2.0*Math.PI*c/size);
        // Example: r=32 and c=32 give a sine product of 1 and v=255; r=32 and c=96 give -1 and
        // v=0.
        int v=(int)(255.0*(1.0+sr*sc)/2.0);
        // setRGB takes a packed RGB int, so v in 0..255 fills only its lowest byte; the row index
        // is used as x, which stays in bounds only because the image is square.
        image.setRGB(r,c,v);
      }
    }
    String fileName="out2.png";
    try (FileOutputStream fos=new FileOutputStream(fileName)) {
      ImageIO.write(image,"png",fos);
    } catch (Exception e) {System.out.println("GreyScaleImage: failed to write to "+fileName);}

  }
  public static void main1(String[] args)
  {
    int size=128;
    GreyScaleImage image = new GreyScaleImage(size,size);
    for (int r=0; r<size; r++) {
      double sr = Math.sin(2.0*Math.PI*r/size);
      for (int c=0; c<size; c++) {
        double sc = Math.sin(2.0*Math.PI*c/size);
        int v=(int)(255.0*(1.0+sr*sc)/2.0);
        image.setPixel(r,c,v);
      }
    }
    image.writeToFile("out.png");
  }
}
