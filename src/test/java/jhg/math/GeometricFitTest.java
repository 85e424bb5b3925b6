package jhg.math;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class GeometricFitTest
{
	/**
	 * The cylinder fit starts from the axis estimate and must move away from it to the points' own axis.
	 */
	@Test
	public void cylinderFitLeavesTheAxisEstimate()
	{
		final Vector3 axis = Vector3.of (0.1, 0, 1).normalised();
		final Vector3 u = Vector3.anOrthogonalOf (axis), v = axis.cross (u);
		final List<Point3> points = new ArrayList<>();
		// Forty points at radius 5, at 8 heights from 0 to 14 along the axis, stepping 0.7 rad so
		// they spread round the circle.
		for (int i = 0; i < 40; i++)
			points.add (Point3.of (1, 2, 0).plus (axis.multipliedBy ((i % 8) * 2)).plus (u.multipliedBy (5 * Math.cos (i * 0.7))).plus (v.multipliedBy (5 * Math.sin (i * 0.7))));

		// Vector3.Z is about 5.7 degrees off the true axis (atan 0.1), so a fit that stayed at its
		// estimate would fail.
		final Cylinder c = GeometricFit.fitCylinder (points, Vector3.Z);

		Assert.assertEquals (5, c.radius(), 1e-6);
		// The direction's sign is free, so only |dot| is compared with 1.
		Assert.assertEquals (0, Math.abs (c.direction().dot (axis)) - 1, 1e-9);
	}

	/**
	 * The tolerant fit of a ball of known radius keeps that radius when it refits the points it accepts.
	 */
	@Test
	public void sphereFitWithToleranceKeepsTheKnownRadius()
	{
		final double[][] d = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}, {.6, .8, 0}, {0, .6, -.8}};
		final List<Point3> points = new ArrayList<>();
		for (double[] e : d) points.add (Point3.of (1, 2, 3).plus (Vector3.of (e).multipliedBy (7.55)));

		// Every point is 7.55 from the centre, within the 0.1 tolerance of 7.5; the radius must be
		// exactly 7.5, hence the zero delta.
		Assert.assertEquals (7.5, GeometricFit.fitSphere (points, 7.5, 0.1).radius(), 0);
	}
}
