/*
 * Cuts a 256 by 256 mean-removed window from a spot image and from an edge image and Fourier
 * transforms both. It then forms a regularised frequency-domain division of the edge spectrum by
 * the spot spectrum and inverse transforms the result. The spot spectrum, the filter and the
 * result are saved as PNGs.
 */
package jhg;

import jhg.alignment.camera.CameraImage;
import jhg.math.Complex;
import jhg.math.Fourier;
import jhg.math.Point2;

public class SpotMtf {

  public static void main(String[] args) {
    String pathSpot = "./testdata/camera/Spot2.png";
    String pathFrontEdge = "./testdata/camera/x 33.806 y  0.932 z -0.787 u -0.0070 v -2.0200 w -0.2420 FrontEdge00002.png";

    Complex[][] s = loadCameraImage(pathSpot);
    Complex[][] c = loadCameraImage(pathFrontEdge);

    Complex[][] fc = Fourier.transform(c, true);
    Complex[][] fs = Fourier.transform(s, true);

    Complex[][] fir = new Complex[256][256];

    double t1Max = 0;

    for (int i = 0; i < 256; i++) {
      for (int j = 0; j < 256; j++) {
        Complex cv = fc[i][j];
        Complex sv = fs[i][j];
        // C·conj(S)/(|S|²+2e3) approximates C/S, while the added constant keeps the denominator
        // from nearing zero where the spot spectrum is weak. t1Max is printed so that the constant
        // can be compared with the largest |S|².
        Complex t0 = cv.multipliedBy(sv.conjugate());
        double t1 = sv.multipliedBy(sv.conjugate()).real();
        t1Max = Math.max(t1Max, t1);
        fir[i][j] = t0.dividedBy(t1 + 2e3);
      }
    }

    System.out.println(t1Max);

    Complex[][] ir = Fourier.transform(fir, false);

    CameraImage out0 = new CameraImage(fs);
    out0.save("out0.png");
    CameraImage out1 = new CameraImage(fir);
    out1.save("out1-2e3.png");
    CameraImage out2 = new CameraImage(ir);
    out2.save("out2-2e3.png");
  }

  public static Complex[][] loadCameraImage(String path) {
    CameraImage ci = CameraImage.load(path);
    Point2 centre = ci.centre();
    // The window is clamped to the image, so a centre x of 50 gives ix = -78, which becomes 0.
    // This requires the image to be at least 256 pixels in each direction.
    int ix = (int)Math.round(centre.x()) - 128;
    int iy = (int)Math.round(centre.y()) - 128;
    if (ix < 0) ix = 0;
    else if (ix + 256 > ci.width()) ix = ci.width() - 256;
    if (iy < 0) iy = 0;
    else if (iy + 256 > ci.height()) iy = ci.height() - 256;

    double mean = 0;
    int count = 0;
    for (int i = 0; i < 256; i++) {
      int di = i - 128;
      for (int j = 0; j < 256; j++) {
        int dj = j - 128;
        // The mean uses only pixels outside radius 64 of the window centre (64² = 4096), so it
        // measures the background around the spot; that background is subtracted from every pixel.
        if (di * di + dj * dj <= 4096) continue;
        mean += ci.value(ix + i, iy + j);
        count++;
      }
    }
    mean /= count;
    Complex[][] c = new Complex[256][256];
    for (int i = 0; i < 256; i++) {
      for (int j = 0; j < 256; j++) {
        c[i][j] = Complex.of(ci.value(ix + i, iy + j) - mean);
      }
    }
    return c;
  }

}
