/*
 * Reads a point spread function tabulated on a square grid in a UTF-16 text report with a fixed
 * header. It fits a cubic spline along every row, resamples each target column through a second
 * spline, and places the result centred in a psfSize by psfSize grid. The result is returned as a
 * ComplexImage, or null after a format or read error is printed. main writes that grid and the
 * amplitude of its centred Fourier transform as images.
 */
package jhg.uc;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jhg.math.SplineInterpolation;

public class PointSpreadFunction
{
    public static void main(String[] args)
    {
        String fileName = "P:\\V3 TruColour\\Geosys\\Tolerance Analysis\\PSFs for MSC images\\psfGreenCentre.txt";
        int psfSize = 4096;
        // Must be in the same units as the file's data spacing, because positions on both grids
        // are compared directly.
        double psfSampleDistance = 0.4375;
        ComplexImage psf = from(psfSize,psfSampleDistance,fileName);
        GreyScaleImage psfImage = GreyScaleImage.of(psf);
        psfImage.writeToFile("psf2.png");
        ComplexImage mtf = psf.fourierTransform(true);
        GreyScaleImage mtfImage = GreyScaleImage.of(mtf.centred().amplitude());
        mtfImage.writeToFile("mtf2.png");
    }

    public static ComplexImage from(int psfSize, double psfSampleDistance, String fileName)
    {
        Path p = FileSystems.getDefault().getPath(fileName);
        try (BufferedReader br = Files.newBufferedReader(p, Charset.forName("UTF-16")))
        {
            String line;
            // The header layout is fixed: nine lines skipped, the spacing line, three skipped, the
            // two grid size lines, then three more before the data.
            for (int i = 0; i < 9; i++)
                br.readLine();
            line = br.readLine();
            if (!line.startsWith("Data spacing is ") || !line.endsWith(" \u00b5m"))
                throw new IOException("PSF file has wrong format");
            // Drops the 16-character prefix and the 3-character suffix of space and µm, so "Data
            // spacing is 0.25 µm" gives 0.25.
            double zemaxSampleDistance = Double.parseDouble(line.substring(16,line.length()-3));
            for (int i = 0; i < 3; i++)
                br.readLine();
            line = br.readLine();
            if (!line.startsWith("Pupil grid size: "))
                throw new IOException("PSF file has wrong format");
            // 17 is the length of "Pupil grid size: "; the pupil grid must be square.
            String[] s = line.substring(17).split(" by ");
            if (s.length != 2)
                throw new IOException("PSF file has wrong format");
            int pupilSize = Integer.parseInt(s[0]);
            if (pupilSize != Integer.parseInt(s[1]))
                throw new IOException("PSF file has wrong format");
            line = br.readLine();
            if (!line.startsWith("Image grid size: "))
                throw new IOException("PSF file has wrong format");
            s = line.substring(17).split(" by ");
            if (s.length != 2)
                throw new IOException("PSF file has wrong format");
            // The image grid must be square, and its size sets both the row count and the values
            // per row.
            int zemaxSize = Integer.parseInt(s[0]);
            if (zemaxSize != Integer.parseInt(s[1]))
                throw new IOException("PSF file has wrong format");
            for (int i = 0; i < 3; i++)
                br.readLine();
            double max = Double.MIN_VALUE;
            double[] xZemax = new double[zemaxSize];
            double[] y = new double[zemaxSize];
            SplineInterpolation[] si = new SplineInterpolation[zemaxSize];
            for (int c = 0; c < zemaxSize; c++)
                xZemax[c] = (c - zemaxSize/2)*zemaxSampleDistance;
            for (int r = 0; r < zemaxSize; r++)
            {
                if ((line = br.readLine()) == null)
                    throw new IOException("PSF file has wrong format");
                s = line.split("\t");
                if (s.length != zemaxSize)
                    throw new IOException("PSF file has wrong format");
                for (int c = 0; c < zemaxSize; c++)
                {
                    double v = Double.parseDouble(s[c].trim());
                    y[c] = v;
                    max = Math.max(max,v);
                }
                // One spline per row, across the columns of that row.
                si[r] = new SplineInterpolation(xZemax,y);
            }
            double xZemaxMin = xZemax[0];
            double xZemaxMax = xZemax[xZemax.length-1];
            List<Double> list = new ArrayList<Double>();
            for (int c = 0; c < psfSize; c++)
            {
                // Target positions use the same centring and are kept only inside the source
                // range; with 4096 samples at 0.4375 and a source range of -32 to 31.75, indices
                // 1975 to 2120 survive, giving 146 positions from -31.5 to 31.5.
                double v = (c - psfSize/2)*psfSampleDistance;
                if (v >= xZemaxMin && v <= xZemaxMax)
                    list.add(v);
            }
            double[] xPsf = new double[list.size()];
            for (int i = 0; i < xPsf.length; i++)
                xPsf[i] = list.get(i);
            SplineInterpolation[] si2 = new SplineInterpolation[xPsf.length];
            double[] dExtract = new double[zemaxSize];
            // Second pass: for each target column, reads every row spline at that position and
            // fits a spline down the column, reusing xZemax for rows since the grid is square.
            for (int c = 0; c < xPsf.length; c++)
            {
                for (int r = 0; r < zemaxSize; r++)
                    dExtract[r] = si[r].interpolate(xPsf[c]);
                si2[c] = new SplineInterpolation(xZemax,dExtract);
            }
            double[][] d = new double[psfSize][psfSize];
            // Centres the resampled block; in the example above (4096-146)/2 = 1975, the index of
            // the first kept position, and every cell outside the block stays zero.
            int offset = Math.max((psfSize-xPsf.length)/2,0);
            for (int r = 0; r < xPsf.length; r++)
                for (int c = 0; c < xPsf.length; c++)
                    d[offset+c][offset+r] = si2[r].interpolate(xPsf[c]);
            return ComplexImage.of(d);
        }
        catch (IOException e) { System.out.println(e); }
        catch (NumberFormatException e) { System.out.println(e); }
        // Both caught exception types print the error and fall through to return null.
        return null;
    }
}
