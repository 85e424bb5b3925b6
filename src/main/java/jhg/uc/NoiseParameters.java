package jhg.uc;

import jhg.xml.SimpleElement;
import jhg.xml.SimpleElementException;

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

	/**
	 * Loads the values from the attributes of an XML file's root element, as in
	 * {@code <noise signalMean="20000" darkCurrentMean="50" readNoiseStandardDeviation="10"
	 * digitisationNoiseStandardDeviation="3" fullWellCapacity="40000"/>}; null if the file can't be read or a
	 * value is missing or not a number.
	 */
	public static NoiseParameters load(String fileName)
	{
		try
		{
			SimpleElement e = SimpleElement.load(fileName);
			return new NoiseParameters(value(e, "signalMean"), value(e, "darkCurrentMean"),
				value(e, "readNoiseStandardDeviation"), value(e, "digitisationNoiseStandardDeviation"),
				value(e, "fullWellCapacity"));
		}
		catch (SimpleElementException | NullPointerException | NumberFormatException ex)
		{
			return null;
		}
	}

	private static double value(SimpleElement e, String name)
	{
		return Double.parseDouble(e.attributeValue(name));
	}
}
