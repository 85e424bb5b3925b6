package jhg.simulation4;

import java.nio.file.Path;

/**
 * Point-spread function description.
 * 
 * This is an abstraction for the different ways a PSF could be represented.
 * Different PSF formats that we may wish to read in are captured by sub-classes.
 * To use a PSF we only need call:
 * 1) Sample(psfSize, psfSampleDistance) where psfSize is the number of 
 * 		samples in both the x and y directions and the psfSampleDistance 
 * 		is the distance between those samples
 * 2) psf() - to get a double[psfSize][psfSize] array of
 * 		samples of the PSF that needs to be convolved with the
 * 		input image projected onto to the focal plane.
 */
public abstract class OpticalPsf
{
	/**
	 * Name of this PSF that is use for display purposes.
	 */
	private final String name;
	public String name()
	{
		return this.name;
	}
	/**
	 * The number of samples in the x and y directions for the two dimensional PSF.
	 */
	protected int psfSize;
	public int psfSize() {return this.psfSize;}
	/**
	 * The number of micron between the samples of the stored PSF.
	 */
	protected double psfSampleDistance;
	public double psfSampleDistance() {return this.psfSampleDistance;}

	/**
	 * Stays null until a subclass's Sample succeeds; a failed Sample leaves it null again.
	 */
	protected double[][] psf = null;
	public double[][] psf()
	{
		// Using the PSF before a successful Sample fails at once here rather than with an empty
		// array later.
		if (psf == null)
			throw new NullPointerException("OpticalPsfZemax: attempt to access values before Sample called");
		return psf;
	}
	/**
	 * True if this instance has been sampled so that it can be used by the simulation.
	 */
	public boolean isSampled()
	{
		if (psf != null) return true;
		return false;
	}

	protected OpticalPsf(String name)
	{
		if (name == null) throw new IllegalArgumentException("Attempt to create OpticalPsf without a name");
		this.name = name;
	}

	/**
	 * Sample this OpticalPsf so that it can be used to create
	 * a blurred frame for the simulation.
	 * @param psfSize - The number of samples in the x and y directions.
	 * @param psfSampleDistance - The distance between the samples in microns.
	 */
	public abstract void Sample(int psfSize, double psfSampleDistance);
	
	@Override
	public String toString()
	{
		return name;
	}
	
	/**
	 * Path string with file names stored relative to the base path if possible.
	 */
	public abstract String toString(Path basePath);
}
