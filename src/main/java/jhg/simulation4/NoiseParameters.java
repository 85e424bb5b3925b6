package jhg.simulation4;

/**
 * Noise settings for one named detector setup; instances sort by name alone.
 */
public class NoiseParameters implements Comparable<NoiseParameters>
{
	/**
	 * Name used for this parameter combination.
	 */
	private final String name;
	public final String name() {return this.name;}
	/**
	 * Mean signal in electrons per seconds
	 */
	private final double signalMean;
	public double signalMean() {return this.signalMean;}
	/**
	 * Mean dark current in electrons per seconds
	 */
	private final double darkCurrentMean;
	public double darkCurrentMean() {return this.darkCurrentMean;}
	/**
	 * Standard deviation of read noise in electrons.
	 */
	private final double readNoiseStandardDeviation;
	public double readNoiseStandardDeviation() {return this.readNoiseStandardDeviation;}
	/**
	 * Standard deviation of the digitisation noise in electrons.
	 */
	private final double digitisationNoiseStandardDeviation;
	public double digitisationNoiseStandardDeviation() {return this.digitisationNoiseStandardDeviation;}
	/**
	 * Full well capacity of this detector in electrons.
	 */
	private final double fullWellCapacity;
	public double fullWellCapacity() {return this.fullWellCapacity;}

	/**
	 * Values are stored as given, with no range checks; rates are per second and the rest are in
	 * electrons.
	 */
	public NoiseParameters(
		String name,
		double signalMean,
		double darkCurrentMean,
		double readNoiseStandardDeviation,
		double digitisationNoiseStandardDeviation,
		double fullWellCapacity)
	{
		this.name = name;
		this.signalMean = signalMean;
		this.darkCurrentMean = darkCurrentMean;
		this.readNoiseStandardDeviation = readNoiseStandardDeviation;
		this.digitisationNoiseStandardDeviation = digitisationNoiseStandardDeviation; 
		this.fullWellCapacity = fullWellCapacity;
	}

	@Override
	public int compareTo(NoiseParameters other)
	{
		// Two instances with the same name compare equal even if all their other values differ.
		return this.name.compareTo(other.name);
	}
}
