/*
 * Computes, for a circular orbit, the orbital period, the ground-track speed adjusted for Earth
 * rotation, and the ground size of one detector pixel. All values are in SI units (metres,
 * seconds, kilograms), and inclination is in degrees. main fixes the inputs and run prints the
 * four results.
 */
package jhg.orbit;

public class Orbit {
    // Convenience
    private static double microns = 1.0e-6;
    private static double mm = 1.0e-3;
    private static double km = 1.0e3;

    private static final double gravity = 6.673e-11;
    private static final double earthMass = 5.9742e24;
    private static final double earthRadius = 6378135.0;

    private final double orbitHeight;
    private final double inclination;
    private final double focalLength;

    private final double detectorPixelWidth;
    private final double detectorPixelLength;

    public static void main(String[] args) {
        double orbitHeight = 550.0 * km;
        double inclination = 97.245;

        double detectorPixelWidth = 4.5*microns;
        double detectorPixelLength = 4.5*microns;

        double focalLength = 2475.0 * mm;

        Orbit orbit = new Orbit(orbitHeight, inclination, focalLength, detectorPixelWidth, detectorPixelLength);
        orbit.run();
    }

    public Orbit(double orbitHeight, double inclination, double focalLength, double detectorPixelWidth, double detectorPixelLength) {
        this.orbitHeight = orbitHeight;
        this.inclination = inclination;
        this.focalLength = focalLength;
        this.detectorPixelWidth = detectorPixelWidth;
        this.detectorPixelLength = detectorPixelLength;
    }

    /**
     * The period follows Kepler's third law, 2π√(a³/GM), with a as Earth radius plus height: 550
     * km gives about 5739 s. The ground speed is about 6984 m/s from the orbit, plus the equator's
     * 463.8 m/s scaled by sin(97.245° − 90°) ≈ 0.126, so about 7042 m/s in all.
     */
    private void run() {
        // Orbit period
        double orbitPeriod = 2.0*Math.PI*Math.sqrt(Math.pow(orbitHeight+earthRadius, 3.0)/(gravity*earthMass));

        // Ground velocity, with the earth surface rotation speed at the equator (one turn per 86400 s)
        double groundVelocity = 2.0*Math.PI*(earthRadius / orbitPeriod)
              + 2.0*Math.PI*(earthRadius / 86400.0) * Math.sin((inclination-90.0)*Math.PI/180.0);

        // Pixel ground resolution
        double groundPixelWidth = detectorPixelWidth * orbitHeight/focalLength;
        // Each ground size scales the pixel by height over focal length: 4.5 µm × 550 km / 2.475 m
        // = 1.0 m.
        double groundPixelLength = detectorPixelLength * orbitHeight/focalLength;

        System.out.println("orbitPeriod: " + orbitPeriod);
        System.out.println("groundVelocity: " + groundVelocity);
        System.out.println("groundPixelWidth: " + groundPixelWidth);
        System.out.println("groundPixelLength: " + groundPixelLength);
    }
}
