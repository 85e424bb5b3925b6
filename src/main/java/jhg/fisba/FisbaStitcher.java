/*
 * Combines several resampled interferometer fragments into one surface on a shared grid. stitch
 * first takes the union of the fragments' grid bounds. It then sums products over every grid point
 * where two fragments both have data, and fits one tilt-and-offset plane per fragment so that
 * overlapping fragments agree. That system is solved by Cholesky with the last fragment held
 * fixed. Next it subtracts each fragment's plane and takes the mean and spread of the covering
 * values at each point, and finally removes one best-fit plane from the mean. Results stay in
 * fields read through the accessors after a successful call.
 */
package jhg.fisba;

import java.util.List;

import jhg.math.Cholesky;

public class FisbaStitcher
{
    /**
     * The bounds of the combined grid, as in FisbaExportFile: the lower inclusive, the upper exclusive.
     */
    private int cpMin;
    public int cpMin() { return cpMin; }
    private int cpMax;
    private int rpMin;
    public int rpMin() { return rpMin; }
    private int rpMax;
    
    /**
     * The stitched surface and its standard deviation over the fragments, in microns, at [rp - rpMin][cp - cpMin]; NaN
     * where no fragment covers.
     */
    private double[][] mirrorMean;
    public double[][] mirrorMean() { return mirrorMean; }
    private double[][] mirrorSD;
    public double[][] mirrorSD() { return mirrorSD; }
 
