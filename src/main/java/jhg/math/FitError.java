/*
 * Immutable holder of a point count and the minimum, maximum and standard deviation of a set of
 * errors, with value equality, hashing and an ordering. Instances sort by range first, then by
 * standard deviation, then by point count, so the one with the smallest spread ranks first.
 */
package jhg.math;

public final class FitError implements Comparable<FitError>
{
	private final int pointCount;
	private final double minimum;
	private final double maximum;
	private final double standardDeviation;
	
	public final int pointCount()
	{
		return pointCount;
	}
	
	public final double minimum()
	{
		return minimum;
	}
	
	public final double maximum()
	{
		return maximum;
	}
	
	public final double standardDeviation()
	{
		return standardDeviation;
	}
	
	public final double range()
	{
		return maximum - minimum;
	}
	
	public FitError(int pointCount, double minimum, double maximum, double standardDeviation)
	{
		this.pointCount = pointCount;
		this.minimum = minimum;
		this.maximum = maximum;
		this.standardDeviation = standardDeviation;
	}
	
	public String toString()
	{
		return "Min " + minimum + " Max " + maximum + " SD " + standardDeviation + " N " + pointCount;
	}
	
	/**
	 * numberFormat is a String.format pattern applied to each double. For example, "%.2f" gives
	 * "Min 0.13 Max 2.50 SD 0.73 N 10". The count is printed unformatted.
	 */
	public final String toString(String numberFormat)
	{
		return "Min " + String.format(numberFormat, minimum) + " Max " + String.format(numberFormat, maximum) + " SD " + String.format(numberFormat, standardDeviation) + " N " + pointCount;
	}
	
	public int hashCode()
	{
		long h = 1;
		h = 31 * h + pointCount;
		// A zero value contributes 0, so 0.0 and -0.0 hash the same. equals compares them with ==,
		// which treats them as equal, but doubleToLongBits would give them different bits.
		h = 31 * h + (minimum == 0 ? 0 : Double.doubleToLongBits(minimum));
		h = 31 * h + (maximum == 0 ? 0 : Double.doubleToLongBits(maximum));
		h = 31 * h + (standardDeviation == 0 ? 0 : Double.doubleToLongBits(standardDeviation));
		// The high 32 bits are folded into the low ones before narrowing, so neither half of the
		// long is lost.
		return (int)(h ^ (h >> 32));
	}
	
	public boolean equals(Object object)
	{
		if (!(object instanceof FitError)) return false;
		FitError e = (FitError)object;
		if (pointCount != e.pointCount || minimum != e.minimum || maximum != e.maximum || standardDeviation != e.standardDeviation) return false;
		return true;
	}
	
	public final boolean equals(FitError e)
	{
		if (e == null || pointCount != e.pointCount || minimum != e.minimum || maximum != e.maximum || standardDeviation != e.standardDeviation) return false;
		return true;
	}

	@Override
	public int compareTo(FitError other) {
		// Range decides first. For example, min 1 and max 4 (range 3) sort before min 0 and max 5
		// (range 5), whatever the standard deviations. Ties fall through to the standard deviation
		// and then to the count.
		int result = Double.compare(maximum - minimum, other.maximum - other.minimum);
		if (result == 0) {
			result = Double.compare(standardDeviation,  other.standardDeviation);
			if (result == 0) {
				result = Integer.compare(pointCount, other.pointCount);
			}
		}
		return result;
	}
}
