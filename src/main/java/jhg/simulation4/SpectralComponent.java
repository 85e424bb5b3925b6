/*
 * Names a spectral component and links a colour plane to the optical PSF used for it; instances
 * are immutable.
 */
package jhg.simulation4;

import java.nio.file.Path;

public class SpectralComponent
{
    private final String name;
    private final ColourPlane plane;
    private final OpticalPsf psf;

    public String name() { return name; }
    public ColourPlane plane() { return plane; }
    public OpticalPsf psf() { return psf; }

    public SpectralComponent(String name, ColourPlane plane, OpticalPsf psf)
    {
        if (name == null)
            throw new IllegalArgumentException("Attempt to create SpectralComponent without a name");
        this.name = name;
        this.plane = plane;
        this.psf = psf;
    }

    public String toString(Path defaultPath)
    {
        // Calls toString on psf, so a component built with a null PSF throws NullPointerException
        // here.
        return String.format("[%s, %s]", plane, psf.toString(defaultPath));
    }
}
