/*
 * Holds a square complex grid as two parallel size by size arrays indexed [x][y]. Grids can be
 * built from full arrays, from separable row and column profiles, from a box kernel or its sampled
 * sinc spectrum, or from a greyscale image file. Most operations change the grid in place:
 * pointwise complex multiply, scaling, normalising magnitudes to a unit sum, and a 2D FFT that
 * needs a power-of-two size. Only the real part is written out, as a 16-bit greyscale PNG.
 */
package jhg.simulation;

import static java.awt.image.BufferedImage.TYPE_BYTE_GRAY;
import static java.awt.image.BufferedImage.TYPE_USHORT_GRAY;
import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

public class ComplexImage2 {
    public static void main(String[] args) {
        // The box is 6 by 8 samples and is centred on pixel (0,0), wrapping around the edges. Its
        // interior value is 1/48, about 0.0208, so that is the amplitude printed.
        ComplexImage2 image = ComplexImage2.rectangle(16, 1.0, 6.0, 8.0);
        System.out.println(image.maxAmplitude());

        // save the image and we're done
        image.save("out.png");
        System.out.println("Done.");
    }

    /**
     * This is the side length, and every array is size by size. Each constructor sets it from its
     * input.
     */
    private int size;

    private double[][] real;

    public double real(int x, int y) {
        return real[x][y];
    }

    /**
     * Returns the internal array itself, so writes through it change this image. The same holds
     * for imaginary().
     */
    public double[][] real() {
        return real;
    }

    private double[][] imaginary;

    public double imaginary(int x, int y) {
        return imaginary[x][y];
    }

    public double[][] imaginary() {
        return imaginary;
    }

    public ComplexImage2(final int size) {
        this.size = size;
        real = new double[size][size];
        imaginary = new double[size][size];
    }

    /**
     * Copies the input into a fresh square array, with size taken from the outer length. Row
     * lengths are not checked: a shorter row throws ArrayIndexOutOfBoundsException and a longer
     * row is cut off. The imaginary part starts at zero.
     */
    public ComplexImage2(final double[][] real) {
        size = real.length;
        this.real = new double[size][size];
        imaginary = new double[size][size];
        for (int x = 0; x < size; x++) {
            double[] xa = real[x];
            double[] txa = this.real[x];
            for (int y = 0; y < size; y++) {
                txa[y] = xa[y];
            }
        }
    }

    /**
     * Copies both parts and throws IllegalArgumentException unless both are size by size. Rows are
     * checked one by one as they are copied.
     */
    public ComplexImage2(final double[][] real, final double[][] imaginary) {
        size = real.length;
        if (imaginary.length != size) {
            throw new IllegalArgumentException("ComplexImage2: non-square image.");
        }
        this.real = new double[size][size];
        this.imaginary = new double[size][size];
        for (int x = 0; x < size; x++) {
            double[] ra = real[x], ia = imaginary[x];
            if (ra.length != size || ia.length != size) {
                throw new IllegalArgumentException("ComplexImage2: non-square image.");
            }
            double[] tra = this.real[x], tia = this.imaginary[x];
            for (int y = 0; y < size; y++) {
                tra[y] = ra[y];
                tia[y] = ia[y];
            }
        }
    }

    /**
     * Builds a separable real image where each value[x][y] is xValues[x] times yValues[y], and a
     * null array acts as all ones. For example, x {1,2} with y {3,4} gives [[3,4],[6,8]]. With
     * only yValues, every x holds the same row. Passing both arrays as null throws.
     */
    public ComplexImage2(final double[] xValues, final double[] yValues) {
        if (xValues == null) {
            if (yValues == null) {
                throw new IllegalArgumentException("ComplexImage2: null arguments.");
            }
            size = yValues.length;
            real = new double[size][size];
            for (int x = 0; x < size; x++) {
                double[] ra = real[x];
                for (int y = 0; y < size; y++) {
                    ra[y] = yValues[y];
                }
            }
        }
        else {
            if (yValues == null) {
                size = xValues.length;
                real = new double[size][size];
                for (int x = 0; x < size; x++) {
                    double xv = xValues[x];
                    double[] ra = real[x];
                    for (int y = 0; y < size; y++) {
                        ra[y] = xv;
                    }
                }
            }
            else {
                size = xValues.length;
                if (size != yValues.length) {
                    throw new IllegalArgumentException("ComplexImage2: input array not the same length.");
                }
                real = new double[size][size];
                for (int x = 0; x < size; x++) {
                    double xv = xValues[x];
                    double[] ra = real[x];
                    for (int y = 0; y < size; y++) {
                        ra[y] = xv * yValues[y];
                    }
                }
            }
        }
        imaginary = new double[size][size];
    }

