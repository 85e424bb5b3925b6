/*
 * Reads one simulation element of the task XML into an immutable set of imager, detector, orbit,
 * tiling, spectral and output settings, and runs a SimulationTask over them when enabled. The
 * static load walks the child elements in document order. It fills local defaults and three
 * name-keyed maps (noises, optical PSFs, spectral components) that later elements look up, so each
 * definition must come before its uses. The private constructor then converts the two AOCS angles
 * to radians and derives orbit period, ground velocity, magnification and ground pixel size from
 * the raw values. Each configuration error that load reports prints a message and ends the process
 * with System.exit(0).
 */
package jhg.simulation5;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jhg.xml.SimpleElement;

public class SimulationTaskParameters extends TaskParameters
{
    /**
     * The product of gravity and earthMass is the Earth's gravitational parameter, about 3.987e14,
     * which the orbit period below divides by.
     */
    private static final double gravity = 6.673e-11;            // Newton's Constant; m^3/(kg s^2)
    private static final double earthMass = 5.9742e24;          // kg
    private static final double earthRadius = 6378135.0;        // m

    /**
     * Edge length of a processing tile; load defaults it to 4096.
     */
    private final int tileSize;

    /**
     * Overlap between tiles as a fraction; load defaults it to 0.1 and turns a percentage such as
     * 10% into 0.1.
     */
    private final double tileOverlap;
    public int tileSize() { return tileSize; }
    public double tileOverlap() { return tileOverlap; }

    private final GroundAreaParameters groundAreaParameters;
    public GroundAreaParameters groundAreaParameters() { return groundAreaParameters; }

    private final double groundPixelWidth;
    private final double groundPixelLength;
    public final double groundPixelWidth() { return groundPixelWidth; }
    public final double groundPixelLength() { return groundPixelLength; }

    /**
     * Height above the surface, added to earthRadius in metres to give the orbit radius.
     */
    private final double orbitHeight;
    public final double orbitHeight() { return orbitHeight; }

    /**
     * Kept in degrees, unlike aocsRate and aocsAngle, because groundVelocity converts it inline.
     */
    private final double inclination;
    public double inclination() { return inclination; }

    private final double focalLength;
    public final double focalLength() { return focalLength; }

    private final double groundVelocity;
    public final double groundVelocity() { return groundVelocity; }

    private final double integrationTime;
    public final double integrationTime() { return integrationTime; }

    private final boolean pointAndStare;
    public boolean pointAndStare() { return pointAndStare; }

    /**
     * Stored in radians; the constructor receives degrees and converts them.
     */
    private final double aocsRate;
    public double aocsRate() { return aocsRate; }

    private final double aocsAngle;
    public double aocsAngle() { return aocsAngle; }

    /**
     * The ratio orbitHeight / focalLength, which scales detector spacing to ground distance.
     */
    private final double magnification;
    public final double magnification() { return magnification; }

    private final double altSpacing;
    public final double altSpacing() { return altSpacing; }

    private final double actSpacing;
    public final double actSpacing() { return actSpacing; }

    private final double altLength;
    public final double altLength() { return altLength; }

    private final double actWidth;
    public final double actWidth() { return actWidth; }

    private final List<SpectralBand> spectralBands;
    public List<SpectralBand> spectralBands() { return spectralBands; }

    private final Path zemaxPsfFolder;
    public Path zemaxPsfFolder() { return zemaxPsfFolder; }

    private final Path outputFolder;
    public final Path outputFolder() { return outputFolder; }

    private final String outputName;
    public final String outputName() { return outputName; }

    private final int runCount;
    public int runCount() { return runCount; }

    private final TestTarget testTarget;
    public TestTarget testTarget() { return testTarget; }

    /**
     * Orbital period in seconds for a circular orbit; it is only used to derive groundVelocity.
     */
    private final double orbitPeriod;

