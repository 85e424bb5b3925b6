/*
 * Represents square complex-valued images, mostly as lazy views: the fluent builders and most
 * factories wrap an image, a function or an array in a private subclass whose real and imaginary
 * methods compute each pixel when it is read. Only the two array-backed subclasses hold pixel
 * data; the array-taking factories, uniformRandom, read, realPart, imaginaryPart and
 * fourierTransform produce such images, and a chain of views is otherwise re-evaluated on every
 * pixel read. The statistics min, max, mean and power come from one full scan the first time any
 * of them is requested, and are then cached in protected fields. fourierTransform copies the
 * pixels into an interleaved buffer, runs an in-place FFT over the columns and then over the rows,
 * and returns that buffer as a new stored image.
 */
package jhg.uc;

import java.util.Random;

import jhg.math.Complex;
import jhg.tiff.ComplexImageBase;
import jhg.tiff.TiffReader;
import jhg.tiff.TiffWriter;

public abstract class ComplexImage implements ComplexImageBase
{
    /**
     * Width and height in pixels. Every subclass constructor sets it, because size() and all the
     * scanning loops read this field instead of asking a wrapped image.
     */
    protected int size;

    //  ComplexImageBase implementation

    @Override
    public int size()
    {
        return size;
    }

    /**
     * Real part of the pixel at (row, column). Subclasses define an image entirely through this
     * method and imaginary. The scans in this class call them with row and column in [0, size),
     * while some views also accept indices outside that range.
     */
    public abstract double real(int row, int column);

    public abstract double imaginary(int row, int column);

    //  Range calculations

    protected double max = Double.NEGATIVE_INFINITY;
    /**
     * Cached statistics. The accessors test only one thing: max still holding negative infinity
     * means the statistics have not been computed yet. min starts at the largest double, so the
     * first sample lowers it.
     */
    protected double min = Double.MAX_VALUE;
    protected double mean = 0.0;
    protected double power = 0.0;

    //  Helpers for allowing 0 indexing where the origin is at the top left, or concentred at the middle

    protected int wrap(int index)
    {
        // Maps any index to a signed offset from the origin at pixel 0, in [-size/2, size/2). With
        // size 8, index 3 stays 3, index 5 becomes -3, and index -1 becomes 7 and then -1.
        // floorMod is used rather than %, so negative inputs land in range before the shift.
        int v = Math.floorMod(index, size);
        return v >= size/2 ? v-size : v;
    }

    protected int unwrap(int index)
    {
        // Folds a signed offset back into [0, size). With size 8, -3 gives 5 and 9 gives 1.
        return Math.floorMod(index, size);
    }

    //  Implementation adaptors

    private static class ConcreteComplexImage extends ComplexImage
    {
        /**
         * Pixels interleaved as real then imaginary, row by row. The pixel (r, c) therefore
         * occupies index 2*(r*size+c) and the one after it; for size 4, pixel (1, 2) is at 12 and
         * 13.
         */
        private double[] value;

        private ConcreteComplexImage(Complex[][] image)
        {
            if (image == null)
                throw new IllegalArgumentException("Image is null");
            // The row count fixes the size. The power-of-two test also lets 0 through, which gives
            // an empty image.
            size = image.length;
            if ((size & (size-1)) != 0)
                throw new IllegalArgumentException("Image size not a power of 2");
            value = new double[2*size*size];
            int i = 0;
            for (int r = 0; r < size; ++r)
            {
                Complex row[] = image[r];
                // Every row must have exactly size entries. A null row, a short row or a null
                // element throws IllegalArgumentException rather than NullPointerException.
                if ((row == null) || (size != row.length))
                    throw new IllegalArgumentException("Image not square");
                for (int c = 0; c < size; ++c)
                {
                    Complex v = row[c];
                    if (v == null)
                        throw new IllegalArgumentException("Image contains null");
                    value[i++] = v.real();
                    value[i++] = v.imaginary();
                }
            }
        }

        private ConcreteComplexImage(double[] image)
        {
            if (image == null)
                throw new IllegalArgumentException("Image is null");
            // The array holds two doubles per pixel, so s is the pixel count. It must be a power
            // of two and also a perfect square. Length 32 gives s 16 and size 4. Length 16 gives s
            // 8, whose root truncates to 2, so it is rejected as not square.
            int s = image.length/2;
            if ((s & (s-1)) != 0)
                throw new IllegalArgumentException("Image size not a power of 2");
            size = (int)Math.sqrt(s);
            if (s != size*size)
                throw new IllegalArgumentException("Image not square");
            // The caller's array becomes the backing store without a copy. Later writes to it show
            // through this image, but statistics cached before those writes are not recomputed.
            value = image;
        }

        @Override
        public double real(int row, int column)
        {
            return value[2*(row*size+column)];
        }

        @Override
        public double imaginary(int row, int column)
        {
            return value[2*(row*size+column)+1];
        }
    }

    /**
     * Array-backed image with one double per pixel and an imaginary part that is always zero. The
     * real-valued factories and the materializing builders return this class.
     */
    private static class RealImage extends ComplexImage
    {
        private double[] value;

