package jhg.ucextended;

/**
 * Immutable pair of a use flag and a PSF zmx file name; the name is stored as given, even when use
 * is false.
 */
public class ZemaxPsfParameters {
	private final boolean use;
	private final String psfFileName;
	
	/**
	 * @return True if the zmx file for the PSF should be used.
	 */
	public boolean use() {
		return use;
	}
	
	/**
	 * @return Fully specified name of the PSF zmx file.
	 */
	public String psfFileName() {
		return psfFileName;
	}
	
	/**
	 * @param use True if the zmx will be used.
	 * @param fileName Fully-specified name of the PSF zmx file.
	 */
	public ZemaxPsfParameters(boolean use, String fileName) {
		this.use = use;
		this.psfFileName = fileName;
	}
}
