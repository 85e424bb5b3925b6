/*
 * Loads one spectrum per LED colour, sampled every 1 nm from 400 to 1000, and rescales each so
 * that its total equals its entry in power. Photopic LEDs are totalled with luminous weighting and
 * the others by a plain sum. It then writes the scaled spectra as a CSV table and prints, for each
 * camera band, the summed scaled power of each LED between the band limits. run relies on
 * loadRelativeSpectralPower running first, because that call builds the wavelength grid that both
 * loaders and every loop are sized from. createRelativeSpectralFiles separately turns digitised
 * curve points from a text file into per-LED CSV files on the same grid; main does not call it.
 */
package jhg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jhg.math.SplineInterpolation;

public class LedEngin {
    /**
     * Directory prefix for the output table; the loaders build their own input paths.
     */
    public static final String path = "U:\\Skyward\\LEDs\\";


    public static void main(String[] args) {
        LedEngin ledEngin = new LedEngin();
        ledEngin.run();
    }

    /**
     * Inclusive limits of the 1 nm wavelength grid, which gives 601 samples.
     */
    private int minWavelength = 400;
    private int maxWavelength = 1000;
    private double[] wavelength;

    /**
     * colour, fileName, power and isPhotopic are parallel arrays indexed by LED; the loops run to
     * colour.length, so the other three must be at least that long.
     */
    private String[] colour = new String[]{
            "Blue", "Green", "Amber", "Red", "Deep red", "Far red", "NIR",
    };

    private String[] fileName = new String[]{
            "LZ1-00B202 Blue.csv", "LZ1-00G102 Green.csv", "LZ1-00A102 Amber.csv", "LZ1-00R102 Red.csv", "LZ1-00R202 Deep Red.csv", "LZ1-00R302 Far Red.csv", "LZ1-00R402 NIR.csv"
    };

    /**
     * Target total for each LED after scaling in run, matched against the weighted sum for
     * photopic LEDs and against the plain sample sum for the others.
     */
    private double[] power = new double[]{
            50, 200, 115, 160, 800, 705, 1000
    };

    private boolean[] isPhotopic = new boolean[]{
            true, true, true, true, false, false, false
    };

    /**
     * Parallel band arrays: band k covers bandMin[k] to bandMax[k] inclusive, in the grid's
     * wavelength units.
     */
    String[] bandName = new String[]{"Push-broom PAN", "Push-broom blue", "Push-broom green", "Push-broom yellow", "Push-broom red", "Push-broom red edge", "Push-broom NIR", "Video blue", "Video green", "Video red"};
    double[] bandMin = new double[]{450, 450, 510, 580,  630,  700,  770, 450, 530, 600};
    double[] bandMax = new double[]{800, 510, 580, 630,  690,  745,  895, 510, 590, 680};

    /**
     * Filled by loadRelativeSpectralPower, then scaled in place by run, so the output table holds
     * the scaled values.
     */
    private double[][] relativeSpectralPower = new double[colour.length][];