    private SimulationTaskParameters(String name, boolean isEnabled, int tileSize,
        double tileOverlap, GroundAreaParameters groundAreaParameters, double orbitHeight,
        double inclination, double focalLength, double integrationTime, double aocsRate,
        double aocsAngle, boolean pointAndStare, double altSpacing, double actSpacing,
        double altLength, double actWidth, List<SpectralBand> spectralBands, Path zemaxPsfFolder,
        Path outputFolder, String outputName, int runCount, TestTarget testTarget)
    {
        super(name, isEnabled);
        this.tileSize = tileSize;
        this.tileOverlap = tileOverlap;
        this.groundAreaParameters = groundAreaParameters;
        this.orbitHeight = orbitHeight;
        this.focalLength = focalLength;
        this.inclination = inclination;
        this.integrationTime = integrationTime;
        // Converts degrees to radians: a rate of 1.0 becomes about 0.01745, and aocsAngle gets the
        // same factor.
        this.aocsRate = aocsRate * (Math.PI / 180.0);
        this.aocsAngle = aocsAngle * (Math.PI / 180.0);
        this.pointAndStare = pointAndStare;
        this.altSpacing = altSpacing;
        this.actSpacing = actSpacing;
        this.altLength = altLength;
        this.actWidth = actWidth;
        this.zemaxPsfFolder = zemaxPsfFolder;
        // Read-only view, so callers of spectralBands() cannot add or remove bands.
        this.spectralBands = Collections.unmodifiableList(spectralBands);
        this.outputFolder = outputFolder;
        // The task name is appended, so tasks sharing a prefix get distinct names: prefix "run"
        // and name "a" give "run_a".
        this.outputName = outputName + "_" + name;
        this.runCount = runCount;
        this.testTarget = testTarget;

        // Kepler's third law, T = 2π√(r³/GM) with r = earthRadius + orbitHeight. For orbitHeight
        // 500000, r³ ≈ 3.254e20. Dividing by GM ≈ 3.987e14 gives about 816200, whose square root
        // times 2π is about 5677 s.
        orbitPeriod = 2.0 * Math.PI * Math.sqrt(Math.pow(orbitHeight + earthRadius, 3.0) /
            (gravity * earthMass));

        // Ground-track speed is 2π·earthRadius / orbitPeriod, about 7060 m/s for the 5677 s period
        // above. A rotation term is added, scaled by the sine of (inclination − 90) degrees: at
        // inclination 90 that sine is 0, and at 98 it is about 0.139.
        groundVelocity =
        2.0 * Math.PI * (earthRadius / orbitPeriod) + // satellite ground track velocity
        463.8310661945356 * // earth eq rotation velocity at surface
        Math.sin((inclination - 90.0) * (Math.PI / 180.0)); // in equator direction

        // With orbitHeight 500000 and focalLength 1.0, magnification is 500000, so an actSpacing
        // of 5e-6 gives a groundPixelWidth of 2.5. actSpacing maps to width and altSpacing to
        // length.
        magnification = orbitHeight / focalLength;
        groundPixelWidth = actSpacing * magnification;
        groundPixelLength = altSpacing * magnification;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void run()
    {
        // A disabled task is still loaded but does nothing when run.
        if (isEnabled())
        {
            SimulationTask simulation = new SimulationTask(this);
            simulation.run();
        }
    }

    // ---------------------------------------------------------------------------------------------

    public static SimulationTaskParameters load(SimpleElement simulationElement)
    {
        // The name is required because it is passed to the base class and appended to the output
        // name.
        String name = simulationElement.attributeValue("name");
        if (name == null)
        {
            System.out.println("Simulation XML element without a name");
            System.exit(0);
        }

        // The task is enabled unless an enable attribute is present and, once trimmed and
        // lower-cased, is not exactly "true". So "True " enables and "yes" disables.
        boolean isEnabled = true;
        String enable = simulationElement.attributeValue("enable");
        if (enable != null)
        {
            enable = enable.trim().toLowerCase();
            isEnabled = enable.equals("true");
        }

        // Defaults for when the matching child element is absent; centre latitude and longitude
        // stay at Double.MAX_VALUE if no groundCentre element appears.
        int tileSize = 4096;
        double tileOverlap = 0.1;
        double centreLatitude = Double.MAX_VALUE;
        double centreLongitude = Double.MAX_VALUE;
        int groundLength = 0;
        int groundWidth = 0;
        double orbitHeight = 0.0;
        double inclination = 90.0;
        double focalLength = 0.0;
        double integrationTime = 0.0;
        double aocsRate = 0.0;
        double aocsAngle = 0.0;
        boolean pointAndStare = false;
        double altSpacing = 0.0;
        double actSpacing = 0.0;
        double altLength = 0.0;
        double actWidth = 0.0;
        String outputName = null;
        int runCount = 0;
        TestTarget testTarget = null;

        Path zemaxPsfFolder = null;
        Path outputFolder = null;

        // Name-keyed definitions filled as elements are read: spectralComponent looks up
        // opticalPsfs, and spectralBand looks up noises and spectralComponents, so each definition
        // must come before the elements that name it.
        Map<String, NoiseParameters> noises = new HashMap<>();
        Map<String, OpticalPsf> opticalPsfs = new HashMap<>();
        Map<String, SpectralComponent> spectralComponents = new HashMap<>();
        List<SpectralBand> spectralBands = new ArrayList<>();

        FileSystem fileSystem = FileSystems.getDefault();

        // Children are handled in document order, and element names without a case below are
        // ignored.
        for (int i = 0; i < simulationElement.childCount(); i++)
        {
            SimpleElement se = simulationElement.child(i);

            switch (se.name())
            {
                case "spectralBand":
                    {
                        // Every attribute other than name and noise names a spectral component and
                        // gives its weight, e.g. c1="0.6" c2="0.4". SpectralBand then checks that
                        // the weights sum to 1.
                        String sbName = se.attributeValue("name");
                        String noiseName = se.attributeValue("noise");
                        // Gives null when the noise attribute is absent or names no noise element
                        // read so far, and the band is then built with that null.
                        NoiseParameters np = noises.get(noiseName);
                        List<WeightedSpectralComponent> wsc = new ArrayList<>();
                        for (String s : se.attributeNames())
                        {
                            if (!s.equals("name") && !s.equals("noise"))
                            {
                                // Each weighted component must already be defined by an earlier
                                // spectralComponent element.
                                SpectralComponent sc = spectralComponents.get(s);
                                if (sc == null)
                                {
                                    System.out.println("Spectral component not defined: " + s);
                                    System.exit(0);
                                }

                                try
                                {
                                    double weight = Double.parseDouble(se.attributeValue(s));
                                    wsc.add(new WeightedSpectralComponent(sc, weight));
                                }
                                catch (NumberFormatException nfe)
                                {
                                    String message = String.format("Spectral band %s has bad weight",
                                        name);
                                    System.out.println(message);
                                    System.exit(0);
                                }
                            }
                        }

                        // The SpectralBand constructor throws IllegalArgumentException if the
                        // weights don't sum to 1 within 1e-5, and that exception is not caught
                        // here.
                        spectralBands.add(new SpectralBand(sbName, wsc, np));
                    }
                    break;

                case "imager":
                    // orbitHeight and focalLength are required; the other imager attributes
                    // default to 0 or false.
                    orbitHeight = Double.parseDouble(se.attributeValue("orbitHeight"));
                    focalLength = Double.parseDouble(se.attributeValue("focalLength"));
                    String integrationTimeString = se.attributeValue("integrationTime");
                    integrationTime = (integrationTimeString != null) ?
                        Double.parseDouble(integrationTimeString) : 0.0;
                    String aocsRateString = se.attributeValue("aocsRate");
                    aocsRate = (aocsRateString != null) ? Double.parseDouble(aocsRateString) : 0.0;
                    String aocsAngleString = se.attributeValue("aocsAngle");
                    // "random", in any case, draws a uniform angle in [0, 360) degrees; the
                    // constructor later converts it to radians.
                    if (aocsAngleString == null)
                    {
                        aocsAngle = 0.0;
                    }
                    else if (aocsAngleString.equalsIgnoreCase("random"))
                    {
                        Random random = new Random();
                        aocsAngle = random.nextDouble() * 360.0;
                    }
                    else
                    {
                        aocsAngle = Double.parseDouble(aocsAngleString);
                    }
                    String pointAndStareString = se.attributeValue("pointAndStare");
                    if (pointAndStareString != null)
                    {
                        pointAndStare = pointAndStareString.equalsIgnoreCase("true");
                    }
                    break;

                case "prefix":
                    // Requires a folders element earlier in the document.
                    if (outputFolder == null)
                    {
                        System.out.println("No outputFolder definition precedes output element");
                        System.exit(0);
                    }
                    outputName = se.attributeValue("fileNamePrefix");
                    break;

                case "repeat":
                    runCount = Integer.parseInt(se.attributeValue("runCount"));
                    break;

                case "tiling":
                    tileSize = Integer.parseInt(se.attributeValue("size"));
                    // overlap is a fraction or a percentage: "10%" gives 0.01 × 10 = 0.1, while
                    // "0.1" is used as is.
                    String s = se.attributeValue("overlap").trim();
                    if (s.endsWith("%"))
                    {
                        tileOverlap = 0.01 * Double.parseDouble(s.substring(0, s.length() - 1));
                    }
                    else
                    {
                        tileOverlap = Double.parseDouble(s);
                    }
                    break;

                case "spectralComponent":
                    {
                        String scName = se.attributeValue("name");
                        String opticalPsfName = se.attributeValue("opticalPsf");
                        String source = se.attributeValue("source");

                        // The PSF comes from an earlier opticalPsf element; a name not yet loaded
                        // yields null from the map.
                        OpticalPsf psf = opticalPsfs.get(opticalPsfName);
                        // putIfAbsent returns the existing entry for a repeated name, so a second
                        // definition with the same name ends the process instead of replacing the
                        // first.
                        if (spectralComponents.putIfAbsent(scName,
                            new SpectralComponent(scName, ColourPlane.of(source), psf)) != null)
                        {
                            System.out.println("Duplicate optical PSF with name: " + scName);
                            System.exit(0);
                        }
                    }
                    break;

                case "folders":
                    // Both paths are made absolute against the working directory and normalized
                    // before later elements use them.
                    zemaxPsfFolder = fileSystem.getPath(se.attributeValue("psfFolder")).toAbsolutePath().normalize();
                    outputFolder = fileSystem.getPath(se.attributeValue("outputFolder")).toAbsolutePath().normalize();
                    break;

                case "groundCentre":
                    centreLatitude = GeoPosition.parseLatitude(se.attributeValue("latitude"));
                    centreLongitude = GeoPosition.parseLongitude(se.attributeValue("longitude"));
                    break;

                case "test":
                    {
                        String testTargetString = se.attributeValue("testTarget");
                        if (testTargetString != null)
                        {
                            testTarget = TestTarget.create(testTargetString);
                            if (testTarget == null)
                            {
                                System.out.println("Failed to create test target");
                                System.exit(0);
                            }
                        }
                    }
                    break;

                case "noise":
                    {
                        String noiseName = se.attributeValue("name");
                        double fullWellCapacity = Double.parseDouble(se.attributeValue("fullWellCapacity"));
                        double signalMean = Double.parseDouble(se.attributeValue("signalMean"));
                        double darkCurrentMean = Double.parseDouble(se.attributeValue("darkCurrentMean"));
                        double readNoiseStandardDeviation = Double.parseDouble(se.attributeValue("readNoiseStandardDeviation"));
                        double digitisationNoiseStandardDeviation = Double.parseDouble(se.attributeValue("digitisationNoiseStandardDeviation"));

                        NoiseParameters n = new NoiseParameters(noiseName, signalMean, darkCurrentMean,
                            readNoiseStandardDeviation, digitisationNoiseStandardDeviation, fullWellCapacity);
                        if (noises.putIfAbsent(noiseName, n) != null)
                        {
                            System.out.println("Duplicate noise parameters name: " + noiseName);
                            System.exit(0);
                        }
                    }
                    break;

                case "opticalPsf":
                    {
                        String psfName = se.attributeValue("name");
                        // The PSF file is resolved against psfFolder, so a folders element must
                        // come earlier.
                        if (zemaxPsfFolder == null)
                        {
                        System.out.println("No psfFolder definition precedes opticalPsf element: " +
                            psfName);
                        System.exit(0);
                    }
                    String zemaxPsfFile = se.attributeValue("zemaxPsfFile");
                    DataFilePath fileName = new DataFilePath(zemaxPsfFolder, zemaxPsfFile);
                    if (opticalPsfs.putIfAbsent(psfName, new OpticalPsfZemax(psfName, fileName)) != null)
                    {
                        System.out.println("Duplicate optical PSF with name: " + psfName);
                        System.exit(0);
                    }
                    }
                    break;

                case "detector":
                    altSpacing = Double.parseDouble(se.attributeValue("altSpacing"));
                    actSpacing = Double.parseDouble(se.attributeValue("actSpacing"));
                    altLength = Double.parseDouble(se.attributeValue("altLength"));
                    actWidth = Double.parseDouble(se.attributeValue("actWidth"));
                    break;

                case "groundArea":
                    groundLength = Integer.parseInt(se.attributeValue("length"));
                    groundWidth = Integer.parseInt(se.attributeValue("width"));
                    break;
            }
        }

        // Centre and size come from the groundCentre and groundArea elements; missing ones keep
        // the defaults set above.
        GroundAreaParameters groundAreaParameters =
            new GroundAreaParameters(centreLatitude, centreLongitude, groundLength, groundWidth);

        return new SimulationTaskParameters(
            name,
            isEnabled,
            tileSize,
            tileOverlap,
            groundAreaParameters,
            orbitHeight,
            inclination,
            focalLength,
            integrationTime,
            aocsRate,
            aocsAngle,
            pointAndStare,
            altSpacing,
            actSpacing,
            altLength,
            actWidth,
            spectralBands,
            zemaxPsfFolder,
            outputFolder,
            outputName,
            runCount,
            testTarget);
    }
}
