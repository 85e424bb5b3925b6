/*
 * Runs a batch of twelve imaging simulations, two per spectral band, and turns each sampled point
 * spread function into a system MTF. For each case, run loads the PSF from the case's folder under
 * the shared imager base folder and transforms it to the frequency domain. It then multiplies in
 * detector, two rectangular and along-track smear transfer functions, all sampled on the same
 * 2048-square grid. The product is written as an MTF image and transformed back into a PSF image.
 * It is then normalised to a peak of one and written as along-track and across-track MTF profiles
 * in a CSV. Cases run strictly in list order and share only the static imager parameters and grid
 * constants.
 */
package jhg.psf;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jhg.tiff.TiffWriter;
import jhg.uc.ComplexImage;
import jhg.uc.PointSpreadFunction;

/**
 * Holds the grid and imager settings that every case shares; all methods are static, so no
 * instance is ever built.
 */
public class UrtheDaily1 {
    /**
     * Unit factors that express a quantity in metres when multiplied, e.g. 600*km is 600000.0 and
     * 5.500*microns is 5.5e-6. mm is also used the other way in run, turning cycles per metre into
     * cycles per millimetre.
     */
    private static final double km = 1000.0;
    private static final double metres = 1.0;
    private static final double mm = 0.001;
    private static final double microns = 0.000001;

    /**
     * Shared by every case: run resolves each case's own folder against the base folder given
     * here. The numeric arguments are converted to metres through the unit factors, except 0.66,
     * which is passed unscaled.
     */
    private static ImagerParameters imagerParameters = new ImagerParameters("P:\\V3 TruColour\\Client\\Tolerance Analysis\\85mm 5m gsd\\85mm 5m gsd 5.5um\\CMV12000 PSFs\\",
                                                                            600*km, 5.500*microns, 5.0*metres, 0.66, 0.085*metres);

    /**
     * Side length of the square grid in both domains; Detector, Rectangular and AlongTrackSmear
     * are all asked for arrays of this size so that their element-wise products line up with the
     * MTF.
     */
    private static final int psfSize = 2048;
    /**
     * Spatial sample spacing in metres, i.e. 0.5 microns, matching the 0.5 passed to
     * PointSpreadFunction.from in run. mtfSampleDistance is derived from it by hand: 1 / (2048 ×
     * 5e-7) = 976.5625 cycles per metre, or 0.9765625 cycles/mm per bin. The three values must
     * change together.
     */
    private static final double psfSampleDistance = 5.0e-7;

    // 1 / (psfSize * psfSampleDistance)
    private static final double mtfSampleDistance = 976.5625;

