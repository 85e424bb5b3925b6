/*
 * Loads an image, takes one byte per pixel, and records the mean, the maximum and the centroid of
 * the pixels that hold the maximum. extract writes a window around that centroid, with the mean
 * subtracted, to CSV. fitFunction fits a six-parameter spot model to the same window and writes
 * the model and residual CSVs. load must return true before the other two are called, because they
 * read values, width, height, mean and the centre fields it fills. Output names replace the
 * input's extension.
 */
package jhg;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalTime;

import javax.imageio.ImageIO;

import jhg.math.Amoeba;
import jhg.math.ObjectiveFunctionND;
import jhg.math.Powell;

public class SpotCentre {
  public static void main(String[] args) {
    String path = "./testdata/camera/";
    String[] name = new String[] {
        "spot.bmp",
        "Spot2.png",
        "Star00000.png",
        "Star00001.png",
        "Star00003.png",
    };
    SpotCentre[] sc = new SpotCentre[name.length];
    for (int i = 0; i < name.length; i++) {
      sc[i] = new SpotCentre(path + name[i]);
      boolean spotLoaded = sc[i].load();
      if (spotLoaded) {
        sc[i].extract();
        sc[i].fitFunction();
      }
    }
    System.out.println("Done");
  }

  public static BufferedImage loadImage(String path) {
    BufferedImage image = null;
    try {
      image = ImageIO.read(new File(path));
    } catch (IOException e) {
      System.out.println("Failed to load " + path);
      return null;
    }
    return image;
  }


  private final int extractSize = 128;
  private String path;
  private int width, height;
  private double[][] values;
  private double max;
  private double mean;
  private double xCentre;
  private double yCentre;

  public SpotCentre(String path) {
    this.path = path;
  }

  public boolean load() {
    BufferedImage bi = loadImage(path);
    if (bi == null) return false;

    width = bi.getWidth();
    height = bi.getHeight();

    values = new double[width][height];

    for (int y=0; y < height; y++) {
      for (int x=0; x < width; x++) {
        // Masking with 255 keeps the low byte of the packed ARGB value from getRGB, which is the
        // blue channel.
        values[x][y] = bi.getRGB(x, y) & 255;
      }
    }

    int n = 0;
    mean = 0;
    // Starting at -1 makes the first pixel, which is at least 0, always open a new maximum group.
    max = -1;
    double xSum = 0;
    double ySum = 0;
    int nSum = 0;
    for (int y=0; y < height; y++) {
      for (int x=0; x < width; x++) {
        double v = values[x][y];
        // Centroid of every pixel equal to the maximum: a new maximum resets the sums and a tie
        // adds to them. For example, maxima at (10,5) and (12,5) give a centre of (11,5).
        if (v > max) {
          nSum = 1;
          xSum = x;
          ySum = y;
        }
        else if (v == max) {
          nSum += 1;
          xSum += x;
          ySum += y;
        }
        max = Math.max(max, v);
        mean += v;
        n += 1;
      }
    }
    mean /= n;
    xCentre = xSum / nSum;
    yCentre = ySum / nSum;
    return true;
  }

  private void extract() {
    // Replaces everything after the last dot, so ./testdata/camera/spot.bmp becomes
    // ./testdata/camera/spot.csv.
    String csvName = path.subSequence(0, path.lastIndexOf('.', path.length())) + ".csv";
    System.out.println(csvName);
    File csv = new File(csvName);
    try (BufferedWriter writer = new BufferedWriter(new FileWriter(csv))) {
      if (values == null) return;
      int cx = (int) Math.round(xCentre);
      int cy = (int) Math.round(yCentre);
      // The window runs from cx-128 to cx+127 and is clipped at the image edges, so it is 256 by
      // 256 only when it lies fully inside the image.
      for (int x = cx-extractSize; x < cx+extractSize; x++) {
        if (x < 0 || x >= width) continue;
        for (int y = cy-extractSize; y < cy+extractSize; y++) {
          if (y < 0 || y >= height) continue;
          writer.write(String.format("%d,%d,%f%n", x, y, values[x][y] - mean));
        }
      }
    } catch (IOException e) {
      System.err.format("Output error: %s%n", e);
    }
  }

  /**
   * Inner class that reads the enclosing instance's values, size and centroid. Its parameter
   * vector is x centre, y centre, height h, core radius rc, width s and offset m.
   */
  class SpotObjective implements ObjectiveFunctionND {