        private RealImage(double[][] image)
        {
            if (image == null)
                throw new IllegalArgumentException("Image is null");
            size = image.length;
            if ((size & (size - 1)) != 0)
                throw new IllegalArgumentException("Image size not a power of 2");
            // Row-major storage, one value per pixel, so pixel (r, c) is at r*size+c.
            value = new double[size * size];
            int i = 0;
            for (int r = 0; r < size; ++r)
            {
                double row[] = image[r];
                if ((row == null) || (size != row.length))
                    throw new IllegalArgumentException("Image not square");
                for (int c = 0; c < size; ++c)
                    value[i++] = image[r][c];
            }
        }

        private RealImage(double[] image)
        {
            if (image == null)
                throw new IllegalArgumentException("Image is null");
            // Here the array length itself is the pixel count. Length 64 gives size 8. Length 32
            // passes the power-of-two test, but its root truncates to 5 and 25 differs from 32, so
            // it is rejected as not square.
            int s = image.length;
            if ((s & (s-1)) != 0)
                throw new IllegalArgumentException("Image size not a power of 2");
            size = (int)Math.sqrt(s);
            if (s != size*size)
                throw new IllegalArgumentException("Image not square");
            // Kept without copying, exactly as in the interleaved constructor.
            value = image;
        }

        @Override
        public double real(int row, int column)
        {
            return value[row*size+column];
        }

        @Override
        public double imaginary(int row, int column)
        {
            return 0.0;
        }

        /**
         * Statistics here use the signed sample rather than its magnitude, so min and mean can be
         * negative. power is still the sum of squares, which matches the base version because the
         * imaginary part is zero.
         */
        @Override
        protected void calculateRange()
        {
            // Only power and mean are reset here. min and max keep any earlier values.
            power = 0.0;
            mean = 0.0;
            for (int r = 0; r < size; ++r)
                for (int c = 0; c < size; ++c)
                {
                    double sample = real(r, c);
                    min = Math.min(min, sample);
                    max = Math.max(max, sample);
                    power += sample*sample;
                    mean += sample;
                }
            // Divides by the pixel count. For an empty image this is 0/0, which leaves mean as
            // NaN.
            mean /= size*size;
        }

        @Override
        public double rangeValue(int r, int c) { return real(r, c); }
    }

    /**
     * View that shifts the wrapped image cyclically by half its size in both directions, which
     * swaps the diagonal quadrants.
     */
    private static class CentredComplexImage extends ComplexImage
    {
        private ComplexImage baseImage;
        private final int halfSize;

        private CentredComplexImage(ComplexImage image)
        {
            if (image == null)
                throw new IllegalArgumentException("Image is null");
            baseImage = image;
            size = image.size();
            halfSize = size / 2;
        }

        public double real(int row, int column)
        {
            // With size 8, row 0 reads base row 4 and row 4 reads base row 0. The % operator keeps
            // the result in range only for rows and columns from -halfSize to size-1, because a
            // more negative sum stays negative.
            int r = (row+halfSize)%size;
            int c = (column+halfSize)%size;
            return baseImage.real(r, c);
        }

        public double imaginary(int row, int column)
        {
            int r = (row+halfSize)%size;
            int c = (column+halfSize)%size;
            return baseImage.imaginary(r, c);
        }
    }

    /**
     * Window of width by width pixels into another image. Reads wrap around both the window and
     * the base image.
     */
    private static class ComplexSubImage extends ComplexImage
    {
        private ComplexImage baseImage;
        private final int top;
        private final int left;
        private final int baseSize;

        private ComplexSubImage(ComplexImage image, int top, int left, int width)
        {
            if (image == null)
                throw new IllegalArgumentException("Image is null");
            baseImage = image;
            // The width is not validated. A width of zero makes every pixel read divide by zero,
            // which throws ArithmeticException.
            size = width;
            baseSize = baseImage.size();
            // Java % keeps the sign of the dividend, so negative offsets are shifted up. With a
            // base of 8, top -2 becomes 6.
            int r0 = top % baseSize;
            if (r0 < 0)
                r0 += baseSize;
            this.top = r0;
            int c0 = left % baseSize;
            if (c0 < 0)
                c0 += baseSize;
            this.left = c0;
        }

        public double real(int row, int column)
        {
            // Folds the requested pixel into the sub-image first, then offsets it and folds it
            // into the base. With base 8, top 6 and width 4, row 3 gives rs 3 and base row (6+3)%8
            // = 1.
            int rs = row % size;
            if (rs < 0)
                rs += size;
            int cs = column % size;
            if (cs < 0)
                cs += size;
            int r = (top + rs) % baseSize;
            int c = (left + cs) % baseSize;
            return baseImage.real(r, c);
        }

        public double imaginary(int row, int column)
        {
            // Same index mapping as real, so both parts of a pixel come from the same base
            // location.
            int rs = row % size;
            if (rs < 0)
                rs += size;
            int cs = column % size;
            if (cs < 0)
                cs += size;
            int r = (top + rs) % baseSize;
            int c = (left + cs) % baseSize;
            return baseImage.imaginary(r, c);
        }
    }

