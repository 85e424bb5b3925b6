/*
 * Parametric model of a bright spot: one method gives starting parameters, the other gives the
 * model value at a point.
 */
package jhg.alignment.camera;

public interface SpotModel {

	double[] startPoint(CameraImageProperties ciproperties, double x, double y);
	
	double value(double[] parameters, double x, double y);
	
}
