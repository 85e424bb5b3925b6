package jhg.simulation5;

// This is only for the case when the u component along the y axis is smaller than that along the
// x axis, and both components are positive.
public class Smear
{
    private final boolean xReflect;
    private final boolean xyReflect;

    private final double alpha;

    private final double y0;
    private final double y1;
    private final double y2;
    private final double y3;

    private final double u0;
    private final double u1;
    private final double u2;
    private final double u3;

    public Smear(double xSmear, double ySmear)
    {
        // Flipping both signs describes the same smear line with a non-negative y component.
        if (ySmear < 0.0)
        {
            ySmear = -ySmear;
            xSmear = -xSmear;
        }

        xReflect = (xSmear < 0.0);
        xSmear = Math.abs(xSmear);
        ySmear = Math.abs(ySmear);

        // A smear wider than it is long is swapped into y, so that alpha below is at most 1.
        xyReflect = (xSmear > ySmear);
        if (xyReflect)
        {
            double t = xSmear;
            xSmear = ySmear;
            ySmear = t;
        }

        // No smear at all gives alpha 0.
        alpha = ySmear > 0.0 ? xSmear / ySmear : 0.0;

        // Edges of the smeared unit pixel: y runs over half of (ySmear + 1) on each side, and u =
        // x - alpha*y over half of (1 + alpha).
        y0 = -0.5 * (ySmear + 1.0);
        y1 = y0 + Math.min(1.0, ySmear);
        y2 = -y1;
        y3 = -y0;

        u0 = -0.5 * (1.0 + alpha);
        u1 = u0 + alpha;
        u2 = -u1;
        u3 = -u0;
    }

    public double value(double x, double y)
    {
        if (xReflect)
        {
            x = -x;
        }

        if (xyReflect)
        {
            double t = x;
            x = y;
            y = t;
        }

        if (y < 0.0)
        {
            y = -y;
            x = -x;
        }

        // u is the coordinate along x with the skew along the smear removed.
        double u = x - alpha * y;

        if (u <= u0 || u >= u3 || y <= y0 || y >= y3)
        {
            return 0.0;
        }

        // The inner region is fully covered.
        if (u >= u1 && u <= u2 && y >= y1 && y <= y2)
        {
            return 1.0;
        }

        if (y < 0.0)
        {
            y = -y;
            x = -x;
            u = x - alpha * y;
        }

        // The remaining cases are ramps at the edges of the sheared pixel, falling linearly from 1
        // to 0.
        if (u >= u2 && y <= y2)
        {
            return (u3 - u) / (u3 - u2);
        }
        else if (u <= u1 && (u + alpha * y) < (u1 * y3 - u0 * y2) / (y3 - y2))
        {
            return (u - u0) / (u1 - u0);
        }
        else if (u < u2)
        {
            return (y3 - y) / (y3 - y2);
        }
        else if ((u + alpha * y) < (u3 * y3 - u2 * y2) / (y3 - y2))
        {
            double a = -1.0 / alpha;
            double b = -1.0;
            double c = 1.0 + u2 / alpha + y2;
            return a * u + b * y + c;
        }
        else
        {
            return 0.0;
        }
    }
}
