/*
 * Renders a 480-pixel white square split into a 3-by-3 grid of 160-pixel cells, each holding two
 * anti-aliased black dots, and saves it as grid4.png in the working directory; a write error only
 * prints a message.
 */
package jhg.uc;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

public class PresentationGenerator
{
  public static void main(String[] args)
  {
    BufferedImage bi = new BufferedImage(480,480,BufferedImage.TYPE_INT_RGB);
    Graphics2D g = bi.createGraphics();
    
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
    
    g.setColor(Color.WHITE);
    g.fillRect(0,0,480,480);
    g.setColor(Color.BLACK);
    for (int i=0; i<3; i++) for (int j=0; j<3; j++) {
      // fillOval takes the top-left corner, so subtracting 10 centres the 20-pixel dots; cell
      // (0,0) gets dots centred at (40,40) and (80,90).
      g.fillOval(40+160*i-10,40+160*j-10,20,20);
      g.fillOval(80+160*i-10,90+160*j-10,20,20);
    }
    g.dispose();
    try (FileOutputStream fos = new FileOutputStream("grid4.png")) {
      ImageIO.write(bi,"png",fos);
    } catch (Exception e) { System.out.println("Failed to write output"); }
  }
}
