/*
 * Renders a 4096-pixel radial test pattern of 256 alternating angular wedges around the image
 * centre. Each pixel is antialiased by averaging 16-by-16 sub-samples. The result is written as a
 * TIFF scaled from 0 to its maximum, and each row index is printed as progress.
 */
package jhg.uc;

public class TestPatternGenerator
{
  public static void main(String[] args)
  {
    int size=4096;
    double centre=(size-1)/2.0;
    int n=128;
    int s=16;
    double[][] p = new double[size][size];
    for (int r=0; r<size; r++) {
      System.out.println(r);
      for (int c=0; c<size; c++) {
        double v = 0.0;
        for (int i=0; i<s; i++) {
          double y = r-centre+((i-(s/2.0)-0.5)/s);
          for (int j=0; j<s; j++) {
            double x = c-centre+((j-(s/2.0)-0.5)/s);
            // atan2/pi + 1 lies in 0..2, so n=128 yields sector indices 0..256; sub-samples in odd
            // sectors count as filled.
            int t=(int)(Math.floor(n*(Math.atan2(y,x)/Math.PI+1)));
            if ((t&1)==1) { v += 1.0; }
          }
        }
        // The pixel value is the filled fraction of the 256 sub-samples, from 0.0 to 1.0.
        p[r][c] = v/(s*s);
      }
    }
    ComplexImage image = ComplexImage.of(p);
    double max = image.max();
    String fileName="testPattern.tif";
    if(image.write(fileName,0.0,max)) {
      System.out.println("Wrote "+fileName+" to TIFF image "+fileName);
    }
    else { System.out.println("ERROR: FAILED TO WRITE  TIFF image "+fileName); };
  }
}