    /**
     * Zero-pads a smaller image up to paddedSize and keeps its origin at (0, 0). The base's
     * top-left quadrant stays at the top left, its other quadrants move to the far edges, and
     * zeros fill the band in between.
     */
    private static class PaddedComplexImage extends ComplexImage
    {
        private ComplexImage baseImage;
        private final int baseSize;
        private final int halfBaseSize;

        private PaddedComplexImage(ComplexImage image, int paddedSize)
        {
            if ((paddedSize & (paddedSize-1)) != 0)
                throw new IllegalArgumentException("Padded image size not a power of 2");
            size = paddedSize;
            baseSize = image.size();
            halfBaseSize = baseSize/2;
            baseImage = image;
        }

        public double real(int row, int column)
        {
            int r;
            // Example with a base of 4 (half 2) padded to 8. Rows 0 and 1 map to base rows 0 and
            // 1. Rows 2 to 5 fall in the zero band because they are below 8-2. Rows 6 and 7 map to
            // 6-8+4 = 2 and 3. Columns follow the same rule, and a zero in either direction
            // returns before the base is read.
            if (row < halfBaseSize)
                r = row;
            else
            {
                if (row < size-halfBaseSize)
                    return 0.0;
                r = row-size+baseSize;
            }
            int c;
            if (column < halfBaseSize)
                c = column;
            else
            {
                if (column < size-halfBaseSize)
                    return 0.0;
                c =  column-size+baseSize;
            }
            return baseImage.real(r, c);
        }

        public double imaginary(int row, int column)
        {
            int r;
            // Same mapping as real, applied to the imaginary part.
            if (row < halfBaseSize)
                r = row;
            else
            {
                if (row < size-halfBaseSize)
                    return 0.0;
                r = row-size+baseSize;
            }
            int c;
            if (column < halfBaseSize)
                c = column;
            else
            {
                if (column < size-halfBaseSize)
                    return 0.0;
                c =  column-size+baseSize;
            }
            return baseImage.imaginary(r, c);
        }
    }

    private static class ScaledComplexImage extends ComplexImage
    {
        private ComplexImage baseImage;
        private final double scale;

        private ScaledComplexImage(ComplexImage image, double scale)
        {
            baseImage = image;
            size = baseImage.size();
            this.scale = scale;
        }

        public double real(int row, int column)
        {
            // Both parts are scaled by the same real factor. This multiplies the amplitude by the
            // absolute value of scale and the power by scale squared.
            return scale*baseImage.real(row, column);
        }

        public double imaginary(int row, int column)
        {
            return scale*baseImage.imaginary(row, column);
        }
    }

    /**
     * Image defined by two functions of normalized coordinates. Nothing is stored, so each pixel
     * read calls the function again.
     */
    private static class FunctionComplexImage extends ComplexImage
    {
        private final DoubleBiFunction real;
        private final DoubleBiFunction imaginary;

        private FunctionComplexImage(int size, DoubleBiFunction real, DoubleBiFunction imaginary)
        {
            if ((real == null) || (imaginary == null))
                throw new IllegalArgumentException("Null argument");
            // The size is taken as given, without the power-of-two check that the stored images
            // apply.
            this.size = size;
            this.real = real;
            this.imaginary = imaginary;
        }

        public double real(int row, int column)
        {
            // The function arguments are wrap(row)/size and wrap(column)/size. They lie in [-0.5,
            // 0.5), with the origin at pixel (0, 0). With size 8, row 6 becomes -2/8 = -0.25.
            return real.apply(((double)wrap(row))/size, ((double)wrap(column))/size);
        }

        public double imaginary(int row, int column)
        {
            return imaginary.apply(((double)wrap(row))/size, ((double)wrap(column))/size);
        }
    }

    private static class RadialComplexImage extends ComplexImage
    {
        private final DoubleFunction radial;

        private RadialComplexImage(int size, DoubleFunction radial)
        {
            if (radial == null)
                throw new IllegalArgumentException("Null argument");
            this.size = size;
            this.radial = radial;
        }

        public double real(int row, int column)
        {
            int v = wrap(row);
            int h = wrap(column);
            // The distance from the origin uses wrapped offsets, so it is measured around the
            // edges. With size 8, pixel (7, 1) has v = -1 and h = 1, so r = sqrt(2)/8. The largest
            // r, at (4, 4), is sqrt(2)/2.
            double r = Math.sqrt(h*h+v*v)/size;
            return radial.apply(r);
        }

        public double imaginary(int row, int column)
        {
            return 0.0;
        }
    }

    private static class SquaredAmplitudeImage extends ComplexImage
    {
        private ComplexImage baseImage;

        private SquaredAmplitudeImage(ComplexImage image)
        {
            baseImage = image;
            size = baseImage.size();
        }

        public double real(int row, int column)
        {
            // Calls the per-pixel squaredAmplitude(int, int) of the wrapped image, not the
            // no-argument builder. Each read therefore evaluates both parts of the base pixel.
            return baseImage.squaredAmplitude(row, column);
        }

