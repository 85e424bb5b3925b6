/*
 * Reads simulation runs from an XML document whose root element must be named imageSimulations and
 * turns each simulation child into an immutable parameter set. load walks each run's child
 * elements, starts from fresh defaults, overwrites them from the elements it recognises, checks
 * the tile size and passes everything to the private constructor. The constructor then derives the
 * orbit period, ground velocity and ground pixel sizes from the orbit height, focal length and
 * detector sizes, so those values are fixed once an instance exists. A wrong root name, a bad tile
 * size or a SimpleElementException ends the whole process through System.exit.
 */
package jhg.simulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jhg.xml.SimpleElement;
import jhg.xml.SimpleElementException;

public class SimulationParameters
{
	// The size of the image tiles that will be operated on.
	private final int tileSize;
	
	// The overlap required between image tiles as a fraction.
	private final double tileOverlap;
	
	// Geographic position of the middle of the image area.
	private final double centreLatitude;
	private final double centreLongitude;
	
	// Ground size of a single pixel.
	private final double groundPixelWidth;
	/**
	 * Both ground pixel sizes are computed in the constructor from the detector active area; no
	 * XML element sets them directly.
	 */
	private final double groundPixelLength;
	
	// Total image area required (length & width).
	private final int groundLength;
	private final int groundWidth;
	
	// The height of the orbit (m).
	private final double orbitHeight;
	
	/**
	 * Inclination is in degrees and only feeds the ground velocity term, where a value of 90 makes
	 * that term zero.
	 */
	private final double inclination;
	
	// The focal length of the instrument (m).
	private final double focalLength;
	
	// Ground velocity (m s^-1).
	private final double groundVelocity;
	
	// Imager integration time (s).
	private final double integrationTime;
	
	// Detector pixel spacing (m).
	private final double altSpacing;
	private final double actSpacing;
	
	// Detector pixel active area size (m).
	private final double altLength;
	private final double actWidth;
	
	// The spectral bands involved in this simulation.
	private final List<SpectralBand> spectralBands;
	
	/**
	 * These stay null when a simulation has no output element; the caller joins them into the
	 * output file paths.
	 */
	private final String outputFolder;
	private final String outputName;
	
	// This is the time for one orbit in seconds (a restricted two-body calculation).
	private final double orbitPeriod;
	
	// Gravitational constant (m^3 kg^-1 s^-2).
	private static final double gravity = 6.673e-11;
	
	// Earth's mass (kg).
	private static final double earthMass = 5.9742e24;
	
	// Earth's equatorial radius (m).
	private static final double earthRadius = 6378135.0;
	
	
	public int tileSize()
	{
		return tileSize;
	}
	
	public double tileOverlap()
	{
		return tileOverlap;
	}
	
	public final double centreLatitude()
	{
		return centreLatitude;
	}
	
	public final double centreLongitude()
	{
		return centreLongitude;
	}
	
	public final double groundPixelWidth()
	{
		return groundPixelWidth;
	}
	
	public final double groundPixelLength()
	{
		return groundPixelLength;
	}
	
	public final int groundLength()
	{
		return groundLength;
	}
	
	public final int groundWidth()
	{
		return groundWidth;
	}
	
	public final double orbitHeight()
	{
		return orbitHeight;
	}
	
	public double inclination()
	{
		return inclination;
	}
	
	public final double focalLength()
	{
		return focalLength;
	}
	
	public final double groundVelocity()
	{
		return groundVelocity;
	}
	
	public final double integrationTime()
	{
		return integrationTime;
	}
	
	/**
	 * Derived rather than stored: orbitHeight / focalLength, so 500000 m over 1.0 m gives 500000,
	 * and the default focal length of zero gives infinity.
	 */
	public final double magnification()
	{
		return orbitHeight / focalLength;
	}
	
	public final double altSpacing()
	{
		return altSpacing;
	}
	
	public final double actSpacing()
	{
		return actSpacing;
	}
	
	public final double altLength()
	{
		return altLength;
	}
	
