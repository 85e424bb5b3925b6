/*
 * Holds a square grid of complex numbers as separate real and imaginary arrays indexed [x][y],
 * with constructors, loaders and generators that fill it, plus in-place arithmetic and a
 * two-dimensional fast Fourier transform that change it. Greyscale images come in through load,
 * scaled into 0..1, and go out through save or saveStretched as 16-bit PNGs built from the real
 * part only. The rectangle, rectangleFt and smear generators centre their kernels on index (0,0),
 * with negative offsets wrapped to the far edge. That layout suits circular convolution: transform
 * both images forward, multiplyBy one with the other, then transform back.
 */
package jhg.simulation5;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

public class ComplexImage2 {
    /**
     * Edge length; after construction real.length and every row length equal it, and the loops and
     * the transform's scaling rely on that.
     */
    private int size;
    private double[][] real;
    private double[][] imaginary;

    public double real(int x, int y) {
        return real[x][y];
    }

    /**
     * Returns the backing array itself, so writes through it change this image.
     */
    public double[][] real() {
        return real;
    }

    public double imaginary(int x, int y) {
        return imaginary[x][y];
    }

    public double[][] imaginary() {
        return imaginary;
    }

    public ComplexImage2(int size) {
        this.size = size;
        this.real = new double[size][size];
        this.imaginary = new double[size][size];
    }

    /**
     * Copies a size-by-size block, where size is the row count. Longer rows have their extra
     * columns ignored and shorter rows throw ArrayIndexOutOfBoundsException. The imaginary part
     * starts at zero.
     */
    public ComplexImage2(double[][] real) {
        size = real.length;
        this.real = new double[size][size];
        imaginary = new double[size][size];
        for (int x = 0; x < size; ++x) {
            final double[] srcRow = real[x];
            final double[] dstRow = this.real[x];
            for (int y = 0; y < size; ++y) {
                dstRow[y] = srcRow[y];
            }
        }
    }

    /**
     * Checks that both inputs are square and of the same size before copying, so unlike the
     * one-array constructor it rejects ragged input with IllegalArgumentException.
     */
    public ComplexImage2(double[][] real, double[][] imaginary) {
        size = real.length;
        if (imaginary.length != size) {
            throw new IllegalArgumentException("ComplexImage2: non-square image.");
        }
        this.real = new double[size][size];
        this.imaginary = new double[size][size];
        for (int x = 0; x < size; ++x) {
            final double[] inRealRow = real[x];
            final double[] inImagRow = imaginary[x];
            if (inRealRow.length != size || inImagRow.length != size) {
                throw new IllegalArgumentException("ComplexImage2: non-square image.");
            }
            final double[] realRow = this.real[x];
            final double[] imagRow = this.imaginary[x];
            for (int y = 0; y < size; ++y) {
                realRow[y] = inRealRow[y];
                imagRow[y] = inImagRow[y];
            }
        }
    }

    /**
     * Builds a separable real image with real[x][y] = xValues[x] * yValues[y]. When one array is
     * null that factor is taken as 1, so the image is constant along that axis: xValues {2, 3}
     * with null yValues gives rows {2, 2} and {3, 3}. Both null is rejected, and the imaginary
     * part is zero.
     */
    public ComplexImage2(double[] xValues, double[] yValues) {
        if (xValues == null) {
            if (yValues == null) {
                throw new IllegalArgumentException("ComplexImage2: null arguments.");
            } else {
                size = yValues.length;
                real = new double[size][size];
                for (int x = 0; x < size; ++x) {
                    final double[] realRow = real[x];
                    for (int y = 0; y < size; ++y) {
                        realRow[y] = yValues[y];
                    }
                }
            }
        } else {
            if (yValues == null) {
                size = xValues.length;
                real = new double[size][size];
                for (int x = 0; x < size; ++x) {
                    final double xv = xValues[x];
                    final double[] realRow = real[x];
                    for (int y = 0; y < size; ++y) {
                        realRow[y] = xv;
                    }
                }
            } else {
                size = xValues.length;
                if (size != yValues.length) {
                    throw new IllegalArgumentException("ComplexImage2: input array not the same length.");
                }
                real = new double[size][size];
                for (int x = 0; x < size; ++x) {
                    final double xv = xValues[x];
                    final double[] realRow = real[x];
                    for (int y = 0; y < size; ++y) {
                        realRow[y] = xv * yValues[y];
                    }
                }
            }
        }
        imaginary = new double[size][size];
    }