        public double imaginary(int row, int column)
        {
            return 0.0;
        }
    }

    private static class MagnitudeImage extends ComplexImage
    {
        private ComplexImage baseImage;

        private MagnitudeImage(ComplexImage image)
        {
            baseImage = image;
            size = baseImage.size();
        }

        public double real(int row, int column)
        {
            // The amplitude is the root of the summed squares of the base pixel's parts, so this
            // view is real and never negative.
            return baseImage.amplitude(row, column);
        }

        public double imaginary(int row, int column)
        {
            return 0.0;
        }
    }

    private static class ProductComplexImage extends ComplexImage
    {
        private ComplexImage left;
        private ComplexImage right;

        private ProductComplexImage(ComplexImage left, ComplexImage right)
        {
            // Sizes are read straight from the operands' fields, so a null operand fails here with
            // NullPointerException. Only equal sizes are accepted.
            size = left.size;
            if (size != right.size)
                throw new IllegalArgumentException("Product of two image of differing sizes");
            this.left = left;
            this.right = right;
        }

        public double real(int row, int column)
        {
            double leftReal = left.real(row, column);
            double leftImaginary = left.imaginary(row, column);
            double rightReal = right.real(row, column);
            double rightImaginary = right.imaginary(row, column);
            // Complex multiplication: (a+bi)(c+di) = (ac-bd) + (ad+bc)i. For (1+2i)(3+4i), the
            // real part is 3-8 = -5 and the imaginary part is 4+6 = 10. real and imaginary each
            // read all four operand parts, so reading a whole pixel evaluates each operand twice.
            return leftReal*rightReal-leftImaginary*rightImaginary;
        }


        public double imaginary(int row, int column)
        {
            double leftReal = left.real(row, column);
            double leftImaginary = left.imaginary(row, column);
            double rightReal = right.real(row, column);
            double rightImaginary = right.imaginary(row, column);
            return leftReal*rightImaginary+leftImaginary*rightReal;
        }
    }

    private static class SumComplexImage extends ComplexImage
    {
        private ComplexImage left;
        private ComplexImage right;

        private SumComplexImage(ComplexImage left, ComplexImage right)
        {
            // As with the product, only matching sizes are accepted. Each part of the result reads
            // just that part from both operands.
            size = left.size;
            if (size != right.size)
                throw new IllegalArgumentException("Sum of two image of differing sizes");
            this.left = left;
            this.right = right;
        }

        public double real(int row, int column)
        {
            double leftReal = left.real(row, column);
            double rightReal = right.real(row, column);
            return leftReal+rightReal;
        }


        public double imaginary(int row, int column)
        {
            double leftImaginary = left.imaginary(row, column);
            double rightImaginary = right.imaginary(row, column);
            return leftImaginary+rightImaginary;
        }
    }

    private static class DifferenceComplexImage extends ComplexImage
    {
        private ComplexImage left;
        private ComplexImage right;

        private DifferenceComplexImage(ComplexImage left, ComplexImage right)
        {
            // Left minus right, part by part, so operand order matters.
            size = left.size;
            if (size != right.size)
                throw new IllegalArgumentException("Difference of two image of differing sizes");
            this.left = left;
            this.right = right;
        }

        public double real(int row, int column)
        {
            double leftReal = left.real(row, column);
            double rightReal = right.real(row, column);
            return leftReal-rightReal;
        }


        public double imaginary(int row, int column)
        {
            double leftImaginary = left.imaginary(row, column);
            double rightImaginary = right.imaginary(row, column);
            return leftImaginary-rightImaginary;
        }
    }

    private static class SubSampledComplexImage extends ComplexImage
    {
        private ComplexImage baseImage;
        private final int sampleDistance;

        private SubSampledComplexImage(ComplexImage image, int sampleDistance)
        {
            // 0 also passes this power-of-two test; it then fails the size division below with
            // ArithmeticException.
            if ((sampleDistance & (sampleDistance-1)) != 0)
                throw new IllegalArgumentException("Sample distance not a power of 2");
            // Limiting the distance to half the base size keeps the result at least 2 pixels wide.
            // A base of 16 with distance 8 gives size 2.
            if (sampleDistance > image.size()/2)
                throw new IllegalArgumentException("Sample distance bigger than half the image size");
            size = image.size()/sampleDistance;
            this.sampleDistance = sampleDistance;
            baseImage = image;
        }

        public double real(int row, int column)
        {
            // Takes every sampleDistance-th pixel starting at (0, 0), with no averaging. With a
            // base of 16 and distance 4, the result is 4 wide and pixel (1, 2) reads base pixel
            // (4, 8).
            return baseImage.real(row*sampleDistance, column*sampleDistance);
        }

        public double imaginary(int row, int column)
        {
            return baseImage.imaginary(row*sampleDistance, column*sampleDistance);
        }
    }

    private static class ConjugateComplexImage extends ComplexImage
    {
        private ComplexImage baseImage;

        private ConjugateComplexImage(ComplexImage image)
        {
            size = image.size();
            baseImage = image;
        }

