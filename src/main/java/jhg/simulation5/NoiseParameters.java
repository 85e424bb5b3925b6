/*
 * Holds one named, immutable set of sensor noise values: signal mean, dark current mean,
 * read-noise and digitisation-noise standard deviations, and full-well capacity. Instances are
 * ordered by name alone.
 */
package jhg.simulation5;

public class NoiseParameters implements Comparable<NoiseParameters>
{
	private final String name;
	public final String name() { return name; }
	
	private final double signalMean;
	public double signalMean() { return signalMean; }
	private final double darkCurrentMean;
	public double darkCurrentMean() { return darkCurrentMean; }
	private final double readNoiseStandardDeviation;
	public double readNoiseStandardDeviation() { return readNoiseStandardDeviation; }
	private final double digitisationNoiseStandardDeviation;
	public double digitisationNoiseStandardDeviation() { return digitisationNoiseStandardDeviation; }
	private final double fullWellCapacity;
	public double fullWellCapacity() { return fullWellCapacity; }
	
	public NoiseParameters(String name, double signalMean, double darkCurrentMean,
	  double readNoiseStandardDeviation, double digitisationNoiseStandardDeviation, double fullWellCapacity)
	{
		this.name = name;
		this.signalMean = signalMean;
		this.darkCurrentMean = darkCurrentMean;
		this.readNoiseStandardDeviation = readNoiseStandardDeviation;
		this.digitisationNoiseStandardDeviation = digitisationNoiseStandardDeviation;
		this.fullWellCapacity = fullWellCapacity;
	}
	
	/**
	 * Only the names are compared, so two sets with the same name compare as equal even when their
	 * values differ. A null name throws NullPointerException here.
	 */
	@Override public int compareTo(NoiseParameters other) { return name.compareTo(other.name); }
}
