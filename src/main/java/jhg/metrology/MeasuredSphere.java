package jhg.metrology;

import java.util.ArrayList;
import java.util.List;

import jhg.math.FitError;
import jhg.math.GeometricFit;
import jhg.math.Point3;
import jhg.math.Sphere;

/**
 * A sphere fitted to a measured feature's points, with its fit error computed once at
 * construction.
 */
public class MeasuredSphere {

	private final MeasuredFeature feature;
	private final Sphere sphere;
	private final FitError fitError;

	public final String name() {
		return feature.name();
	}

	public final List<Point3> points() {
		return feature.points();
	}

	public final Sphere sphere() {
		return sphere;
	}

	public final FitError fitError() {
		return fitError;
	}

	private MeasuredSphere( MeasuredFeature feature, Sphere sphere, FitError fitError ) {
		// The fit error stays as computed, while points() follows the live feature list. Points
		// added later are in neither the sphere nor the error.
		this.feature = feature;
		this.sphere = sphere;
		this.fitError = fitError;
	}

	/**
	 * Least-squares fit with the radius free.
	 */
	public static MeasuredSphere from( MeasuredFeature feature ) {
		Sphere s = GeometricFit.fitSphere( feature.points() );
		// The fit and the error both use every point.
		return new MeasuredSphere( feature, s, GeometricFit.sphereFitError( s, feature.points() ) );
	}

	/**
	 * Fit with the radius fixed.
	 */
	public static MeasuredSphere from( MeasuredFeature feature, double radius ) {
		Sphere s = GeometricFit.fitSphere( feature.points(), radius );
		// Only the centre is fitted. The error still counts every point.
		return new MeasuredSphere( feature, s, GeometricFit.sphereFitError( s, feature.points() ) );
	}

	/**
	 * Fit to the points lying within tolerance of a sphere of the given radius; the fit error
	 * counts those points only. Returns null when no such sphere is found. The fit works on a copy,
	 * as it reorders the list it is given.
	 */
	public static MeasuredSphere from( MeasuredFeature feature, double radius, double tolerance ) {
		Sphere s = GeometricFit.fitSphere( new ArrayList<>( feature.points() ), radius, tolerance );
		if( s == null ) {
			return null;
		}
		// The error uses the feature's own list, not the reordered copy. The same tolerance means
		// only the points near the sphere count.
		return new MeasuredSphere( feature, s, GeometricFit.sphereFitError( s, feature.points(), tolerance ) );
	}

}
