package jhg.math;

/** RigidBodyPosition abstract class, representing a position and orientation in 3D space, stored as XYZ and Euler angles UVW */
public abstract class RigidBodyPosition
{
	protected final double x, y, z;
	protected final double u, v, w;
	
	/** Gets the x-axis characteristic of this position
	 * @return x-axis */
	public final double x() { return x; }
	
	/** Gets the y-axis characteristic of this position
	 * @return y-axis */
	public final double y() { return y; }
	
	/** Gets the z-axis characteristic of this position
	 * @return z-axis */
	public final double z() { return z; }
	
	/** Gets the u-axis orientation characteristic of this position in degrees
	 * @return u-axis */
	public final double u() { return u*180/Math.PI; }
	
	/** Gets the v-axis orientation characteristic of this position in degrees
	 * @return v-axis */
	public final double v() { return v*180/Math.PI; }
	
	/** Gets the w-axis orientation characteristic of this position in degrees
	 * @return w-axis */
	public final double w() { return w*180/Math.PI; }
	
	protected RigidBodyPosition(double x, double y, double z, double u, double v, double w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.u = u;
		this.v = v;
		this.w = w;
	}
	
	/** Gets whether the data represented in this position is nonsense
	 * @return true if any component is NaN, otherwise false */
	public boolean isBad()
	{
		// The degree getters are used here, but multiplying by a constant keeps NaN as NaN, so the
		// outcome matches checking the raw fields.
		if (Double.isNaN(x()) || Double.isNaN(y()) || Double.isNaN(z()) || Double.isNaN(u()) || Double.isNaN(v()) || Double.isNaN(w())) { return true; }
		return false;
	}
	
	/** Gets this position as an affine transform rigid body
	 * @return Affine transform rigid body */
	public abstract Transform3 asTransform();
	
	//Hashcode and equals -----------------------------------------------------------------
	
	/** Gets the hash code of this RigidBodyPosition
	 * @return Hash code */
	@Override public int hashCode()
	{
		long result = 1;
		// Hashes the stored radian values, with zero mapped to 0 so +0.0 and -0.0 hash alike. No
		// equals is defined here, so subclasses decide equality.
		result = 31L * result + (x == 0? 0 : Double.doubleToLongBits(x));
		result = 31L * result + (y == 0? 0 : Double.doubleToLongBits(y));
		result = 31L * result + (z == 0? 0 : Double.doubleToLongBits(z));
		result = 31L * result + (u == 0? 0 : Double.doubleToLongBits(u));
		result = 31L * result + (v == 0? 0 : Double.doubleToLongBits(v));
		result = 31L * result + (w == 0? 0 : Double.doubleToLongBits(w));
		return (int)(result ^ (result >> 32));
	}
	
	//Easy output -------------------------------------------------------------------------
	
	/** Gets a string representation of this RigidBodyPosition
	 * @return String representation in space */
	@Override public String toString()
	{
		// Shows angles in degrees, while the hash uses radians.
		return new StringBuilder().append("X").append(x()).append(", Y").append(y()).append(", Z").append(z()).append(", U").append(u()).append(", V").append(v()).append(", W").append(w()).toString();
	}
	
	/** Gets a formatted string representation of this RigidBodyPosition
	 * @param numberFormat Format of the numbers e.g. "%7.2f" or "%.6e"
	 * @return String representation in space */
	public final String toString(String numberFormat)
	{
		return new StringBuilder().append("X").append(String.format(numberFormat, x())).append(", Y").append(String.format(numberFormat, y())).append(", Z").append(String.format(numberFormat, z())).append(", U").append(String.format(numberFormat, u())).append(", V").append(String.format(numberFormat, v())).append(", W").append(String.format(numberFormat, w())).toString();
	}
}
