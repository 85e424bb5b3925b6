/*
 * Combines weighted spectral components into one band with its noise parameters. The constructor
 * checks that the weights sum to 1 and collects the set of colour planes the components use.
 * meanSignal forms the weighted mean of per-plane image means, and toString(Path) joins the
 * component descriptions.
 */
package jhg.simulation4;

import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/** A spectral band made up of weighted spectral components, with its
 * noise parameters. */
public class SpectralBand
{
    private final String name;
    
    private final List<WeightedSpectralComponent> components;
    private final NoiseParameters noise;
    /**
     * Union of the colour planes of all components, collected once in the constructor.
     */
    private final EnumSet<ColourPlane> planes;

    public final String name() { return name; }
    public List<WeightedSpectralComponent> components() { return components; }
    public NoiseParameters noise() { return noise; }
    public EnumSet<ColourPlane> planes() { return planes; }
    
    public SpectralBand(String name, List<WeightedSpectralComponent> components, NoiseParameters noise)
    {
        if (name == null)
            throw new IllegalArgumentException("Attempt to create SpectralBand without a name");
        this.name = name;
        this.components = Collections.unmodifiableList(components);
        double totalWeight = 0.0;
        EnumSet<ColourPlane> cps = EnumSet.noneOf(ColourPlane.class);
        for (WeightedSpectralComponent wsc : components)
        {
            totalWeight += wsc.weight();
            cps.add(wsc.spectralComponent().plane());
        }
        planes = cps;
        // Weights must sum to 1 within 1e-5, so 0.3 and 0.7 pass while 0.3 and 0.6 throw. An empty
        // component list sums to 0 and also throws, which keeps components.get(0) in toString
        // valid.
        if (Math.abs(totalWeight - 1.0) > 0.00001)
        {
            String message = String.format("SpectralBand (%s) has a total weight of %.5f", name, totalWeight);
            throw new IllegalArgumentException(message);
        }
        this.noise = noise;
    }
    
    /**
     * Weighted sum of plane means: weights 0.3 and 0.7 over plane means 100 and 200 give 170.
     */
    public double meanSignal(ImageDataSet imageDataSet)
    {
        double result = 0.0;
        for (WeightedSpectralComponent wsc : components)
            result += wsc.weight()*imageDataSet.mean(wsc.spectralComponent().plane());
        return result;
    }
    
    /** Description of the spectral band including the
     * composition of spectral components and their weights. */
    public String toString(Path defaultPath)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(components.get(0).toString(defaultPath));
        for (int i = 1; i < components.size(); i++)
        {
            sb.append(" + ");
            sb.append(components.get(i).toString(defaultPath));
        }
        return sb.toString();
    }
}
