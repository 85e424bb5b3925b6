/*
 * Splits TIFF images whose pixels form a 2x2 mosaic into four half-resolution images, one per
 * mosaic position, and writes each one as its own TIFF. main calls extract, which walks the files
 * matching *.tif in one folder and passes each name to process. process de-interleaves the whole
 * frame into the Extract subfolder. main1 is a second entry point: loadRoi reads rectangles from a
 * CSV file, and splitChannels de-interleaves only those regions of one image, naming its outputs
 * by rectangle index. TiffReader and TiffWriter do all file I/O, and no state is kept between
 * calls.
 */
package jhg.mtf;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jhg.tiff.TiffReader;
import jhg.tiff.TiffWriter;

public class VideoMtfTest1 {
    public static void main(String[] args) {
        String baseFolder = "P:\\Northwind\\Technical\\Design\\VideoMTFMeasurement";

        Path basePath = FileSystems.getDefault().getPath(baseFolder).toAbsolutePath();
        Path imageFolder = basePath.resolve("K1615010129_Single_02");
        Path extractFolder = imageFolder.resolve("Extract");

        VideoMtfTest1 vmt = new VideoMtfTest1();
        vmt.extract(imageFolder, extractFolder);
    }

    public void extract(Path imageFolder, Path extractFolder) {
        // The try-with-resources closes the directory stream. An IOException during the walk is
        // printed and ends the loop, and "Done" is still printed afterwards.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(imageFolder, "*.tif")) {
            for (Path file : stream) {
                String fileName = file.getFileName().toString();
                process(imageFolder, extractFolder, fileName);
            }
        } catch (IOException x) {
            System.out.println(x);
        }

