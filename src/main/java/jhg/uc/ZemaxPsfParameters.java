/*
 * Holds whether to take the optical PSF from a file, and that file's name.
 */
package jhg.uc;

/** This is immutable
 *
 */
public class ZemaxPsfParameters
{
	private final boolean use;
	private final String psfFileName;

	public boolean use ()
	{
		return use;
	}

	public String psfFileName ()
	{
		return psfFileName;
	}

	public ZemaxPsfParameters (boolean use, String fileName)
	{
		this.use = use;
		this.psfFileName = fileName;
	}
}