    /**
     * Performs a least-squares stitching of multiple FISBA fragments.
     * 
     * @param surfaces A list of the FISBA fragments to be stitched.
     * @param gridSize The size of the combined grid cells in global units.
     * 
     * @return whether the stitching succeeded.
     */
    public boolean stitch(List<FisbaExportFile> surfaces, double gridSize)
    {
        // prepare for stitching phase
        
        cpMin = Integer.MAX_VALUE;
        // Bounds start inverted so the first fragment's limits replace them; the loops below walk
        // this union, and value() returns NaN wherever a fragment has no cell.
        cpMax = Integer.MIN_VALUE;
        rpMin = Integer.MAX_VALUE;
        rpMax = Integer.MIN_VALUE;
        for (FisbaExportFile s: surfaces)
        {
            cpMin = Math.min(cpMin, s.cpMin());
            cpMax = Math.max(cpMax, s.cpMax());
            rpMin = Math.min(rpMin, s.rpMin());
            rpMax = Math.max(rpMax, s.rpMax());
        }
        
        Aperture aperture = new Aperture();
        
        int sc = surfaces.size();
        double[][] A = new double[sc][sc];
        double[][] B = new double[sc][sc];
        double[][] C = new double[sc][sc];
        double[][] D = new double[sc][sc];
        double[][] E = new double[sc][sc];
        double[][] F = new double[sc][sc];
        double[][] G = new double[sc][sc];
        double[][] H = new double[sc][sc];
        double[][] I = new double[sc][sc];
        
        // we pull information from the fragment data overlaps
        for (int rp = rpMin; rp < rpMax; rp++)
        {
            // This assumes gridSize matches the one each fragment was loaded with, so rp *
            // gridSize maps back to global units as FisbaExportFile.toCombined does.
            double yp = rp * gridSize;
            for (int cp = cpMin; cp < cpMax; cp++)
            {
                double xp = cp * gridSize;
                
                // only accept data if the sample point is located in the actual mirror cross-section
                if (aperture.Contains(xp, yp))
                {
                    for (int i = 0; i < sc; i++)
                    {
                        FisbaExportFile si = surfaces.get(i);
                        double vi = si.value(rp, cp);
                        if (!Double.isNaN(vi))
                        {
                            for (int j = 0; j < sc; j++)
                            {
                                FisbaExportFile sj = surfaces.get(j);
                                double vj = sj.value(rp, cp);
                                if (!Double.isNaN(vj))
                                {
                                    // we calculate the matrix of pair-wise deviations
                                    A[i][j] += (vi - vj) * xp;
                                    B[i][j] += (vi - vj) * yp;
                                    C[i][j] += (vi - vj);
                                    D[i][j] += xp * xp;
                                    E[i][j] += xp * yp;
                                    F[i][j] += yp * yp;
                                    G[i][j] += xp;
                                    H[i][j] += yp;
                                    I[i][j] += 1d;
                                }
                            }
                        }
                    }
                }
            }
        }

        // The unknowns are (a, b, c) for fragments 0 to sc - 2; the last fragment's plane stays
        // zero. Adding one plane to every fragment leaves all differences unchanged, so without
        // that the system would be singular. With three fragments Q is 6 by 6; an empty list makes
        // the size negative and throws.
        double[][] Q = new double[3 * (sc - 1)][3 * (sc - 1)];
        double[] R = new double[3 * (sc - 1)];
        
        // The right-hand side for fragment i is its summed differences to all fragments, weighted
        // by x, y and 1.
        for (int i = 0; i < sc - 1; i++)
        {
            for (int j = 0; j < sc; j++)
            {
                R[3 * i] += A[i][j];
                R[3 * i + 1] += B[i][j];
                R[3 * i + 2] += C[i][j];
            }
        }
        
        // Off-diagonal blocks hold minus the shared moment sums. Together with the diagonal below
        // they form the normal equations for minimizing the squared disagreement between corrected
        // fragments over their overlaps.
        for (int i = 0; i < sc - 1; i++)
        {
            for (int j = 0; j < sc - 1; j++)
            {
                Q[3 * i][3 * j] = -D[i][j];
                Q[3 * i][3 * j + 1] = -E[i][j];
                Q[3 * i][3 * j + 2] = -G[i][j];
                Q[3 * i + 1][3 * j] = -E[i][j];
                Q[3 * i + 1][3 * j + 1] = -F[i][j];
                Q[3 * i + 1][3 * j + 2] = -H[i][j];
                Q[3 * i + 2][3 * j] = -G[i][j];
                Q[3 * i + 2][3 * j + 1] = -H[i][j];
                Q[3 * i + 2][3 * j + 2] = -I[i][j];
            }
        }
        
        // Each diagonal block adds the moments of fragment i's overlap with every fragment. The j
        // == i term cancels the negative i == i entries written above, leaving only overlaps with
        // other fragments.
        for (int i = 0; i < sc - 1; i++)
        {
            for (int j = 0; j < sc; j++)
            {
                Q[3 * i][3 * i] += D[i][j];
                Q[3 * i][3 * i + 1] += E[i][j];
                Q[3 * i][3 * i + 2] += G[i][j];
                Q[3 * i + 1][3 * i] += E[i][j];
                Q[3 * i + 1][3 * i + 1] += F[i][j];
                Q[3 * i + 1][3 * i + 2] += H[i][j];
                Q[3 * i + 2][3 * i] += G[i][j];
                Q[3 * i + 2][3 * i + 1] += H[i][j];
                Q[3 * i + 2][3 * i + 2] += I[i][j];
            }
        }
        
        // p is passed alongside Q to both Cholesky calls. If decomposition fails, stitch returns
        // false and mirrorMean and mirrorSD keep their previous contents.
        double[] p = new double[3 * (sc - 1)];

        // Cholesky decomposition
        if (!Cholesky.decompose(Q, p))
            return false;
        
        // P receives the solution of Q P = R, three entries per fragment in the order a, b, c.
        double[] P = new double[3 * (sc - 1)];
        Cholesky.backSubstitute(Q, p, R, P);
        
        int cpWidth = cpMax - cpMin;
        int rpHeight = rpMax - rpMin;

        // The last fragment's entries stay zero, so its data is the reference the others are
        // tilted to.
        double[] a = new double[sc];
        double[] b = new double[sc];
        double[] c = new double[sc];
        
        // we unpack the solution
        
        for (int i = 0; i < sc - 1; i++)
        {
            a[i] = P[3 * i];
            b[i] = P[3 * i + 1];
            c[i] = P[3 * i + 2];
        }
        
        mirrorMean = new double[rpHeight][cpWidth];
        mirrorSD = new double[rpHeight][cpWidth];
        
        // Running sums over every covered grid point of x, y, their products and the mean value;
        // they feed the 3 by 3 plane fit below.
        double sx = 0d;
        double sy = 0d;
        int sn = 0;
        double sxx = 0d;
        double sxy = 0d;
        double syy = 0d;
        double sfx = 0d;
        double sfy = 0d;
        double sf = 0d;
        
        for (int rp = rpMin; rp < rpMax; rp++)
        {
            double y = rp * gridSize;
            for (int cp = cpMin; cp < cpMax; cp++)
            {
                double x = cp * gridSize;
                
                // Points outside the aperture, or with no covering fragment, keep NaN.
                mirrorMean[rp - rpMin][cp - cpMin] = Double.NaN;
                mirrorSD[rp - rpMin][cp - cpMin] = Double.NaN;
                
                if (aperture.Contains(x, y))
                {
                    double mean = 0d;
                    double sd = 0d;
                    int n = 0;
                    for (int i = 0; i < sc; i++)
                    {
                        FisbaExportFile si = surfaces.get(i);
                        double v = si.value(rp, cp);
                        if (!Double.isNaN(v))
                        {
                            // Fragment i's fitted plane is removed before averaging. For example,
                            // corrected values 1.0 and 1.2 give a mean of 1.1 and an SD of
                            // sqrt(1.22 - 1.21) = 0.1.
                            v -= (a[i] * x + b[i] * y + c[i]);
                            mean += v;
                            sd += (v * v);
                            n++;
                        }
                    }
                    
                    if (n > 0)
                    {
                        mean /= (double)n;
                        // This is the population standard deviation: E[v^2] - mean^2 over the n
                        // covering fragments, which rounding can make slightly negative where they agree.
                        sd = Math.sqrt(Math.max(0d, sd / (double)n - mean * mean));
                       
                        mirrorMean[rp - rpMin][cp - cpMin] = mean;
                        mirrorSD[rp - rpMin][cp - cpMin] = sd;
                        
                        sn += 1;
                        sx += x;
                        sy += y;
                        sxx += x * x;
                        sxy += x * y;
                        syy += y * y;
                        sf += mean;
                        sfx += mean * x;
                        sfy += mean * y;
                    }
                }
            }
        }
        
        double[][] td = new double[3][3];
        double[] tp = new double[3];
        double[] ttb = new double[3];
        double[] tr;
        
        // we calculate a slope correction to align the mean mirror data towards
        // the mirror plane
        
        td[0][0] = sxx;
        // td and ttb are the normal equations for fitting f = a x + b y + c to the mean surface.
        // td is the moment matrix of x, y and 1, and ttb holds the sums of f times each.
        td[1][1] = syy;
        td[2][2] = sn;
        td[0][1] = td[1][0] = sxy;
        td[0][2] = td[2][0] = sx;
        td[1][2] = td[2][1] = sy;
        ttb[0] = sfx;
        ttb[1] = sfy;
        ttb[2] = sf;
        
        tr = new double[3];
        
        Cholesky.decompose(td, tp);
        Cholesky.backSubstitute(td, tp, ttb, tr);

        // The fitted plane is subtracted from every non-NaN mean, so the stitched surface has no
        // net tilt or offset. mirrorSD is untouched, since one plane value per point does not
        // change the spread there.
        double aFull = tr[0];
        double bFull = tr[1];
        double cFull = tr[2];
        
        for (int rp = rpMin; rp < rpMax; rp++)
        {
            double y = rp * gridSize;
            for (int cp = cpMin; cp < cpMax; cp++)
            {
                double x = cp * gridSize;
                if (aperture.Contains(x, y))
                {
                    double v = mirrorMean[rp - rpMin][cp - cpMin];
                    if (!Double.isNaN(v))
                        mirrorMean[rp - rpMin][cp - cpMin] = v - (aFull * x + bFull * y + cFull);
                }
            }
        }
        
        return true;
    }
}