    /**
     * Builds the twelve cases and runs them one after another, printing each title first so that
     * any output from a case follows its name.
     */
    public static void main(String args[]) {
        // Within each band, the edge-of-swath and on-axis cases differ only in their first three
        // strings and the ninth argument, e.g. 6.774102 versus 2.9624489999999997 microns for
        // blue. Blue, NIR and both red-edge bands use identical numbers throughout; only green and
        // red differ.
        SimulationParameters spBlueEdge = new SimulationParameters("BLUE Edge of Swath - CMV12000 detector",
                                                                   "Blue Edge of Swath",
                                                                   "Blue PSF Edge of Swath.txt",
                                                                   "Blue Detector_MTF_ALT.csv",
                                                                   "Blue Detector_MTF_ACT.csv",
                                                                   3.27708171250356 * microns,
                                                                   4.16395896675260 * microns,
                                                                   5.50 * microns,
                                                                   6.774102 * microns,
                                                                   2.152191 * microns,
                                                                   2.750 * microns,
                                                                   2.750 * microns);

        SimulationParameters spBlueCentre = new SimulationParameters("BLUE On-Axis - CMV12000 detector",
                                                                   "Blue On-Axis",
                                                                   "Blue PSF On-Axis.txt",
                                                                   "Blue Detector_MTF_ALT.csv",
                                                                   "Blue Detector_MTF_ACT.csv",
                                                                   3.27708171250356 * microns,
                                                                   4.16395896675260 * microns,
                                                                   5.50 * microns,
                                                                   2.9624489999999997 * microns,
                                                                   2.152191 * microns,
                                                                   2.750 * microns,
                                                                   2.750 * microns);

        SimulationParameters spGreenEdge = new SimulationParameters("GREEN Edge of Swath - CMV12000 detector",
                                                                   "Green Edge of Swath",
                                                                   "Green PSF Edge of Swath.txt",
                                                                   "Green Detector MTF_ALT.csv",
                                                                   "Green Detector MTF_ACT.csv",
                                                                   3.27708171250356 * microns,
                                                                   4.16395896675260 * microns,
                                                                   5.50 * microns,
                                                                   4.233814 * microns,
                                                                   1.345119 * microns,
                                                                   2.750 * microns,
                                                                   2.750 * microns);

        SimulationParameters spGreenCentre = new SimulationParameters("GREEN On-Axis - CMV12000 detector",
                                                                   "Green On-Axis",
                                                                   "Green PSF On-Axis.txt",
                                                                   "Green Detector MTF_ALT.csv",
                                                                   "Green Detector MTF_ACT.csv",
                                                                   3.27708171250356 * microns,
                                                                   4.16395896675260 * microns,
                                                                   5.50 * microns,
                                                                   1.851531 * microns,
                                                                   1.345119 * microns,
                                                                   2.750 * microns,
                                                                   2.750 * microns);

        SimulationParameters spNirEdge = new SimulationParameters("NIR Edge of Swath - CMV12000 detector",
                                                                   "NIR Edge of Swath",
                                                                   "NIR PSF Edge of Swath.txt",
                                                                   "NIR Detector_MTF_ALT.csv",
                                                                   "NIR Detector_MTF_ACT.csv",
                                                                   3.27708171250356 * microns,
                                                                   4.16395896675260 * microns,
                                                                   5.50 * microns,
                                                                   6.774102 * microns,
                                                                   2.152191 * microns,
                                                                   2.750 * microns,
                                                                   2.750 * microns);

        SimulationParameters spNirCentre = new SimulationParameters("NIR On-Axis - CMV12000 detector",
                                                                   "NIR On-Axis",
                                                                   "NIR PSF On-Axis.txt",
                                                                   "NIR Detector_MTF_ALT.csv",
                                                                   "NIR Detector_MTF_ACT.csv",
                                                                   3.27708171250356 * microns,
                                                                   4.16395896675260 * microns,
                                                                   5.50 * microns,
                                                                   2.9624489999999997 * microns,
                                                                   2.152191 * microns,
                                                                   2.750 * microns,
                                                                   2.750 * microns);

        SimulationParameters spRe1Edge = new SimulationParameters("Red Edge1 Edge of Swath - CMV12000 detector",
                                                                   "RE1 Edge of Swath",
                                                                   "RE1 PSF Edge of Swath.txt",
                                                                   "RE1 Detector_MTF_ALT.csv",
                                                                   "RE1 Detector_MTF_ACT.csv",
                                                                   3.27708171250356 * microns,
                                                                   4.16395896675260 * microns,
                                                                   5.50 * microns,
                                                                   6.774102 * microns,
                                                                   2.152191 * microns,
                                                                   2.750 * microns,
                                                                   2.750 * microns);

        SimulationParameters spRe1Centre = new SimulationParameters("Red Edge1 On-Axis - CMV12000 detector",
                                                                   "RE1 On-Axis",
                                                                   "RE1 PSF On-Axis.txt",
                                                                   "RE1 Detector_MTF_ALT.csv",
                                                                   "RE1 Detector_MTF_ACT.csv",
                                                                   3.27708171250356 * microns,
                                                                   4.16395896675260 * microns,
                                                                   5.50 * microns,
                                                                   2.9624489999999997 * microns,
                                                                   2.152191 * microns,
                                                                   2.750 * microns,
                                                                   2.750 * microns);

        SimulationParameters spRe2Edge = new SimulationParameters("Red Edge2 Edge of Swath - CMV12000 detector",
                                                                   "RE2 Edge of Swath",
                                                                   "RE2 PSF Edge of Swath.txt",
                                                                   "RE2 Detector_MTF_ALT.csv",
                                                                   "RE2 Detector_MTF_ACT.csv",
                                                                   3.27708171250356 * microns,
                                                                   4.16395896675260 * microns,
                                                                   5.50 * microns,
                                                                   6.774102 * microns,
                                                                   2.152191 * microns,
                                                                   2.750 * microns,
                                                                   2.750 * microns);

        SimulationParameters spRe2Centre = new SimulationParameters("Red Edge2 On-Axis - CMV12000 detector",
                                                                   "RE2 On-Axis",
                                                                   "RE2 PSF On-Axis.txt",
                                                                   "RE2 Detector_MTF_ALT.csv",
                                                                   "RE2 Detector_MTF_ACT.csv",
                                                                   3.27708171250356 * microns,
                                                                   4.16395896675260 * microns,
                                                                   5.50 * microns,
                                                                   2.9624489999999997 * microns,
                                                                   2.152191 * microns,
                                                                   2.750 * microns,
                                                                   2.750 * microns);

        SimulationParameters spRedEdge = new SimulationParameters("Red Edge of Swath - CMV12000 detector",
                                                                   "Red Edge of Swath",
                                                                   "Red PSF Edge of Swath.txt",
                                                                   "Red Detector_MTF_ALT.csv",
                                                                   "Red Detector_MTF_ACT.csv",
                                                                   3.27708171250356 * microns,
                                                                   4.16395896675260 * microns,
                                                                   5.50 * microns,
                                                                   7.547444 * microns,
                                                                   4.304382 * microns,
                                                                   2.750 * microns,
                                                                   2.750 * microns);

        SimulationParameters spRedCentre = new SimulationParameters("Red On-Axis - CMV12000 detector",
                                                                   "Red On-Axis",
                                                                   "Red PSF On-Axis.txt",
                                                                   "Red Detector_MTF_ALT.csv",
                                                                   "Red Detector_MTF_ACT.csv",
                                                                   3.27708171250356 * microns,
                                                                   4.16395896675260 * microns,
                                                                   5.50 * microns,
                                                                   5.924897999999999 * microns,
                                                                   4.304382 * microns,
                                                                   2.750 * microns,
                                                                   2.750 * microns);


        // Capacity 12 matches the number of cases added below, and the order of the add calls is
        // the order in which cases run.
        List<SimulationParameters> simulations = new ArrayList<SimulationParameters>(12);

        simulations.add(spBlueEdge);
        simulations.add(spBlueCentre);

        simulations.add(spGreenEdge);
        simulations.add(spGreenCentre);

        simulations.add(spNirEdge);
        simulations.add(spNirCentre);

        simulations.add(spRe1Edge);
        simulations.add(spRe1Centre);

        simulations.add(spRe2Edge);
        simulations.add(spRe2Centre);

        simulations.add(spRedEdge);
        simulations.add(spRedCentre);

        // Each case reads and writes only inside its own folder, so the cases do not depend on one
        // another's output.
        for(SimulationParameters simulation : simulations) {
            System.out.println(simulation.title());
            run(simulation);
        }
    }