        @Override
        public double real(int row, int column)
        {
            return baseImage.real(row, column);
        }

        @Override
        public double imaginary(int row, int column)
        {
            // Negating only the imaginary part leaves amplitude and power unchanged. Multiplying
            // an image by its conjugate gives its squared amplitude as a real image.
            return -baseImage.imaginary(row, column);
        }
    }

    private static class TransformedComplexImage extends ComplexImage
    {
        private ComplexImage baseImage;
        private PixelTransform transform;

        public TransformedComplexImage(ComplexImage image, PixelTransform transform)
        {
            baseImage = image;
            size = baseImage.size();
            this.transform = transform;
        }

        @Override
        public double real(int row, int column)
        {
            // The transform sees both parts of the base pixel. real and imaginary each read the
            // base pixel and call the transform once, so reading a whole pixel costs two base
            // reads.
            double real = baseImage.real(row, column);
            double imaginary = baseImage.imaginary(row, column);
            return transform.real(real, imaginary);
        }

        @Override
        public double imaginary(int row, int column)
        {
            double real = baseImage.real(row, column);
            double imaginary = baseImage.imaginary(row, column);
            return transform.imaginary(real,imaginary);
        }
    }

    private static class WindowedComplexImage extends ComplexImage
    {
        private ComplexImage baseImage;
        private DoubleFunction window;

        public WindowedComplexImage(ComplexImage image, DoubleFunction window)
        {
            baseImage = image;
            size = baseImage.size();
            this.window = window;
        }

        @Override
        public double real(int row, int column)
        {
            // The window receives row/size and column/size in [0, 1), with no wrapping, unlike the
            // function images. With size 8, row 4 gives 0.5. The pixel weight is the product of
            // the row weight and the column weight.
            double sr = window.apply(((double)row)/size);
            double sc = window.apply(((double)column)/size);
            return sr*sc*baseImage.real(row, column);
        }

        @Override
        public double imaginary(int row, int column)
        {
            double sr = window.apply(((double)row)/size);
            double sc = window.apply(((double)column)/size);
            return sr*sc*baseImage.imaginary(row, column);
        }
    }

    //  Implementation base

    protected void calculateRange()
    {
        // Computes amplitude statistics over every pixel: power accumulates the squared amplitude,
        // while min, max and mean use its square root. min and max are folded into their current
        // values. The result reflects this image only while they still hold their initial values,
        // which is the state the accessors call it in.
        power = 0.0;
        mean = 0.0;
        for (int r = 0; r < size; ++r)
            for (int c = 0; c < size; ++c)
            {
                double realPart = real(r, c);
                double imaginaryPart = imaginary(r, c);
                double m = realPart * realPart + imaginaryPart * imaginaryPart;
                power += m;
                m = Math.sqrt(m);
                min = Math.min(min, m);
                max = Math.max(max, m);
                mean += m;
            }
        // For a 2 by 2 image with amplitudes 1, 1, 2 and 0, power is 1+1+4+0 = 6 and mean is 4/4 =
        // 1.
        mean /= size*size;
    }

    /**
     * Get the min pixel value
     * @return Min
     */
    public double min()
    {
        // Each accessor triggers the single full scan while max still holds its sentinel. After
        // that the cached fields are returned, even if a backing array has since changed.
        if (max == Double.NEGATIVE_INFINITY)
            calculateRange();
        return min;
    }

    /**
     * Get the max pixel value
     * @return Max
     */
    public double max()
    {
        if (max == Double.NEGATIVE_INFINITY)
            calculateRange();
        return max;
    }

    /**
     * Get the mean pixel value
     * @return Mean
     */
    public double mean()
    {
        if (max == Double.NEGATIVE_INFINITY)
            calculateRange();
        return mean;
    }

    /**
     * Get the power in the signal, sum of amplitude squared
     * @return Power
     */
    public double power()
    {
        // power is a sum, not a mean. Dividing it by size*size gives the value meanSpectralDensity
        // returns.
        if (max == Double.NEGATIVE_INFINITY)
            calculateRange();
        return power;
    }

    @Override
    public double rangeValue(int r, int c)
    {
        // This is the value exposed through ComplexImageBase: the amplitude, the same quantity
        // calculateRange uses for min and max. RealImage replaces it with the signed sample.
        double realPart = real(r, c);
        double imaginaryPart = imaginary(r, c);
        return Math.sqrt(realPart * realPart + imaginaryPart * imaginaryPart);
    }

    /**
     * Per-pixel forms. The no-argument squaredAmplitude and amplitude further down build
     * whole-image views from these.
     */
    public double squaredAmplitude(int r, int c)
    {
        double realPart = real(r, c);
        double imaginaryPart = imaginary(r, c);
        return realPart * realPart + imaginaryPart * imaginaryPart;
    }

    public double amplitude(int r, int c)
    {
        double realPart = real(r, c);
        double imaginaryPart = imaginary(r, c);
        return Math.sqrt(realPart * realPart + imaginaryPart * imaginaryPart);
    }

    //  Factory methods

