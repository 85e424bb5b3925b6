/*
 * Standalone program that reads a single-band TIFF row by row, prints its largest and then its
 * smallest pixel value, and writes a cumulative count table to histogram.txt. Counts are gathered
 * per pixel value, then the counts themselves are sorted, so the table is ordered by count rather
 * than by pixel value.
 */
package jhg.tiff;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

public class Histogram
{
    public static void main(String[] args)
    {
        String directory = "P:\\Example\\Technical\\Design\\Sample User\\SimulationData\\Test5\\";
        String base = "Test5_";
        String fileName = directory + base + "blr.tif";
        TiffReader tr = TiffReader.open(fileName);
        if (tr != null)
        {
            int w = tr.Width();
            int h = tr.Height();
            int[] pixels = new int[w];
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            // One slot per 16-bit value; a pixel outside 0..65535 throws
            // ArrayIndexOutOfBoundsException.
            int[] histogram = new int[65536];
            for (int r=0; r<h; ++r)
            {
                if (!tr.getRow(r,pixels))
                {
                    System.out.println("getRow failed");
                    // Stops at the first row that fails to read; rows read before it stay counted.
                    break;
                }
                for (int c=0; c<w; ++c)
                {
                    int v = pixels[c];
                    min = Math.min(min,v);
                    max = Math.max(max,v);
                    histogram[v]++;
                }
            }
            System.out.println(max);
            System.out.println(min);
            tr.close();
            // Sorting drops the link between each count and its pixel value. Line i then holds the
            // sum of the i+1 smallest counts, so the last line equals width times height when
            // every row was read.
            Arrays.sort(histogram);
            try (FileWriter fw = new FileWriter("histogram.txt"))
            {
                int sum = 0;
                for (int i=0; i<histogram.length; ++i)
                {
                    sum += histogram[i];
                    fw.write(String.format("%8d\t%8d%n",i,sum));
                }
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        System.out.println("Done");
    }
}
