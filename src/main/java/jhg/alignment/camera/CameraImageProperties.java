package jhg.alignment.camera;

////////////////////////////////////////////////////////////////////////////////
/// Summary statistics of an image's pixel values
////////////////////////////////////////////////////////////////////////////////
public final class CameraImageProperties
{
    private final double min;
    public double min() {return min;}

    private final double max;
    public double max() {return max;}

    private final double mean;
    public double mean() {return mean;}

    private final double sd;
    public double standardDeviation() {return sd;}

    /** Construct with all properties */
    public CameraImageProperties(double min, double max, double mean, double sd)
    {
        this.min = min;
        this.max = max;
        this.mean = mean;
        this.sd = sd;
    }

    /** True if the maximum exceeds the mean by more than limit standard deviations */
    public boolean spotInImage(double limit)
    {
        // With sd 0, as in a uniform image, max - mean is also 0, so this is false for any limit
        // of 0 or more.
        if (max - mean > limit * sd) return true;
        return false;
    }
}