    /**
     * Builds one case's system MTF as a product of transfer functions, which corresponds to
     * convolving their PSFs. It writes mtf.png, psf.png and mtf.csv into the case folder. Every
     * factor must be psfSize square and sampled at mtfSampleDistance, otherwise the element-wise
     * products would pair unrelated frequencies.
     */
    private static void run(SimulationParameters simulationParameters) {
        // The case folder is the base folder joined with the case's folder name; every input and
        // output below resolves against it.
        Path simulationFolder = FileSystems.getDefault().getPath(imagerParameters.baseFolder(), simulationParameters.folder());
        // The PSF text file comes from the case folder and is read onto a 2048-square grid with
        // 0.5 spacing, which must agree with psfSampleDistance.
        Path psfFileName = simulationFolder.resolve(simulationParameters.psfFileName());
        // PSF sample distance in microns
        ComplexImage psf = PointSpreadFunction.from(psfSize, 0.5, psfFileName.toString());

        // The true flag gives the frequency-domain MTF that all factors multiply;
        // fourierTransform(false) later takes the finished product back to produce the PSF image.
        ComplexImage mtf = psf.fourierTransform(true);
        // Dropping each large intermediate reference as soon as it has been consumed lets the
        // collector reclaim that 2048-by-2048 array before the next one is built, keeping peak
        // memory lower.
        psf = null;

        // Multiply by detector MTFs
        double[][] det = Detector.load(psfSize, mtfSampleDistance, imagerParameters, simulationParameters);
        // Detector response arrives as plain real values for this case and is wrapped as a complex
        // image so that it can multiply the MTF element by element.
        ComplexImage detector = ComplexImage.of(det);
        det = null;
        mtf = mtf.multipliedBy(detector);
        detector = null;

        // Multiply by Rectangular functions for BV, IDS
        double[][] boresight = Rectangular.load(psfSize, mtfSampleDistance, simulationParameters.actBoresightVibration(), simulationParameters.altBoresightVibration());
        // Both Rectangular.load calls take the ACT value before the ALT value; the boresight
        // vibration and image-direction error each contribute their own separate factor.
        mtf = mtf.multipliedBy(ComplexImage.of(boresight));
        boresight = null;
        // Same argument order as the boresight call above: the ACT value first, then the ALT
        // value.
        double[][] directionError = Rectangular.load(psfSize, mtfSampleDistance, simulationParameters.actImageDirectionError(), simulationParameters.altImageDirectionError());
        mtf = mtf.multipliedBy(ComplexImage.of(directionError));
        directionError = null;

        // Multiply by along-track smear function
        double[][] smear = AlongTrackSmear.load(psfSize, mtfSampleDistance, simulationParameters.pixelSmear());
        // Smear is the last factor applied, so both images and the CSV written below include all
        // four kinds of factor.
        mtf = mtf.multipliedBy(ComplexImage.of(smear));
        smear = null;

        // Write out the MTF
        writeCentredImage(mtf, simulationFolder.resolve("mtf.png").toString());

        // Write out the PSF
        writeImage(mtf.fourierTransform(false), simulationFolder.resolve("psf.png").toString());


        // Write out the MTF plots
        mtf = mtf.scaledBy(1d/mtf.max());
        // The MTF has just been scaled by 1/max so that its largest amplitude is 1 and the CSV
        // values are relative to that peak. The two images above are each scaled to their own
        // maximum instead.
        String mtfCsvFileName = simulationFolder.resolve("mtf.csv").toString();
        try(BufferedWriter bw = new BufferedWriter(new FileWriter(mtfCsvFileName))) {
            // The header lists ACT before ALT, matching the order of values in the format call
            // below, even though alt is read first.
            bw.write("\"Frequency (cycles/mm)\",\"ACT\",\"ALT\"\n");
            // 200 bins starting at zero frequency: bin i sits at i × 976.5625 × 0.001 = i ×
            // 0.9765625 cycles/mm. So bin 100 is 97.65625 cycles/mm and the last row, bin 199, is
            // 194.3359375 cycles/mm.
            for(int i = 0; i < 200; i++) {
                double f = i*mtfSampleDistance*mm;
                // Index 0 is taken as zero frequency on the uncentred MTF. Stepping the first
                // index gives the along-track profile and stepping the second gives the
                // across-track one.
                double alt = mtf.amplitude(i, 0);
                double act = mtf.amplitude(0, i);
                bw.write(String.format("%f,%f,%f\n", f, act, alt));
            }
        } catch(IOException e) {
            // A write failure prints the exception and ends the whole program with status 0, so
            // any cases still waiting in main are never run.
            System.out.println(e);
            System.exit(0);
        }
    }

    /**
     * Writes the amplitude of an image with the grey range mapped from 0 to that image's own
     * maximum, so each image is scaled independently; run uses it for the PSF.
     */
    public static void writeImage(ComplexImage ci, String fileName) {
        ComplexImage amplitude = ci.amplitude();
        double max = amplitude.max();
        TiffWriter.write(amplitude, 0.0, max, fileName);
    }

    /**
     * Like writeImage, but it takes the amplitude of ci.centred() rather than of ci; run uses it
     * for the MTF image.
     */
    public static void writeCentredImage(ComplexImage ci, String fileName) {
        ComplexImage amplitude = ci.centred().amplitude();
        double max = amplitude.max();
        TiffWriter.write(amplitude, 0.0, max, fileName);
    }
}
