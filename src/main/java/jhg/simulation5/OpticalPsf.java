/*
 * Base for named point spread functions whose grid, size and sample spacing are filled in by a
 * subclass's Sample; psf() throws until that has succeeded.
 */
package jhg.simulation5;

import java.nio.file.Path;

public abstract class OpticalPsf
{
	private final String name;
	public String name() { return name; }
	protected OpticalPsf(String name)
	{
		if(name == null)
			throw new IllegalArgumentException("Attempt to create OpticalPsf without a name");
		this.name = name;
	}
	
	// These should be determined when sample is called.
	protected int psfSize;
	public int psfSize() { return psfSize; }
	protected double psfSampleDistance;
	public double psfSampleDistance() { return psfSampleDistance; }
	
	protected double[][] psf = null;
	/**
	 * This throws rather than returning null, so callers should check isSampled() first.
	 */
	public double[][] psf() {
		if(psf == null)
			throw new NullPointerException("OpticalPsfZemax: attempt to access values before Sample called");
		return psf;
	}
	public boolean isSampled() {
		if(psf != null) { return true; }
		return false;
	}
	
	/**
	 * Implementations set psf, psfSize and psfSampleDistance.
	 */
	public abstract void Sample(int psfSize, double psfSampleDistance);
	@Override public String toString() { return name; }
	public abstract String toString(Path defaultPath);
}
