package jhg.uc;

/**
 * Immutable holder for the values describing a noise model; the constructor stores them unchanged
 * without checking ranges or units.
 */
public class NoiseParameters
{
	private final double signalMean;
	private final double darkCurrentMean;
	private final double readNoiseStandardDeviation;
	private final double digitisationNoiseStandardDeviation;
	private final double fullWellCapacity;

	public double signalMean() { return signalMean; }

	public double darkCurrentMean() { return darkCurrentMean; }

	public double readNoiseStandardDeviation() { return readNoiseStandardDeviation; }

	public double digitisationNoiseStandardDeviation() { return digitisationNoiseStandardDeviation; }

	public double fullWellCapacity() { return fullWellCapacity; }

	public NoiseParameters(double signalMean, double darkCurrentMean, double readNoiseStandardDeviation,
		double digitisationNoiseStandardDeviation, double fullWellCapacity)
	{
		this.signalMean = signalMean;
		this.darkCurrentMean = darkCurrentMean;
		this.readNoiseStandardDeviation = readNoiseStandardDeviation;
		this.digitisationNoiseStandardDeviation= digitisationNoiseStandardDeviation;
		this.fullWellCapacity = fullWellCapacity;
	}
}
