package jhg.fisba;

/**
 * This class describes the physical mirror's borders.
 * It is currently incomplete.
 */

public class Aperture
{
    /**
     * Every point is reported as inside, so the stitcher accepts all grid points within the
     * combined extent.
     */
    public boolean Contains(double xp, double yp)
    {
        return true;
    }
}
