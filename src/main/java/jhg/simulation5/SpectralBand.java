/*
 * Holds a named spectral band as a weighted mix of spectral components whose weights must sum to
 * 1, together with its noise parameters and the set of colour planes its components use.
 * meanSignal combines each component's plane mean from an ImageDataSet using the same weights.
 * toString joins the components with " + ".
 */
package jhg.simulation5;

import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class SpectralBand
{
    private final String name;
    public final String name() { return name; }

    private final List<WeightedSpectralComponent> components;
    public List<WeightedSpectralComponent> components() { return components; }

    private final NoiseParameters noise;
    public NoiseParameters noise() { return noise; }

    private final EnumSet<ColourPlane> planes;
    public EnumSet<ColourPlane> planes() { return planes; }

    public SpectralBand(String name, List<WeightedSpectralComponent> components,
        NoiseParameters noise)
    {
        if (name == null)
        {
            throw new IllegalArgumentException("Attempt to create SpectralBand without a name");
        }

        this.name = name;
        this.components = Collections.unmodifiableList(components);
        double totalWeight = 0.0;

        // Sums the weights and collects the distinct colour planes in one pass; several components
        // may share a plane.
        EnumSet<ColourPlane> cps = EnumSet.noneOf(ColourPlane.class);
        for (WeightedSpectralComponent wsc: components)
        {
            totalWeight += wsc.weight();
            cps.add(wsc.spectralComponent().plane());
        }

        planes = cps;

        // Allows rounding error of 1e-5: weights 0.6 and 0.4 pass, while 0.6 and 0.3 fail with a
        // total of 0.90000. An empty list totals 0 and also fails, so every band has at least one
        // component.
        if (Math.abs(totalWeight - 1.0) > 1e-5)
        {
            String message = String.format("SpectralBand (%s) has a total weight of %.5f",
                name, totalWeight);
            throw new IllegalArgumentException(message);
        }

        this.noise = noise;
    }

    public double meanSignal(ImageDataSet imageDataSet)
    {
        // Weighted sum of plane means: weights 0.6 and 0.4 over means of 100 and 50 give 60 + 20 =
        // 80.
        double result = 0.0;
        for (WeightedSpectralComponent wsc: components)
        {
            result += wsc.weight() * imageDataSet.mean(wsc.spectralComponent().plane());
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------

    public String toString(Path defaultPath)
    {
        StringBuilder sb = new StringBuilder();
        // components cannot be empty here, because the constructor rejects a total weight of zero.
        sb.append(components.get(0).toString(defaultPath));
        for (int i = 1; i < components.size(); i++)
        {
            sb.append(" + ");
            sb.append(components.get(i).toString(defaultPath));
        }
        return sb.toString();
    }
}
