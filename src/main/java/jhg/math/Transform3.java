package jhg.math;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an arbitrary 3D transform involving a linear transformation (rotation and/or scaling and/or reflection) and/or translation
 */

public final class Transform3
{
	private final Matrix33 matrix;
	private final Vector3 translation;

	public final Matrix33 matrix ()	{return matrix;}
	public final Vector3 translation () {return translation;}

	/**
	 * The identity transform (matrix = identity matrix; translation = zero vector)
	 */

	public static final Transform3 IDENTITY = of (Matrix33.IDENTITY, Vector3.ZERO);

	/**
	 * Returns {@code true} if and only if {@code this} transform's matrix is a rotation matrix, i.e. is a proper rotation matrix,
	 * which implies that {@code this} transform is not a reflection and does not scale, shear or otherwise distort
	 */

	public final boolean isRigidBody() {return matrix.isRotation();}

	private Transform3 (Matrix33 rotation, Vector3 translation)
	{
		this.matrix = rotation;
		this.translation = translation;
	}

	/**
	 * Returns a transform with the specified rotation matrix and translation vector
	 */

	public static final Transform3 of (Matrix33 rotation, Vector3 translation)
	{
		return new Transform3 (rotation, translation);
	}

	/**
	 * Returns a transform with the specified translation and identity rotation matrix
	 */

	public static Transform3 translate (Vector3 v) {return of (Matrix33.IDENTITY, v);}
	public static Transform3 translate (double x, double y, double z) {return of (Matrix33.IDENTITY, Vector3.of (x, y, z));}

	/**
	 * Returns a transform that rotates by the specified angle (radians) about the axis through the specified centre point with the specified direction
	 */

	public static Transform3 rotate (Point3 centre, Vector3 axis, double angle)
	{
		final Matrix33 a = Matrix33.axisRotation (axis, angle);
		// Rotating about a centre c maps p to A(p - c) + c, so the translation is c - A c. For
		// example, a half-turn about z through (1, 0, 0) gives a translation of (2, 0, 0).
		final Vector3 v = centre.minus (a.multipliedBy (centre));
		return of (a, v);
	}

	/**
	 * Returns a transform that scales by the specified scaling factor with the origin at the specified centre point
	 */

	public static Transform3 scale (Point3 centre, double scalingFactor)
	{
		// Scaling about c maps p to s p + (1 - s) c. For example, with s = 2 and c = (1, 1, 1) the
		// translation is (-1, -1, -1), and c stays fixed.
		final double s = 1 - scalingFactor;
		return of (Matrix33.scale (scalingFactor), Vector3.of (s * centre.x(), s * centre.y(), s * centre.z()));
	}

	/**
	 * Returns a transform that reflects about the specified plane
	 */

	public static Transform3 reflect (Plane3D plane)
	{
		final Point3 centre = plane.point();
		final Matrix33 m = Matrix33.reflection (plane.normal());
		// Same pattern as rotate: the point on the plane must map to itself.
		final Vector3 v = centre.minus (m.multipliedBy (centre));
		return of (m, v);
	}

	/**
	 * Vectors are directions, so translation is not applied to them. For the same reason, a
	 * plane's normal is only multiplied by the matrix.
	 */
	public final Vector3 transform (Vector3 v) {return matrix.multipliedBy (v);}
	public final Point3 transform (Point3 p) {return matrix.multipliedBy (p).plus (translation);}
	/**
	 * The radius is kept unchanged, so the result is only a true image of the sphere when the
	 * matrix does not scale.
	 */
	public final Sphere transform (Sphere sphere) {return Sphere.of (transform (sphere.centre()), sphere.radius());}
	public final Plane3D transform (Plane3D plane) {return Plane3D.of (transform (plane.point()), transform (plane.normal()));}

	/**
	 * Returns the inverse transform.
	 */

	public final Transform3 inverse()
	{
		final Matrix33 rt = matrix.inverse();
		// The inverse of p -> M p + t is p -> M⁻¹ p - M⁻¹ t.
		return new Transform3 (rt, rt.multipliedBy (translation.negated()));
	}