    /**
     * Prints a message and returns null if the read fails or the image is not square, single-tile,
     * single-band and 8- or 16-bit grey. Otherwise each sample is divided by the full-scale value,
     * so white maps to 1.0.
     */
    public static ComplexImage2 load(final String path) {
        BufferedImage bi;
        try (FileInputStream fis = new FileInputStream(path)) {
            bi = ImageIO.read(fis);
        }
        catch (Exception e) {
            System.out.println("ComplexImage2.load: failed to read " + path);
            return null;
        }
        if (bi == null) {
            System.out.println("ComplexImage2.load: failed to read " + path);
            return null;
        }
        int width = bi.getWidth();
        int height = bi.getHeight();
        if (width != height) {
            System.out.println("ComplexImage2.load: image not square.");
            return null;
        }
        int xTiles = bi.getNumXTiles();
        int yTiles = bi.getNumYTiles();
        if (xTiles != 1 || yTiles != 1) {
            System.out.println("ComplexImage2.load: more than one tile.");
            return null;
        }
        int bands = bi.getSampleModel().getNumBands();
        if (bands != 1) {
            System.out.println("ComplexImage2.load: too many bands.");
            return null;
        }
        int type = bi.getType();
        double scale = 0.0;
        // check what the image stores, and scale it to that range for 0 to 1
        switch (type) {
            case TYPE_BYTE_GRAY:
                scale = 255.0;
                break;
            case TYPE_USHORT_GRAY:
                scale = 65535.0;
                break;
            default:
                System.out.println("ComplexImage2.load: not greyscale.");
                return null;
        }
        double[][] data = new double[width][width];
        Raster raster = bi.getTile(0, 0);
        // A single row buffer is reused for every y. Samples are stored at data[x][y], which
        // matches this class's [x][y] order.
        int[] samples = new int[width];
        for (int y = 0; y < height; y++) {
            raster.getSamples(0, y, width, 1, 0, samples);
            for (int x = 0; x < width; x++) {
                data[x][y] = samples[x] / scale;
            }
        }
        return new ComplexImage2(data);
    }

    /**
     * Only the real part is written, and imaginary values are dropped. Any exception makes it
     * print a message and return false.
     */
    public boolean save(final String path) {
        try (FileOutputStream fos = new FileOutputStream(path)) {
            ImageIO.write(asBufferedImage(), "png", fos);
            return true;
        } catch (Exception ex) {
            System.out.println("ComplexImage2.save: failed to write to " + path);
            return false;
        }
    }

    /**
     * Scales by 1/maxAmplitude so that the largest amplitude maps to 65535.
     */
    public boolean saveStretched(final String path) {
        try (FileOutputStream fos = new FileOutputStream(path)) {
            ImageIO.write(asBufferedImage(1.0 / maxAmplitude()), "png", fos);
            return true;
        } catch (Exception ex) {
            System.out.println("ComplexImage2.save: failed to write to " + path);
            return false;
        }
    }

