/*
 * Pairs a SpectralComponent with a weight that the constructor checks, and formats the pair for
 * display with the weight first. Both fields are final, so a pair cannot change after it is built.
 */
package jhg.simulation4;

import java.nio.file.Path;

public class WeightedSpectralComponent {
    private final SpectralComponent spectralComponent;
    public SpectralComponent spectralComponent() {
        return spectralComponent;
    }

    private final double weight;
    public double weight() {
        return weight;
    }

    public WeightedSpectralComponent(SpectralComponent spectralComponent, double weight) {
        if (spectralComponent == null) {
            throw new IllegalArgumentException("Attempt to create WeightedSpectralComponent with null SpectralComponent");
        }
        // The weight must lie in (0, 1]: 0.0 and negative values are rejected, 1.0 is accepted,
        // and 1.0001 is rejected.
        if (weight <= 0.0 || weight > 1.0) {
            String message = String.format("Attempt to create WeightedSpectralComponent (%s) with weight of %.4f",
                spectralComponent.name(), weight);
            throw new IllegalArgumentException(message);
        }
        this.spectralComponent = spectralComponent;
        this.weight = weight;
    }

    /**
     * For example, a weight of 0.25 gives "0.250 x " followed by the component's own text for
     * defaultPath.
     */
    public String toString(Path defaultPath) {
        return String.format("%.3f x %s",
            this.weight,
            this.spectralComponent.toString(defaultPath));
    }
}