	/**
	 * Composition: the result applies the argument first and then this transform.
	 */
	public final Transform3 multipliedBy (Transform3 transform)
	{
		final Matrix33 r = matrix.multipliedBy (transform.matrix);
		final Vector3 t = matrix.multipliedBy (transform.translation).plus (translation);
		return new Transform3 (r, t);
	}

	public <T extends Transformable3<T>> List<T> transform (List<T> list)
	{
		final List<T> result = new ArrayList<T> (list.size());
		for (T t : list)
			result.add (t.transformedBy (this));
		return result;
	}

	/**
	 * Returns a line of possible rotation axes about which {@code this} transform rotates.
	 * If {@code this} transform is not a pure rotation then the method uses optimal pseudo-inverse projection of {@code this} transform.
	 */

	public Line3D rotationAxis()
	{
		// Solving (I - M) p = t for p gives a point that the transform maps to itself: p = M p +
		// t. The singular-value pseudo-inverse finds it even though I - M is singular along the
		// rotation axis.
		final Matrix33 ri = Matrix33.IDENTITY.minus (matrix);

		final double a[][] = ri.elements();
		final double w[] = new double [3];
		final double v[][] = new double [3][3];
		Svd.svdcmp (a, w, v);

		final Matrix33 mu = Matrix33.of (a);
		final Matrix33 mv = Matrix33.of (v);

		final double ww[][] = new double [3][3];
		for (int i=0; i<3; ++i)
			ww[i][i] = Math.abs (w[i]) < 1e-6 ? 0 : 1 / w[i];
		final Matrix33 mw = Matrix33.of (ww);

		// Builds the pseudo-inverse V * W⁺ * Uᵀ. Svd.svdcmp leaves U in a, which is why a is read
		// back as mu after the call.
		final Matrix33 riInverse = mv.multipliedBy (mw).multipliedBy (mu.transpose());
		final Point3 p = Point3.ORIGIN.plus (riInverse.multipliedBy (translation()));

		return Line3D.of (p, matrix.rotationAxis());
	}

	@Override public String toString() {return matrix.m00() + ", " + matrix.m01() + ", " + matrix.m02() + ", " + translation.x() + "\n" + matrix.m10() + ", " + matrix.m11() + ", " + matrix.m12() + ", " + translation.y() + "\n" + matrix.m20() + ", " + matrix.m21() + ", " + matrix.m22() + ", " + translation.z() + "\n";}
	public String toString (String numberFormat) {return String.format (numberFormat, matrix.m00()) + ", " + String.format (numberFormat, matrix.m01()) + ", " + String.format (numberFormat, matrix.m02()) + ", " + String.format (numberFormat, translation.x()) + "\n" + String.format (numberFormat, matrix.m10()) + ", " + String.format (numberFormat, matrix.m11()) + ", " + String.format (numberFormat, matrix.m12()) + ", " + String.format (numberFormat, translation.y()) + "\n" + String.format (numberFormat, matrix.m20()) + ", " + String.format (numberFormat, matrix.m21()) + ", " + String.format (numberFormat, matrix.m22()) + ", " + String.format (numberFormat, translation.z()) + "\n";}
	/**
	 * Consistent with equals, because both fields take part in it.
	 */
	@Override public int hashCode() {long h = 1; h = 31 * h + matrix.hashCode(); h = 31 * h + translation.hashCode(); return (int) (h ^ (h >> 32));}

	@Override public boolean equals (Object object)
	{
		if (!(object instanceof Transform3)) return false;
		final Transform3 t = (Transform3) object;
		if (!t.translation.equals (translation)) return false;
		if (!t.matrix.equals (matrix)) return false;
		return true;
	}

	public final boolean equals (Transform3 t)
	{
		if (t == null) return false;
		if (!t.translation.equals (translation)) return false;
		if (!t.matrix.equals (matrix)) return false;
		return true;
	}

	public final boolean equals (Transform3 t, double epsilon)
	{
		if (t == null) return false;
		if (!t.translation.equals (translation, epsilon)) return false;
		if (!t.matrix.equals (matrix, epsilon)) return false;
		return true;
	}
}
