/*
 * Prints a light budget for the imager as CSV tables on standard output, one section per quantity,
 * with each row labelled by the band names in Imager's band order. Earth radiance is computed
 * first and reused for the ground and per-pixel power rows. Strobe radiance is scaled in place by
 * frame rate and transmission before the per-pixel strobe row reads it. The LED radiance matrix is
 * filled once and then feeds two geometries: the LED right at the aperture, and the LED at a
 * calibration distance.
 */
package jhg.urthecast;

/**
 * Prints the light budget of the imager for earth, strobe and LED sources as CSV.
 */
public class LightSources {

	public static void main(String[] args) {
		int bandCount = Imager.bandCount();
		double[] earthRadiance = new double[bandCount];
		double p;
		
		System.out.println("\"Earth radiance (W m-2 sr-1)\"");
		for (int k = 0; k < bandCount; ++k) {
			System.out.print(String.format("\"%-19s\"", Imager.spectralBands(k).name()));
			// Radiance is albedo times band width. For the PAN band (450 to 800 nm) that is 0.035
			// × 350 = 12.25 W/(m2-sr).
			earthRadiance[k] = Imager.earthRadiance(k);	// W/(sr-m2)
			System.out.println(String.format(",%.3g", earthRadiance[k]));
		}
		
		double[] powerFromEarth = new double[bandCount];
		double altitude = Imager.altitude;
		// Solid angle of the aperture seen from the ground, about 0.207 m2 / (450e3 m)² ≈ 1.02e-12
		// sr. So 1 m2 in PAN sends about 12.25 × 1.02e-12 ≈ 1.25e-11 W, which prints as 12.5.
		double apertureSolidAngle = Imager.apertureArea() / (altitude * altitude);
		System.out.println("\"Power entering imager aperture from 1 m2 on the ground (1e-12W)\"");
		for (int k = 0; k < bandCount; ++k) {
			System.out.print(String.format("\"%-19s\"", Imager.spectralBands(k).name()));
			powerFromEarth[k] = earthRadiance[k] * apertureSolidAngle * 1;	// W
			System.out.println(String.format(",%.3g", powerFromEarth[k] * 1e12));
		}
		
		System.out.println();
		System.out.println("\"Pixel solid angles (sr)\"");
		for (int k = 0; k < bandCount; ++k) {
			double pixelArea = Imager.pixelArea(k); 
			double focalLength = Imager.focalLength(k);
			// Same ratio as Imager.pixelSolidAngle; for PAN, 7e-6 × 3.5e-6 / 3.15² ≈ 2.47e-12 sr.
			double solidAngle = pixelArea / (focalLength * focalLength);
			System.out.print(String.format("\"%-19s\"", Imager.spectralBands(k).name()));
			System.out.println(String.format(",%.3g", solidAngle));
		}

		System.out.println();
		System.out.println("\"Light from earth collected by one pixel (1e-12W)\"");
		for (int k = 0; k < bandCount; ++k) {
			double pixelArea = Imager.pixelArea(k); 
			double focalLength = Imager.focalLength(k);
			double apertureArea = Imager.apertureArea();
			// This row reuses powerFromEarth and overwrites the per-square-metre values above.
			// Here the cone runs from the pixel to the aperture, so pixel area times this solid
			// angle equals aperture area times pixel solid angle, the same product
			// Imager.pixelPower uses.
			double solidAngle = apertureArea / (focalLength * focalLength);
			double transmission = Imager.transmission(k);
			System.out.print(String.format("\"%-19s\"", Imager.spectralBands(k).name()));
			powerFromEarth[k] = earthRadiance[k] * pixelArea * solidAngle * transmission;	// W
			System.out.println(String.format(",%.3g", powerFromEarth[k] * 1e12));
		}
		
		System.out.println();
		Strobe strobe = Strobe.instance();
		double[] strobeRadiance = new double[bandCount];
		System.out.println("\"Hamamatsu radiance for one flash per second\"");
		for (int k = 0; k < bandCount; ++k) {
			System.out.print(String.format("\"%-19s\"", Imager.spectralBands(k).name()));
			strobeRadiance[k] = strobe.radiance(Imager.spectralBands(k));
			System.out.println(String.format(",%.3g", strobeRadiance[k]));
		}
		
		double pushbroomPixelRate = 7200;	// Push-broom line rate (Hz)
		double videoPixelRate = 30;		// Video frame rate (Hz)
		// Entries line up with Imager's band table: seven push-broom bands, then three video
		// bands.
		double[] imageRate = new double[] {
			pushbroomPixelRate,	pushbroomPixelRate,	pushbroomPixelRate,	pushbroomPixelRate,
			pushbroomPixelRate,	pushbroomPixelRate,	pushbroomPixelRate,	videoPixelRate,
			videoPixelRate,	videoPixelRate
		};
		System.out.println("\"Hamamatsu radiance for each pixel\"");
		for (int k = 0; k < bandCount; ++k) {
			double transmission = Imager.transmission(k);
			System.out.print(String.format("\"%-19s\"", Imager.spectralBands(k).name()));
			// Scales strobeRadiance in place, so the per-pixel row below depends on this loop
			// running first.
			strobeRadiance[k] *= imageRate[k] * transmission;		// W/(m2-sr-nm)
			System.out.println(String.format(",%.1f", strobeRadiance[k]));
		}
		
		System.out.println();
		System.out.println("\"Light collected by one pixel (no slit)\"");
		for (int k = 0; k < bandCount; ++k) {
			double pixelArea = Imager.pixelArea(k); 
			double focalLength = Imager.focalLength(k);
			double apertureArea = Imager.apertureArea();
			System.out.print(String.format("\"%-19s\"", Imager.spectralBands(k).name()));
			// Takes the scaled strobe radiance times pixel area times the aperture's solid angle
			// seen from the focal plane. There is no transmission factor here because the loop
			// above already applied it.
			p = strobeRadiance[k] * pixelArea * apertureArea / (focalLength * focalLength);
			System.out.println(String.format(",%.3g", p));
		}
		
		System.out.println();
		// The first call to each factory loads that LED's CSV file and the photopic curve. A read
		// failure ends the whole program.
		LedEngin[] led = new LedEngin[] {
			LedEngin.blue(),
			LedEngin.green(),
			LedEngin.amber(),
			LedEngin.red(),
			LedEngin.deepRed(),
			LedEngin.farRed(),
			LedEngin.nir()
		};
		// Indexed band first, then LED, so each printed row is one band across all seven LEDs.
		double[][] ledRadiance = new double[bandCount][led.length];
		System.out.println("\"LED Engin radiance\"");
		System.out.print(String.format("\"%-19s\"", " "));
		for (int j = 0; j < led.length; ++j)
			System.out.print(String.format(",\"%s\"", led[j].name()));
		System.out.println();
		for (int k = 0; k < bandCount; ++k) {
			System.out.print(String.format("\"%-19s\"", Imager.spectralBands(k).name()));
			for (int j = 0; j < led.length; ++j) {
				ledRadiance[k][j] = led[j].radiance(Imager.spectralBands(k));
				System.out.print(String.format(",%.1f", ledRadiance[k][j]));
			}
			System.out.println();
		}

		System.out.println();
		System.out.println("\"Power from LED in front of aperture falling on pixel (1e-12W)\"");
		System.out.print(String.format("\"%-19s\"", " "));
		for (int j = 0; j < led.length; ++j)
			System.out.print(String.format(",\"%s\"", led[j].name()));
		System.out.println();
		double ledArea = LedEngin.lensArea();
		for (int k = 0; k < bandCount; ++k) {
			System.out.print(String.format("\"%-19s\"", Imager.spectralBands(k).name()));
			for (int j = 0; j < led.length; ++j) {
				p = ledRadiance[k][j] * ledArea * Imager.pixelSolidAngle(k);
				System.out.print(String.format(",%.3f", p * 1e12));
			}
			System.out.println();
		}

		System.out.println();
		double calibrationDistance = 0.950;
		// Solid angle of the LED lens seen from the imager at 0.95 m. It is multiplied by pixel
		// area below, rather than by the pixel solid angle used in the at-aperture case.
		double ledSolidAngle = LedEngin.lensArea() / (calibrationDistance * calibrationDistance);
		System.out.println("\"Power from LED at calibration distance falling on pixel (1e-12W)\"");
		for (int k = 0; k < bandCount; ++k) {
			System.out.print(String.format("\"%-19s\"", Imager.spectralBands(k).name()));
			for (int j = 0; j < led.length; ++j) {
				p = ledRadiance[k][j] * ledSolidAngle * Imager.pixelArea(k);
				System.out.print(String.format(",%.3f", p * 1e12));
			}
			System.out.println();
		}
		
		System.out.println();
	}
	
}
