/*
 * Loads simulation options from an XML file and then serves them, along with output file names and
 * image, table and log writers, to the rest of the program. load must run first: it fixes the
 * folder and base name from the options path, opens the log, parses the child sections of the
 * options element into parameter records, then opens the input TIFF to check that it is square
 * with a power-of-two size. Output names, TIFF writers and dumpSlice all depend on that state, and
 * close releases the log.
 */
package jhg.uc;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import jhg.tiff.TiffReader;

public class Uc3Core implements AutoCloseable {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Demonstration run that loads a fixed test options file and prints each parsed section;
        // try-with-resources closes the log that load opened.
        try (Uc3Core options = new Uc3Core())
        {
            if (options.load("./testData/options.xml"))
            {
                GlobalParameters global = options.global();
                System.out.println("global.inputFileName: " + global.inputFileName());
                System.out.println("global.sceneScale: " + global.sceneScale());
                System.out.println("global.subSample: " + global.subSample());
                System.out.println("global.yaw: " + global.yaw());
                System.out.print("global.inverseFilter: ");
                for (double iff : options.global.inverseFilter())
                    System.out.printf(" %.2f", iff);
                System.out.println();

                ApertureParameters aperture = options.aperture();
                System.out.println("aperture.wavelength: " + aperture.wavelength());
                System.out.println("aperture.orbitAltitude: " + aperture.orbitAltitude());
                System.out.println("aperture.opticsDiameter: " + aperture.opticsDiameter());
                System.out.println("aperture.obstructDiameter: " + aperture.obstructDiameter());
                System.out.println("aperture.peakDefocus: " + aperture.aberration().peakDefocus());
                System.out.println("aperture.peakXDefocus: " + aperture.aberration().peakXDefocus());
                System.out.println("aperture.peakYDefocus: " + aperture.aberration().peakYDefocus());
                System.out.println("aperture.peakSphericalAberation: " + aperture.aberration().peakSphericalAberation());
                System.out.println("aperture.peakXComa: " + aperture.aberration().peakXComa());
                System.out.println("aperture.peakYComa: " + aperture.aberration().peakYComa());

                ZemaxPsfParameters zemaxPsf = options.zemaxPsf();
                System.out.println("zemaxPsf.use: " + zemaxPsf.use());
                System.out.println("zemaxPsf.fileName: " + zemaxPsf.psfFileName());

                NoiseParameters noise = options.noise();
                System.out.println("noise.signalMean: " + noise.signalMean());
                System.out.println("noise.darkCurrentMean: " + noise.darkCurrentMean());
                System.out.println("noise.readNoiseStandardDeviation: "+ noise.readNoiseStandardDeviation());
                System.out.println("noise.digitisationNoiseStandardDeviation: "+ noise.digitisationNoiseStandardDeviation());

                NoiseParameters decimatedNoise = options.decimatedNoise();
                System.out.println("decimatedNoise.signalMean: " + decimatedNoise.signalMean());
                System.out.println("decimatedNoise.darkCurrentMean: " + decimatedNoise.darkCurrentMean());
                System.out.println("decimatedNoise.readNoiseStandardDeviation: "+ decimatedNoise.readNoiseStandardDeviation());
                System.out.println("decimatedNoise.digitisationNoiseStandardDeviation: " + decimatedNoise.digitisationNoiseStandardDeviation());
                System.out.println("Done");
            }
            else
                System.out.println("Failed to load options");
        }
    }

    /**
     * Null until load opens it and null again after close, so log and the writers that log only
     * work between those two calls.
     */
    private LogFile log = null;

    public LogFile logFile()
    {
        return this.log;
    }

    public void log(String message)
    {
        log.log(message);
    }

    /**
     * Stays -1 until load succeeds, then holds the input image's width, which dumpSlice uses for
     * its frequency step.
     */
    private int originalImageSize = -1;

    public int originalImageSize()
    {
        return this.originalImageSize;
    }

    /**
     * Parent folder of the options file; every generated file name is resolved against it.
     */
    private String directory;

    private String fileNameBase;	// Name of the options file without path and extension
    public String testName()
    {
        return fileNameBase;
    }

    /**
     * Each section record stays null if its element is absent from the options file, and a
     * repeated element replaces the earlier record.
     */
    private GlobalParameters global = null;

    public GlobalParameters global()
    {
        return global;
    }

    private ApertureParameters aperture = null;

    public ApertureParameters aperture()
    {
        return aperture;
    }

    private ZemaxPsfParameters zemaxPsf = null;

    public ZemaxPsfParameters zemaxPsf()
    {
        return zemaxPsf;
    }

    private NoiseParameters noise = null;

    public NoiseParameters noise()
    {
        return noise;
    }

    private NoiseParameters decimatedNoise = null;

    public NoiseParameters decimatedNoise()
    {
        return decimatedNoise;
    }

    @Override
    public void close()
    {
        if (log != null)
        {
            log.close();
            log = null;
        }
    }

    /**
     * Returns false when the file can't be read, the XML is malformed, a number fails to parse or
     * zemaxPsf.use is invalid; the log file is created before any of these checks. On success it
     * also checks the input image, which can end the process instead of returning.
     */
    public boolean load(String fileName)
    {
        // Set up base file name and open log file
        Path p = Paths.get(fileName).toAbsolutePath();
        String s = p.getFileName().toString();
        // Only the last extension is stripped: run1.opts.xml gives the base run1.opts, and a name
        // with no dot is kept whole.
        int si = s.lastIndexOf('.');
        fileNameBase = (si < 0) ? s : s.substring(0, si);
        directory = p.getParent().toString();
        // Opened before parsing, so the log exists beside the options file even when parsing later
        // fails.
        log = new LogFile(logFileName());

        try (FileInputStream fis = new FileInputStream(fileName))
        {
            XMLInputFactory xmlif = XMLInputFactory.newInstance();
            // With external entities turned off, the parser does not pull in other files
            // referenced from the XML.
            xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader reader = xmlif.createXMLStreamReader(fileName, fis);

            // Skips everything before the first options element; only that element is read, and
            // the loop stops once readOptions returns.
            while(reader.hasNext())
            {
                int eventType = reader.next();
                if (eventType == XMLStreamConstants.START_ELEMENT)
                {
                    String elementName = reader.getLocalName();
                    if (elementName.equals("options"))
                    {
                        readOptions(reader);
                        break;
                    }
                }
            }
        }
        catch (NumberFormatException | IOException | XMLStreamException e)
        {
            System.out.println(e);
            return false;
        }
        // Runs only after parsing succeeds and relies on the global section naming the input
        // image.
        originalImageSize = getInputImageSize();
        return true;
    }

    /**
     * Reads sections until the matching options end tag. Only the five known element names are
     * acted on, each from its attributes alone; other elements, text and nested children are
     * passed over, and noise and decimatedNoise share one parser.
     */
    private void readOptions(XMLStreamReader reader)
            throws XMLStreamException
    {
        while(reader.hasNext())
        {
            int eventType = reader.next();
            String elementName;
            switch(eventType)
            {
            case XMLStreamConstants.START_ELEMENT:
                elementName = reader.getLocalName();
                switch (elementName)
                {
                case "global":
                    global = readGlobal(reader);
                    break;
                case "aperture":
                    aperture = readAperture(reader);
                    break;
                case "zemaxPsf":
                    zemaxPsf = readZemaxPsf(reader);
                    break;
                case "noise":
                    noise = readNoise(reader);
                    break;
                case "decimatedNoise":
                    decimatedNoise = readNoise(reader);
                    break;
                }
                break;
            case XMLStreamConstants.END_ELEMENT:
                elementName = reader.getLocalName();
                if (elementName.equals("options"))
                    return;
                break;
            }
        }
    }

    /**
     * Missing attributes keep marker values: NaN for the doubles, Integer.MIN_VALUE for subSample
     * and null for the name and filter. Unknown attributes are printed and ignored, while a bad
     * number throws NumberFormatException, which load turns into a false result.
     */
    private GlobalParameters readGlobal(XMLStreamReader reader)
            throws XMLStreamException
    {
        String inputFileName = null;
        double sceneScale = Double.NaN;
        int subSample = Integer.MIN_VALUE;
        double yaw = Double.NaN;
        List<Double> inverseFilter = null;

        for(int i=0, count=reader.getAttributeCount(); i<count; ++i) {
            String key = reader.getAttributeLocalName(i);
            String value = reader.getAttributeValue(i);
            switch (key) {
            case "inputFileName":
                inputFileName = value;
                break;
            case "sceneScale":
                sceneScale = Double.parseDouble(value);
                break;
            case "subSample":
                subSample = Integer.parseInt(value);
                break;
            case "yaw":
                yaw = Double.parseDouble(value);
                break;
            case "inverseFilter":
                // Spaces around items are trimmed: "1.0, 0.5,0.25" gives [1.0, 0.5, 0.25], while
                // an empty item fails to parse.
                String[] parts = value.split(",");
                inverseFilter = new ArrayList<>(parts.length);
                for (int j = 0; j < parts.length; ++j)
                    inverseFilter.add(Double.parseDouble(parts[j].trim()));
                break;
            default:
                System.out.println("Unexpected: " + key + " = " + value);
                break;
            }
        }
        return new GlobalParameters(inputFileName, sceneScale, subSample, yaw, inverseFilter);
    }

    private ApertureParameters readAperture(XMLStreamReader reader)
            throws XMLStreamException
    {
        double wavelength = Double.NaN;
        double orbitAltitude = Double.NaN;
        double opticsDiameter = Double.NaN;
        double obstructDiameter = Double.NaN;
        double peakDefocus = Double.NaN;
        double peakXDefocus = Double.NaN;
        double peakYDefocus = Double.NaN;
        double peakSphericalAberation = Double.NaN;
        double peakXComa = Double.NaN;
        double peakYComa = Double.NaN;

        for(int i=0, count=reader.getAttributeCount(); i<count; ++i) {
            String key = reader.getAttributeLocalName(i);
            String value = reader.getAttributeValue(i);
            // The value is parsed before the key is checked, so even an unexpected attribute must
            // hold a number or the whole load fails.
            double v = Double.parseDouble(value);
            switch (key) {
            case "wavelength":
                wavelength = v;
                break;
            case "orbitAltitude":
                orbitAltitude = v;
                break;
            case "opticsDiameter":
                opticsDiameter = v;
                break;
            case "obstructDiameter":
                obstructDiameter = v;
                break;
            case "peakDefocus":
                peakDefocus = v;
                break;
            case "peakXDefocus":
                peakXDefocus = v;
                break;
            case "peakYDefocus":
                peakYDefocus = v;
                break;
            case "peakSphericalAberation":
                peakSphericalAberation = v;
                break;
            case "peakXComa":
                peakXComa = v;
                break;
            case "peakYComa":
                peakYComa = v;
                break;
            default:
                System.out.println("Unexpected: " + key + " = " + value);
                break;
            }
        }
        // The six aberration terms are grouped into their own record inside the aperture
        // parameters.
        Aberration aberration = new Aberration(peakDefocus, peakXDefocus, peakYDefocus, peakSphericalAberation, peakXComa, peakYComa);
        return new ApertureParameters(wavelength, orbitAltitude, opticsDiameter, obstructDiameter, aberration);
    }

    private ZemaxPsfParameters readZemaxPsf(XMLStreamReader reader)
            throws XMLStreamException
    {
        // use stays false when the attribute is absent.
        boolean use = false;
        String psfFileName = null;

        for(int i=0, count=reader.getAttributeCount(); i<count; ++i) {
            String key = reader.getAttributeLocalName(i);
            String value = reader.getAttributeValue(i);
            switch (key) {
            // Matched without regard to case; any value other than true or false aborts loading
            // through the XMLStreamException catch in load.
            case "use":
                if (value.equalsIgnoreCase("true"))
                    use = true;
                else if (value.equalsIgnoreCase("false"))
                    use = false;
                else
                    throw new XMLStreamException("zemaxPsf.use neither true nor false");
                break;
            case "psfFileName":
                psfFileName = value;
                break;
            default:
                System.out.println("Unexpected: " + key + " = " + value);
                break;
            }
        }
        return new ZemaxPsfParameters(use, psfFileName);
    }

    private NoiseParameters readNoise(XMLStreamReader reader)
            throws XMLStreamException
    {
        // As in readAperture, NaN marks each missing value, and every attribute value must parse
        // as a double whether its key is known or not.
        double signalMean = Double.NaN;
        double darkCurrentMean = Double.NaN;
        double readNoiseStandardDeviation = Double.NaN;
        double digitisationNoiseStandardDeviation = Double.NaN;
        double fullWellCapacity = Double.NaN;

        for(int i=0, count=reader.getAttributeCount(); i<count; ++i) {
            String key = reader.getAttributeLocalName(i);
            String value = reader.getAttributeValue(i);
            double v = Double.parseDouble(value);
            switch (key) {
            case "signalMean":
                signalMean = v;
                break;
            case "darkCurrentMean":
                darkCurrentMean = v;
                break;
            case "readNoiseStandardDeviation":
                readNoiseStandardDeviation = v;
                break;
            case "digitisationNoiseStandardDeviation":
                digitisationNoiseStandardDeviation = v;
                break;
            case "fullWellCapacity":
                fullWellCapacity = v;
                break;
            default:
                // Unexpected attribute
                System.out.println("Unexpected: " + key + " = " + value);
                break;
            }
        }
        return new NoiseParameters(signalMean, darkCurrentMean, readNoiseStandardDeviation, digitisationNoiseStandardDeviation, fullWellCapacity);
    }

    /**
     * Resolves a name relative to the options file's folder, so it is only valid after load has
     * set directory.
     */
    public String getFileName(String fileName)
    {
        return Paths.get(directory, fileName).toString();
    }

    public String logFileName()
    {
        return Paths.get(directory, fileNameBase + "_log.txt").toString();
    }

    /**
     * With options file run1.xml, imageFileName("psf") gives run1_psf.tif in the same folder; the
     * png and txt variants differ only in extension.
     */
    public String imageFileName(String tag)
    {
        return Paths.get(directory, fileNameBase + "_" + tag + ".tif").toString();
    }

    public String imageFileNamePng(String tag)
    {
        return Paths.get(directory, fileNameBase + "_" + tag + ".png").toString();
    }

    public String textFileName(String tag)
    {
        return Paths.get(directory, fileNameBase + "_" + tag + ".txt").toString();
    }

    /**
     * Passes 0 and the image's max as the write range, so negative values fall below the range;
     * the log records only the file name, not the folder.
     */
    public void tiffOut(ComplexImage image, String fullFileName, String name)
    {
        double max = image.max();

        String fileName = Paths.get(fullFileName).getFileName().toString();
        if (image.write(fullFileName, 0.0, max))
        {
            log.log("Wrote " + name + " to TIFF image " + fileName);
            log.log(String.format("    Image max: %g", max));
        }
        else
            log.log("ERROR: FAILED TO WRITE " + name + " to TIFF image " + fileName);
    }

    public void tiffOutSigned(ComplexImage image, String fullFileName, String name)
    {
        double min = image.min();
        double max = image.max();
        // A symmetric range keeps zero at the middle of the output: min -3 and max 2 give limit 3
        // and a range of -3 to 3. The log line still reports max, not limit.
        double limit = Math.max(max, -min);

        String fileName = Paths.get(fullFileName).getFileName().toString();
        if (image.write(fullFileName, -limit, limit))
        {
            log.log("Wrote " + name + " to TIFF image " + fileName);
            log.log(String.format("    Image max: %g", max));
        }
        else
            log.log("ERROR: FAILED TO WRITE " + name + " to TIFF image " + fileName);
    }

    /**
     * Writes a tab-separated table of frequency against mtf.rangeValue(0, i) for the first
     * size()/2 positions, each divided by the value at position 0 so the first row reads 1. Needs
     * load to have set global and originalImageSize, and a write failure is only logged.
     */
    public void dumpSlice(ComplexImage mtf, String fileName)
    {
        // Spatial frequency step of the output, in cycles/mm
        double mtfScale = 1.0 / (global.sceneScale() * originalImageSize);
        // Worked example: sceneScale 1 and size 512 give 1/512 = 0.001953, then divided by 7e-6
        // about 279.0, then divided by 1e3 about 0.279 per step.
        mtfScale /= 7e-6;
        mtfScale /= 1e3;

        try (FileWriter fw = new FileWriter(fileName))
        {
            fw.write(String.format("Spatial frequency in cycles/mm\tOTF%n"));
            double scale = mtf.rangeValue(0, 0);
            // When size() is 512 this writes 256 rows, i = 0 to 255.
            for (int i=0, maxI=mtf.size()/2; i<maxI; ++i)
            {
                double d = mtf.rangeValue(0, i);
                fw.write(String.format("%g\t%g%n", i * mtfScale, d/scale));
            }
        }
        catch (IOException e)
        {
            log.log("Failed to create " + fileName);
        }
    }

    /**
     * Opens the input TIFF only to read its dimensions. A non-square or non-power-of-two image, or
     * an exception while reading, prints a message, closes the reader and exits with status 0; a
     * null reader exits at once. On success it records and returns the width.
     */
    private int getInputImageSize()
    {
        TiffReader tr = null;
        boolean failed = false;
        int w = -1;
        try
        {
            tr = TiffReader.open(global.inputFileName());
            if (tr == null)
            {
                System.out.println("Failed to open input file");
                System.exit(0);
            }
            w = tr.Width();
            // Squareness is checked first; then w & (w-1) clears the lowest set bit and is zero
            // only when one bit is set: 512 & 511 = 0 passes, 600 & 599 = 592 fails.
            if (w != tr.Height())
            {
                System.out.println("Input image is not square");
                failed = true;
            }
            else if ((w & (w-1)) != 0)
            {
                System.out.println("Input image size not a power of 2");
                failed = true;
            }
            else
                originalImageSize = w;
        }
        catch (Exception e)
        {
            failed = true;
            System.out.println("Failed to load input file: " + e);
        }
        finally
        {
            // Runs on success and failure alike, so the reader is closed before the exit that
            // follows a failure.
            if (tr != null)
                tr.close();
        }
        if (failed)
            System.exit(0);
        return w;
    }
}
