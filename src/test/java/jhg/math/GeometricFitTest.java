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
		for (int i = 0; i < 40; i++)
			points.add (Point3.of (1, 2, 0).plus (axis.multipliedBy ((i % 8) * 2)).plus (u.multipliedBy (5 * Math.cos (i * 0.7))).plus (v.multipliedBy (5 * Math.sin (i * 0.7))));

		final Cylinder c = GeometricFit.fitCylinder (points, Vector3.Z);

		Assert.assertEquals (5, c.radius(), 1e-6);
		Assert.assertEquals (0, Math.abs (c.direction().dot (axis)) - 1, 1e-9);
	}
}
