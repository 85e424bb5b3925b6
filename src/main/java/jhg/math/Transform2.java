package jhg.math;

import java.util.ArrayList;
import java.util.List;

/** Transform2 class, providing immutable two-dimensional affine transformations */
public final class Transform2
{
	//IDENTITY ---------------------------------------------------------------------
	
	public static final Transform2 IDENTITY = new Transform2(Matrix22.IDENTITY, Vector2.ZERO);
	
	//Instance data ------------------------------------------------------------------------
	
	private final Matrix22 matrix;
	private final Vector2 translation;
	
	/** Gets the linear matrix denoted by this transform
	 * @return Linear matrix */
	public final Matrix22 matrix() { return matrix; }
	
	/** Gets the translation vector denoted by this transform
	 * @return Translation vector */
	public final Vector2 translation() { return translation; }
	
	private Transform2(Matrix22 matrix, Vector2 translation)
	{
		this.matrix = matrix;
		this.translation = translation;
	}
	
	//Factory methods ------------------------------------------------------------------------
	
	/** Creates an affine transformation from a combined linear and translation transform
	 * @param matrix Matrix transform
	 * @param translation Translation transform
	 * @return Transform2 */
	public static final Transform2 of(Matrix22 matrix, Vector2 translation)
	{
		return new Transform2(matrix, translation);
	}
	
	/** Creates an affine transformation from a combined rotation and translation transform
	 * @param angle Rotation transform
	 * @param translation Translation transform
	 * @return Transform2 */
	public static final Transform2 of(double angle, Vector2 translation)
	{
		return new Transform2(Matrix22.rotation(angle), translation);
	}
	
	//Preset transforms ---------------------------------------------------------------------
	
	/** Creates a transform to perform a translation by displacement and returns it
	 * @param translation Displacement
	 * @return Transform for translation */
	public static Transform2 translate(Vector2 translation)
	{
		return of(Matrix22.IDENTITY, translation);
	}
	
	/** Creates a transform to perform a translation by displacement
	 * @param x X component of translation
	 * @param y Y component of translation
	 * @return Transform for translation */
	public static Transform2 translate(double x, double y)
	{
		return of(Matrix22.IDENTITY, Vector2.of(x, y));
	}
	
	/** Creates a transform to perform a 2D rotation about a centre point
	 * @param centre Centre point of rotation
	 * @param angle Angle of rotation in anticlockwise radians
	 * @return Transform for rotation */
	public static Transform2 rotate(Point2 centre, double angle)
	{
		final Matrix22 r = Matrix22.rotation(angle);
		// The translation c - R*c keeps the centre fixed: R*c + (c - R*c) = c.
		return of(r, centre.minus(r.multipliedBy(centre)));
	}
	
	/** Creates a transform to perform a 2D rotation about a centre point
	 * @param x X component of centre point of rotation
	 * @param y Y component of centre point of rotation
	 * @param angle Angle of rotation in anticlockwise radians
	 * @return Transform for rotation */
	public static Transform2 rotate(double x, double y, double angle)
	{
		return rotate(Point2.of(x, y), angle);
	}
	
	/** Creates a transform to perform a 2D scaling about a centre point and returns it
	 * @param centre Centre point of scaling
	 * @param scalingFactor Degree of scaling, less than one scales down and greater than one scales up
	 * @return Transform for scaling */
	public static Transform2 scale(Point2 centre, double scalingFactor)
	{
		// Uniform scale s with translation (1 - s)*c keeps the centre fixed. Scale 2 about (1,0)
		// maps (1,0) to (1,0) and (2,0) to (3,0).
		final Matrix22 m = Matrix22.similarity(scalingFactor, 0);
		final double s = 1 - scalingFactor;
		final Vector2 t = Vector2.of(s*centre.x(), s*centre.y());
		return of(m, t);
	}
	
	/** Creates a transform to perform a 2D scaling about a centre point and returns it
	 * @param x X component of centre point of scaling
	 * @param y Y component of centre point of scaling
	 * @param scalingFactor Degree of scaling, less than one scales down and greater than one scales up
	 * @return Transform for scaling */
	public static Transform2 scale(double x, double y, double scalingFactor)
	{
		return scale(Point2.of(x, y), scalingFactor);
	}
	
	/** Creates a transform to perform a 2D reflection about a line through two points and returns it
	 * @param p0 First point on line of reflection
	 * @param p1 Second point on line of reflection
	 * @return Transform for reflection */
	public static Transform2 reflect(Point2 p0, Point2 p1)
	{
		// Equal points have no direction, and normalising a zero vector gives no usable line.
		final Vector2 d = p1.minus(p0).normalised();
		
		final double d0 = d.x(), d1 = d.y();
		final double d00 = 2*d0*d0, d01 = 2*d0*d1, d11 = 2*d1*d1;
		// This is I - 2*n*n^T for the unit normal n = (-d1, d0), i.e. the reflection across the
		// line's direction.
		final Matrix22 m = Matrix22.of(
			1 - d11, d01,
			d01, 1 - d00);
		// Chosen so that p0 maps to itself: M*p0 + t = p0.
		final Vector2 t = Vector2.of(d11*p0.x() - d01*p0.y(), -d01*p0.x() + d00*p0.y());
		return of(m, t);
	}
	