    // Loads a single-tile, single-band greyscale image.
    public static ComplexImage2 load(String path) {
        // Every failure path prints a message and returns null instead of throwing, so callers
        // must check the result.
        BufferedImage bi;
        try (FileInputStream fis = new FileInputStream(path)) {
            bi = ImageIO.read(fis);
        } catch (Exception e) {
            System.out.println("ComplexImage2.load: failed to read " + path);
            return null;
        }
        if (bi == null) {
            System.out.println("ComplexImage2.load: failed to read " + path);
            return null;
        }
        final int width = bi.getWidth();
        final int height = bi.getHeight();

        if (width != height) {
            System.out.println("ComplexImage2.load: image not square.");
            return null;
        }

        final int xTiles = bi.getNumXTiles();
        final int yTiles = bi.getNumYTiles();
        if (xTiles != 1 || yTiles != 1) {
            System.out.println("ComplexImage2.load: more than one tile.");
            return null;
        }
        final int bands = bi.getSampleModel().getNumBands();
        if (bands != 1) {
            System.out.println("ComplexImage2.load: too many bands.");
            return null;
        }
        // Only 8- and 16-bit grey types are accepted. The divisor maps the full sample range to
        // 0..1, so a byte sample of 51 becomes 51 / 255 = 0.2.
        final int type = bi.getType();
        double scale = 0.0;
        switch (type) {
            case BufferedImage.TYPE_BYTE_GRAY: {
                scale = 255.0;
                break;
            }
            case BufferedImage.TYPE_USHORT_GRAY: {
                scale = 65535.0;
                break;
            }
            default: {
                System.out.println("ComplexImage2.load: not greyscale.");
                return null;
            }
        }
        final double[][] data = new double[width][width];
        final Raster raster = bi.getTile(0, 0);
        final int[] samples = new int[width];
        // Reads one raster row at a time and stores it transposed into data[x][y], so the first
        // index is the image column, as in every other method here.
        for (int y = 0; y < height; ++y) {
            raster.getSamples(0, y, width, 1, 0, samples);
            for (int x = 0; x < width; ++x) {
                data[x][y] = samples[x] / scale;
            }
        }
        return new ComplexImage2(data);
    }

    public boolean save(String path) {
        try (FileOutputStream fos = new FileOutputStream(path)) {
            ImageIO.write(asBufferedImage(), "png", fos);
        } catch (Exception e) {
            System.out.println("ComplexImage2.save: failed to write to " + path);
            return false;
        }
        return true;
    }

    /**
     * Scales by the reciprocal of the largest modulus before conversion. Since no real value
     * exceeds the modulus, no scaled real value exceeds 1, and so none goes past level 65535.
     */
    public boolean saveStretched(String path) {
        try (FileOutputStream fos = new FileOutputStream(path)) {
            ImageIO.write(asBufferedImage(1.0 / maxAmplitude()), "png", fos);
        } catch (Exception e) {
            System.out.println("ComplexImage2.save: failed to write to " + path);
            return false;
        }
        return true;
    }