    public static ComplexImage of(double[][] image)
    {
        // Copies the rows into a new array, so later changes to the argument do not reach the
        // image.
        return new RealImage(image);
    }

    public static ComplexImage of(int size, DoubleBiFunction real, DoubleBiFunction imaginary)
    {
        return new FunctionComplexImage(size, real, imaginary);
    }

    public static ComplexImage of(int size, DoubleFunction radial)
    {
        return new RadialComplexImage(size, radial);
    }

    public static ComplexImage of(Complex[][] image)
    {
        // Copies each Complex value's parts into a new interleaved array.
        return new ConcreteComplexImage(image);
    }

    public static ComplexImage uniformRandom(int size)
    {
        // The generator is unseeded, so each call gives a different image. Samples are uniform in
        // [-0.5, 0.5) with a zero imaginary part. size must be a power of two, or the flat-array
        // constructor rejects the size*size values.
        Random r = new Random();
        double[] v = new double[size*size];
        for (int i = 0; i < v.length; ++i)
            v[i] = r.nextDouble()-0.5;
        return new RealImage(v);
    }

    //  Base builders/fluent API

    public ComplexImage realPart()
    {
        // Snapshots the real part into a stored RealImage. Every pixel of the current view chain
        // is evaluated once; later reads are plain array lookups and no longer follow changes
        // underneath.
        double[] d = new double[size*size];
        int k = 0;
        for (int r = 0; r < size; ++r)
            for (int c = 0; c < size; ++c)
                d[k++] = real(r, c);
        return new RealImage(d);
    }

    public ComplexImage imaginaryPart()
    {
        // Same snapshot as realPart, but it stores the imaginary parts as the real values of the
        // new image.
        double[] d = new double[size*size];
        int k = 0;
        for (int r = 0; r < size; ++r)
            for (int c = 0; c < size; ++c)
                d[k++] = imaginary(r, c);
        return new RealImage(d);
    }

    /**
     * Read a complex image from disk. Real images only at this point.
     * @param imageFileName file name of image file
     * @return image or null if failed to read or malformed image
     */
    public static ComplexImage read(String imageFileName)
    {
        // Returns null when the file cannot be opened or yields no pixel array. The reader is
        // closed before the pixels are checked, and the returned array then goes through the
        // RealImage constructor's checks.
        TiffReader tr = TiffReader.open(imageFileName);
        if (tr != null)
        {
            double[][] d = tr.getImage();
            tr.close();
            if (d != null)
                return new RealImage(d);
        }
        return null;
    }

    /**
     * Write an image to disk
     * @param imageFileName file name of image
     * @param min intensity floor, that is the value that goes to 0 on output
     * @param max intensity ceiling, that is the value that goes to 1 on output
     * @return true if successful
     */
    public boolean write(String imageFileName, double min, double max)
    {
        // Passes this image itself, as a ComplexImageBase, to the writer along with the output
        // range.
        return TiffWriter.write(this, min, max, imageFileName);
    }

    /**
     * Extract a sub-image of this image at (top, left) of the specified width
     * @param top top of extraction
     * @param left left of extraction
     * @param width of extraction
     * @return new complex image, the sub-image
     */
    public ComplexImage extract(int top, int left, int width)
    {
        // The offsets may be negative or lie past the edge, because the sub-image wraps around
        // this image.
        return new ComplexSubImage(this, top, left, width);
    }

    /**
     * Pad this image and return the padded image. The quadrants of this image are kept at the corners
     * and the middle is filled with zeros.
     * @param width width of the new image which must be a power of 2
     * @return the new padded image.
     */
    public ComplexImage pad(int width)
    {
        return new PaddedComplexImage(this, width);
    }

    /**
     * The origin (0, 0) is at the top left pixel; this image moves it to the middle.
     * @return the centred image
     */
    public ComplexImage centred()
    {
        // Applying centred twice gives back the original for even sizes, since two half-size
        // shifts add up to a full period.
        return new CentredComplexImage(this);
    }

    /**
     * Multiply this image by a scale constant
     * @param scale the scale constant
     * @return the new scaled image.
     */
    public ComplexImage scaledBy(double scale)
    {
        return new ScaledComplexImage(this, scale);
    }

    /**
     * Convert this complex image to a real image of the square of the amplitude.
     * @return the new image
     */
    public ComplexImage squaredAmplitude()
    {
        return new SquaredAmplitudeImage(this);
    }

    /**
     * Convert this complex image to a real image of the amplitude.
     * @return the new image
     */
    public ComplexImage amplitude()
    {
        return new MagnitudeImage(this);
    }

    /**
     * Get the amplitude of the image as a simple 2-D array of double
     * @return the amplitude array
     */
    public double[][] amplitudeArray()
    {
        // Fills a fresh array with one amplitude per pixel, indexed [row][column].
        double[][] d = new double[size][size];
        for (int r = 0; r < size; ++r)
            for (int c = 0; c < size; ++c)
                d[r][c] = amplitude(r, c);
        return d;
    }

