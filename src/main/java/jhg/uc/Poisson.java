/*
 * Draws Poisson-distributed integer counts from a caller-supplied Random. For means below 5, next
 * multiplies uniform deviates until the product drops to exp(-lambda). Otherwise it runs a
 * ratio-of-uniforms rejection loop, with extra squeeze tests above 13.5, and looks up log k! in a
 * per-instance cache that gammln fills on demand. Each instance owns its cache and shares its
 * Random with the caller.
 */
package jhg.uc;

import java.util.Random;

/**
 * Poisson distribution generator.
 *
 * Small means use the product of uniform deviates; larger means use a
 * ratio-of-uniforms method with cached log-factorials.
 */
public class Poisson
{
  /**
   * Series coefficients read in order by gammln's 14-step loop.
   */
  private static double[] cof = new double[]{57.1562356658629235,-59.5979603554754912,14.1360979747417471,
                                             -0.491913816097620199,.339946499848118887e-4,
                                             .465236289270485756e-4,-.983744753048795646e-4,.158088703224912494e-3,
                                             -.210264441724104883e-3,.217439618115212643e-3,-.164318106536763890e-3,
                                             .844182239838527433e-4,-.261908384015814087e-4,.368991826595316234e-5};
  /**
   * Returns the natural log of the gamma function; callers pass k+1 to get log k!. Non-positive
   * arguments throw.
   */
  private static double gammln(double x)
  {
    if (x <= 0.0) throw new IllegalArgumentException("bad arg in gammln");
    double y = x;
    double tmp = x + 5.24218750000000000;
    tmp = (x + 0.5) * Math.log(tmp) - tmp;
    double ser = 0.999999999999997092;
    for (int j=0; j<14; j++) ser += cof[j] / ++y;
    return tmp + Math.log(2.5066282746310007 * ser / x);
  }
  /**
   * Cache of log k! for k below 1024; -1 marks an empty slot, which works because log k! is never
   * negative.
   */
  private double[] logfact;
  private Random ran;
  public Poisson(Random ran)
  {
    this.ran = ran;
    logfact = new double[1024];
    for (int i=0; i<logfact.length; i++) logfact[i] = -1.0;
  }
  public int next(double lambda)
  {
    int n;
    
    // Example with lambda=1 (exp(-1) about 0.368): draws 0.9, 0.5, 0.5 give products 0.9, 0.45 and
    // 0.225, so the loop stops on the third draw with k=2.
    if (lambda < 5.0) {
      double lamexp = Math.exp(-lambda);
      int k = -1;
      double t = 1.0;
      do {
        ++k;
        t *= ran.nextDouble();
      } while (t > lamexp);
      n = k;
    }
    else {
      // v2 starts as NaN only to satisfy definite assignment; it is read only under the lambda >
      // 13.5 guard that sets it.
      double sqlam=Math.sqrt(lambda),loglam=Math.log(lambda),u,v,u2,v2=Double.NaN;
      int k;
      while (true) {
        u = 0.64 * ran.nextDouble();
        v = -0.68 + 1.28 * ran.nextDouble();
        if (lambda > 13.5) {
          v2 = v*v;
          // quick rejection outside the bounding region
          if ((v >= 0.0) ? (v2 > 6.5*u*(0.64-u)*(u+0.2)) : (v2 > 9.6*u*(0.66-u)*(u+0.07))) continue;
        }
        // Maps the point (u,v) to a candidate count centred on lambda; negative candidates are
        // redrawn.
        k = (int) Math.floor(sqlam * (v / u) + lambda + 0.5);
        if (k < 0) continue;
        u2 = u * u;
        // quick acceptance inside the inner region
        if ((lambda > 13.5) && ((v >= 0.0) ? (v2 < 15.2*u2*(0.61-u)*(0.8-u)) : (v2 < 6.76*u2*(0.62-u)*(1.4-u)))) break;
        double lfac;
        // Counts of 1024 or more bypass the cache and recompute gammln on every draw.
        if (k < logfact.length) {
          if (logfact[k] < 0.0) logfact[k] = gammln(k+1.0);
          lfac = logfact[k];
        }
        else {
          lfac = gammln(k+1.0);
        }
        // Exact acceptance: u squared must fall under sqrt(lambda) times the Poisson probability
        // of k.
        double p = sqlam * Math.exp(-lambda+k*loglam-lfac);
        if (u2 < p) break;
      }
      n = k;
    }
    return n;
  }
}
