/*
 * Holds a square grid of complex numbers as two parallel double arrays and provides the operations
 * to build, combine and transform such grids in place. Grids enter through load or one of the
 * kernel builders (rectangle, rectangleFt, smear, the separable constructor). They can be passed
 * through fourierTransform, multiplied pointwise by another grid and written out with save or
 * saveStretched. Every operation mutates the two arrays directly, and those taking a second grid
 * read it with this grid's size.
 */
package jhg.simulation4;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

public class ComplexImage2 {
    /**
     * Side length; each constructor sets it to the length of the arrays it builds, and the loops
     * use it in place of the array lengths.
     */
    private int size = 0;
    /**
     * Indexed [z][y]; load and the save helpers treat z as the column (x) coordinate and y as the
     * row.
     */
    private double[][] real;
    private double[][] imaginary;
    public double real(int z, int y) { return real[z][y]; }
    /**
     * This and imaginary() return the internal arrays, not copies, so callers that write into them
     * change this grid.
     */
    public double[][] real() { return real; }
    public double imaginary(int z, int y) { return imaginary[z][y]; }
    public double[][] imaginary() { return imaginary; }
    
    // constructors
    public ComplexImage2(int size) {
        this.size = size;
        real = new double[size][size];
        imaginary = new double[size][size];
    }
    /**
     * Copies the real values into a new square grid with zero imaginary part; the input's row
     * count sets the size, and each row must be at least that long.
     */
    public ComplexImage2(double[][] real) {
        size = real.length;
        this.real = new double[size][size];
        imaginary = new double[size][size];
        for (int z = 0; z < size; z++) {
            double[] realz = real[z];
            double[] areal = this.real[z];
            for (int y = 0; y < size; y++)
                areal[y] = realz[y];
        }
    }
    /**
     * Copies both parts; every input row must be exactly size long, otherwise the square check
     * throws.
     */
    public ComplexImage2(double[][] real, double[][] imaginary) {
        size = real.length;
        if (imaginary.length != size)
            throw new IllegalArgumentException("ComplexImage2: non-square image.");
        this.real = new double[size][size];
        this.imaginary = new double[size][size];
        for (int z = 0; z < size; z++) {
            double[] realz = real[z];
            double[] iz = imaginary[z];
            if ((realz.length != size) || (iz.length != size))
                throw new IllegalArgumentException("ComplexImage2: non-square image.");
            double[] areal = this.real[z];
            double[] aimaginary = this.imaginary[z];
            for (int y = 0; y < size; y++) {
                areal[y] = realz[y];
                aimaginary[y] = iz[y];
            }
        }
    }
    /**
     * Builds a real-only grid from one or two profiles: with only realy, each row z is a copy of
     * realy; with only realx, row z is filled with realx[z]; with both, cell [z][y] is realx[z] *
     * realy[y]. For example, realx {1, 2} and realy {3, 4} give rows {3, 4} and {6, 8}.
     */
    public ComplexImage2(double[] realx, double[] realy) {
        if (realx == null) {
            if (realy == null)
                throw new IllegalArgumentException("ComplexImage2: null arguments.");
            size = realy.length;
            real = new double[size][size];
            for (int z = 0; z < size; z++) {
                double[] az = real[z];
                for (int y = 0; y < size; y++)
                    az[y] = realy[y];
            }
        }
        else if (realy == null) {
            size = realx.length;
            real = new double[size][size];
            for (int z = 0; z < size; z++) {
                double rez = realx[z];
                double[] az = real[z];
                for (int i = 0; i < size; i++)
                    az[i] = rez;
            }
        }
        else {
            size = realx.length;
            if (size != realy.length)
                throw new IllegalArgumentException("ComplexImage2: input array not the same length.");
            real = new double[size][size];
            for (int z = 0; z < size; z++) {
                double rez = realx[z];
                double[] az = real[z];
                for (int y = 0; y < size; y++)
                    az[y] = rez * realy[y];
            }
        }
        // Set after the branches so the imaginary part is zero and matches whichever size the
        // branch chose.
        imaginary = new double[size][size];
    }
    // load function
    public static ComplexImage2 load(String file) {
        BufferedImage bi = null;
        try (FileInputStream fis = new FileInputStream(file)) {
            bi = ImageIO.read(fis);
        }
        catch (Exception e) {
            System.out.println("ComplexImage2.load: failed to read " + file);
            return null;
        }
        if (bi == null) {
            System.out.println("ComplexImage2.load: failed to read " + file);
            return null;
        }
        // Only square, single-tile, single-band images are accepted, since samples are read from
        // tile (0, 0) into a square grid.
        int size = bi.getWidth();
        int h = bi.getHeight();
        if (size != h) {
            System.out.println("ComplexImage2.load: image not square.");
            return null;
        }
        int xt = bi.getNumXTiles();
        int yt = bi.getNumYTiles();
        if ((xt != 1) || (yt != 1)) {
            System.out.println("ComplexImage2.load: more than one tile.");
            return null;
        }
        SampleModel sm = bi.getSampleModel();
        int bands = sm.getNumBands();
        if (bands != 1) {
            System.out.println("ComplexImage2.load: too many bands.");
            return null;
        }
        // The divisor maps the pixel type's full range onto [0, 1]: for 8-bit grey a sample of 255
        // becomes 1.0 and 51 becomes 0.2.
        double rescale = 0;
        switch (bi.getType()) {
            case BufferedImage.TYPE_USHORT_GRAY:
                // 16 bit greyscale
                rescale = 65535d;
                break;
            case BufferedImage.TYPE_BYTE_GRAY:
                // 8 bit greyscale
                rescale = 255d;
                break;
            default:
                System.out.println("ComplexImage2.load: not greyscale.");
                return null;
        }
        double[][] real = new double[size][size];
        Raster raster = bi.getTile(0, 0);
        int[] dataLine = new int[size];
        // Reads one image row at a time; sample x of row y lands in real[x][y].
        for (int y = 0; y < size; y++) {
            raster.getSamples(0, y, size, 1, 0, dataLine);
            for (int z = 0; z < size; z++)
                real[z][y] = (((double)dataLine[z]) / rescale);
        }
        return new ComplexImage2(real);
    }
    /**
     * Writes only the real part as a 16-bit greyscale PNG, dropping the imaginary part; returns
     * false after printing a message if opening or writing fails.
     */
    public boolean save(String file) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            ImageIO.write(asBufferedImage(), "png", fos);
            return true;
        }
        catch (Exception e) {
            System.out.println("ComplexImage2.save: failed to write to " + file);
            return false;
        }
    }
    /**
     * Divides by the largest modulus first, so a real value equal to that modulus maps to 65535; a
     * maximum of 0.25 multiplies every value by 4 before the 65535 factor.
     */
    public boolean saveStretched(String file) {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            ImageIO.write(asBufferedImage(1.0 / maxAmplitude()), "png", fos);
            return true;
        }
        catch (Exception e) {
            System.out.println("ComplexImage2.save: failed to write to " + file);
            return false;
        }
    }
    /**
     * Converts real values in [0, 1] to 16-bit samples by multiplying by 65535 and truncating; 0.5
     * becomes 32767.
     */
    private BufferedImage asBufferedImage() {
        BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_USHORT_GRAY);
        WritableRaster wr = bi.getRaster();
        int[] dataLine = new int[size];
        for (int y = 0; y < size; y++) {
            for (int z = 0; z < size; z++)
                dataLine[z] = (int)(real[z][y] * 65535d);
            wr.setSamples(0, y, size, 1, 0, dataLine);
        }
        return bi;
    }
    /**
     * Same conversion as the no-argument form, with the extra factor applied before truncation.
     */
    private BufferedImage asBufferedImage(double rescale) {
        BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_USHORT_GRAY);
        WritableRaster wr = bi.getRaster();
        int[] dataLine = new int[size];
        for (int y = 0; y < size; y++) {
            for (int z = 0; z < size; z++)
                dataLine[z] = (int)(real[z][y] * 65535d * rescale);
            wr.setSamples(0, y, size, 1, 0, dataLine);
        }
        return bi;
    }
    /**
     * Overwrites both parts of one cell; x is the first (column) index, matching real[x][y].
     */
    public void setPixe(int x, int y, double real, double imaginary) {
        this.real[x][y] = real;
        this.imaginary[x][y] = imaginary;
    }
    /**
     * Index 0 holds zero frequency; entries z and size - z mirror each other, and index size/2
     * stays 0. Passes the two arrays to the separable constructor, so the result is real only. For
     * example, a = 0 keeps every sinc(0) term at 1.
     */
    public static ComplexImage2 rectangleFt(int size, double scale, double a, double b) {
        double[] real = new double[size];
        double[] imaginary = new double[size];
        real[0] = 1; imaginary[0] = 1;
        // The loop stops below size/2, so with size 8 it fills indices 1 to 3 and their mirrors 7
        // to 5.
        for (int z = 1; z < (size/2); z++) {
            // sinc is the normalised form, so z * scale * a = 1 gives sin(pi)/pi, which is zero.
            real[z] = real[size-z] = sinc(z * scale * a);
            imaginary[z] = imaginary[size-z] = sinc(z * scale * b);
        }
        return new ComplexImage2(real, imaginary);
    }
    /**
     * Builds a real box of total weight one centred on index 0, wrapping negative offsets to the
     * far end of each axis. The odd core width aInt gets full height 1/(a*b), and the leftover
     * width is split into two partial cells, one on each side. For a = 6: a0 = 2, aInt = 5, x =
     * 0.5, so full cells at size-2 through 2 plus half-height cells at size-3 and 3 give width 6.
     */
    public static ComplexImage2 rectangle(int size, double scale, double a, double b) { // a and b should actually be odd off the bat...
        int a0 = ((int)a - 1) / 2; // integer half...
        int b0 = ((int)b - 1) / 2;
        int aInt = 2 * a0 + 1;
        int bInt = 2 * b0 + 1;
        double x = 0.5 * (a - aInt);
        double y = 0.5 * (b - bInt);
        double[][] real = new double[size][size];
        // Full cells covering a width of a and a height of b thus add up to one.
        double height = 1 / (a * b);
        int aIndex, bIndex;
        for (int z = 0; z < aInt; z++) {
            aIndex = (size - a0 + z) % size;
            for (int i = 0; i < bInt; i++) {
                bIndex = (size - b0 + i) % size;
                real[aIndex][bIndex] = height;
            }
        }
        // a1 and a2 are the cells just outside the core on the negative and positive side; with a0
        // = 2 they are size - 3 and 3.
        int a1 = size - a0 - 1, a2 = aInt - a0;
        int b1 = size - b0 - 1, b2 = bInt - b0;
        // fractional edges and corners
        for (int z = 0; z < aInt; z++) {
            aIndex = (size - a0 + z) % size;
            // Edge cells get height times half the leftover width, which is zero when b is an odd
            // integer.
            real[aIndex][b1] = real[aIndex][b2] = height * y;
        }
        for (int z = 0; z < bInt; z++) {
            bIndex = (size - b0 + z) % size;
            real[a1][bIndex] = real[a2][bIndex] = height * x;
        }
        // Corner cells get both fractions, so their weight is the product of the two partial
        // widths.
        real[a1][b2] = real[a1][b1] = real[a2][b2] = real[a2][b1] = height * x * y;
        return new ComplexImage2(real);
    }
    /**
     * Largest modulus over all cells; starts at 0, so a size-0 grid returns 0.
     */
    public double maxAmplitude() {
        double amp, reali, imagaryi;
        double max = 0;
        for (int i = 0; i < size; i++) {
            double[] realI = real[i];
            double[] iI = imaginary[i];
            for (int z = 0; z < size; z++) {
                reali = realI[z];
                imagaryi = iI[z];
                amp = Math.sqrt(reali * reali + imagaryi * imagaryi);
                max = Math.max(max, amp);
            }
        }
        return max;
    }
    /**
     * Starts at Double.MAX_VALUE, which is returned unchanged for size 0.
     */
    public double minAmplitude() {
        double amp, reali, imagaryi;
        double min = Double.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            double[] realI = real[i];
            double[] iI = imaginary[i];
            for (int z = 0; z < size; z++) {
                reali = realI[z];
                imagaryi = iI[z];
                amp = Math.sqrt(reali * reali + imagaryi * imagaryi);
                min = Math.min(min, amp);
            }
        }
        return min;
    }
    /**
     * Replaces each cell with its modulus, zeroes the imaginary part and divides by the sum of
     * moduli so all cells add up to one. For two cells 3+4i and 5, both moduli are 5, the sum is
     * 10, and each becomes 0.5.
     */
    public void normalise() {
        double amp, reali, imagaryi;
        double scale = 0;
        for (int i = 0; i < size; i++) {
            double[] realI = real[i];
            double[] iI = imaginary[i];
            for (int z = 0; z < size; z++) {
                reali = realI[z];
                imagaryi = iI[z];
                amp = Math.sqrt(reali * reali + imagaryi * imagaryi);
                realI[z] = amp;
                iI[z] = 0;
                scale += amp;
            }
        }
        // A second pass is needed because the divisor is known only once every modulus has been
        // summed.
        for (int i = 0; i < size; i++) {
            double[] realI = real[i];
            for (int z = 0; z < size; z++) {
                realI[z] /= scale;
            }
        }
    }
    public void multiplyBy(double scale) {
        for (int z = 0; z < size; z++) {
            for (int i = 0; i < size; i++) {
                real[z][i] *= scale;
                imaginary[z][i] *= scale;
            }
        }
    }
    /**
     * Pointwise complex product in place: (a + ib)(c + id) = (ac - bd) + i(ad + bc); other must be
     * at least this size.
     */
    public void multiplyBy(ComplexImage2 other) {
        double a, b, c, d;
        for (int z = 0; z < size; z++) {
            for (int i = 0; i < size; i++) {
                a = other.real[z][i];
                b = other.imaginary[z][i];
                // c and d are read before either part is written, so the imaginary update uses the
                // original real value.
                c = real[z][i];
                d = imaginary[z][i];
                real[z][i] = (a * c) - (b * d);
                imaginary[z][i] = (a * d) + (c * b);
            }
        }
    }
    /**
     * Runs an in-place radix-2 FFT along the second index for every first index, then along the
     * first index for every second index, giving a 2D transform. direction true uses a +2*pi
     * phase; false uses -2*pi and afterwards divides every cell by size squared. The size must be
     * a power of two of at least 2: 256 passes, and 100 throws.
     */
    public void fourierTransform(boolean direction) {
        int n = real.length;
        // n & (n - 1) clears the lowest set bit, leaving zero only for powers of two: 8 & 7 = 0,
        // but 12 & 11 = 8.
        if ((n < 2) || ((n & (n - 1)) != 0))
            throw new IllegalArgumentException("Size of data must be a power of 2");
        double theta = 2 * Math.PI;
        if (direction)
            theta *= 1;
        else
            theta *= -1;
        int mmax, m, j, i;
        double wtemp;
        double dataimag, datareal;
        double tempimag, tempreal;
        int xIndex, yIndex;
        double wstemp, wspr, wspi, wsi, wsr;
        double swtemp;
        
        // bit-reversal reordering along the second index
        j=1;
        for(i=0; i<n; i++) {
            if (j > 2 * (i + 1)) {
                xIndex = (j - 1) / 2;
                for (int z = 0; z < size; z++) {
                    datareal = real[z][i];
                    dataimag = imaginary[z][i];
                    real[z][i] = real[z][xIndex];
                    imaginary[z][i] = imaginary[z][xIndex];
                    real[z][xIndex] = datareal;
                    imaginary[z][xIndex] = dataimag;
                }
            }
            // Advances the bit-reversed counter: m halves while it clears set high bits, then the
            // first clear one is added.
            m = n;
            while ((m >= 2) && (j > m)) {
                j -= m;
                m >>= 1;
            }
            j += m;
        }
        
        //apply all the freqs...
        mmax = 1;
        while (mmax < n) {
            // Each pass merges blocks of length mmax into blocks of 2*mmax using twiddle step
            // theta / (2*mmax); with n = 8 the steps are theta/2, theta/4 and theta/8.
            wtemp = theta / (2 * mmax);
            wstemp = Math.sin(wtemp / 2);
            // The twiddle advances by multiplying by cos(step) + i sin(step) through a recurrence;
            // wspr is cos(step) - 1, written as -2 sin^2(step/2) to keep precision for small
            // steps.
            wspr = -2.0 * wstemp * wstemp;
            wspi = Math.sin(wtemp);
            wsi = 0;
            wsr = 1.0;
            for (m = 0; m < mmax; m++) {
                for (i = m; i < n; i += 2 * mmax) {
                    j = i + mmax;
                    // Butterfly: the odd element times the twiddle is subtracted from and added to
                    // the even element, for every row z at once.
                    for (int z = 0; z < size; z++) {
                        datareal = real[z][j];
                        dataimag = imaginary[z][j];
                        tempreal = wsr * datareal - wsi * dataimag;
                        tempimag = wsi * datareal + wsr * dataimag;
                        real[z][j] = real[z][i] - tempreal;
                        imaginary[z][j] = imaginary[z][i] - tempimag;
                        real[z][i] += tempreal;
                        imaginary[z][i] += tempimag;
                    }
                }
                swtemp = wsr;
                wsr = wsr * wspr - wsi * wspi + wsr;
                wsi = wsi * wspr + swtemp * wspi + wsi;
            }
            mmax <<= 1;
        }
        
        // bit-reversal reordering along the first index
        j=1;
        for(i=0; i<n; i++) {
            if (j > 2 * (i + 1)) {
                yIndex = (j - 1) / 2;
                for (int y = 0; y < size; y++) {
                    datareal = real[i][y];
                    dataimag = imaginary[i][y];
                    real[i][y] = real[yIndex][y];
                    imaginary[i][y] = imaginary[yIndex][y];
                    real[yIndex][y] = datareal;
                    imaginary[yIndex][y] = dataimag;
                }
            }
            m = n;
            while ((m >= 2) && (j > m)) {
                j -= m;
                m >>= 1;
            }
            j += m;
        }
        
        //apply all the freqs...
        mmax = 1;
        while (mmax < n) {
            wtemp = theta / (2 * mmax);
            wstemp = Math.sin(wtemp / 2);
            wspr = -2.0 * wstemp * wstemp;
            wspi = Math.sin(wtemp);
            wsi = 0;
            wsr = 1.0;
            for (m = 0; m < mmax; m++) {
                for (i = m; i < n; i += 2 * mmax) {
                    j = i + mmax;
                    for (int y = 0; y < size; y++) {
                        datareal = real[j][y];
                        dataimag = imaginary[j][y];
                        tempreal = wsr * datareal - wsi * dataimag;
                        tempimag = wsi * datareal + wsr * dataimag;
                        real[j][y] = real[i][y] - tempreal;
                        imaginary[j][y] = imaginary[i][y] - tempimag;
                        real[i][y] += tempreal;
                        imaginary[i][y] += tempimag;
                    }
                }
                swtemp = wsr;
                wsr = wsr * wspr - wsi * wspi + wsr;
                wsi = wsi * wspr + swtemp * wspi + wsi;
            }
            mmax <<= 1;
        }
        // Only the negative-phase call divides by size squared, the number of cells: 1/65536 for
        // size 256.
        if (!direction) {
            // = 1 / (size ^ 2)
            double scale = 1 / ((double)(size) * (double)(size));
            for (int y = 0; y < size; y++)
                for (int z = 0; z < size; z++) {
                    real[z][y] *= scale;
                    imaginary[z][y] *= scale;
                }
        }
    }
    private static double sinc(double x) {
        // Returns the limit 1 near zero to avoid 0/0; otherwise computes sin(pi x)/(pi x).
        if (Math.abs(x) <= 1E-12) return 1;
        x *= Math.PI;
        return Math.sin(x) / x;
    }
    /**
     * Builds a kernel from Smear.value at integer offsets, wraps negative offsets to the far end
     * of each axis, and divides by the total so the cells add up to one; a zero total throws
     * ArithmeticException.
     */
    public static ComplexImage2 smear(int size, double dx, double dy) {
        Smear smear = new Smear(dx, dy);
        double[][] sm = new double[size][size];
        
        // Half-width covers |dx| plus one cell, rounded up: dx = 3 gives 2, so offsets -2 to 2,
        // and dx = 0 gives 1. It must not exceed size, or (size + i) % size goes negative.
        int ax = (int)(Math.ceil(0.5 * (Math.abs(dx) + 1)));
        int ay = (int)(Math.ceil(0.5 * (Math.abs(dy) + 1)));
        int i, j, a, b;
        double value;
        double sum = 0;
        for (i = -ax; i <= ax; i++) {
            a = (size + i) % size;
            for (j = -ay; j <= ay; j++) {
                b = (size + j) % size;
                sum += value = smear.value(i, j);
                sm[a][b] = value;
            }
        }
        
        if (sum == 0)
            throw new ArithmeticException("ComplexImage2.smear");
        
        for (i = 0; i < size; i++)
            for (j = 0; j < size; j++)
                sm[i][j] /= sum;
            
        return new ComplexImage2(sm);
    }
}
