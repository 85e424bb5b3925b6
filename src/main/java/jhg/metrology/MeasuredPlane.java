package jhg.metrology;

import java.util.ArrayList;
import java.util.List;

import jhg.math.FitError;
import jhg.math.GeometricFit;
import jhg.math.Plane3D;
import jhg.math.Point3;

/**
 * A plane fitted to a measured feature's points, with its fit error computed once at
 * construction.
 */
public class MeasuredPlane {

	private final MeasuredFeature feature;
	private final Plane3D plane;
	private final FitError fitError;

	public final String name() {
		return feature.name();
	}

	public final List<Point3> points() {
		return feature.points();
	}

	public final Plane3D plane() {
		return plane;
	}

	public final FitError fitError() {
		return fitError;
	}

	private MeasuredPlane( MeasuredFeature feature, Plane3D plane, FitError fitError ) {
		// The fit error stays as computed, while points() follows the live feature list. Points
		// added later are in neither the plane nor the error.
		this.feature = feature;
		this.plane = plane;
		this.fitError = fitError;
	}

	/**
	 * Least-squares fit to all points.
	 */
	public static MeasuredPlane from( MeasuredFeature feature ) {
		Plane3D p = GeometricFit.fitPlane( feature.points() );
		// Both the fit and the error use every point.
		return new MeasuredPlane( feature, p, GeometricFit.planeFitError( p, feature.points() ) );
	}

	/**
	 * Fit to the points lying within tolerance of the plane; the fit error counts those points
	 * only. Returns null when no such plane is found. The fit works on a copy, as it reorders the
	 * list it is given.
	 */
	public static MeasuredPlane from( MeasuredFeature feature, double tolerance ) {
		Plane3D p = GeometricFit.fitPlane( new ArrayList<>( feature.points() ), tolerance );
		if( p == null ) {
			return null;
		}
		// The error uses the feature's own list, not the reordered copy. The same tolerance means
		// only the points near the plane count.
		return new MeasuredPlane( feature, p, GeometricFit.planeFitError( p, feature.points(), tolerance ) );
	}

}
