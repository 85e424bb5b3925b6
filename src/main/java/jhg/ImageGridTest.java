/*
 * Builds 23 small test PNGs, each showing its own index as five grey squares, one per bit. It then
 * combines that file set with ImageGrid and writes the result to out.png. main runs generation
 * before combining because the combine step reads the files just written.
 */
package jhg;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import jhg.alignment.camera.CameraImage;
import jhg.alignment.task.IndexedFileSet;
import jhg.alignment.task.rla.ImageGrid;
import lombok.SneakyThrows;

public class ImageGridTest
{
    public static void main(String[] args)
    {
        generateImages();

        combineImages();
    }

    @SneakyThrows
    public static void generateImages()
    {
        // The file set ties the folder, the "B" prefix and the png extension together, and name(i)
        // gives the path for index i.
        IndexedFileSet ifs = new IndexedFileSet("./testdata/focus", "B", "png");

        // Indices 0 to 22 fit in five bits, so b0 to b4 cover every index.
        for (int i = 0; i < 23; i++)
        {
            // A set bit gives its square a brighter level and a clear bit gives 128. For i=5
            // (binary 00101), b0=170 and b2=210, and the rest are 128.
            int b0 = (((i >> 0) & 1) == 1) ? 170 : 128;
            int b1 = (((i >> 1) & 1) == 1) ? 190 : 128;
            int b2 = (((i >> 2) & 1) == 1) ? 210 : 128;
            int b3 = (((i >> 3) & 1) == 1) ? 230 : 128;
            int b4 = (((i >> 4) & 1) == 1) ? 250 : 128;

            // Create 6*20 by 100 image
            CameraImage ci = new CameraImage(6*20, 100, 0);

            // Write grayscale squares encoding the bits of the image index
            for (int y = 0; y < 20; y++)
            {
                for (int x = 0; x < 20; x++)
                {
                    // Each bit gets a 20x20 square in rows 40 to 59, at x offsets 10, 30, 50, 70
                    // and 90. The most significant bit, b4, is leftmost.
                    ci.setValue(x+ 10, y + 40, b4);
                    ci.setValue(x+ 30, y + 40, b3);
                    ci.setValue(x+ 50, y + 40, b2);
                    ci.setValue(x+ 70, y + 40, b1);
                    ci.setValue(x+ 90, y + 40, b0);
                }
            }

            BufferedImage image = ci.image();

            try
            {
                // The stream closes after each write. Errors are printed, and the loop goes on to
                // the next index.
                try (FileOutputStream fos = new FileOutputStream(ifs.name(i)))
                {
                    ImageIO.write(image, "png", fos);
                }
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();                
            }
        }
    }

    @SneakyThrows
    public static void combineImages()
    {

        System.out.println("ImageGrid");

        // Reads back the same folder, prefix and extension that generateImages wrote.
        BufferedImage bi = ImageGrid.from("./testdata/focus","B", "png");
        try
        {
            try(FileOutputStream fos = new FileOutputStream("out.png"))
            {
                ImageIO.write(bi, "png", fos);
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