    private void run() {
        loadRelativeSpectralPower();
        // Resampled onto the same grid, so photopic[i] lines up with rsp[i].
        double[] photopic = loadPhotopic(wavelength);
        for (int j = 0; j < colour.length; j++) {
            double[] rsp = relativeSpectralPower[j];
            double sum = 0;
            // Photopic LEDs are normalised by luminous weighting (683.002 lm/W), the others by plain spectral sum
            if (isPhotopic[j]) {
                for (int i = 0; i < wavelength.length; i++) {
                    // photopic peaks at 1, so a sample with photopic 1 and rsp 1 adds 683.002 /
                    // 1000 = 0.683002.
                    sum += 683.002 * photopic[i] * rsp[i] / 1000d;
                }
            } else {
                for (int i = 0; i < wavelength.length; i++)
                    sum += rsp[i];
            }
            // Multiplies every sample by power/sum so that the chosen sum becomes power[j]; for
            // example, a sum of 2.5 with power 50 scales the spectrum by 20. A zero sum gives
            // infinite or NaN values.
            scale(rsp, power[j] / sum);
        }
        // One row per wavelength: the wavelength, then each LED's scaled value in colour order.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(path + "out.csv"))) {
            for (int i = 0; i < wavelength.length; i++) {
                bw.write(String.format("%g", wavelength[i]));
                for (int j = 0; j < colour.length; j++) {
                    bw.write(String.format(",%g", relativeSpectralPower[j][i]));
                }
                bw.write("\n");
            }
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            // Status 0 is used here as well, and the band table below is not printed.
            System.exit(0);
        }
        // The sums start at zero because new Java arrays are zero-filled.
        double[][] response = new double[bandName.length][colour.length];
        // The header has a blank quoted 19-character label cell, then the quoted colour names,
        // matching the layout of each band row.
        System.out.print(String.format("\"%-19s\"", " "));
        for (int j = 0; j < colour.length; j++) {
            System.out.print(String.format(",\"%s\"", colour[j]));
        }
        System.out.println();
        for (int k = 0; k < bandName.length; k++) {

            System.out.print(String.format("\"%-19s\"", bandName[k]));
            for (int j = 0; j < colour.length; j++) {
                for (int i = 0; i < wavelength.length; i++) {
                    double w = wavelength[i];
                    // Both limits are inclusive, so on the 1 nm grid the band 450..510 sums 61
                    // samples.
                    if (w >= bandMin[k] && w <= bandMax[k]) {
                        response[k][j] += relativeSpectralPower[j][i];
                    }
                }
                System.out.print(String.format(",%g", response[k][j]));
            }
            System.out.println();
        }
    }

    public void loadRelativeSpectralPower() {
        // maxWavelength - minWavelength + 1 = 601 entries, so both end points are on the grid.
        wavelength = new double[maxWavelength - minWavelength + 1];
        for (int i = 0; i < wavelength.length; i++) {
            wavelength[i] = minWavelength + i;
        }
        // This local path shadows the static field of the same name.
        String path = "U:\\Skyward\\LEDs\\";
        for (int i = 0; i < colour.length; i++) {
            // Each file must list exactly the grid wavelengths in order, or load ends the program.
            relativeSpectralPower[i] = load(path + fileName[i]);
        }
    }

    public double[] load(String fileName) {
        // Reads one "wavelength,value" line per grid point; any lines after the 601st are ignored.
        double[] result = new double[wavelength.length];
        try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
            for (int i = 0; i < result.length; i++) {
                String line = br.readLine();
                if (line == null) {
                    System.out.println("Unexpected end of file in: " + fileName);
                    System.exit(0);
                }
                String[] s = line.split(",");
                int w = Integer.parseInt(s[0]);
                // The integer read is compared with the grid value, so a file that starts
                // elsewhere or skips a step stops the program.
                if (w != wavelength[i]) {
                    System.out.println("bad wavelengthe in: " + fileName);
                    System.exit(0);
                }
                double v = Double.parseDouble(s[1]);
                // Negative readings are clamped to zero.
                result[i] = Math.max(0, v);
            }
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            System.exit(0);
        }
        return result;
    }

    public double[] loadPhotopic(double[] wavelength) {
        String inPhotopic = "U://Skyward//LEDs//Photopic2.csv";
        double[] photopic = load(inPhotopic, wavelength);
        // Dividing by the largest value makes the curve peak at 1.
        scale(photopic, 1 / max(photopic));
        return photopic;
    }

    public static double max(double[] values) {
        // An empty array, or one with no positive values, returns Double.MIN_VALUE, the smallest
        // positive double.
        double maxValue = Double.MIN_VALUE;
        for (int i = 0; i < values.length; ++i) {
            maxValue = Math.max(values[i], maxValue);
        }
        return maxValue;
    }

    public static void scale(double[] values, double scale) {
        for (int i = 0; i < values.length; ++i) {
            // Works in place, so the caller's array itself changes.
            values[i] *= scale;
        }
    }

    /**
     * Reads every "x,y" row into arrays and fits a spline through them, then samples it at each
     * requested wavelength. The first and last rows are taken as the limits of the valid range.
     */
    static double[] load(String fileName, double[] wavelength) {
        double[] csvWavelength = null;
        double[] csvValue = null;
        try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
            List<Double> xList = new ArrayList<>();
            List<Double> yList = new ArrayList<>();
            String line = null;
            int n = 0;
            while ((line = br.readLine()) != null) {
                String[] s = line.split(",");
                double x = Double.parseDouble(s[0]);
                double y = Double.parseDouble(s[1]);
                xList.add(x);
                yList.add(y);
                ++n;
            }
            csvWavelength = new double[n];
            csvValue = new double[n];
            for (int i = 0; i < n; ++i) {
                csvWavelength[i] = xList.get(i);
                csvValue[i] = yList.get(i);
            }
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            System.exit(0);
        }
        SplineInterpolation si = new SplineInterpolation(csvWavelength, csvValue);
        double minWaveLength = csvWavelength[0];
        double maxWaveLength = csvWavelength[csvWavelength.length - 1];
        double[] result = new double[wavelength.length];
        for (int i = 0; i < wavelength.length; i++) {
            double w = wavelength[i];
            // Outside the first..last x range the result is 0 instead of an extrapolation; inside
            // it, negative spline overshoot is clamped to 0.
            if (w >= minWaveLength && w <= maxWaveLength)
                result[i] = Math.max(0, si.interpolate(wavelength[i]));
            else
                result[i] = 0;
        }
        return result;
    }

    /**
     * The input is made of blocks: a header line starting with "LZ" names the LED, two calibration
     * lines follow, then "column,row" points. Each later header, or a line starting with "END",
     * writes out the block collected before it.
     */
    public static void createRelativeSpectralFiles() {

        String fileName = "U:\\Skyward\\LEDs\\LedEngin.txt";
        try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
            String name = null;
            double r0 = 0;
            double r1 = 0;
            double c0 = 0;
            double c1 = 0;
            double w0 = 0;
            double w1 = 0;
            double wScale = 1;
            double vScale = 1;
            List<Double> wList = null;
            List<Double> vList = null;
            String line;
            while ((line = br.readLine()) != null) {
                // Lines that are not headers and do not have exactly two fields are echoed and
                // skipped.
                if (!line.startsWith("LZ") && !line.startsWith("END")) {
                    String[] s = line.split(",");
                    if (s.length == 2) {
                        double c = Double.parseDouble(s[0]);
                        double r = Double.parseDouble(s[1]);

                        // value = (r - r1) * vScale and wavelength = (c - c0) * wScale + w0. The
                        // lists exist only after a header, so points must follow one.
                        vList.add((r - r1) * vScale);
                        wList.add((c - c0) * wScale + w0);
                    } else {
                        System.out.println(line);
                    }
                } else {
                    // name still holds the previous header, which names the file written below.
                    String lastName = name;
                    if (!line.startsWith("END")) {
                        name = line.trim();
                        // Two calibration lines: column/row coordinates mapped to wavelength and value
                        String[] s = br.readLine().split(",");
                        c0 = Double.parseDouble(s[0]);
                        r1 = Double.parseDouble(s[1]);
                        w0 = Double.parseDouble(s[2]);
                        s = br.readLine().split(",");
                        c1 = Double.parseDouble(s[0]);
                        r0 = Double.parseDouble(s[1]);
                        w1 = Double.parseDouble(s[2]);
                        // Example: c0=100 at w0=400 and c1=700 at w1=1000 give 1 nm per column.
                        // With r1=500 (value 0) and r0=100, vScale=-1/400, so row 100 maps to
                        // (100-500)*(-1/400)=1.
                        wScale = (w1 - w0) / (c1 - c0);
                        vScale = -1 / (r1 - r0);
                    }

                    // Skipped at the first header, when no block has been collected yet.
                    if (vList != null) {
                        List<Double> wExtended = new ArrayList<>();
                        List<Double> vExtended = new ArrayList<>();

                        // Pad with zeros in 25 nm steps out to the 400..1000 range
                        int wLow = ((int) Math.floor(wList.get(0)) - 24) / 25 * 25;
                        for (int i = 400; i <= wLow; i += 25) {
                            wExtended.add((double) i);
                            vExtended.add(0d);
                        }
                        for (int i = 0; i < wList.size(); i++) {
                            wExtended.add(wList.get(i));
                            vExtended.add(vList.get(i));
                        }
                        // Example: a last point at 947.6 gives ((948+24)/25+1)*25 = 975, so zeros
                        // are added at 975 and 1000.
                        int wHigh = (((int) Math.ceil(wList.get(wList.size() - 1)) + 24) / 25 + 1) * 25;
                        for (int i = wHigh; i <= 1000; i += 25) {
                            wExtended.add((double) i);
                            vExtended.add(0d);
                        }
                        double[] wa = new double[wExtended.size()];
                        double[] va = new double[vExtended.size()];
                        for (int i = 0; i < wa.length; i++) {
                            wa[i] = wExtended.get(i);
                            va[i] = vExtended.get(i);
                        }
                        SplineInterpolation si = new SplineInterpolation(wa, va);

                        String outName = "U:\\Skyward\\LEDs\\" + lastName + ".csv";
                        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outName))) {
                            // Writes 601 "wavelength,value" lines, the layout that load(String)
                            // reads; negatives are left here and clamped when loaded.
                            for (int i = 400; i <= 1000; i++) {
                                double wInterpolated = si.interpolate(i);
                                bw.write(String.format("%d,%g%n", i, wInterpolated));
                            }
                        } catch (IOException ex) {
                            System.out.println(ex.getMessage());
                            System.exit(0);
                        }
                    }
                    // Fresh lists start the next block; after END they stay empty.
                    wList = new ArrayList<>();
                    vList = new ArrayList<>();
                }
            }
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            System.exit(0);
        }
    }

}
