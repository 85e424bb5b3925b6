/*
 * Pairs a SpectralComponent with a weight and formats the pair for display relative to a default
 * path.
 */
package jhg.simulation5;

import java.nio.file.Path;

public class WeightedSpectralComponent
{
    private final SpectralComponent spectralComponent;
    public SpectralComponent spectralComponent() { return spectralComponent; }

    private final double weight;
    public double weight() { return weight; }

    public WeightedSpectralComponent(SpectralComponent spectralComponent, double weight)
    {
        if (spectralComponent == null) { throw new IllegalArgumentException("Attempt to create WeightedSpectralComponent with null SpectralComponent"); }
        // Weight must lie in (0, 1]: 1.0 is accepted, while 0.0, negative values and values above
        // one are rejected.
        if ((weight <= 0.0) || (weight > 1.0)) { throw new IllegalArgumentException(String.format("Attempt to create WeightedSpectralComponent (%s) with weight of %.4f", spectralComponent.name(), weight)); }
        this.spectralComponent = spectralComponent;
        this.weight = weight;
    }

    public String toString(Path defaultPath)
    {
        // For example, weight 0.25 renders as "0.250 x " followed by the component's own text.
        return String.format("%.3f x %s", weight, spectralComponent.toString(defaultPath));
    }
}