    /**
     * Multiply with this image
     * @param image the image to multiply by (pairwise per pixel)
     * @return the product
     */
    public ComplexImage multipliedBy(ComplexImage image)
    {
        // A pixel-wise complex product, not a matrix product. Both images must have the same size.
        return new ProductComplexImage(this, image);
    }

    /**
     * Add another image to this image
     * @param image the image to add (pairwise per pixel)
     * @return the sum
     */
    public ComplexImage add(ComplexImage image)
    {
        return new SumComplexImage(this, image);
    }

    /**
     * Subtract another image from this image
     * @param image the image to subtract (pairwise per pixel)
     * @return the difference
     */
    public ComplexImage subtract(ComplexImage image)
    {
        return new DifferenceComplexImage(this, image);
    }

    /**
     * Get a sub sampled complex image
     * @param sampleDistance which must be a power of 2, creates an image reduced by 1/sampleDistance^2
     * @return the subsampled image
     */
    public ComplexImage subSampled(int sampleDistance)
    {
        return new SubSampledComplexImage(this, sampleDistance);
    }

    /**
     * The complex conjugate of this image
     * @return new image that is the conjugate
     */
    public ComplexImage conjugate() { return new ConjugateComplexImage(this); }

    /**
     * Create transformed image from this but using the given pixel transform on each pixel
     * @param transform the transform to use
     * @return the transformed image
     */
    public ComplexImage transform(PixelTransform transform)
    {
        return new TransformedComplexImage(this, transform);
    }

    /**
     * Get a windowed image from this by multiplying with separable 2D window function
     * @param window the window function, applied to row/size and column/size
     * @return the windowed image
     */
    public ComplexImage window(DoubleFunction window)
    {
        return new WindowedComplexImage(this, window);
    }

    /**
     * Get the mean of the squared amplitude over all pixels of the image.
     * @return the mean squared amplitude
     */
    public double meanSpectralDensity()
    {
        // Same sum as power() divided by the pixel count, but recomputed on every call rather than
        // cached. A 2 by 2 image with squared amplitudes 1, 1, 4 and 0 gives 6/4 = 1.5. Casting to
        // double keeps size*size from overflowing int.
        double s = 0.0;
        for (int r = 0; r < size; ++r)
            for (int c = 0; c < size; ++c)
            {
                double real = this.real(r, c);
                double imaginary = this.imaginary(r, c);
                s += real*real+imaginary*imaginary;
            }
        s /= ((double)size)*size;
        return s;
    }