    /**
     * Maps real values 0..1 to 0..65535 with a truncating cast, so 0.5 gives 32767 rather than
     * 32768.
     */
    private BufferedImage asBufferedImage() {
        BufferedImage bi = new BufferedImage(size, size, TYPE_USHORT_GRAY);
        WritableRaster wr = bi.getRaster();
        int[] samples = new int[size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                samples[x] = (int)(real[x][y] * 65535.0);
            }
            wr.setSamples(0, y, size, 1, 0, samples);
        }
        return bi;
    }

    private BufferedImage asBufferedImage(double scale) {
        BufferedImage bi = new BufferedImage(size, size, TYPE_USHORT_GRAY);
        WritableRaster wr = bi.getRaster();
        int[] samples = new int[size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                samples[x] = (int)(real[x][y] * 65535.0 * scale);
            }
            wr.setSamples(0, y, size, 1, 0, samples);
        }
        return bi;
    }

    public void setPixe(int x, int y, double real, double imaginary) {
        this.real[x][y] = real;
        this.imaginary[x][y] = imaginary;
    }

    /**
     * Samples the separable spectrum of a width by length box. act runs along x as sinc(i·d·width)
     * and alt runs along y as sinc(i·d·length). Each value is mirrored into index psfSize−i, so
     * negative frequencies sit at the high end in FFT order. Index 0 is 1.0. For an even psfSize
     * the middle index psfSize/2 stays 0, because the loop stops before it.
     */
    public static ComplexImage2 rectangleFt(final int psfSize,
                                          final double mtfSampleDistance,
                                          final double width,
                                          final double length) {
        double[] act = new double[psfSize];
        double[] alt = new double[psfSize];

        alt[0] = act[0] = 1.0;

        for (int i = 1; i < psfSize / 2; i++) {
            double d = sinc(i * mtfSampleDistance * width);

            act[psfSize - i] = d;
            act[i] = d;

            d = sinc(i * mtfSampleDistance * length);

            alt[psfSize - i] = d;
            alt[i] = d;
        }

        return new ComplexImage2(act, alt);
    }

    /**
     * Each cell holds 1/(width·length). A fractional width or length is handled by giving the ring
     * just outside the odd-sized core a partial weight, so the total is 1. For example, 6 by 8
     * gives 35 full cells, 24 half-weight edge cells and 4 quarter-weight corners, which sum to
     * 48/48. The box is centred on (0,0) with wrap-around.
     */
    public static ComplexImage2 rectangle(final int size,
                                    final double SampleDistance,
                                    final double width,
                                    final double length) {
        // The size rounds down to an odd cell count. Width 6 gives iw2 2 and iw 5, which leaves
        // wEdge 0.5 for one extra column on each side.
        final int iw2 = ((int) width - 1) / 2;
        final int ih2 = ((int) length - 1) / 2;
        final int iw = iw2 * 2 + 1;
        final int ih = ih2 * 2 + 1;
        final double wEdge = 0.5 * (width - iw);
        final double hEdge = 0.5 * (length - ih);
        double[][] rect = new double[size][size];
        double s = 1.0 / (width * length);

        for (int x = 0; x < iw; x++) {
            // Offsets from −iw2 to iw2 wrap modulo size. For example, size 16 with iw2 2 gives
            // columns 14, 15, 0, 1 and 2.
            final int xp = (size - iw2 + x) % size;
            for (int y = 0; y < ih; y++) {
                int yp = (size - ih2 + y) % size;
                rect[xp][yp] = s;
            }
        }

        // These are the rows and columns just outside the core on each side. For size 16 with ih2
        // 3 and iw2 2, yp1 is 12, yp2 is 4, xp1 is 13 and xp2 is 3.
        int yp1 = size - ih2 - 1;
        int yp2 = ih - ih2;
        int xp1 = size - iw2 - 1;
        int xp2 = iw - iw2;
        for (int x = 0; x < iw; x++) {
            final int xp = (size - iw2 + x) % size;
            rect[xp][yp1]=rect[xp][yp2] = s * hEdge;
        }
        for (int y = 0; y < ih; y++) {
            int yp = (size - ih2 + y) % size;
            rect[xp1][yp] = rect[xp2][yp] = s * wEdge;
        }
        // Corners take both partial weights, for example 0.5·0.5·s = s/4. This runs after the edge
        // loops, so it replaces the edge value those loops wrote at these four cells.
        rect[xp2][yp2] =
                rect[xp1][yp2] =
                        rect[xp2][yp1] =
                                rect[xp1][yp1] = s * hEdge * wEdge;

        return new ComplexImage2(rect);
    }

    /**
     * Returns the largest magnitude √(re²+im²), or 0.0 for an empty or all-zero image.
     */
    public double maxAmplitude() {
        double maxAmplitude = 0.0;
        for (int x = 0; x < size; x++) {
            double[] ra = real[x], ia = imaginary[x];
            for (int y = 0; y < size; y++) {
                double vr = ra[y], vi = ia[y];
                maxAmplitude = max(maxAmplitude, sqrt(vr * vr + vi * vi));
            }
        }
        return maxAmplitude;
    }

    /**
     * Returns the smallest magnitude, or Double.MAX_VALUE when size is 0.
     */
    public double minAmplitude() {
        double minAmplitude = Double.MAX_VALUE;
        for (int x = 0; x < size; x++) {
            double[] ra = real[x], ia = imaginary[x];
            for (int y = 0; y < size; y++) {
                double vr = ra[y], vi = ia[y];
                minAmplitude = min(minAmplitude, sqrt(vr * vr + vi * vi));
            }
        }
        return minAmplitude;
    }

    /**
     * Replaces each value with its magnitude, sets the imaginary part to zero, and then divides by
     * the total so the magnitudes sum to 1. For example, 3+4i and 5 both become 0.5. An all-zero
     * image divides 0 by 0 and gives NaN.
     */
    public void normalise() {
        double sum = 0.0;
        for (int x = 0; x < size; x++) {
            double[] ra = real[x], ia = imaginary[x];
            for (int y = 0; y < size; y++) {
                double vr = ra[y], vi = ia[y];
                double v = sqrt(vr * vr + vi * vi);
                ra[y] = v; // we may as well overwrite the old amp. measurements
                ia[y] = 0.0;
                sum += v;
            }
        }
        for (int x = 0; x < size; x++) {
            double[] ra = real[x];
            for (int y = 0; y < size; y++) {
                ra[y] /= sum;
            }
        }
    }

    public void multiplyBy(double d) {
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                real[x][y] *= d;
                imaginary[x][y] *= d;
            }
        }
    }

    /**
     * Multiplies pixel by pixel in place, and ci must be at least size by size. Passing this image
     * itself squares each value, because both operands are read before either is written.
     */
    public void multiplyBy(ComplexImage2 ci) {
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                // (a + bi)(c + di) = ac + adi + bic + bidi = ac + bdii + i(ad + bc) = (ac - bd) + i(ad + bc)

                double br = ci.real[x][y];
                double bi = ci.imaginary[x][y];
                double ar = real[x][y];
                double ai = imaginary[x][y];

                real[x][y] = br * ar - bi * ai;
                imaginary[x][y] = br * ai + bi * ar;
            }
        }
    }

    /**
     * Performs a 2D FFT in place. Each dimension gets a bit-reversal permutation and then radix-2
     * butterflies, first along y for every x at once and then along x for every y. Twiddle angles
     * carry sign +1 when forward is true and −1 otherwise. The inverse also scales by 1/size², so
     * a forward then inverse pass gives back the input. n comes from real.length and must be a
     * power of two of at least 2.
     */
    public void fourierTransform(final boolean forward) {
        final int n = real.length;

        if (n < 2 || (n & (n - 1)) != 0) {
            throw new IllegalArgumentException("Size of data must be a power of 2");
        }

        // in-place 2D FFT: bit-reversal and butterflies along y, then along x
        {
            double isign = forward ? 1.0 : -1.0;
            double signedTwoPi = 2.0 * PI * isign;
            double theta;
            double wt2;
            double wpr;
            double wpi;
            double wr;
            double wtemp;
            double wi;
            int m;
            int mmax;
            double tr;
            double ti;
            int i;
            // j holds 2·rev(i)+1, the bit-reversed index counted in doubled units. The test j >
            // 2(i+1) is true just when rev(i) > i, so each pair swaps once. For example, with n 4
            // and i 1, j is 5, so rows 1 and 2 swap.
            int j = 1;
            for (i = 0; i < n; i++) {
                if (j > 2 * (i + 1)) {
                    int jj = (j - 1) / 2;
                    for (int x = 0; x < size; x++) {
                        tr = real[x][i];
                        ti = imaginary[x][i];
                        real[x][i] = real[x][jj];
                        imaginary[x][i] = imaginary[x][jj];
                        real[x][jj] = tr;
                        imaginary[x][jj] = ti;
                    }
                }
                // This steps j to the next bit-reversed value, with carries running from the top
                // bit downward.
                m = n;
                while (m >= 2 && j > m) {
                    j -= m;
                    m >>= 1;
                }
                j += m;
            }
            // Each stage doubles the span mmax. wpr is −2sin²(θ/2), which is cos θ − 1 computed
            // without cancellation. The recurrence w += w·(wpr + i·wpi) then turns w into the next
            // power of e^{iθ}.
            for (mmax = 1; mmax < n; mmax *= 2) {
                theta = signedTwoPi / (2 * mmax);
                wt2 = sin(0.5 * theta);
                wpr = -2.0 * wt2 * wt2;
                wpi = sin(theta);
                wr = 1.0;
                wi = 0.0;
                for (m = 0; m < mmax; m++) {
                    // Points i and i+mmax are combined for every x in one pass, so all columns are
                    // transformed along y together.
                    for (i = m; i < n; i += 2 * mmax) {
                        int jj = i + mmax;
                        for (int x = 0; x < size; x++) {
                            tr = wr * real[x][jj] - wi * imaginary[x][jj];
                            ti = wr * imaginary[x][jj] + wi * real[x][jj];
                            real[x][jj] = real[x][i] - tr;
                            imaginary[x][jj] = imaginary[x][i] - ti;
                            real[x][i] += tr;
                            imaginary[x][i] += ti;
                        }
                    }
                    wtemp = wr;
                    wr = wr * wpr - wi * wpi + wr;
                    wi = wi * wpr + wtemp * wpi + wi;
                }
            }
            // The same permutation and butterflies now run on the first index, which completes the
            // 2D transform.
            j = 1;
            for (i = 0; i < n; i++) {
                if (j > 2 * (i + 1)) {
                    int jj = (j - 1) / 2;
                    for (int y = 0; y < size; y++) {
                        tr = real[i][y];
                        ti = imaginary[i][y];
                        real[i][y] = real[jj][y];
                        imaginary[i][y] = imaginary[jj][y];
                        real[jj][y] = tr;
                        imaginary[jj][y] = ti;
                    }
                }
                m = n;
                while (m >= 2 && j > m) {
                    j -= m;
                    m >>= 1;
                }
                j += m;
            }
            for (mmax = 1; mmax < n; mmax *= 2) {
                theta = signedTwoPi / (2 * mmax);
                wt2 = sin(0.5 * theta);
                wpr = -2.0 * wt2 * wt2;
                wpi = sin(theta);
                wr = 1.0;
                wi = 0.0;
                for (m = 0; m < mmax; m++) {
                    for (i = m; i < n; i += 2 * mmax) {
                        int jj = i + mmax;
                        for (int y = 0; y < size; y++) {
                            tr = wr * real[jj][y] - wi * imaginary[jj][y];
                            ti = wr * imaginary[jj][y] + wi * real[jj][y];
                            real[jj][y] = real[i][y] - tr;
                            imaginary[jj][y] = imaginary[i][y] - ti;
                            real[i][y] += tr;
                            imaginary[i][y] += ti;
                        }
                    }
                    wtemp = wr;
                    wr = wr * wpr - wi * wpi + wr;
                    wi = wi * wpr + wtemp * wpi + wi;
                }
            }

            // Only the inverse is scaled. For size 16 the factor is 1/256.
            if (!forward) {
                double s = 1.0 / (size * size);
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        real[x][y] *= s;
                        imaginary[x][y] *= s;
                    }
                }
            }
        }
    }

    /**
     * Computes the normalised sinc sin(πx)/(πx). It returns 1 near zero to avoid 0/0, and its
     * value is 0 at every nonzero integer.
     */
    private static double sinc(final double x) {
        if (abs(x) <= 1e-12) {
            return 1;
        }
        double u = PI * x;
        return sin(u) / u;
    }
}
