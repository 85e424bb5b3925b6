/*
 * Holds one band's name, its PSF file name and four channel weights, which are normalised to sum
 * to one and read back by channel index.
 */
package jhg.simulation;

public class SpectralBand
{
	private final String name;
	private final double[] weight;
	private final String psfFileName;
	
	
	public final String name()
	{
		return name;
	}
	
	public double weight(int index)
	{
		return weight[index];
	}
	
	public final String psfFileName()
	{
		return psfFileName;
	}
	
	
	public SpectralBand(String name, double[] weight, String psfFileName)
	{
		this.name = name;
		
		if (weight.length != 4)
			throw new IllegalArgumentException("SpectralBand");
		
		this.weight = new double[4];
		double sum = 0.0;
		
		for (int i = 0; i < 4; ++i)
			sum += weight[i];
		
		// Weights are copied and divided by their sum: {2, 2, 0, 0} becomes {0.5, 0.5, 0, 0}, and
		// an all-zero array makes each weight NaN.
		for (int i = 0; i < 4; ++i)
			this.weight[i] = weight[i] / sum;
		
		this.psfFileName = psfFileName;
	}
}
