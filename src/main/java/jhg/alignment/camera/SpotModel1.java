/*
 * Spot model with six parameters: centre x and y, height, a flat centre radius, a Gaussian radius
 * and a background level.
 */
package jhg.alignment.camera;

public class SpotModel1 implements SpotModel {
	
	@Override
	public double[] startPoint(CameraImageProperties ciproperties, double x, double y) {
		// The start is centred on (x, y), with height equal to max minus mean, centre radius 0,
		// Gaussian radius 10 and the mean as background; e.g. mean 20 and max 220 give height 200.
		double m = ciproperties.mean();
		double mx = ciproperties.max();
		
		double[] v = new double[6];
		v[0] = x;
		v[1] = y;
		v[2] = mx - m;
		v[3] = 0;
		v[4] = 10;
		v[5] = m;
		
		return v;
	}
	
	@Override
	public double value(double[] v, double x, double y) {
		double xc = v[0];
		double yc = v[1];
		double h = v[2];
		double rc = v[3];
		double s = v[4];
		double m = v[5];
		
		double r = Math.sqrt(((x - xc) * (x - xc)) + (((y - yc) * (y - yc))));
		
		// With rc > 0 the value is flat at h + m inside the disc and falls off as a Gaussian from
		// its edge; e.g. v = {0,0,100,5,10,20} at (15,0): r = 15, d = 1, value = 100·e^-1 + 20 ≈
		// 56.8.
		if (rc > 0) {
			if (r <= rc) {
				return h + m;
			}
			
			double d = (r - rc) / s;
			return h * Math.exp(-(d * d)) + m;
		}
		
		// When rc is 0 this reduces to the plain Gaussian h·exp(-(r/s)²) + m.
		double d = (r - rc) / s;
		double dp = rc / s;
		return h * Math.exp(-((d*d) - (dp*dp))) + m;
	}
		
	
		
	public static double xCentre(double[] v) {
		return v[0];
	}
	
	
	public static double yCentre(double[] v) {
		return v[1];
	}
	
	
	public static double height(double[] v) {
		return v[2];
	}
	
	
	public static double centreRadius(double[] v) {
		return v[3];
	}
	
	
	public static double gaussianRadius(double[] v) {
		return v[4];
	}
	
	
	public static double backgroundMean(double[] v) {
		return v[5];
	}
	
	/**
	 * For s = 10 and c = 5 this gives about 13.33. Outside the disc d = (r − c)/s ≈ 0.8326 there,
	 * d² ≈ 0.693 and exp(-d²) ≈ 0.5, so the Gaussian term is half of h.
	 */
	public static double halfHeightRadius(double[] v) {
		double s = v[4];
		double c = v[3];
		return 0.832554611 * s + c;
	}

}
