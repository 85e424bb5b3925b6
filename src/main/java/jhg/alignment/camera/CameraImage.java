/*
 * Holds a grayscale image as a row-major array of width × height bytes, each read back as an
 * intensity of 0–255 by masking with 0xff. An image can be built from raw camera bytes (optionally
 * flipped top to bottom), from a constant value, from the magnitudes of a 2D Complex array scaled
 * so the largest becomes 255, or from a BufferedImage. It can be turned back into a TYPE_BYTE_GRAY
 * BufferedImage for display or PNG saving. Spot measurement takes a centre from centre(),
 * statistics from pixelProperties(), and hands both to fitSpot(). fitSpot() runs Amoeba.minimise
 * on the mean squared error between a SpotModel and a square window of pixels around that centre.
 */
package jhg.alignment.camera;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import jhg.math.Amoeba;
import jhg.math.Complex;
import jhg.math.ObjectiveFunctionND;
import jhg.math.Point2;

////////////////////////////////////////////////////////////////////////////////
/// An image grabbed from a camera.
////////////////////////////////////////////////////////////////////////////////
public class CameraImage
{
    private final int width;
    /** Image width (pixels) */
    public final int width() {return width;}

    private int height;
    /** Image height (pixels) */
    public int height() {return height;}

    /** Array of width() x height() pixels
        Each byte represents the intensity of the pixel as 0 - 255 */
    private byte[] pixels;
    /**
     * Returns the internal array itself, so writes through it change this image.
     */
    public byte[] pixels() {return pixels;}

    /** Set all pixels to value */
    public void clear(int value)
    {
        // Only the low 8 bits are kept, with no clamping: 256 stores 0 and -1 stores 255.
        byte v = (byte)(value & 0xff);
        Arrays.fill(pixels, v);
    }

    /** Set the pixel values of the image from the bytes array */
    public void setPixels(byte[] pixels)
    {
        // The array is kept, not copied, so later changes the caller makes to it show up in this
        // image.
        if (pixels.length != width * height)
            throw new IllegalArgumentException();
        this.pixels = pixels;
    }

    /** Get the pixel at (x, y) in 0 - 255 */
    public int value(int x, int y)
    {
        // Row-major index: with width 1032, (3, 2) reads element 2067. The mask turns a signed
        // byte such as -1 back into 255.
        return 0xff & pixels[y * width + x];
    }

    /** Set the pixel at (x, y) to value */
    public void setValue(int x, int y, int value)
    {
        pixels[y * width + x] = (byte)(value & 0xff);
    }


    /** Construct from raw pixel array */
    public CameraImage(int width, int height, byte[] pixels, boolean flipVertical)
    {
        this.width = width;
        this.height = height;
        this.pixels = new byte[width * height];
        int i = 0;
        for (int r = 0; r < height; ++r)
        {
            // j starts at the source row to copy. With flipVertical, output row 0 takes source row
            // height-1, mirroring the image top to bottom. The source must hold at least width ×
            // height bytes.
            int j = (flipVertical ? height - 1 - r : r) * width;
            for (int c = 0; c < width; ++c)
               this.pixels[i++] = pixels[j++];
        }
    }

    /** Construct given image size and initial value */
    public CameraImage(int width, int height, int value)
    {
        this.width = width;
        this.height = height;
        pixels = new byte[width * height];
        Arrays.fill(pixels, 0, pixels.length, (byte)value);
    }

    /** Make camera image from FFT image */
    public CameraImage(Complex[][] c)
    {
        // The first index is the row, so rows give the height and the length of row 0 gives the
        // width; c must be non-empty.
        width = c[0].length;
        height = c.length;
        pixels = new byte[width * height];
        // The first pass finds the largest magnitude so the second pass can scale to 0–255: with
        // vMax 4, a magnitude of 1 becomes round(63.75) = 64.
        double vMax = 0;
        for (int i = 0; i < height; ++i)
            for (int j = 0; j < width; ++j)
                vMax = Math.max(vMax, c[i][j].abs());
        for (int i = 0; i < height; ++i)
            for (int j = 0; j < width; ++j)
            {
                // If every magnitude is zero, 0/0 gives NaN and Math.round(NaN) is 0, so the image
                // is all black.
                int v = (int)Math.round(255. * c[i][j].abs() / vMax);
                // j is the column (x) and i is the row (y).
                setValue(j, i, v);
            }
    }

    /** Load from buffered image */
    public CameraImage(BufferedImage image)
    {
        width = image.getWidth();
        height = image.getHeight();
        this.pixels = new byte[width * height];
        // For a gray image the raster samples are copied directly, one int per pixel in row-major
        // order. For any other type, the low byte of getRGB is taken, which is the blue channel of
        // the default ARGB value.
        if (image.getType() == BufferedImage.TYPE_BYTE_GRAY)
        {
            image.getRaster();
            WritableRaster wr = image.getRaster();
            int[] b = new int[pixels.length];
            wr.getPixels(0, 0, width, height, b);
            for (int i = 0; i < pixels.length; ++i)
                pixels[i] = (byte)(b[i] & 0xff);
            return;
        }
        int i = 0;
        for (int y = 0; y < height; ++y)
            for (int x = 0; x < width; ++x)
            {
                int c = image.getRGB(x, y);
                pixels[i++] = (byte)(c & 0xff);
            }
    }