    /**
     * 2-D fast Fourier transform of this image: the pixels are first scaled by 1/size, then a 1D transform
     * is done along the columns followed by a 1D transform along the rows.
     *
     * For forward transform use forward == true.
     * To get back (inverse transform of forward transform) use forward == false.
     *
     * @param forward transform direction
     * @return the new transformed image
     */
    public ComplexImage fourierTransform(boolean forward)
    {
        // Interleaved real/imaginary buffer in row-major order, the layout ConcreteComplexImage
        // reads, so it can become the result without conversion.
        double[] d = new double[2*size*size];
        // Each transform divides by size, so a forward transform followed by an inverse divides by
        // size squared. That cancels the size-squared gain of the two unnormalised passes. A
        // constant 1 on a 4 by 4 image becomes 4 at (0, 0) after the forward transform, and 1
        // everywhere again after the inverse.
        double rn = 1.0 / size;
        for (int k = 0, r = 0; r < size; ++r)
            for (int c = 0; c < size; ++c)
            {
                d[k++] = rn * real(r, c);
                d[k++] = rn * imaginary(r, c);
            }

        // The sign carries the direction: positive for forward, negative for inverse. Each stage
        // turns it into a twiddle step of plus or minus pi divided by the half-span of its
        // butterflies.
        double isign = 2.0 * Math.PI * (forward ? 1.0 : -1.0);
        //  1D fast Fourier transform along the columns
        for (int column = 0; column < size; ++column)
        {
            // Elements of one column lie one stored row apart, so element i starts at 2*column +
            // stride*i. The column is transformed in place without being copied out.
            int stride = 2 * size;
            int n = size;
            int i, j, k, m;
            // j is kept as twice the bit-reversed index of i plus one, so k = j/2 is that reversed
            // index. Swapping only when k > i exchanges each pair once. With n = 4, i = 1 pairs
            // with k = 2, and the other indices map to themselves.
            for (j = 1, i = 0; i < n; ++i)
            {
                k = j / 2; // This is the bit-reversal section of the routine.
                if (k > i)
                {
                    int iIndex = 2*column + stride*i;
                    int kIndex = 2*column + stride*k;
                    double t = d[iIndex + 1];
                    d[iIndex + 1] = d[kIndex + 1];
                    d[kIndex + 1] = t;
                    t = d[iIndex];
                    d[iIndex] = d[kIndex];
                    d[kIndex] = t;
                }
                // The loop body is empty; the header does all the work. It clears set high bits of
                // the reversed counter while j exceeds m, then j += m sets the first clear bit.
                // With n = 4, j goes from 1 to 5, representing reversed index 2.
                for (m = n; m >= 1 && j > m; j -= m, m >>= 1) ;
                j += m;
            }

            int istep;
            // Each stage pairs elements i and i+mmax, with mmax taking the values 1, 2, 4 and so
            // on in elements.
            for (int mmax = 1; mmax < size; mmax = istep) //   Outer loop executed log2 size times.
            {
                istep = mmax << 1;
                // Initialise the trigonometric recurrence.
                double theta = 0.5 * isign / mmax;
                // wpr is cos(theta) - 1, written as -2 sin^2(theta/2) to keep precision when theta
                // is small. Together with wpi = sin(theta), the update after each m rotates (wr,
                // wi) by theta. In the first stage mmax is 1, so theta is plus or minus pi and
                // only w = 1 is used.
                double wt2 = Math.sin(0.5 * theta);
                double wpr = -2.0 * wt2 * wt2;
                double wpi = Math.sin(theta);
                double wr = 1.0;
                double wi = 0.0;
                // For each offset m within a half-span, the inner loop visits every butterfly that
                // uses the current twiddle w, and then w advances by one rotation.
                for (m = 0; m < mmax; ++m)
                {
                    double wtemp;
                    for (i = m; i < n; i += istep)
                    {
                        j = i + mmax;
                        int jIndex = 2*column + stride*j;
                        int iIndex = 2*column + stride*i;
                        // This is the Danielson-Lanczos formula:
                        double tempr = wr * d[jIndex] - wi * d[jIndex + 1];
                        double tempi = wr * d[jIndex + 1] + wi * d[jIndex];
                        // The pair becomes x_i + w x_j and x_i - w x_j in place, with temp holding
                        // w times x_j. j is written first because both new values need the old
                        // x_i.
                        d[jIndex] = d[iIndex] - tempr;
                        d[jIndex + 1] = d[iIndex + 1] - tempi;
                        d[iIndex] += tempr;
                        d[iIndex + 1] += tempi;
                    }
                    // Trigonometric recurrence:
                    wr = (wtemp = wr) * wpr - wi * wpi + wr;
                    // wtemp holds wr from before the previous line overwrote it, so both parts
                    // rotate from the same old w.
                    wi = wi * wpr + wtemp * wpi + wi;
                }
            }
        }

        //  Do the same again in a 1D fast Fourier transform along the rows
        for (int row = 0; row < size; ++row)
        {
            // The row pass works on one stored row of 2*size doubles starting at offset. It uses
            // 1-based indices over those doubles: index i names the real part at offset+i-1 and
            // the imaginary part at offset+i.
            int offset = 2*size*row;
            int n = size;
            int nn = n << 1;
            int i, j, m;
            // Same bit reversal as the column pass, but i and j step over doubles starting from 1,
            // so element e has i = 2e+1. With n = 4, element 1 (i = 3) swaps with element 2 (j =
            // 5).
            for (j = 1, i = 1; i < nn; i += 2)
            {
                if (j > i)
                {
                    double t = d[offset + i - 1];
                    d[offset + i - 1] = d[offset + j - 1];
                    d[offset + j - 1] = t;
                    t = d[offset + i];
                    d[offset + i] = d[offset + j];
                    d[offset + j] = t;
                }
                for (m = n; m >= 2 && j > m; j -= m, m >>= 1) ;
                j += m;
            }

            int istep;
            // Here mmax counts doubles (2, 4, 8 and so on, below 2*size), so theta = isign/mmax
            // gives each stage the same angle as the column pass does with its element counts.
            for (int mmax = 2; nn > mmax; mmax = istep) //   Outer loop executed log2 size times.
            {
                istep = mmax << 1;
                // Initialise the trigonometric recurrence.
                double theta = isign / mmax;
                double wt2 = Math.sin(0.5 * theta);
                double wpr = -2.0 * wt2 * wt2;
                double wpi = Math.sin(theta);
                double wr = 1.0;
                double wi = 0.0;
                // m steps by 2 because it indexes doubles; each value is one element offset within
                // the half-span.
                for (m = 1; m < mmax; m += 2)
                {
                    double wtemp;
                    // Even with the bound i <= nn, j = i + mmax stays inside the row: i starts
                    // below mmax and steps by 2*mmax, so j never exceeds nn - 1.
                    for (i = m; i <= nn; i += istep)
                    {
                        j = i + mmax;
                        // This is the Danielson-Lanczos formula:
                        double tempr = wr * d[offset + j - 1] - wi * d[offset + j];
                        double tempi = wr * d[offset + j] + wi * d[offset + j - 1];
                        d[offset + j - 1] = d[offset + i - 1] - tempr;
                        d[offset + j] = d[offset + i] - tempi;
                        d[offset + i - 1] += tempr;
                        d[offset + i] += tempi;
                    }
                    // Trigonometric recurrence:
                    wr = (wtemp = wr) * wpr - wi * wpi + wr;
                    wi = wi * wpr + wtemp * wpi + wi;
                }
            }
        }

        // The buffer becomes the new image's backing array. Its length of 2*size*size lets that
        // constructor recover size, and the constructor applies its power-of-two and square checks
        // there.
        return new ConcreteComplexImage(d);
    }
}
