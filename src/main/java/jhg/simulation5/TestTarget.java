package jhg.simulation5;

/** A synthetic scene that replaces the first tile of every band, chosen by the testTarget setting. */
public abstract class TestTarget
{
	/**
	 * Creates the target named by a comma separated setting, the name first, then its values, e.g. "mtf,5" for
	 * MtfTarget at 5 degrees. Returns null if the name is unknown or the values don't fit.
	 */
	public static TestTarget create(String setting)
	{
		// An empty setting still splits into one element, so s[0] exists.
		String[] s = setting.split(",");
		try
		{
			// The name is trimmed and matched case-insensitively.
			if (s[0].trim().equalsIgnoreCase("mtf"))
				return new MtfTarget(s);
		}
		catch (IllegalArgumentException e)
		{
		}
		// Any IllegalArgumentException, NumberFormatException included, also ends here.
		return null;
	}

	/** Creates the tile of size x size pixels, the same values in all four bands. */
	public abstract UsgsTile createTile(int size);
}
