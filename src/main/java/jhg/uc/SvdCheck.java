/*
 * Builds the 256-by-256 matrix of a 2-by-2 averaging filter on a 16-by-16 grid that wraps at its
 * edges, factors it by singular value decomposition, and reports how many singular values fall
 * below 0.001.
 */
package jhg.uc;

import jhg.math.MatrixMN;
import jhg.math.Svd;

public class SvdCheck
{
  public static void main(String[] args)
  {
    int size=16;
    double[][] ma = new double[256][256];
    
    // Row ar = 16r + c averages pixel (r,c) with its right, lower and lower-right neighbours; for
    // r=c=15 the wrap gives columns 255, 240, 15 and 0, each with weight 0.25.
    int ar = 0;
    for (int r=0; r<16; r++) {
      int rp = (r+1)%16;
      for (int c=0; c<16; c++) {
        int cp = (c+1)%16;
        ma[ar][16*r+c]=0.25; ma[ar][16*r+cp]=0.25;
        ma[ar][16*rp+c]=0.25; ma[ar][16*rp+cp]=0.25;
        ar++;
      }
    }

    MatrixMN a = MatrixMN.of(ma);

    double[] w = new double[256];
    double[][] v = new double[256][256];
    
    // After this call ma is read as the left factor U, w holds the singular values and v the right
    // factor.
    Svd.svdcmp(ma,w,v);

    MatrixMN mu = MatrixMN.of(ma);
    MatrixMN mv = MatrixMN.of(v);
    
    int zeros = 0;
    for (int i=0; i<w.length; i++) {
      // Near-zero singular values are counted and set to zero; the rest are replaced by their
      // reciprocals.
      if (Math.abs(w[i])<0.001) { w[i]=0.0; zeros++; }
      else { w[i] = 1.0/w[i]; }
    }
    System.out.printf("Zeros: %d of %d%n",zeros,w.length);
    System.exit(0);
    MatrixMN mwi = MatrixMN.ofDiagonal(w);
    MatrixMN mai = mv.multipliedBy(mwi).multipliedBy(mu.transpose());
    

    
    double[][] ai = a.multipliedBy(mai).elements();
    for (int r=0; r<256; r++) {
      System.out.printf("%6.2f",16*ai[r][0]);
      for (int c=1; c<256; c++) {
        System.out.printf("\t%6.2f",16*ai[r][c]);
      }
      System.out.println();
    }
  }
}
