/*
 * Builds composite MTF tables for two instruments, labelled Pan and Video, each in an Act and an
 * Alt direction. run loads each component curve through loadCsv, which resamples it with a spline
 * at multiples of frequencyStep from zero. Array index i therefore means frequency i*frequencyStep
 * in every curve, and the arrays can be multiplied element by element. generatePan and
 * generateVideo combine the optical and detector curves and write one five-column CSV per
 * direction into folder. Every path is built by appending a file name to folder, which ends in a
 * separator.
 */
package jhg.mtf20161107;

import jhg.math.SplineInterpolation;

public class QslMtf {
    public static void main(String[] args) {
        QslMtf program = new QslMtf();
        program.run();
    }

    /**
     * Spacing of the resampled grid; index i means frequency i*frequencyStep in every array and
     * output row.
     */
    private double frequencyStep = 1.0;
    private String folder = "P:\\Northwind\\Technical\\Design\\Alex Sample\\SystemMTF_20161107\\";

    private void run() {
        // The second argument selects the value column and the third says whether the first line
        // is a header. The diffraction files hold both directions, with Alt in column 1 and Act in
        // column 2.
        double[] videoDetectorAct = loadCsv("ACTdetVideo.csv", 1, true);
        double[] videoDetectorAlt = loadCsv("ALTdetVideo.csv", 1, true);
        double[] panDetectorAct = loadCsv("ACTdetPAN.csv", 1, false);
        double[] panDetectorAlt = loadCsv("ALTdetPAN.csv", 1, false);

        double[] videoOpticalDiffractionAct = loadCsv("VideooptDiff.csv", 2, true);
        double[] videoOpticalDiffractionAlt = loadCsv("VideooptDiff.csv", 1, true);
        double[] videoOpticalAct = loadCsv("VideooptRed.csv", 2, true);
        double[] videoOpticalAlt = loadCsv("Videooptred.csv", 1, true);
        double[] panOpticalDiffractionAct = loadCsv("PANoptDiff.csv", 2, true);
        double[] panOpticalDiffractionAlt = loadCsv("PANoptDiff.csv", 1, true);
        double[] panOpticalAct = loadCsv("PANoptACT.csv", 1, true);
        double[] panOpticalAlt = loadCsv("PANoptALT.csv", 1, true);

        double[] zeissLens = loadCsv("ZeissLens.csv", 1, false);

        double[] videoSystemAct = loadCsv("ACTsystemVideo.csv", 1, false);
        double[] videoSystemAlt = loadCsv("ALTsystemVideo.csv", 1, false);
        double[] panSystemAct = loadCsv("ACTsystemPAN.csv", 1, false);
        double[] panSystemAlt = loadCsv("ALTsystemPAN.csv", 1, false);

        // These common lengths are computed but not passed on. The generators size their output
        // to the shortest of their input arrays.
        int nVideoAct = Math.min(videoDetectorAct.length, zeissLens.length);
        nVideoAct = Math.min(nVideoAct, videoOpticalDiffractionAct.length);
        nVideoAct = Math.min(nVideoAct, videoOpticalAct.length);
        nVideoAct = Math.min(nVideoAct, videoSystemAct.length);

        int nVideoAlt = Math.min(videoDetectorAlt.length, zeissLens.length);
        nVideoAlt = Math.min(nVideoAlt, videoOpticalDiffractionAlt.length);
        nVideoAlt = Math.min(nVideoAlt, videoOpticalAlt.length);
        nVideoAlt = Math.min(nVideoAlt, videoSystemAlt.length);

        int nPanAct = Math.min(panDetectorAct.length, panOpticalDiffractionAct.length);
        nPanAct = Math.min(nPanAct, panOpticalAct.length);
        nPanAct = Math.min(nPanAct, panSystemAct.length);

        int nPanAlt = Math.min(panDetectorAlt.length, panOpticalDiffractionAlt.length);
        nPanAlt = Math.min(nPanAlt, panOpticalAlt.length);
        nPanAlt = Math.min(nPanAlt, panSystemAlt.length);

        generatePan(
                panOpticalDiffractionAlt, panOpticalAlt, panDetectorAlt, panSystemAlt,
                "PanAlt");
        generatePan(
                panOpticalDiffractionAct, panOpticalAct, panDetectorAct, panSystemAct,
                "PanAct");

        generateVideo(
                videoOpticalDiffractionAlt, videoOpticalAlt, videoDetectorAlt, videoSystemAlt, zeissLens,
                "VideoAlt");
        generateVideo(
                videoOpticalDiffractionAct, videoOpticalAct, videoDetectorAct, videoSystemAct, zeissLens,
                "VideoAct");

        System.out.println("Done");
    }