	/** Creates a transform to perform a 2D reflection about a line through two points and returns it
	 * @param x1 X component of first point on line of reflection
	 * @param y1 Y component of first point on line of reflection
	 * @param x2 X component of second point on line of reflection
	 * @param y2 Y component of second point on line of reflection
	 * @return Transform for reflection */
	public static Transform2 reflect(double x1, double y1, double x2, double y2)
	{
		return reflect(Point2.of(x1, y1), Point2.of(x2, y2));
	}
	
	/** Creates a transform to given new axes about a centre point and returns it
	 * @param origin Desired origin
	 * @param xAxis Desired x-axis including scale
	 * @param yAxis Desired y-axis including scale
	 * @return Transform to new axes */
	public static Transform2 affine(Point2 origin, Vector2 xAxis, Vector2 yAxis)
	{
		// The axes become the matrix columns, so (1,0) maps to origin + xAxis and (0,1) maps to
		// origin + yAxis.
		final Matrix22 m = Matrix22.of(xAxis.x(), yAxis.x(), xAxis.y(), yAxis.y());
		final Vector2 t = Vector2.of(origin.x(), origin.y());
		return of(m, t);
	}
	
	//Transform operations ------------------------------------------------------------------
	
	/** Transforms a list of transformable objects
	 * @param p Objects to transform
	 * @return List of transformed objects, equivalent indices */
	public <T extends Transformable2<T>> List<T> transform(List<T> p)
	{
		List<T> result = new ArrayList<>(p.size());
		// Output order follows input order, and each element is transformed on its own.
		for (T t : p) { result.add(t.transformedBy(this)); }
		return result;
	}
	
	/** Transforms a vector through this transform
	 * @param v Vector to transform
	 * @return Vector transformed through linear aspect of this transform */
	public final Vector2 transform(Vector2 v)
	{
		// Vectors are displacements, so only the linear part applies and the translation is
		// ignored.
		return matrix.multipliedBy(v);
	}
	
	/** Transforms a point through this transform
	 * @param p Point to transform
	 * @return Point transformed through this transform */
	public final Point2 transform(Point2 p)
	{
		return matrix.multipliedBy(p).plus(translation);
	}
	
	//Numerical operations ------------------------------------------------------------------
	
	/** Calculates and returns the inverse transformation of this transform
	 * @return Inverse transformation */
	public final Transform2 inverse()
	{
		final Matrix22 m = matrix.inverse();
		// For p' = M*p + t, inverting gives p = M^-1*p' - M^-1*t. A singular matrix yields
		// whatever Matrix22.inverse returns.
		return of(m, m.multipliedBy(translation.negated()));
	}
	
	/** Combines this transform with another by multiplying by transform t
	 * @param t Transform of which to calculate the product
	 * @return Combined affine transform */
	public final Transform2 multipliedBy(Transform2 t)
	{
		// The result applies t first and this second: (this * t)(p) = this(t(p)).
		final Matrix22 r = matrix.multipliedBy(t.matrix);
		final Vector2 t2 = matrix.multipliedBy(t.translation).plus(translation);
		return of(r, t2);
	}
	
	//Hashcode and equals -----------------------------------------------------------------
	
	/** Gets the hash code of this transform
	 * @return Hash code */
	@Override public int hashCode()
	{
		long result = 1;
		result = 31L * result + matrix.hashCode();
		result = 31L * result + translation.hashCode();
		return (int)(result ^ (result >> 32));
	}
	
	/** Tests this quantity for equivalence with another for equality
	 * @return true if the other object is of the same type and has exactly the same values */
	@Override public boolean equals(Object object)
	{
		if (!(object instanceof Transform2)) { return false; }
		final Transform2 t = (Transform2)object;
		// Relies on the component classes' equals(Object), so it is exact comparison.
		if (!t.translation.equals(this.translation) || !t.matrix.equals(this.matrix)) { return false; }
		return true;
	}
	
	/** Tests this quantity for equivalence with another for equality
	 * @return true if the other object is not null and has exactly the same values */
	public final boolean equals(Transform2 t)
	{
		if (t == null || !t.translation.equals(this.translation) || !t.matrix.equals(this.matrix)) { return false; }
		return true;
	}
	
	/** Tests this quantity for equivalence with another for equality
	 * @param epsilon Maximum displacement of another quantity's component allowed to be considered equal
	 * @return true if the other object is not null and has absolutely differences in all components less than epsilon */
	public final boolean equals(Transform2 t, double epsilon)
	{
		if (t == null || !t.translation.equals(this.translation, epsilon) || !t.matrix.equals(this.matrix, epsilon)) { return false; }
		return true;
	}
}
