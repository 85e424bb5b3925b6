/*
 * Fits a cylinder to a measured feature's points, starting from an axis estimate, and keeps the
 * fitted cylinder with its fit error against those same points. The error is computed once, at
 * construction. name and points come from the wrapped feature, and from is the only public way to
 * build one.
 */
package jhg.metrology;

import java.util.List;

import jhg.math.Cylinder;
import jhg.math.FitError;
import jhg.math.GeometricFit;
import jhg.math.Point3;
import jhg.math.Vector3;

public class MeasuredCylinder {

	private final MeasuredFeature feature;
	private final Cylinder cylinder;
	private final FitError fitError;

	public String name() {
		return feature.name();
	}

	public final List<Point3> points() {
		return feature.points();
	}

	public Cylinder cylinder() {
		return cylinder;
	}

	public FitError fitError() {
		return fitError;
	}

	private MeasuredCylinder( MeasuredFeature feature, Cylinder cylinder ) {
		this.feature = feature;
		this.cylinder = cylinder;
		this.fitError = GeometricFit.cylinderFitError( cylinder, feature.points() );
	}

	public static MeasuredCylinder from( MeasuredFeature feature, Vector3 axisEstimate ) {
		return new MeasuredCylinder( feature, GeometricFit.fitCylinder( feature.points(), axisEstimate ) );
	}

}
