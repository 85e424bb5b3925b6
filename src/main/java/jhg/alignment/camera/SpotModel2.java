/*
 * Spot model with five parameters: centre x and y, height, Gaussian radius and background level,
 * with no flat centre.
 */
package jhg.alignment.camera;

public class SpotModel2 implements SpotModel {
	
	@Override
	public double[] startPoint(CameraImageProperties ciproperties, double x, double y) {
		// The start is centred on (x, y), with height max minus mean, Gaussian radius 10 and the
		// mean as background.
		double m = ciproperties.mean();
		double mx = ciproperties.max();
		
		double[] v = new double[5];
		v[0] = x;
		v[1] = y;
		v[2] = mx - m;
		v[3] = 10;
		v[4] = m;
		
		return v;
	}
	
	@Override
	public double value(double[] v, double x, double y) {
		double xc = v[0];
		double yc = v[1];
		double h = v[2];
		double s = v[3];
		double m = v[4];
		
		// r is the distance divided by s, so s = 0 gives infinite or NaN values.
		double r = Math.sqrt(((x - xc) * (x - xc)) + (((y - yc) * (y - yc)))) / s;
		
		return h * Math.exp(-(r * r)) + m;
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
	
	
	public static double gaussianRadius(double[] v) {
		return v[3];
	}
	
	
	public static double backgroundMean(double[] v) {
		return v[4];
	}
	
	
	/**
	 * At this radius r/s ≈ 0.8326, whose square is about 0.693, so exp(-(r/s)²) ≈ 0.5 and the
	 * value is m + h/2; e.g. s = 10 gives about 8.33.
	 */
	public static double halfHeightRadius(double[] v) {
		double s = v[3];
		return 0.832554611 * s;
	}

}
