/*
 * Cuts a 512 by 512 window out of one TIFF image and saves it as a new TIFF with the same name in
 * a subfolder, printing the window's peak value. The reader is opened, read and closed before the
 * writer runs, and each failure prints a numbered message and exits with status 0.
 */
package jhg.uc;

import jhg.tiff.TiffReader;
import jhg.tiff.TiffWriter;

public class TrueColourPsfExtract {
    private static String basePath = "P:\\V3 TruColour\\Northwind\\Tolerance Analysis\\PSFs for MSC images\\";
    private static String folder = "Extract\\";
    public static void main(String[] args)
    {

        String intName = basePath + "s_oGreen1.tif";
        String outName = basePath + folder + "s_oGreen1.tif";
        double[][] centre = new double[512][512];
        double[][] image;
        // Starting at 0.0 means a window with no positive pixel reports, and is written with, a
        // max of 0.
        double max = 0.0;
        TiffReader tr = TiffReader.open(intName);
        if (tr == null)
        {
            System.out.println("Failure1");
            System.exit(0);
        }
        image = tr.getImage();
        if (image == null)
        {
            System.out.println("Failure2");
            System.exit(0);
        }
        for (int r = 0; r < 512; r++)
        {
            for (int c = 0; c < 512; c++)
            {
                double v;
                // The offset 2048 - 256 = 1792 covers rows and columns 1792 to 2303, so the window
                // is centred on pixel (2048, 2048) and the source must be at least 2304 pixels in
                // each direction.
                v = image[r + 2048 - 256][c + 2048 - 256];
                centre[r][c] = v;
                max = Math.max(max, v);
            }
        }
        System.out.println(max);
        tr.close();

        boolean r = TiffWriter.write(centre, 0.0, max, outName);
        if (!r)
        {
            System.out.println("Failure3");
            System.exit(0);
        }
        System.out.println("Success");
    }
}
