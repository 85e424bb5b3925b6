package jhg.math;

/** Quaternion class, providing immutable quaternions */
public final class Quaternion
{
	private final double w, x, y, z;
	
	/** Gets the w element of this quaternion
	 * @return w */
	public final double w() { return w; }
	
	/** Gets the x element of this quaternion
	 * @return x */
	public final double x() { return x; }
	
	/** Gets the y element of this quaternion
	 * @return y */
	public final double y() { return y; }
	
	/** Gets the z element of this quaternion
	 * @return z */
	public final double z() { return z; }
	
	private Quaternion(double w, double x, double y, double z)
	{
		this.w = w;
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/** Creates a quaternion from scalar part and vector part
	 * @param w Scalar part
	 * @param x I component
	 * @param y J component
	 * @param z K component
	 * @return Quaternion */
	public static final Quaternion of(double w, double x, double y, double z)
	{
		return new Quaternion(w, x, y, z);
	}
	
	/** Creates a quaternion from a vector with zero scalar part
	 * @param v Vector
	 * @return Quaternion */
	public static final Quaternion of(Vector3 v)
	{
		return new Quaternion(0, v.x(), v.y(), v.z());
	}
	
	/** Creates a quaternion from an axis and angle
	 * @param axis Axis
	 * @param angle Angle
	 * @return Quaternion */
	public static final Quaternion ofAxisAngle(Vector3 axis, double angle)
	{
		// The axis is normalised first, so its length has no effect; only its direction and the
		// angle count. A zero-length axis yields whatever normalised() gives for zero.
		final Vector3 a = axis.normalised();
		// Half angles: angle = PI about (0,0,1) gives w = cos(PI/2) = 0 and z = sin(PI/2) = 1.
		final double s = Math.sin(angle/2);
		final double w = Math.cos(angle/2);
		final double x = s*a.x();
		final double y = s*a.y();
		final double z = s*a.z();
		
		return of(w, x, y, z);
	}
	
	/** Creates a quaternion from a rotation matrix
	 * @param m Matrix
	 * @return Quaternion */
	public static final Quaternion ofRotationMatrix(Matrix33 m)
	{
		double t;
		
		// Trace plus one equals 4w^2 for a pure rotation; rounding can push it slightly negative,
		// so it is clamped to zero before the square root.
		t = m.m00() + m.m11() + m.m22() + 1;
		t = t >= 0? Math.sqrt(t) : 0;
		final double w = 0.5*t;
		
		// Each vector magnitude comes from its own diagonal combination, and the sign is copied
		// from the matching off-diagonal difference. w is never negated, so the result always has
		// w >= 0.
		t = 1 + m.m00() - m.m11() - m.m22();
		t = t >= 0? 0.5*Math.sqrt(t) : 0;
		final double x = Math.copySign(t, m.m21() - m.m12());
		
		t = 1 - m.m00() + m.m11() - m.m22();
		t = t >= 0? 0.5*Math.sqrt(t) : 0;
		final double y = Math.copySign(t, m.m02() - m.m20());
		
		t = 1 - m.m00() - m.m11() + m.m22();
		t = t >= 0? 0.5*Math.sqrt(t) : 0;
		final double z = Math.copySign(t, m.m10() - m.m01());
		
		return of(w, x, y, z);
	}
	
	/** Gets the axis part of this quaternion
	 * @return Axis */
	public Vector3 axis()
	{
		// A quaternion with zero vector part has no defined axis; the result is whatever
		// normalised() returns for a zero vector.
		return Vector3.of(x, y, z).normalised();
	}
	
	/** Gets the angle part of this quaternion
	 * @return Angle */
	public double angle()
	{
		// Normalising first lets the angle of a scaled quaternion match that of its unit form;
		// atan2 keeps the result accurate near 0 and PI, where acos would lose precision.
		final Quaternion q = normalised();
		return 2 * Math.atan2(Math.sqrt(q.x*q.x + q.y*q.y + q.z*q.z), q.w);
	}
	
	//Basics ------------------------------------------------------------------------------
	
	/** Calculates and returns sum of this quaternion and quaternion q
	 * @param q Quaternion q
	 * @return Sum of quaternions */
	public final Quaternion plus(Quaternion q)
	{
		return of(this.w + q.w, this.x + q.x, this.y + q.y, this.z + q.z);
	}
	
	/** Calculates and returns difference of this quaternion and quaternion q
	 * @param q Quaternion q
	 * @return Difference of quaternions */
	public final Quaternion minus(Quaternion q)
	{
		return of(this.w - q.w, this.x - q.x, this.y - q.y, this.z - q.z);
	}
	
	/** Calculates and returns product of this quaternion and quaternion q
	 * @param q Quaternion q
	 * @return Product of quaternions */
	public final Quaternion multipliedBy(Quaternion q)
	{
		// Hamilton product, which is not commutative: a.multipliedBy(b) differs from
		// b.multipliedBy(a) in general.
		return of(
			this.w*q.w - this.x*q.x - this.y*q.y - this.z*q.z,
			this.w*q.x + this.x*q.w + this.y*q.z - this.z*q.y,
			this.w*q.y - this.x*q.z + this.y*q.w + this.z*q.x,
			this.w*q.z + this.x*q.y - this.y*q.x + this.z*q.w);
	}
	
	/** Calculates and returns conjugate of this quaternion
	 * @return Conjugate */
	public final Quaternion conjugate()
	{
		return of(w, -x, -y, -z);
	}
	
	/** Calculates and returns the conjugate of this quaternion by quaternion q
	 * @param q Quaternion to conjugate by
	 * @return Conjugate */
	public final Quaternion conjugate(Quaternion q)
	{
		// Returns q * this * conj(q); for unit q and a pure quaternion this rotates the vector
		// part by q.
		return q.multipliedBy(this).multipliedBy(q.conjugate());
	}
	
	/** Calculates and returns reciprocal of this quaternion
	 * @return Reciprocal */
	public final Quaternion reciprocal()
	{
		// Dividing the conjugate by the squared norm gives q * q^-1 = 1 for any nonzero q; a zero
		// quaternion gives infinities or NaN.
		final double normSquared = w*w + x*x + y*y + z*z;
		return of(w/normSquared, -x/normSquared, -y/normSquared, -z/normSquared);
	}
	
	/** Calculates and returns the negated value of this quaternion
	 * @return Negated quaternion */
	public final Quaternion negated()
	{
		return of(-w, -x, -y, -z);
	}
	
	//Special -----------------------------------------------------------------------------
	
	/** Calculates and returns the normalised value of this quaternion
	 * @return Normalised quaternion */
	public final Quaternion normalised()
	{
		// A zero quaternion divides by zero and yields NaN components.
		final double norm = Math.sqrt(w*w + x*x + y*y + z*z);
		return of(w/norm, x/norm, y/norm, z/norm);
	}
	
	/** Calculates and returns the spherical linear interpolation between this quaternion and quaternion q
	 * @param q Quaternion to interpolate between
	 * @param t Interpolation factor
	 * @return Interpolated quaternion */
	public final Quaternion slerp(Quaternion q, double t)
	{
		Quaternion q0 = normalised();
		Quaternion q1 = q.normalised();
		// The dot is taken from the normalised components, so it is the cosine of the angle.
		double dot = q0.w*q1.w + q0.x*q1.x + q0.y*q1.y + q0.z*q1.z;
		// q and -q are the same rotation; flipping to a non-negative dot makes the path take the
		// shorter arc.
		if (dot < 0)
		{
			q1 = q1.negated();
			dot = -dot;
		}
		// Identical orientations: returns the normalised value of this.
		if (dot >= 1) { return q0; }
		double s1 = 1 - t;
		double s2 = t;
		// Close to parallel, sin(a) approaches zero and the slerp weights lose precision, so
		// normalised linear interpolation is used instead.
		if (dot > 0.9995)
		{
			double qw = s1*q0.w + s2*q1.w;
			double qx = s1*q0.x + s2*q1.x;
			double qy = s1*q0.y + s2*q1.y;
			double qz = s1*q0.z + s2*q1.z;
			return of(qw, qx, qy, qz).normalised();
		}
		double a = Math.acos(dot);
		double sa = Math.sin(a);
		s1 = Math.sin(s1*a)/sa;
		s2 = Math.sin(s2*a)/sa;
		double qw = s1*q0.w + s2*q1.w;
		double qx = s1*q0.x + s2*q1.x;
		double qy = s1*q0.y + s2*q1.y;
		double qz = s1*q0.z + s2*q1.z;
		return of(qw, qx, qy, qz);
	}
	
	/** Calculates and returns the greatest absolute value of the elements of this quaternion
	 * @return Greatest absolute value of the elements */
	public final double maxAbsElement()
	{
		// Starting at zero means the result is never negative; NaN components are ignored by
		// Math.max only when they come later, since max with NaN gives NaN.
		double t = 0;
		t = Math.max(t, Math.abs(w));
		t = Math.max(t, Math.abs(x));
		t = Math.max(t, Math.abs(y));
		t = Math.max(t, Math.abs(z));
		return t;
	}
	
	//Easy output -------------------------------------------------------------------------
	
	/** Gets a string representation of this quaternion in format "(w, xi, yj, zk)"
	 * @return String representation of this quaternion */
	@Override public String toString()
	{
		return
			new StringBuilder().append('(')
			.append(w).append(", ")
			.append(x).append("i, ")
			.append(y).append("j, ")
			.append(z).append("k)").toString();
	}
	
	/** Gets a formatted string representation of this quaternion in format "(w, xi, yj, zk)"
	 * @param numberFormat Format of the numbers e.g. "%7.2f" or "%.6e"
	 * @return String representation of this quaternion */
	public final String toString(String numberFormat)
	{
		return
			new StringBuilder().append('(')
			.append(String.format(numberFormat, w)).append(", ")
			.append(String.format(numberFormat, x)).append("i, ")
			.append(String.format(numberFormat, y)).append("j, ")
			.append(String.format(numberFormat, z)).append("k)").toString();
	}
	
	//Hashcode and equals -----------------------------------------------------------------
	
	/** Gets the hash code of this quaternion
	 * @return Hash code */
	@Override public int hashCode()
	{
		long result = 1;
		// Zero is mapped to 0 so +0.0 and -0.0, which are equal under ==, also hash alike.
		result = 31L * result + (w == 0? 0 : Double.doubleToLongBits(w));
		result = 31L * result + (x == 0? 0 : Double.doubleToLongBits(x));
		result = 31L * result + (y == 0? 0 : Double.doubleToLongBits(y));
		result = 31L * result + (z == 0? 0 : Double.doubleToLongBits(z));
		return (int)(result ^ (result >> 32));
	}
	
	/** Tests this quantity for equivalence with another for equality
	 * @return true if the other object is of the same type and has exactly the same values */
	@Override public boolean equals(Object object)
	{
		if (!(object instanceof Quaternion)) { return false; }
		final Quaternion p = (Quaternion)object;
		// Uses == on doubles, so NaN components never compare equal, not even to the same object.
		if (this.w != p.w || this.x != p.x || this.y != p.y || this.z != p.z) { return false; }
		return true;
	}
	
	/** Tests this quantity for equivalence with another for equality
	 * @return true if the other object is not null and has exactly the same values */
	public final boolean equals(Quaternion q)
	{
		if (q == null || this.w != q.w || this.x != q.x || this.y != q.y || this.z != q.z) { return false; }
		return true;
	}
	
	/** Tests this quantity for equivalence with another for equality
	 * @param epsilon Maximum displacement of another quantity's component allowed to be considered equal
	 * @return true if the other object is not null and has absolutely differences in all components less than epsilon */
	public final boolean equals(Quaternion q, double epsilon)
	{
		if (q == null) { return false; }
		final double dw = Math.abs(this.w - q.w);
		final double dx = Math.abs(this.x - q.x);
		final double dy = Math.abs(this.y - q.y);
		final double dz = Math.abs(this.z - q.z);
		// The bound is strict: a difference exactly equal to epsilon counts as unequal.
		if (dw >= epsilon || dx >= epsilon || dy >= epsilon || dz >= epsilon) { return false; }
		return true;
	}
}
