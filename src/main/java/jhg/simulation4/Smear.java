/*
 * Evaluates a piecewise-linear weight of a pixel offset (x, y): 1 on a central plateau, ramping to
 * 0 at the edges, with a shape set by the two smear lengths. The constructor folds signs and swaps
 * axes so the shape only has to handle 0 <= xSmear <= ySmear. value applies the same folding to
 * the query point before testing it against the precomputed bounds.
 */
package jhg.simulation4;

public class Smear
{
    private final boolean xReflect;
    private final boolean xyReflect;
    
    private final double alpha;

    private final double y0, y1, y2, y3;
    private final double u0, u1, u2, u3;

    public Smear(double xSmear, double ySmear)
    {
        // Negating both components keeps the same shape, because value is symmetric under (x, y)
        // to (-x, -y); ySmear can therefore be taken as non-negative.
        if (ySmear < 0.0)
        {
            ySmear = -ySmear;
            xSmear = -xSmear;
        }
        
        xReflect = xSmear < 0.0;
        xSmear = Math.abs(xSmear);
        ySmear = Math.abs(ySmear);
        
        // A smear wider than it is long is swapped into y, so that alpha below is at most 1.
        xyReflect = xSmear > ySmear;
        if (xyReflect)
        {
            double t = xSmear;
            xSmear = ySmear;
            ySmear = t;
        }

        // Shear per unit y, e.g. 0.5 when xSmear is 1 and ySmear is 2; no smear at all gives 0.
        alpha = ySmear > 0.0 ? xSmear/ySmear : 0.0;
        
        // Bounds along y: with ySmear 2 these are -1.5, -0.5, 0.5 and 1.5, so the plateau is |y|
        // <= 0.5 and the ramp reaches 0 at 1.5.
        y0 = -0.5*(ySmear + 1.0);
        y1 = y0 + Math.min(1.0, ySmear);
        y2 = -y1;
        y3 = -y0;
        
        // Bounds along the sheared coordinate u = x - alpha*y; with alpha 0 the plateau in u is
        // [-0.5, 0.5].
        u0 = -0.5*(1.0 + alpha);
        u1 = u0 + alpha;
        u2 = -u1;
        u3 = -u0;
    }
    
    public double value(double x, double y)
    {
        if (xReflect)
            x = -x;
        if (xyReflect)
        {
            double t = x;
            x = y;
            y = t;
        }
        
        // Points are folded into y >= 0 using the point symmetry, so only the upper half needs the
        // ramp cases.
        if (y < 0.0)
        {
            y = -y;
            x = -x;
        }
        double u = x - alpha*y;
        
        if ((u <= u0) || (u >= u3) || (y <= y0) || (y >= y3))
            return 0.0;
        if ((u >= u1) && (u <= u2) && (y >= y1) && (y <= y2))
            return 1.0;
        if (y < 0.0)
        {
            y = -y;
            x = -x;
            u = x - alpha*y;
        }

        if ((u >= u2) && (y <= y2))
            return (u3 - u)/(u3 - u2);
        if ((u <= u1) && (u + alpha*y < (u1*y3 - u0*y2)/(y3 - y2)))
            return (u - u0)/(u1 - u0);
        // On the y ramp: with ySmear 2 and xSmear 0, value(0, 1) returns (1.5 - 1)/(1.5 - 0.5) =
        // 0.5.
        if (u < u2)
            return (y3 - y)/(y3 - y2);
        if (u + alpha*y < (u3*y3 - u2*y2)/(y3 - y2))
        {
            double uCoefficient = -1.0/alpha;
            double yCoefficient = -1.0;
            double constant = 1.0 + u2/alpha + y2;
            return uCoefficient*u + yCoefficient*y + constant;
        }
        return 0.0;
    }
}
