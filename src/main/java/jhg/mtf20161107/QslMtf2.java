/*
 * Builds MTF comparison tables from two Zemax diffraction MTF exports and a set of CSV curves. run
 * loads every curve first, then calls generatePlot once for each of four alignment and channel
 * pairings. Each call writes one CSV file with diffraction, optical, optical times detector, and
 * system (contract) columns, all sampled on one frequency grid.
 */
package jhg.mtf20161107;

// QSL MTF comparison
//
// Zemax diffraction MTF for Activ and Alt Alignment
// Contract version
//
public class QslMtf2 {
    public static void main(String[] args) {
        QslMtf2 program = new QslMtf2();
        program.run();
    }

    /**
     * Every input and output path is made by appending to this string, so it must keep its
     * trailing backslash separator.
     */
    private String folder = "P:\\Acme\\Technical\\Design\\Jane Doe\\SystemMTF_20161114\\";

    private void run() {
        // Zemax MTF files
        ZemaxMtf zmPan = ZemaxMtf.load(folder + "inputData\\10.4.3 pan.TXT");
        ZemaxMtf zmVideo = ZemaxMtf.load(folder + "inputData\\10.4.3 video.TXT");

        // Curves and basic data
        Mtf panDifAlt = zmPan.mtf(0).tangential(); // Diffraction Alt
        // Only field index 0 of each Zemax file is used: its tangential curve is taken as Alt and
        // its sagittal curve as Act.
        Mtf panDifAct = zmPan.mtf(0).sagittal(); // Diffraction Act
        Mtf panOptAlt = new Mtf(folder + "inputData\\panOptAlt.csv", false); // Optical Alt
        Mtf panOptAct = new Mtf(folder + "inputData\\panOptAct.csv", false); // Optical Act
        Mtf panDetAlt = new Mtf(folder + "inputData\\ALTdetPAN.csv", false); // Detector Alt
        Mtf panDetAct = new Mtf(folder + "inputData\\ACTdetPAN.csv", false); // Detector Act
        Mtf panSystemAlt = new Mtf(folder + "inputData\\ALTsystemPAN.csv", false); // System Alt
        Mtf panSystemAct = new Mtf(folder + "inputData\\ACTsystemPAN.csv", false); // System Act

        Mtf videoDifAlt = zmVideo.mtf(0).tangential(); // Diffraction Alt
        Mtf videoDifAct = zmVideo.mtf(0).sagittal(); // Diffraction Act
        Mtf videoOpt = new Mtf(folder + "inputData\\videoOpt.csv", false); // Optical

        Mtf videoDet = new Mtf(folder + "inputData\\detVideo.csv", true); // Detector

        Mtf videoSystemAlt = new Mtf(folder + "inputData\\ALTsystemVideo.csv", false); // System Alt
        Mtf videoSystemAct = new Mtf(folder + "inputData\\ACTsystemVideo.csv", false); // System Act

        generatePlot(panDifAlt, panOptAlt, panDetAlt, panSystemAlt, folder + "panAlt.csv");
        generatePlot(panDifAct, panOptAct, panDetAct, panSystemAct, folder + "panAct.csv");
        // Both video tables share videoOpt and videoDet, so only their diffraction and system
        // columns differ.
        generatePlot(videoDifAlt, videoOpt, videoDet, videoSystemAlt, folder + "videoAlt.csv");
        generatePlot(videoDifAct, videoOpt, videoDet, videoSystemAct, folder + "videoAct.csv");

        System.out.println("Done");
    }

    private void generatePlot(Mtf mtfDif, Mtf mtfOpt, Mtf mtfDet, Mtf mtfSys, String name) {
        // The grid stops at the smallest maxFrequency of the four curves, so no curve is sampled
        // past its own range; for example, limits of 500, 300, 111 and 200 give a grid that ends
        // at 111.
        double maxFrequency = Math.min(mtfDif.maxFrequency(), mtfDet.maxFrequency());
        maxFrequency = Math.min(maxFrequency, mtfSys.maxFrequency());
        maxFrequency = Math.min(maxFrequency, mtfOpt.maxFrequency());

        String[] headers = {"Frequency", "Diffraction", "Optical", "Optical+Detector", "Spacecraft (Contract)"};
        CsvFile csvVideo = new CsvFile(headers);
        // Gives 101 rows, since i runs from 0 to 100 inclusive: the first row is at f = 0 and the
        // last is exactly at maxFrequency, and a maximum of 111 gives a step of 1.11.
        for (int i=0; i<=100; i++) {
            double f = i * maxFrequency / 100.0;
            double diff = mtfDif.mtf(f);
            double opt = mtfOpt.mtf(f);
            // The Optical+Detector column is the product of the two curves at the same frequency.
            double optDet = opt * mtfDet.mtf(f);
            double sys = mtfSys.mtf(f);
            double[] record = {f, diff, opt, optDet, sys};
            csvVideo.add(record);
        }
        csvVideo.save(name);
    }
}