    /**
     * Maps real values in 0..1 to 16-bit grey levels by multiplying by 65535 and truncating toward
     * zero, so 0.5 becomes 32767. The imaginary part is not written.
     */
    private BufferedImage asBufferedImage() {
        final BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_USHORT_GRAY);
        final WritableRaster wr = bi.getRaster();
        final int[] samples = new int[size];
        for (int y = 0; y < size; ++y) {
            for (int x = 0; x < size; ++x) {
                samples[x] = (int) (real[x][y] * 65535.0);
            }
            wr.setSamples(0, y, size, 1, 0, samples);
        }
        return bi;
    }

    /**
     * Same conversion as asBufferedImage(), with one extra factor applied to every real value
     * before truncation.
     */
    private BufferedImage asBufferedImage(double scale) {
        BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_USHORT_GRAY);
        WritableRaster wr = bi.getRaster();
        int[] samples = new int[size];
        for (int y = 0; y < size; ++y) {
            for (int x = 0; x < size; ++x) {
                samples[x] = (int) (real[x][y] * 65535.0 * scale);
            }
            wr.setSamples(0, y, size, 1, 0, samples);
        }
        return bi;
    }

    /**
     * Sets both parts of one pixel; x is the column and y the row, matching the array indexing.
     */
    public void setPixe(int x, int y, double real, double imaginary) {
        this.real[x][y] = real;
        this.imaginary[x][y] = imaginary;
    }

    /**
     * Fills two 1-D profiles with sinc samples at spacing mtfSampleDistance, mirrored so that
     * index i and psfSize - i hold the same value, and returns their separable product through the
     * two-array constructor. Index 0 is 1 because sinc(0) = 1.
     */
    public static ComplexImage2 rectangleFt(int psfSize, double mtfSampleDistance, double width, double length) {
        final double[] xValues = new double[psfSize];
        final double[] yValues = new double[psfSize];
        yValues[0] = 1.0;
        xValues[0] = 1.0;
        for (int i = 1; i < psfSize / 2; ++i) {
            final double d = sinc(i * mtfSampleDistance * width);
            xValues[psfSize - i] = d;
            xValues[i] = d;
            final double d1 = sinc(i * mtfSampleDistance * length);
            yValues[psfSize - i] = d1;
            yValues[i] = d1;
        }
        return new ComplexImage2(xValues, yValues);
    }

    /**
     * Builds a box of width by length pixels whose total weight is 1, centred on (0,0) with
     * wraparound. A non-integer size is handled by giving the pixels just outside the largest
     * odd-sized core a fractional weight.
     */
    public static ComplexImage2 rectangle(int size, double SampleDistance, double width, double length) {
        // For width at least 1, iw and ih are the largest odd integers not above width and length.
        // For width 5.4: iw2 = 2, iw = 5 and wEdge = 0.5 * 0.4 = 0.2.
        final int iw2 = ((int) width - 1) / 2;
        final int ih2 = ((int) length - 1) / 2;
        final int iw = iw2 * 2 + 1; // Odd width function
        final int ih = ih2 * 2 + 1; // Odd length function
        final double wEdge = 0.5 * (width - iw);
        final double hEdge = 0.5 * (length - ih);
        final double[][] rect = new double[size][size];
        final double s = 1.0 / (width * length); // width * length = solid area.
        // Fills the core at offsets -iw2..iw2 by -ih2..ih2, wrapped; with size 64 and iw2 = 2 the
        // columns are 62, 63, 0, 1 and 2.
        for (int x = 0; x < iw; ++x) {
            int xp = (size - iw2 + x) % size;
            for (int y = 0; y < ih; ++y) {
                int yp = (size - ih2 + y) % size;
                rect[xp][yp] = s;
            }
        }
        // Edge rows and columns sit one step beyond the core on each side (for iw2 = 2 and size
        // 64, columns 61 and 3). Their weight is the fractional overhang, so each axis sums to iw
        // + 2 * wEdge = width, and the whole box, corners included, sums to s * width * length =
        // 1.
        final int yp1 = size - ih2 - 1;
        final int yp2 = ih - ih2;
        final int xp1 = size - iw2 - 1;
        final int xp2 = iw - iw2;
        for (int x = 0; x < iw; ++x) {
            int xp = (size - iw2 + x) % size;
            rect[xp][yp1] = rect[xp][yp2] = s * hEdge;
        }
        for (int y = 0; y < ih; ++y) {
            int yp = (size - ih2 + y) % size;
            rect[xp1][yp] = rect[xp2][yp] = s * wEdge;
        }
        rect[xp1][yp1] = rect[xp1][yp2] = rect[xp2][yp1] = rect[xp2][yp2] = s * hEdge * wEdge;
        return new ComplexImage2(rect);
    }

    /**
     * Largest modulus sqrt(re² + im²) over all pixels; an empty image gives 0.
     */
    public double maxAmplitude() {
        double maxAmplitude = 0.0;
        for (int x = 0; x < size; ++x) {
            final double[] realRow = real[x];
            final double[] imagRow = imaginary[x];
            for (int y = 0; y < size; ++y) {
                final double vr = realRow[y];
                final double vi = imagRow[y];
                maxAmplitude = Math.max(maxAmplitude, Math.sqrt(vr * vr + vi * vi));
            }
        }
        return maxAmplitude;
    }

    /**
     * Smallest modulus over all pixels; an empty image gives Double.MAX_VALUE.
     */
    public double minAmplitude() {
        double minAmplitude = Double.MAX_VALUE;
        for (int x = 0; x < size; ++x) {
            final double[] realRow = real[x];
            final double[] imagRow = imaginary[x];
            for (int y = 0; y < size; ++y) {
                final double vr = realRow[y];
                final double vi = imagRow[y];
                minAmplitude = Math.min(minAmplitude, Math.sqrt(vr * vr + vi * vi));
            }
        }
        return minAmplitude;
    }

    /**
     * Replaces every pixel by its modulus, making the image real, then divides by the sum of
     * moduli so the values add to 1. For example, pixels 3+4i and 5 become 5 and 5, then 0.5 and
     * 0.5.
     */
    public void normalise() {
        double sum = 0.0;
        for (int x = 0; x < size; ++x) {
            final double[] realRow = real[x];
            final double[] imagRow = imaginary[x];
            for (int y = 0; y < size; ++y) {
                final double vr = realRow[y];
                final double vi = imagRow[y];
                final double v = Math.sqrt(vr * vr + vi * vi); // Amplitude.
                realRow[y] = v;
                imagRow[y] = 0.0;
                sum += v;
            }
        }
        for (int x = 0; x < size; ++x) {
            final double[] realRow = real[x];
            for (int y = 0; y < size; ++y) {
                realRow[y] /= sum;
            }
        }
    }

    public void multiplyBy(double d) {
        for (int x = 0; x < size; ++x) {
            for (int y = 0; y < size; ++y) {
                real[x][y] *= d;
                imaginary[x][y] *= d;
            }
        }
    }

    /**
     * Pixelwise complex product (ar + i ai)(br + i bi), stored in this image; ci is only read and
     * must be at least size by size. Applied to two forward transforms, it yields the transform of
     * their circular convolution.
     */
    public void multiplyBy(ComplexImage2 ci) {
        for (int x = 0; x < size; ++x) {
            for (int y = 0; y < size; ++y) {
                final double br = ci.real[x][y];
                final double bi = ci.imaginary[x][y];
                final double ar = real[x][y];
                final double ai = imaginary[x][y];
                real[x][y] = br * ar - bi * ai;
                imaginary[x][y] = br * ai + bi * ar;
            }
        }
    }

    /**
     * Transforms in place, first along y for each column, then along x for each row. Each pass is
     * a radix-2 transform: a bit-reversal reordering followed by log2 n rounds of butterflies. The
     * edge must be a power of two of at least 2, checked on real.length. Forward uses the positive
     * exponent sign; the inverse uses the negative sign and divides by size * size, so forward
     * then inverse returns the input up to rounding.
     */
    public void fourierTransform(boolean forward) {
        final int n = real.length;
        if (n < 2 || ((n & n - 1) != 0)) {
            throw new IllegalArgumentException("Size of data must be a power of 2");
        }
        final double signedTwoPi = Math.PI * 2.0 * (forward ? 1.0 : -1.0);
        // j tracks 2 * rev(i) + 1, where rev reverses the bits of i. The swap fires only when
        // rev(i) > i, so each pair is exchanged once; for n = 4 the only swap is between indices 1
        // and 2.
        int j = 1;
        for (int i = 0; i < n; ++i) {
            if (j > 2 * (i + 1)) {
                final int jj = (j - 1) / 2;
                for (int x = 0; x < size; ++x) {
                    final double tr = real[x][i];
                    final double ti = imaginary[x][i];
                    real[x][i] = real[x][jj];
                    imaginary[x][i] = imaginary[x][jj];
                    real[x][jj] = tr;
                    imaginary[x][jj] = ti;
                }
            }
            // Advances j to the next bit-reversed index by carrying from the top bit downward.
            int m = n;
            while (m >= 2 && j > m) {
                j -= m;
                m >>= 1;
            }
            j += m;
        }
        int mmax = 1;
        // Outer loop executed log2 n times.
        while (mmax < n) {
            final double theta = signedTwoPi / (2 * mmax);
            final double wt2 = Math.sin(0.5 * theta);
            // wpr is cos(theta) - 1 written as -2 sin²(theta / 2), which keeps precision for small
            // theta. With wpi = sin(theta), the recurrence below rotates (wr, wi) by theta each
            // step without calling sin or cos for every twiddle factor.
            final double wpr = -2.0 * wt2 * wt2;
            final double wpi = Math.sin(theta);
            double wr = 1.0;
            double wi = 0.0;
            for (int m = 0; m < mmax; ++m) {
                for (int i = m; i < n; i += 2 * mmax) {
                    final int jj = i + mmax;
                    // Butterfly: element jj is multiplied by the twiddle w, and the pair becomes
                    // (a + w b, a - w b). The order of writes matters, because real[x][i] must
                    // still hold a when jj is written.
                    for (int x = 0; x < size; ++x) {
                        final double dr = real[x][jj];
                        final double di = imaginary[x][jj];
                        final double tr = wr * dr - wi * di;
                        final double ti = wr * di + wi * dr;
                        real[x][jj] = real[x][i] - tr;
                        imaginary[x][jj] = imaginary[x][i] - ti;
                        real[x][i] += tr;
                        imaginary[x][i] += ti;
                    }
                }
                // trigonometric recurrence
                final double wtemp = wr;
                wr = wr * wpr - wi * wpi + wr;
                wi = wi * wpr + wtemp * wpi + wi;
            }
            mmax *= 2;
        }
        // Second pass: the same reordering and butterflies applied along the first index, turning
        // the per-column transforms into the full 2-D transform.
        j = 1;
        for (int i = 0; i < n; ++i) {
            if (j > 2 * (i + 1)) {
                final int jj = (j - 1) / 2;
                for (int y = 0; y < size; ++y) {
                    final double tr = real[i][y];
                    final double ti = imaginary[i][y];
                    real[i][y] = real[jj][y];
                    imaginary[i][y] = imaginary[jj][y];
                    real[jj][y] = tr;
                    imaginary[jj][y] = ti;
                }
            }
            int m = n;
            while (m >= 2 && j > m) {
                j -= m;
                m >>= 1;
            }
            j += m;
        }
        mmax = 1;
        // Outer loop executed log2 n times.
        while (mmax < n) {
            final double theta = signedTwoPi / (2 * mmax);
            final double wt2 = Math.sin(0.5 * theta);
            final double wpr = -2.0 * wt2 * wt2;
            final double wpi = Math.sin(theta);
            double wr = 1.0;
            double wi = 0.0;
            for (int m = 0; m < mmax; ++m) {
                for (int i = m; i < n; i += 2 * mmax) {
                    final int jj = i + mmax;
                    for (int y = 0; y < size; ++y) {
                        final double dr = real[jj][y];
                        final double di = imaginary[jj][y];
                        final double tr = wr * dr - wi * di;
                        final double ti = wr * di + wi * dr;
                        real[jj][y] = real[i][y] - tr;
                        imaginary[jj][y] = imaginary[i][y] - ti;
                        real[i][y] += tr;
                        imaginary[i][y] += ti;
                    }
                }
                // trigonometric recurrence
                final double wtemp = wr;
                wr = wr * wpr - wi * wpi + wr;
                wi = wi * wpr + wtemp * wpi + wi;
            }
            mmax *= 2;
        }
        // Only the inverse is scaled; for size 4 each value is multiplied by 1/16.
        if (!forward) {
            final double s = 1.0 / (size * size);
            for (int y = 0; y < size; ++y) {
                for (int x = 0; x < size; ++x) {
                    real[x][y] *= s;
                    imaginary[x][y] *= s;
                }
            }
        }
    }

    /**
     * Normalised sinc, sin(pi x)/(pi x). Inputs within 1e-12 of zero return the limit 1, which
     * avoids 0/0.
     */
    private static double sinc(double x) {
        if (Math.abs(x) <= 1.0E-12) {
            return 1.0;
        } else {
            final double u = Math.PI * x;
            return Math.sin(u) / u;
        }
    }

    /**
     * Samples smear.value at integer offsets in a window just large enough for the smear lengths,
     * wraps negative offsets to the far edge, then divides by the total so the kernel sums to 1.
     */
    public static ComplexImage2 smear(int size, double xSmear, double ySmear) {
        final Smear smear = new Smear(xSmear, ySmear);
        final double[][] rect = new double[size][size];
        // Half-width of the sampling window; for xSmear 4, ceil(0.5 * 5) = 3, so x runs from -3 to
        // 3.
        final int ix = (int) Math.ceil(0.5 * (Math.abs(xSmear) + 1.0));
        final int iy = (int) Math.ceil(0.5 * (Math.abs(ySmear) + 1.0));
        double sum = 0.0;
        for (int x = -ix; x <= ix; ++x) {
            // Adding size before the modulus maps negative offsets to the end of the row, so -3
            // with size 64 becomes 61.
            int xx = (x + size) % size;
            for (int y = -iy; y <= iy; ++y) {
                int yy = (y + size) % size;
                final double v = smear.value(x, y);
                sum += v;
                rect[xx][yy] = v;
            }
        }
        // A zero total would make the normalisation divide by zero, so it is reported as an
        // ArithmeticException instead.
        if (sum == 0.0) {
            throw new ArithmeticException("ComplexImage2.smear");
        }
        for (int x = 0; x < size; ++x) {
            for (int y = 0; y < size; ++y) {
                rect[x][y] /= sum;
            }
        }
        return new ComplexImage2(rect);
    }
}