    @Override
    public double value(double[] v) {
      final double xc = v[0];
      final double yc = v[1];
      final double h = v[2];
      final double rc = v[3];
      final double s = v[4];
      final double m = v[5];

      double see = 0;
      int n = 0;
      int cx = (int) Math.round(xCentre);
      int cy = (int) Math.round(yCentre);
      for (int x = cx-extractSize; x < cx+extractSize; x++) {
        if (x < 0 || x >= width) continue;
        for (int y = cy-extractSize; y < cy+extractSize; y++) {
          if (y < 0 || y >= height) continue;
          double e = measuredValue(x, y) - modelValue(x, y, xc, yc, h, rc, s, m);
          see += e * e;
          n++;
        }
      }
      // Mean squared error over the clipped window, so partly clipped windows stay comparable.
      return see / n;
    }

    public double measuredValue(int x, int y) {
      return values[x][y];
    }

    /**
     * With rc > 0 the model is a flat top of h+m out to radius rc, then a Gaussian falloff that
     * reaches h/e+m at rc+s. With rc ≤ 0 the subtracted dp² normalises the model so that r=0
     * always gives h+m. Both branches meet at rc=0, giving h·exp(-r²/s²)+m.
     */
    public double modelValue(int x, int y, double xc, double yc, double h, double rc, double s, double m) {
      double r = Math.sqrt((x - xc) * (x - xc) + (y - yc) * (y - yc));
      if (rc > 0) {
        if (r <= rc) return h + m;
        else {
          double d = (r - rc) / s;
          return h * Math.exp(-d * d) + m;
        }
      }
      else {
        double d = (r - rc) / s;
        double dp = rc / s;
        return h * Math.exp(-(d * d - dp * dp)) + m;
      }
    }
  };

  public void fitFunction() {
    final boolean useAmoeba = true;
    SpotObjective so = new SpotObjective();

    // Initial guess: the centroid, the peak height above the mean, a plain Gaussian (rc=0) of
    // width 10, and the mean as the offset.
    double[] vx = new double[6];
    vx[0] = xCentre;
    vx[1] = yCentre;
    vx[2] = max - mean;
    vx[3] = 0;
    vx[4] = 10;
    vx[5] = mean;

    double minValue = Double.NaN;
    try {
      System.out.println("Start value:\t"+so.value(vx));
      long startTime, endTime, duration;
      startTime = LocalTime.now().toNanoOfDay();
      if (useAmoeba) {
        Amoeba a = new Amoeba();
        double[] dx = new double[vx.length];
        for (int i = 0; i < dx.length; i++) dx[i] = 0.1;
        vx = a.minimise(vx, dx, 1e-6, so);
        minValue = a.minimumValue();
      }
      else {
        Powell powell = new Powell(so, 1e-4);
        vx = powell.minimise(vx);
        minValue = so.value(vx);
      }
      endTime = LocalTime.now().toNanoOfDay();
      // Nanoseconds of the day divided by 1000, so the printed duration is in microseconds.
      duration = (endTime - startTime) / 1000;

      System.out.println("End value:  \t"+minValue);
      System.out.println("Duration: "+duration);
    }
    catch (ArithmeticException e) {
      System.out.println("Optimisation failed");
      return;
    }

    System.out.printf("(%.3f, %.3f)%n", xCentre, yCentre);
    System.out.printf("(%.3f, %.3f)%n", vx[0], vx[1]);

    String csvName = path.subSequence(0, path.lastIndexOf('.', path.length())) + "_model.csv";
    String csvDiffName = path.subSequence(0, path.lastIndexOf('.', path.length())) + "_difference.csv";
    System.out.println(csvName);
    File csv = new File(csvName);
    File diff = new File(csvDiffName);
    try (BufferedWriter writer = new BufferedWriter(new FileWriter(csv))) {
      try (BufferedWriter dw = new BufferedWriter(new FileWriter(diff))) {
        if (values == null) return;
        int cx = (int) Math.round(xCentre);
        int cy = (int) Math.round(yCentre);
        for (int x = cx-extractSize; x < cx+extractSize; x++) {
          if (x < 0 || x >= width) continue;
          for (int y = cy-extractSize; y < cy+extractSize; y++) {
            if (y < 0 || y >= height) continue;
            double mv = so.modelValue(x, y, vx[0], vx[1], vx[2], vx[3], vx[4], vx[5]);
            // Unlike extract, the difference is model minus the raw value, with no mean removed.
            // The window stays centred on the original centroid rather than on the fitted centre.
            double dv = mv - so.measuredValue(x, y);
            writer.write(String.format("%d,%d,%f%n", x, y, mv));
            dw.write(String.format("%d,%d,%f%n", x, y, dv));
          }
        }
      }
    } catch (IOException e) {
      System.err.format("Output error: %s%n", e);
    }
  }

}
