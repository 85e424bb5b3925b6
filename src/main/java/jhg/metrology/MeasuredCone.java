/*
 * Fits a cone to a measured feature's points, starting from an initial estimate, and keeps the
 * fitted cone together with its fit error against those same points. The error is computed once,
 * in the private constructor, and from is the only way to build one.
 */
package jhg.metrology;

import java.util.List;

import jhg.math.Cone;
import jhg.math.FitError;
import jhg.math.GeometricFit;
import jhg.math.Point3;

public class MeasuredCone {

	private final MeasuredFeature feature;
	private final Cone cone;
	private final FitError fitError;

	public String name() {
		return feature.name();
	}

	public final List<Point3> points() {
		return feature.points();
	}

	public Cone cone() {
		return cone;
	}

	public FitError fitError() {
		return fitError;
	}

	private MeasuredCone( MeasuredFeature feature, Cone cone ) {
		this.feature = feature;
		this.cone = cone;
		this.fitError = GeometricFit.coneFitError( cone, feature.points() );
	}

	public static MeasuredCone from( MeasuredFeature feature, Cone initialEstimate ) {
		return new MeasuredCone( feature, GeometricFit.fitCone( feature.points(), initialEstimate ) );
	}

}
