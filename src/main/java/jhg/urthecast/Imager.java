package jhg.urthecast;

/**
 * Pan and multispectral push-broom imager.
 */
public class Imager {

	/**
	 * Color filters for the instrument.  The video bands are separate telescopes.
	 */
	private static final SpectralBand[] spectralBand = {
		//								Name								Min		Max
		//								==================					===		===
			new SpectralBand(			"Push-broom PAN", 					450,	800),
			new SpectralBand(			"Push-broom blue", 					450,	510),
			new SpectralBand(			"Push-broom green",					510,	580),
			new SpectralBand(			"Push-broom yellow",				580,	630),
			new SpectralBand(			"Push-broom red",					630,	690),
			new SpectralBand(			"Push-broom red edge",				700,	745),
			new SpectralBand(			"Push-broom NIR",					770,	895),
			new SpectralBand(			"Video blue", 						450,	510),
			new SpectralBand(			"Video green",						530,	590),
			new SpectralBand(			"Video red",						600,	680)
	};

	/**
	 * Orbital altitude in meters. 
	 */
	public static final double altitude = 450e3d;

	/**
	 * @return  Number of (independent) bands.
	 */
	public static final int bandCount() { return spectralBand.length; }

	/**
	 * @return  Array of color channels for the instrument.
	 */
	public static final SpectralBand spectralBands(int index) { return spectralBand[index]; }

	/**
	 * Primary mirror diameter = 0.5625 m
	 * Secondary mirror diameter = 0.23 m
	 * 
	 * @return  Usable area for regular aperture.
	 */
	public static final double apertureArea() {
		// Central obstruction: the secondary mirror's disc is taken off the primary's. 0.2485 −
		// 0.0415 ≈ 0.207 m².
		double m1Diameter = 0.5625d;
		double m2Diameter = 0.230d;
		double m2Area = m2Diameter * m2Diameter * Math.PI / 4;
		double m1Area = m1Diameter * m1Diameter * Math.PI / 4;
		return m1Area - m2Area;
	}

	/**
	 * Focal length for each channel in meters.
	 */
	private static final double pushBroomFocalLength = 3.15d;
	private static final double videoFocalLength = 5.76d;
	/**
	 * Indexed by band, in the same order as spectralBand: 0 to 6 are push-broom (3.15 m), 7 to 9
	 * are video (5.76 m). Reordering the bands means reordering this array, pixelArea,
	 * transmission and albedo too.
	 */
	private static final double[] focalLength = 
		{ 
			pushBroomFocalLength,	pushBroomFocalLength,	pushBroomFocalLength,	pushBroomFocalLength,
			pushBroomFocalLength,	pushBroomFocalLength,	pushBroomFocalLength,	videoFocalLength,
			videoFocalLength,		videoFocalLength
		};
	/**
	 * @return  Focal length for given channel.
	 */
	public static final double focalLength(int band) { return focalLength[band]; }

	/**
	 * Pixel size for each channel.
	 */
	private static final double pushBroomPixelSize = 7.0e-6d;
	private static final double videoPixelSize = 6.4e-6d;
	/**
	 * PAN pixels are 7.0 × 3.5 µm, half the multispectral area: 2.45e-11 m² against 4.9e-11 m².
	 */
	private static final double panPixelArea = pushBroomPixelSize * 3.5e-6d;
	private static final double msPixelArea = pushBroomPixelSize * pushBroomPixelSize;
	private static final double videoPixelArea = videoPixelSize * videoPixelSize;
	/**
	 * Same band order as spectralBand; index 0 is the PAN band.
	 */
	private static final double[] pixelArea = 
		{ 
			panPixelArea,	msPixelArea,	msPixelArea,	msPixelArea,
			msPixelArea,	msPixelArea,	msPixelArea,	videoPixelArea,
			videoPixelArea,	videoPixelArea
		};
	/**
	 * @return  Pixel area for given channel.
	 */
	public static final double pixelArea(int band) { return pixelArea[band]; }

	/**
	 * Solid angle for a pixel in given spectral band.
	 * 
	 * @return  Pixel solid angle for given channel in sr.
	 */
	public static final double pixelSolidAngle(int band) {
		// Small-angle form Ω ≈ A / f². Multispectral: 4.9e-11 / 3.15² ≈ 4.94e-12 sr. Video:
		// 4.096e-11 / 5.76² ≈ 1.23e-12 sr.
		return pixelArea(band) / (focalLength(band) * focalLength(band));
	}

	/**
	 * Transmission through instrument for each channel.
	 */
	private static final double[] transmission = 
		{
			0.709776492d,	0.651813671d,	0.697831925d,	0.707551196d,
			0.711700253d,	0.715399777d,	0.718599782d,	0.568781199d,
			0.667236055d,	0.710100431d
		};
	/**
	 * Fraction of light passing the optics, by band index; same order as spectralBand.
	 */
	public static final double transmission(int band) { return transmission[band]; }

	/**
	 * (Average) planetary normal radiance for each channel.  Taking albedo time W/(m^2-sr-nm).
	 */
	private static final double[] albedo = 
		{
			0.035,	0.040,	0.030,	0.026,
			0.022,	0.019,	0.014,	0.040,
			0.030,	0.022
		};
	/**
	 * @return  Planetary normal radiance for given band in W/(m^2-sr).
	 */
	public static final double earthRadiance(int band) {
		SpectralBand sb = spectralBands(band);
		// Width is max − min nm, e.g. PAN 0.035 × 350 = 12.25 W/(m²·sr).
		// LedEngin.radiance(SpectralBand) instead sums both ends, i.e. 351 one-nm samples.
		return albedo[band] * (sb.maxWavelength() - sb.minWavelength());
	}

	/**
	 * Power available from Earth on entering aperture.  This doesn't include Lambert's cosine law.
	 * 
	 * @param band
	 * @return  Total irradiated power per pixel in Watts.
	 */
	public static final double pixelPower(int band) {
		// Radiance × transmission × étendue (aperture area × pixel solid angle).
		return earthRadiance(band) * transmission(band) * apertureArea() * pixelSolidAngle(band);
	}

	/**
	 * Prints the per-band tables in spectralBand order.
	 */
	public static final void dump() {
		System.out.println("---- Imager ----");
		System.out.println(String.format("Imager aperture %g m2", apertureArea()));
		System.out.println("Focal length");
		for (int band = 0; band < Imager.bandCount(); ++band)
			System.out.println(String.format("  %-19s %g m", Imager.spectralBand[band].name(), focalLength(band)));
		System.out.println("Pixel area");
		for (int band = 0; band < Imager.bandCount(); ++band)
			System.out.println(String.format("  %-19s %g m2", Imager.spectralBand[band].name(), pixelArea(band)));
		System.out.println("Pixel solid angle");
		for (int band = 0; band < Imager.bandCount(); ++band)
			System.out.println(String.format("  %-19s %g sr", Imager.spectralBand[band].name(), pixelSolidAngle(band)));
		System.out.println("Earth radiance");
		for (int band = 0; band < Imager.bandCount(); ++band)
			System.out.println(String.format("  %-19s %g W sr-1 m-2", Imager.spectralBand[band].name(), earthRadiance(band)));
		System.out.println("The light from the earth falling on a pixel");
		for (int band = 0; band < Imager.bandCount(); ++band)
			System.out.println(String.format("  %-19s %g W", Imager.spectralBand[band].name(), pixelPower(band)));
	}
	
}
