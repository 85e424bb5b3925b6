/*
 * Pairs a named spectral component with its colour plane and optical PSF, and formats both as
 * "[plane, psf]".
 */
package jhg.simulation5;

import java.nio.file.Path;

public class SpectralComponent
{
    private final String name;
    public String name() { return name; }

    private final ColourPlane plane;
    public ColourPlane plane() { return plane; }

    private final OpticalPsf psf;
    public OpticalPsf psf() { return psf; }

    public SpectralComponent(String name, ColourPlane plane, OpticalPsf psf)
    {
        if (name == null)
        {
            throw new IllegalArgumentException("Attempt to create SpectralComponent without a name");
        }

        this.name = name;
        this.plane = plane;
        this.psf = psf;
    }

    // ---------------------------------------------------------------------------------------------

    public String toString(Path defaultPath)
    {
        // Calls psf.toString, so a component built with a null PSF throws NullPointerException
        // here.
        return String.format("[%s, %s]", plane, psf.toString(defaultPath));
    }
}