    public BufferedImage image()
    {
        // Each call builds a new image and copies the pixels into its raster, so later edits to
        // this object don't alter images already returned.
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster wr = bi.getRaster();
        wr.setDataElements(0, 0, width, height, pixels);
        return bi;
    }

    /** Load from a file.*/
    public static CameraImage load(String path)
    {
        try
        {
            // ImageIO.read returns null for a format it cannot read, which is treated as a load
            // failure.
            BufferedImage image = ImageIO.read(new File(path));
            if (image == null)
            {
                System.out.println("Failed to load " + path);
                return null;
            }
            return new CameraImage(image);
        }
        catch (IOException e)
        {
            System.out.println("Failed to load " + path);
            return null;
        }
    }

    /**
     * Writes PNG data via image() and reports any exception as false rather than throwing.
     */
    public boolean save(String path)
    {
        try (FileOutputStream fos = new FileOutputStream(path))
        {
            ImageIO.write(image(), "png", fos);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** Mean position of the pixels having the highest value */
    public Point2 centre()
    {
        // Starting at -1 guarantees the first pixel (at least 0) sets the maximum. Ties add to the
        // sums: two pixels of 255 at (10, 4) and (12, 6) give (11, 5).
        double max = -1;
        double xSum = 0;
        double ySum = 0;
        int nSum = 0;
        int n = 0;
        for (int y = 0; y < height; ++y)
            for (int x = 0; x < width; ++x)
            {
                int v = 0xff & pixels[n++];
                if (v > max)
                {
                    // A new, higher value discards the sums collected for the old maximum.
                    nSum = 1;
                    xSum = x;
                    ySum = y;
                }
                else
                if (v == max)
                {
                    ++nSum;
                    xSum += x;
                    ySum += y;
                }
                max = Math.max(max, v);
            }
        // nSum is at least 1 for any non-empty image.
        return Point2.of(xSum / nSum, ySum / nSum);
    }

    /** Get information about the pixel values */
    public CameraImageProperties pixelProperties()
    {
        // n doubles as the pixel index and ends at width × height, the divisor for the mean.
        int n = 0;
        double sv = 0;
        double svv = 0;
        double max = Double.MIN_VALUE;
        double min = Double.MAX_VALUE;
        for (int y = 0; y < height; ++y)
            for (int x = 0; x < width; ++x)
            {
                double v = 0xff & pixels[n++];
                sv += v;
                svv += v * v;
                max = Math.max(max, v);
                min = Math.min(min, v);
            }
        double mean = sv / n;
        // Population variance as E[v²] − mean²: pixels 0 and 2 give mean 1, svv/n 2, variance 1
        // and sd 1.
        double sd = Math.sqrt(svv / n - mean * mean);
        return new CameraImageProperties(min, max, mean, sd);
    }

    /** Used to measure the spot in the image */
    private class SpotObjective implements ObjectiveFunctionND
    {
        /**
         * Set by startPoint(), which must run before value() because value() centres its window on
         * them.
         */
        private int cx;
        private int cy;

        /**
         * Half-size of the window: x runs from cx − extractSize inclusive to cx + extractSize
         * exclusive, clipped to the image. For example, extractSize 20 and cx 10 give x = 0..29.
         */
        private int extractSize;
        private SpotModel spotModel;

        public SpotObjective(SpotModel spotModel, int extractSize)
        {
            this.extractSize = extractSize;
            this.spotModel = spotModel;
        }

        public double[] startPoint(CameraImageProperties properties, double xCentre, double yCentre)
        {
            // The centre is rounded only to place the window; the model still gets the unrounded
            // position.
            cx = (int)Math.round(xCentre);
            cy = (int)Math.round(yCentre);
            return spotModel.startPoint(properties, xCentre, yCentre);
        }

        /**
         * Scores parameter vector v by comparing each window pixel with the model's prediction at
         * that pixel.
         */
        @Override
        public double value(double[] v)
        {
            double see = 0;
            int n = 0;
            for (int y = Math.max(0, cy - extractSize); y < Math.min(height, cy + extractSize); ++y)
            {
                int yWidth = y * CameraImage.this.width;
                for (int x = Math.max(0, cx - extractSize); x < Math.min(width, cx + extractSize); ++x)
                {
                    double measuredValue = 0xff & pixels[yWidth + x];
                    double e = measuredValue - spotModel.value(v, x, y);
                    see += e * e;
                    ++n;
                }
            }
            // Dividing by n gives a mean, so a window clipped at an image edge is scored on the
            // same scale. A window wholly outside the image gives n = 0 and NaN.
            return see / n;
        }
    }

    /** Fit shape to image data. Return params or null if fit failed */
    public double[] fitSpot(SpotModel spotModel, Point2 centre, CameraImageProperties properties, int extractSize)
    {
        Amoeba amoeba = new Amoeba();
        SpotObjective objective = new SpotObjective(spotModel, extractSize);
        double[] start = objective.startPoint(properties, centre.x(), centre.y());
        // One step per parameter, sized to match the model's start point, each set to 0.1.
        double[] steps = new double[start.length];
        for (int i = 0; i < steps.length; ++i) steps[i] = 0.1;
        try
        {
            return amoeba.minimise(start, steps, 1e-6, objective);
        }
        catch (ArithmeticException e)
        {
            System.out.println("Optimisation failed");
            return null;
        }
    }
}