	public final double actWidth()
	{
		return actWidth;
	}
	
	/**
	 * Returns a read-only view, so a caller trying to add or remove bands gets
	 * UnsupportedOperationException.
	 */
	public final List<SpectralBand> spectralBands()
	{
		return Collections.unmodifiableList(spectralBands);
	}
	
	public final String outputFolder()
	{
		return outputFolder;
	}
	
	public final String outputName()
	{
		return outputName;
	}
	
	/**
	 * Private, so load is the only way to build an instance; the derived fields below depend on
	 * the orbit and detector values being assigned first.
	 */
	private SimulationParameters(int tileSize, double tileOverlap,
			double centreLatitude, double centreLongitude, int groundLength, int groundWidth,
			double orbitHeight, double inclination, double focalLength, double integrationTime,
			double altSpacing, double actSpacing, double altLength, double actWidth,
			List<SpectralBand> spectralBands, String outputFolder, String outputName)
	{
		this.tileSize = tileSize;
		this.tileOverlap = tileOverlap;
		
		this.centreLatitude = centreLatitude;
		this.centreLongitude = centreLongitude;
		
		this.groundLength = groundLength;
		this.groundWidth = groundWidth;
		
		this.orbitHeight = orbitHeight;
		this.focalLength = focalLength;
		this.inclination = inclination;
		
		this.integrationTime = integrationTime;
		
		this.altSpacing = altSpacing;
		this.actSpacing = actSpacing;
		
		this.altLength = altLength;
		this.actWidth = actWidth;
		
		this.spectralBands = spectralBands;
		
		this.outputFolder = outputFolder;
		this.outputName = outputName;
		
		// This is the time for one orbit in seconds (a restricted two-body calculation).
		this.orbitPeriod = 2.0 * Math.PI * Math.sqrt(Math.pow(orbitHeight + earthRadius, 3.0) / (gravity * earthMass));
		
		// Ground velocity (m s^-1).
		double equatorialVelocity = 2.0 * Math.PI * (earthRadius / orbitPeriod);
		// The term is scaled by the sine of (inclination - 90) degrees, so the default inclination
		// of 90 adds nothing. For scale, an orbit height of 0 gives a period near 5069 s and an
		// equatorial velocity near 7906 m/s.
		double latitudeVelocity = 463.8310661945356 * Math.sin((inclination - 90.0) * (Math.PI / 180.0));
		this.groundVelocity = equatorialVelocity + latitudeVelocity;
		
		// Ground size of a single pixel.
		this.groundPixelWidth = (actWidth * orbitHeight) / focalLength;
		// Both sizes scale the active area, not the spacing, by orbitHeight / focalLength:
		// actWidth 1e-5 m at 500000 m height with a 1 m focal length gives 5 m.
		this.groundPixelLength = (altLength * orbitHeight) / focalLength;
	}
	
	
	/**
	 * Returns the runs in document order; root children not named simulation are skipped, and a
	 * root with none of them gives an empty list.
	 */
	public static List<SimulationParameters> load(String xmlFileName)
	{
		List<SimulationParameters> dataSets = new ArrayList<>();
		
		try
		{
			SimpleElement root = SimpleElement.load(xmlFileName);
			
			if (!root.name().equals("imageSimulations"))
			{
				System.out.println("Root entry is not \"imageSimulations\"");
				System.exit(0);
			}
			
			for (int j = 0; j < root.childCount(); ++j)
			{
				// Default settings.
				int tileSize = 4096;
				double tileOverlap = 0.1;
				
				// Double.MAX_VALUE marks that no groundCentre element was given.
				double centreLatitude = Double.MAX_VALUE;
				double centreLongitude = Double.MAX_VALUE;
				
				int groundLength = 0;
				int groundWidth = 0;
				
				double orbitHeight = 0.0;
				double inclination = 90.0;
				double focalLength = 0.0;
				double integrationTime = 0.0;
				
				double altSpacing = 0.0;
				double actSpacing = 0.0;
				
				double altLength = 0.0;
				double actWidth = 0.0;
				
				List<SpectralBand> spectralBands = new ArrayList<>();
				
				String outputFolder = null;
				String outputName = null;
				
				SimpleElement simulationElement = root.child(j);
				
				if (simulationElement.name().equals("simulation"))
				{
					for (int i = 0; i < simulationElement.childCount(); ++i)
					{
						SimpleElement child = simulationElement.child(i);
						
						// Unrecognised element names are ignored. A repeated element overwrites
						// the earlier values, except band, which adds another band each time.
						switch (child.name())
						{
							case "tiling":
								tileSize = Integer.parseInt(child.attributeValue("size"));
								String attributeString = child.attributeValue("overlap").trim();
								// A trailing percent sign means a percentage: "10%" becomes 0.1,
								// while "0.1" is used as it stands.
								if (attributeString.endsWith("%"))
									tileOverlap = 0.01 * Double.parseDouble(attributeString.substring(0, attributeString.length() - 1));
								else
									tileOverlap = Double.parseDouble(attributeString);
								break;
							
							case "groundArea":
								groundLength = Integer.parseInt(child.attributeValue("length"));
								groundWidth = Integer.parseInt(child.attributeValue("width"));
								break;
							
							case "groundCentre":
								centreLatitude = GeoPosition.parseLatitude(child.attributeValue("latitude"));
								centreLongitude = GeoPosition.parseLongitude(child.attributeValue("longitude"));
								break;
							
							case "imager":
								orbitHeight = Double.parseDouble(child.attributeValue("orbitHeight"));
								focalLength = Double.parseDouble(child.attributeValue("focalLength"));
								integrationTime = Double.parseDouble(child.attributeValue("integrationTime"));
								break;
								
							case "detector":
								altSpacing = Double.parseDouble(child.attributeValue("altSpacing"));
								actSpacing = Double.parseDouble(child.attributeValue("actSpacing"));
								altLength = Double.parseDouble(child.attributeValue("altLength"));
								actWidth = Double.parseDouble(child.attributeValue("actWidth"));
								break;
							
							case "band":
								{
									String name = child.attributeValue("name");
									String psf = child.attributeValue("psf");
									double[] weight = new double[4];
									
									// Each known name gives a one-hot weight whose index is the
									// image channel the tile loader sums: Blue 0, Green 1, Red 2,
									// NIR 3. Any other name leaves all four weights at zero.
									switch (name)
									{
										case "Blue":
											weight[0] = 1.0;
											break;
										case "Green":
											weight[1] = 1.0;
											break;
										case "Red":
											weight[2] = 1.0;
											break;
										case "NIR":
											weight[3] = 1.0;
											break;
										default:
											break;
									}
									
									spectralBands.add(new SpectralBand(name, weight, psf));
								}
								break;
							
							case "output":
								outputFolder = child.attributeValue("folder");
								outputName = child.attributeValue("name");
								break;
							
							default:
								break;
						}
					}
					
					// Check tile size is a power of 2.
					if ((tileSize < 2) || ((tileSize & (tileSize - 1)) != 0))
					{
						// Rejects values below 2 and any value with more than one set bit: 4096 &
						// 4095 is 0 and passes, while 3000 & 2999 is nonzero and exits.
						System.out.println("Tile size must be a power of 2");
						System.exit(0);
					}
					
					SimulationParameters sp = new SimulationParameters(tileSize, tileOverlap,
							centreLatitude, centreLongitude, groundLength, groundWidth,
							orbitHeight, inclination, focalLength, integrationTime,
							altSpacing, actSpacing, altLength, actWidth,
							spectralBands, outputFolder, outputName);
					
					dataSets.add(sp);
				}
			}
		}
		catch (SimpleElementException e)
		{
			// Only SimpleElementException is caught here; a NumberFormatException from a malformed
			// number leaves load uncaught.
			System.out.println("Failed to load image data set descriptions.");
			System.out.println(e);
			System.exit(0);
		}
		
		return dataSets;
	}
}