    /**
     * The detector curve is divided by the Zeiss lens curve and capped at 1.0, then multiplied by
     * the optical curve. The output covers the shortest of the input arrays.
     */
    private void generateVideo(double[] videoOpticalDiffraction, double[] videoOptical, double[] videoDetector, double[] videoSystem, double[] zeissLens, String name) {
        int n = Math.min(Math.min(videoOpticalDiffraction.length, videoOptical.length),
                Math.min(videoDetector.length, Math.min(videoSystem.length, zeissLens.length)));
        double[] det = new double[n];
        double[] optDet = new double[n];
        double[] optDetSys = new double[n];
        for (int i = 0; i < n; i++) {
            // Divides the lens curve out of the detector curve and caps the result at 1.0, e.g.
            // 0.45/0.5 stays 0.9 while 0.55/0.5 becomes 1.0. A zero lens value gives Infinity,
            // which the cap turns into 1.0. When both values are zero the result is NaN, which
            // Math.min passes through.
            det[i] = Math.min(1.0, videoDetector[i] / zeissLens[i]);
            optDet[i] = videoOptical[i] * det[i];
            optDetSys[i] = optDet[i] * videoSystem[i];
        }

        String[] headers = { "Frequency", "Diffraction", "Optical", "Optical+Detector", "Spacecraft (Contract)" };
        CsvFile csvVideo = new CsvFile(headers);
        for (int i = 0; i < n; i++) {
            // Rows are written with %g, so a frequency of 3*1.0 is saved as "3.00000".
            double [] record = new double[] { i * frequencyStep, videoOpticalDiffraction[i], videoOptical[i], optDet[i], videoSystem[i] };
            csvVideo.add(record);
        }
        csvVideo.save(folder + name + ".csv");
    }

    /**
     * Optical+Detector is the plain product of the optical and detector curves, e.g. 0.6 and 0.5
     * give 0.3. The system curve is written unchanged in the last column. n is the shortest input
     * length, so every index is in range.
     */
    private void generatePan(double[] panOpticalDiffraction, double[] panOptical, double[] panDetector, double[] panSystem, String name) {
        int n = Math.min(Math.min(panOpticalDiffraction.length, panOptical.length),
                Math.min(panDetector.length, panSystem.length));
        double[] optDet = new double[n];
        double[] optDetSys = new double[n];
        for (int i = 0; i < n; i++) {
            optDet[i] = panOptical[i] * panDetector[i];
            optDetSys[i] = optDet[i] * panSystem[i];
        }

        String[] headers = { "Frequency", "Diffraction", "Optical", "Optical+Detector", "Spacecraft (Contract)" };
        CsvFile csvPan = new CsvFile(headers);
        for (int i = 0; i < n; i++) {
            double[] record = new double[] { i * frequencyStep, panOpticalDiffraction[i], panOptical[i], optDet[i], panSystem[i] };
            csvPan.add(record);
        }
        csvPan.save(folder + name + ".csv");
    }

    /**
     * Column 0 is always the frequency, and f[n-1] is the highest frequency only if the file lists
     * frequencies in ascending order. The sample count m = ceil(fmax/step); e.g. fmax 250.5 gives
     * 251 samples at 0 to 250, while fmax exactly 250 gives 250 samples at 0 to 249. Frequency 0
     * is sampled even when the file starts above it, so that value depends on how
     * SplineInterpolation treats points outside its range.
     */
    private double[] loadCsv(String fileName, int columnIndex, boolean hasHeader) {
        CsvFile csv = CsvFile.load(folder + fileName, hasHeader);
        int n = csv.size();
        String[] fs = csv.column(0);
        String[] ds = csv.column(columnIndex);
        double[] f = new double[n];
        double[] d = new double[n];
        try {
            for (int i = 0; i < n; i++) {
                f[i] = Double.parseDouble(fs[i]);
                d[i] = Double.parseDouble(ds[i]);
            }
        } catch (NumberFormatException e) {
            System.out.println(e.getMessage());
            System.exit(0);
        }

        // Resample the curve at a uniform frequency step
        SplineInterpolation sp = new SplineInterpolation(f, d);
        int m = (int) Math.ceil(f[n - 1] / frequencyStep);
        double[] data = new double[m];
        for (int i = 0; i < m; i++) {
            data[i] = sp.interpolate(i * frequencyStep);
        }

        return data;
    }
}
