package jhg.uc;

public class OpticalModelPsf
{
	/**
	 * The PSF is the squared amplitude of the Fourier transform of the pupil; the pupil is also
	 * written out as an image first.
	 */
	public static ComplexImage from(Uc3Core core)
	{
		int originalImageSize = core.originalImageSize();
// Settings for the telescope model
		ComplexImage opticalAperture = new OpticalAperture(core,originalImageSize);
		core.tiffOut(opticalAperture.centred(),core.imageFileName("optical_aperture"),"optical aperture");
// PSF of the telescope optics
		ComplexImage opticalPsf = opticalAperture.fourierTransform(true).squaredAmplitude();
		return opticalPsf;
	}
}