        System.out.println("Done");
    }

    private void process(Path imageFolder, Path extractFolder, String fileName) {
        TiffReader tr = TiffReader.open(imageFolder.resolve(fileName).toString());
        int w = tr.Width();
        int h = tr.Height();
        int[][] image = tr.getIntImage();
        // Integer division drops an odd last row or column, because rows 2r and 2r+1 must both
        // exist; e.g. a 1025x769 frame gives 512x384 sub-images.
        int w2 = w / 2;
        int h2 = h / 2;
        // Split the 2x2 pixel mosaic into four sub-images
        int[][] image00 = new int[h2][w2];
        int[][] image01 = new int[h2][w2];
        int[][] image10 = new int[h2][w2];
        int[][] image11 = new int[h2][w2];
        // In each suffix the first digit is the row parity and the second the column parity, so
        // image01[r][c] is the source pixel at row 2r, column 2c+1.
        for (int r = 0; r < h2; r++) {
            int rr = 2 * r;
            for (int c = 0; c < w2; c++) {
                int cc = 2 * c;
                image00[r][c] = image[rr][cc];
                image01[r][c] = image[rr][cc + 1];
                image10[r][c] = image[rr + 1][cc];
                image11[r][c] = image[rr + 1][cc + 1];
            }
        }
        // Drops the last four characters, the ".tif" matched by the glob, so "a.tif" yields
        // "a_E00.tif" through "a_E11.tif".
        String s = fileName.substring(0, fileName.length() - 4);
        TiffWriter.write(image00, extractFolder.resolve(s + "_E00.tif").toString());
        TiffWriter.write(image01, extractFolder.resolve(s + "_E01.tif").toString());
        TiffWriter.write(image10, extractFolder.resolve(s + "_E10.tif").toString());
        TiffWriter.write(image11, extractFolder.resolve(s + "_E11.tif").toString());
    }

    public static void main1(String[] args) {
        String basePath = "P:\\Northwind\\Technical\\Design\\VideoMTFMeasurement";
        String folder = "K1615010127_HDR";
        String fileName = "K1615010127_HDR_659_0.tif";
        String csvName = "ROI K1615010127.csv";

        Path base = FileSystems.getDefault().getPath(basePath).toAbsolutePath();
        String imageName = base.resolve(folder).resolve(fileName).toString();
        String roiName = base.resolve(csvName).toString();

        System.out.println(imageName);

        VideoMtfTest1 vmt = new VideoMtfTest1();
        List<Rectangle> rectangles = vmt.loadRoi(roiName);
        vmt.splitChannels(imageName, rectangles);

        System.out.println("Done");
    }

    /**
     * The first line is read as a header and its fields are not used. Each later line must hold
     * four comma-separated integers x0,y0,x1,y1, which become a Rectangle of width x1-x0 and
     * height y1-y0; e.g. "10, 20, 50, 60" gives x=10, y=20 and a 40x40 size. A line with another
     * field count, a read error or a non-integer field prints a message and ends the JVM with
     * status 0.
     */
    private List<Rectangle> loadRoi(String fileName) {
        List<Rectangle> rectangles = new ArrayList<>(20);

        try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
            String line = br.readLine();
            String[] s = line.split(",");
            while ((line = br.readLine()) != null) {
                s = line.split(",");
                if (s.length != 4) {
                    System.out.println("Bad ROI file");
                    System.exit(0);
                }
                int x0 = Integer.parseInt(s[0].trim());
                int y0 = Integer.parseInt(s[1].trim());
                int x1 = Integer.parseInt(s[2].trim());
                int y1 = Integer.parseInt(s[3].trim());
                rectangles.add(new Rectangle(x0, y0, x1 - x0, y1 - y0));
            }
        } catch (IOException e) {
            System.out.println(e);
            System.exit(0);
        } catch (NumberFormatException e) {
            System.out.println(e);
            System.exit(0);
        }

        return rectangles;
    }

    /**
     * Returns false without reading when the path does not end in ".tif", ignoring case. Otherwise
     * it returns true after writing four TIFFs per rectangle next to the input file. Rectangles
     * are given in pixel coordinates of the full mosaic image.
     */
    public boolean splitChannels(String inPath, List<Rectangle> roi) {
        if (!inPath.toLowerCase().endsWith(".tif")) {
            System.out.println("File extension must be \".tif\"");
            return false;
        }

        TiffReader tr = TiffReader.open(inPath);
        int w = tr.Width();
        int h = tr.Height();
        int[][] image = tr.getIntImage();

        System.out.println(w + " x " + h);

        String s = inPath.substring(0, inPath.length() - 4);
        System.out.println(s);

        int roiIndex = 0;
        for (Rectangle rect : roi) {
            int x0 = rect.x;
            int x1 = x0 + rect.width;
            int y0 = rect.y;
            int y1 = y0 + rect.height;
            // Widens each bound outward to an even value so every 2x2 cell starts on mosaic
            // position 00, which keeps the same parity meaning as in process. For example, x from
            // 3 to 8 becomes 2 to 8, so iw is 3, while x from 3 to 9 becomes 2 to 10, so iw is 4.
            if (x0 % 2 != 0) {
                --x0;
            }
            if (x1 % 2 != 0) {
                ++x1;
            }
            if (y0 % 2 != 0) {
                --y0;
            }
            if (y1 % 2 != 0) {
                ++y1;
            }

            int iw = (x1 - x0) / 2;
            int ih = (y1 - y0) / 2;
            int[][] image00 = new int[ih][iw];
            int[][] image01 = new int[ih][iw];
            int[][] image10 = new int[ih][iw];
            int[][] image11 = new int[ih][iw];
            for (int r = 0; r < ih; r++) {
                int rr = y0 + 2 * r;
                for (int c = 0; c < iw; c++) {
                    int cc = x0 + 2 * c;
                    image00[r][c] = image[rr][cc];
                    image01[r][c] = image[rr][cc + 1];
                    image10[r][c] = image[rr + 1][cc];
                    image11[r][c] = image[rr + 1][cc + 1];
                }
            }

            // roiIndex numbers the outputs in list order; e.g. for ".../img.tif" the second
            // rectangle's position-00 channel goes to ".../img_ROI1_00.tif".
            TiffWriter.write(image00, s + "_ROI" + roiIndex + "_00.tif");
            TiffWriter.write(image01, s + "_ROI" + roiIndex + "_01.tif");
            TiffWriter.write(image10, s + "_ROI" + roiIndex + "_10.tif");
            TiffWriter.write(image11, s + "_ROI" + roiIndex + "_11.tif");

            ++roiIndex;
        }

        return true;
    }
}
