/*
 * Holds the settings of one simulation task read from a simulation XML element, and derives orbit
 * and ground-pixel quantities from them. The static load walks the element's children in document
 * order. It fills local defaults and keeps noise, PSF and spectral component objects in name-keyed
 * maps, so later elements can refer to earlier ones. It then calls the private constructor, which
 * converts the AOCS angles and computes orbit period, ground velocity and ground pixel size. run
 * hands the finished parameters to a SimulationTask only when the task is enabled. Fatal input
 * problems print a message and end the process with System.exit(0).
 */
package jhg.simulation4;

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
     * Gravitational constant; its product with earthMass, about 3.987e14 m3.s-2, is the
     * gravitational parameter in the orbit period formula.
     */
    private static final double gravity = 6.673e-11; // m3.kg-1.s-2
    private static final double earthMass = 5.9742e24; // kg
    /**
     * Earth radius in metres; added to orbitHeight to get the orbit radius, and used alone for the
     * ground-track speed.
     */
    private static final double earthRadius = 6378135; // m
    
    /**
     * Defaults to 4096 when no tiling element is given.
     */
    private final int tileSize;
    /**
     * Stored as a fraction, so an XML value of "10%" and one of "0.1" both end up as 0.1.
     */
    private final double tileOverlap;
    private final GroundAreaParameters groundAreaParameters;
    
    /**
     * Derived in the constructor from the detector element sizes, not passed in.
     */
    private final double groundPixelWidth, groundPixelLength;
    private final double orbitHeight;
    private final double inclination;
    private final double focalLength;
    private final double groundVelocity;
    private final double integrationTime;
    private final boolean pointAndStare;
    /**
     * Held in radians; load supplies degrees and the constructor converts them.
     */
    private final double aocsRate, aocsAngle;

    private final double altSpacing, actSpacing;
    private final double altLength, actWidth;
    
    private final List<SpectralBand> spectralBands;
    private final Path zemaxPsfFolder, outputFolder;
    private final String outputName;
    private final int runCount;

    /**
     * Orbit period in seconds; it has no accessor and is read only when groundVelocity is
     * computed.
     */
    private final double orbitPeriod;

    public int tileSize() { return tileSize; }
    public double tileOverlap() { return tileOverlap; }
    public GroundAreaParameters groundAreaParameters() { return groundAreaParameters; }
    
    public final double groundPixelWidth() { return groundPixelWidth; }
    public final double groundPixelLength() { return groundPixelLength; }
    public final double orbitHeight() { return orbitHeight; }
    public double inclination() { return inclination; }
    public final double focalLength() { return focalLength; }
    public final double groundVelocity() { return groundVelocity; }
    public final double integrationTime() { return integrationTime; }
    public boolean pointAndStare() { return pointAndStare; }
    public double aocsRate() { return aocsRate; }
    public double aocsAngle() { return aocsAngle; }
    /**
     * Same factor that scales detector sizes to ground pixel sizes; orbitHeight 500000 and
     * focalLength 5 give 100000.
     */
    public final double magnification() { return orbitHeight/focalLength; }
    public final double altSpacing() { return altSpacing; }
    public final double actSpacing() { return actSpacing; }
    public final double altLength() { return altLength; }
    public final double actWidth() { return actWidth; }
    
    public List<SpectralBand> spectralBands() { return spectralBands; }
    public Path zemaxPsfFolder() { return zemaxPsfFolder; }
    public final Path outputFolder() { return outputFolder; }
    public final String outputName() { return outputName; }
    public int runCount() { return runCount; }

    /**
     * Only load calls this; every value comes in raw, and the derived fields are computed at the
     * end from those raw values.
     */
    private SimulationTaskParameters(String name, boolean isEnabled,
        int tileSize, double tileOverlap, GroundAreaParameters groundAreaParameters, double orbitHeight,
        double inclination, double focalLength, double integrationTime, double aocsRate, double aocsAngle,
        boolean pointAndStare, double altSpacing, double actSpacing,
        double altLength, double actWidth,
        List<SpectralBand> spectralBands, Path zemaxPsfFolder,
        Path outputFolder, String outputName, int runCount)
    {
        super(name, isEnabled);
        this.tileSize = tileSize;
        this.tileOverlap = tileOverlap;
        this.groundAreaParameters = groundAreaParameters;
        this.orbitHeight = orbitHeight;
        this.focalLength = focalLength;
        this.inclination = inclination;
        
        this.integrationTime = integrationTime;
        this.aocsRate = aocsRate * (Math.PI/180.0); // Convert to radians
        this.aocsAngle = aocsAngle * (Math.PI/180.0); // Convert to radians
        this.pointAndStare = pointAndStare;
        
        this.altSpacing = altSpacing;
        this.actSpacing = actSpacing;
        this.altLength = altLength;
        this.actWidth = actWidth;
        
        this.zemaxPsfFolder = zemaxPsfFolder;
        
        // A read-only view of the list that load built; callers cannot add or remove bands through
        // the accessor.
        this.spectralBands = Collections.unmodifiableList(spectralBands);
        this.outputFolder = outputFolder;
        // Output files are named after both the prefix and the task: prefix "run" with task name
        // "A" gives "run_A". With no prefix element, concatenation turns the null prefix into the
        // text "null".
        this.outputName = outputName + "_" + name;
        this.runCount = runCount;

        // Kepler's third law with the orbit radius R+h: orbitHeight 500000 gives a radius of
        // 6878135 m and a period of about 5677 s.
        orbitPeriod = 2.0*Math.PI*Math.sqrt(Math.pow(earthRadius + orbitHeight, 3.0)/(gravity*earthMass));
        // Orbital speed scaled down to the ground, plus Earth's surface rotation speed (about
        // 463.8 m/s) times sin(inclination - 90 degrees). With the 5677 s period and inclination
        // 90, this gives about 7060 m/s. An inclination of 98 would add about 64.5 m/s.
        groundVelocity = 2.0*Math.PI*(earthRadius/orbitPeriod) + 2.0*Math.PI*earthRadius/86400.0*Math.sin((inclination - 90.0)*(Math.PI/180.0));
        
        // Detector size times the magnification: actWidth 1e-5 with orbitHeight 5e5 and
        // focalLength 5 gives 1.0.
        groundPixelWidth = actWidth*this.orbitHeight/this.focalLength;
        groundPixelLength = altLength*this.orbitHeight/this.focalLength;
    }

    public void run()
    {
        // A disabled task is still loaded and kept, but run does nothing for it.
        if (isEnabled())
        {
            SimulationTask simulation = new SimulationTask(this);
            simulation.run();
        }
    }

    /**
     * Reads one simulation element; the order of child elements matters because some elements look
     * up names defined by earlier ones.
     */
    public static SimulationTaskParameters load(SimpleElement simulationElement)
    {
        String name = simulationElement.attributeValue("name");
        // The name is required, both for error messages and as the output name suffix.
        if (name == null)
        {
            System.out.println("Simulation XML element without a name");
            System.exit(0);
        }

        boolean isEnabled = true;
        String enable = simulationElement.attributeValue("enable");
        // With no enable attribute the task is enabled. Otherwise only "true", ignoring case and
        // surrounding spaces, enables it; any other text disables it.
        if (enable != null)
        {
            enable = enable.trim().toLowerCase();
            isEnabled = enable.equals("true");
        }
        
        int tileSize = 4096;
        double tileOverlap = 0.1;
        // These stay at Double.MAX_VALUE if no groundCentre element appears, and are passed to
        // GroundAreaParameters unchanged.
        double centreLatitude = Double.MAX_VALUE, centreLongitude = Double.MAX_VALUE;
        int groundLength = 0, groundWidth = 0;
        double orbitHeight = 0.0;
        // No element sets inclination, so loaded tasks keep 90 and the Earth rotation term of
        // groundVelocity is sin(0) = 0.
        double inclination = 90.0;
        double focalLength = 0.0;
        double integrationTime = 0.0;
        double aocsRate = 0.0;
        double aocsAngle = 0.0;
        boolean pointAndStare = false;
        double altSpacing = 0.0, actSpacing = 0.0;
        double altLength = 0.0, actWidth = 0.0;
        
        String outputName = null;
        int runCount = 0;
        
        Path zemaxPsfFolder = null;
        Path outputFolder = null;

        // Name-keyed registries that are filled as elements are read; spectralComponent and
        // spectralBand elements look names up in them.
        Map<String, NoiseParameters> noises = new HashMap<>();
        Map<String, OpticalPsf> opticalPsfs = new HashMap<>();
        Map<String, SpectralComponent> spectralComponents = new HashMap<>();
        List<SpectralBand> spectralBands = new ArrayList<>();
        FileSystem fileSystem = FileSystems.getDefault();
        // Child names not listed in the switch are ignored. A repeated scalar element such as
        // imager overwrites the earlier values, while noise, opticalPsf and spectralComponent
        // names must be unique.
        for (int i = 0; i < simulationElement.childCount(); i++)
        {
            SimpleElement element = simulationElement.child(i);
            switch (element.name())
            {
	    	    case "tiling":
    	    	{
    	    	    tileSize = Integer.parseInt(element.attributeValue("size"));
    	    	    // The overlap attribute is required, because trim is called on it. A trailing
    	    	    // percent sign divides the number by 100, so "15%" becomes 0.15.
    	    	    String overlapString = element.attributeValue("overlap").trim();
    	    	    if (overlapString.endsWith("%"))
    	    	        tileOverlap = 0.01*Double.parseDouble(overlapString.substring(0, overlapString.length() - 1));
    	    	    else
    	    	        tileOverlap = Double.parseDouble(overlapString);
                    break;
    	    	}
	    	    case "groundCentre":
    	    	{
                    centreLatitude = GeoPosition.parseLatitude(element.attributeValue("latitude"));
                    centreLongitude = GeoPosition.parseLongitude(element.attributeValue("longitude"));
                    break;
    	    	}
	    	    case "groundArea":
    	    	{
                    groundLength = Integer.parseInt(element.attributeValue("length"));
    	    	    groundWidth = Integer.parseInt(element.attributeValue("width"));
                    break;
    	    	}
	    	    case "imager":
    	    	{
    	    	    orbitHeight = Double.parseDouble(element.attributeValue("orbitHeight"));
    	    	    focalLength = Double.parseDouble(element.attributeValue("focalLength"));
                    String integrationTimeString = element.attributeValue("integrationTime");
    	    	    // integrationTime and aocsRate are optional and fall back to 0.0. orbitHeight
    	    	    // and focalLength have no fallback and must parse.
    	    	    integrationTime = integrationTimeString != null ? Double.parseDouble(integrationTimeString) : 0.0;
                    String aocsRateString = element.attributeValue("aocsRate");
    	    	    aocsRate = aocsRateString != null ? Double.parseDouble(aocsRateString) : 0.0;
                    String aocsAngleString = element.attributeValue("aocsAngle");
    	    	    if (aocsAngleString == null)
    	    	        aocsAngle = 0.0;
    	    	    else if (aocsAngleString.equalsIgnoreCase("random"))
    	    	    {
    	    	        Random random = new Random();
        	    	    aocsAngle = 360.00*random.nextDouble();
    	    	    }
    	    	    else
    	    	        aocsAngle = Double.parseDouble(aocsAngleString);
    	    	        
                    String pointAndStareString = element.attributeValue("pointAndStare");
    	    	    // Stays false when the attribute is missing, and becomes true only for "true"
    	    	    // in any letter case.
    	    	    if (pointAndStareString != null)
    	    	        pointAndStare = pointAndStareString.equalsIgnoreCase("true");
                    break;
    	    	}
	    	    case "detector":
    	    	{
    	    	    altSpacing = Double.parseDouble(element.attributeValue("altSpacing"));
    	    	    actSpacing = Double.parseDouble(element.attributeValue("actSpacing"));
    	    	    altLength = Double.parseDouble(element.attributeValue("altLength"));
    	    	    actWidth = Double.parseDouble(element.attributeValue("actWidth"));
                    break;
    	    	}
	            case "noise":
	            {
	                String noiseName = element.attributeValue("name");
	                double fullWellCapacity = Double.parseDouble(element.attributeValue("fullWellCapacity"));
	                double signalMean = Double.parseDouble(element.attributeValue("signalMean"));
                    double darkCurrentMean = Double.parseDouble(element.attributeValue("darkCurrentMean"));
                    double readNoiseStandardDeviation = Double.parseDouble(element.attributeValue("readNoiseStandardDeviation"));
                    double digitisationNoiseStandardDeviation = Double.parseDouble(element.attributeValue("digitisationNoiseStandardDeviation"));
	                NoiseParameters n = new NoiseParameters(noiseName, 
	                    signalMean, darkCurrentMean, readNoiseStandardDeviation, digitisationNoiseStandardDeviation, fullWellCapacity);
	                // putIfAbsent returns the earlier entry when the name is already taken, so a
	                // second definition is reported instead of replacing the first.
	                if (noises.putIfAbsent(noiseName, n) != null)
	                {
	                    System.out.println("Duplicate noise parameters name: " + noiseName);
	                    System.exit(0);
	                }
	                break;
	            }
	    	    case "folders":
    	    	{
    	    	    // Both paths are resolved against the working directory and normalised, so
    	    	    // later PSF file names are joined to a fixed absolute folder.
    	    	    zemaxPsfFolder = fileSystem.getPath(element.attributeValue("psfFolder")).toAbsolutePath().normalize();
    	    	    outputFolder = fileSystem.getPath(element.attributeValue("outputFolder")).toAbsolutePath().normalize();
                    break;
    	    	}
	            case "opticalPsf":
	            {
	                String psfName = element.attributeValue("name");
    	    	    // A folders element must come before any opticalPsf element, because each PSF
    	    	    // file is located under zemaxPsfFolder when the element is read.
    	    	    if (zemaxPsfFolder == null)
    	    	    {
   	                    System.out.println("No psfFolder definition precedes opticalPsf element: " + psfName);
   	                    System.exit(0);
    	    	    }
                    String zemaxPsfFile = element.attributeValue("zemaxPsfFile");
                    DataFilePath fileName = new DataFilePath(zemaxPsfFolder, zemaxPsfFile);
                    if (opticalPsfs.putIfAbsent(psfName, new OpticalPsfZemax(psfName, fileName)) != null)
                    {
                        System.out.println("Duplicate optical PSF with name: " + psfName);
                        System.exit(0);
	                }
                    break;
	            }
	            case "spectralComponent":
	            {
	                String scName = element.attributeValue("name");
                    String opticalPsfName = element.attributeValue("opticalPsf");
                    String source = element.attributeValue("source");
                    // An opticalPsf name not defined by an earlier opticalPsf element yields null,
                    // and the component is built with a null PSF.
                    OpticalPsf psf = opticalPsfs.get(opticalPsfName);
	                if (spectralComponents.putIfAbsent(scName, new SpectralComponent(scName, ColourPlane.of(source), psf)) != null)
	                {
	                    System.out.println("Duplicate optical PSF with name: " + scName);
	                    System.exit(0);
                    }
	                break;
	            }
	            case "spectralBand":
	            {
	                String sbName = element.attributeValue("name");
	                // Retrieve the NoiseParameters
	                String bandNoiseName = element.attributeValue("noise");
	                // Looked up without a check, so an unknown or missing noise name gives the
	                // band a null NoiseParameters.
	                NoiseParameters np = noises.get(bandNoiseName);
	                List<WeightedSpectralComponent> wsc = new ArrayList<>();
	                // Retrieve the SpectralComponent objects
	                for (String attribute : element.attributeNames())
	                {
	                    if ((!attribute.equals("name")))
	                    {
    	                    if (!attribute.equals("noise"))
    	                    {
	                            SpectralComponent sc = spectralComponents.get(attribute);
	                            if (sc == null)
	                            {
        	                        System.out.println("Spectral component not defined: " + attribute);
        	                        System.exit(0);
	                            }
    	                        try
    	                        {
    	                            double weight = Double.parseDouble(element.attributeValue(attribute));
        	                        wsc.add(new WeightedSpectralComponent(sc, weight));
    	                        }
    	                        catch (NumberFormatException nfe)
    	                        {
    	                            String message = String.format("Spectral band %s has bad weight", name);
                                    System.out.println(message);
    	                            System.exit(0);
    	                        }
	                        }
	                    }
	                }
	                // The SpectralBand constructor throws IllegalArgumentException unless the
	                // weights add up to 1 within 1e-5.
	                spectralBands.add(new SpectralBand(sbName, wsc, np));
	                break;
	            }
	            case "repeat":
	            {
	                runCount = Integer.parseInt(element.attributeValue("runCount"));
	                break;
	            }
	            case "prefix":
	            {
    	    	    // A folders element must come before the prefix element, or loading stops
    	    	    // here.
    	    	    if (outputFolder == null)
    	    	    {
   	                    System.out.println("No outputFolder definition precedes output element");
   	                    System.exit(0);
    	    	    }
                    outputName = element.attributeValue("fileNamePrefix");
	                break;
	            }
            }
        }
        
        // Built from whatever groundCentre and groundArea supplied; it falls back to MAX_VALUE
        // coordinates and zero sizes.
        GroundAreaParameters groundAreaParameters = new GroundAreaParameters(centreLatitude, centreLongitude, groundLength, groundWidth);
        
        return new SimulationTaskParameters(name, isEnabled,
            tileSize, tileOverlap, groundAreaParameters, orbitHeight,
            inclination, focalLength, integrationTime, aocsRate, aocsAngle, pointAndStare, altSpacing, actSpacing,
            altLength, actWidth,
            spectralBands, zemaxPsfFolder,
            outputFolder, outputName, runCount);
    }
}
