package jhg.mtf;

import java.util.List;

import jhg.alignment.camera.CameraImage;
import jhg.math.Complex;
import jhg.math.Fourier;
import jhg.math.Point2;

/**
 * An MTF curve measured from a spot image (immutable): the modulation (0..1) at ascending frequencies per mm,
 * reaching just past 50/mm. The spot is treated as in jhg.Mtf20150207: a 300 pixel square at the spot centre, less the
 * mean of its four 10x10 corners, zero padded to 1024x1024 and Fourier transformed.
 */
public final class MtfCurve {
    /**
     * A 300 pixel analysis square, 10 pixel corner patches, a 1024 point transform, and frequency
     * samples 0 to 25.
     */
    private static final int imageSize = 300, backgroundSize = 10, n = 1024, ns = 25;
    /** Pixel size in mm. */
    private static final double pixelSize = 0.000465;

    private final double[] frequency;
    private final double[] mtf;

    private MtfCurve(double[] frequency, double[] mtf) {
        this.frequency = frequency;
        this.mtf = mtf;
    }

    /** Returns a copy of the frequencies, per mm. */
    public final double[] frequency() { return frequency.clone(); }

    /** Returns a copy of the MTF values, 1 at frequency 0. */
    public final double[] mtf() { return mtf.clone(); }

    /** The MTF along x, then along y, of the spot in a PNG image; an empty list if the image can't be read. */
    public static List<MtfCurve> from(String path) {
        CameraImage ci = CameraImage.load(path);
        if (ci == null) return List.of();
        // The square is centred on the spot and moved inside the image where it would overrun it.
        Point2 centre = ci.centre();
        int ix = Math.max(0, Math.min(ci.width() - imageSize, (int) Math.round(centre.x()) - imageSize / 2));
        int iy = Math.max(0, Math.min(ci.height() - imageSize, (int) Math.round(centre.y()) - imageSize / 2));
        // e = 290, the offset of the far corner patches.
        int e = imageSize - backgroundSize;
        double sum = 0;
        for (int i = 0; i < backgroundSize; i++)
            for (int j = 0; j < backgroundSize; j++)
                sum += ci.value(ix + i, iy + j) + ci.value(ix + e + i, iy + j) + ci.value(ix + i, iy + e + j) + ci.value(ix + e + i, iy + e + j);
        // Mean over 4 * 10 * 10 = 400 corner pixels.
        double background = sum / (4 * backgroundSize * backgroundSize);
        // Everything outside the 300 square stays 0, which is the zero padding.
        double[][] image = new double[n][n];
        for (int x = 0; x < imageSize; x++)
            for (int y = 0; y < imageSize; y++)
                image[x][y] = ci.value(ix + x, iy + y) - background;
        // Not centred: frequency 0 is at [0][0]; the magnitudes don't depend on where the square lies.
        Complex[][] ft = Fourier.transform(image, true);
        // Dividing by the zero-frequency magnitude makes the MTF 1 at frequency 0.
        double centreHeight = ft[0][0].abs();
        double[] f = new double[ns + 1], mx = new double[ns + 1], my = new double[ns + 1];
        for (int i = 0; i <= ns; i++) {
            // The step is 1 / (1024 * 0.000465 mm), about 2.1/mm, so i = 25 reaches about 52.5/mm.
            f[i] = i / (n * pixelSize);
            // The first index of image is x, so ft[i][0] runs along x and ft[0][i] along y.
            mx[i] = ft[i][0].abs() / centreHeight;
            my[i] = ft[0][i].abs() / centreHeight;
        }
        // f is cloned so the two curves don't share an array.
        return List.of(new MtfCurve(f, mx), new MtfCurve(f.clone(), my));
    }
}
