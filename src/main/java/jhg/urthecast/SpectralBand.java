package jhg.urthecast;

/**
 * Closed min to max range of part of spectrum.
 */
public class SpectralBand {

	private final String name;
	public final String name() { return name; }
	
	private final int minWavelength;
	/**
	 * @return  Inclusive wavelength in nm.
	 */
	public final int minWavelength() { return minWavelength; }
	private final int maxWavelength;
	/**
	 * @return  Inclusive wavelength in nm.
	 */
	public final int maxWavelength() { return maxWavelength; }

	/**
	 * Both limits are inclusive whole nm. Nothing here checks that min ≤ max.
	 */
	public SpectralBand(String name, int minWavelength, int maxWavelength) {
		this.name = name;
		this.minWavelength = minWavelength;
		this.maxWavelength = maxWavelength;
	}
	
}
