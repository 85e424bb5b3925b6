/*
 * Holds a greyscale or RGB image as integer sample grids and moves it to and from files through
 * ImageIO. Samples live in pixels[band][row][column], with one band for grey and three (red,
 * green, blue) for colour, and samplesPerPixel records which. read copies an ImageIO raster into
 * these grids, asBufferedImage builds an interleaved 8- or 16-bit raster from them, and write
 * encodes that raster as PNG. The caller's arrays are kept rather than copied, so later edits to
 * them, or to arrays returned by band, change the image.
 */
package jhg.tiff;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

public class IntImage
{
    private final int width;
    public final int width() { return width; }
    private final int height;
    public final int height() { return height; }
    private final int samplesPerPixel;
    public final int samplesPerPixel() { return samplesPerPixel; }
    private final int bitsPerSample;
    public final int bitsPerSample() { return bitsPerSample; }

    /**
     * Indexed [band][row][column]; the outer length equals samplesPerPixel.
     */
    private int[][][] pixels;

    /**
     * Demonstration that loads a PNG, prints its size and writes it back out under another name.
     */
    public static void main(String[] args)
    {
        IntImage image = read("HalfMetre.png");
        System.out.println(image.width());
        System.out.println(image.height());
        image.write("junk2.png");
    }

    public IntImage(int[][] pixels, int bitsPerSample)
    {
        if (pixels == null) { throw new IllegalArgumentException("IntImage: Pixel data must not be null"); }
        // bitsPerSample only decides whether asBufferedImage uses 8- or 16-bit storage; sample
        // values are not checked against it.
        if ((bitsPerSample < 1) || (bitsPerSample > 16)) { throw new IllegalArgumentException("IntImage: Bits per sample must be between 1 and 16"); }
        // Height and width come from the array shape, with row 0 setting the width every other row
        // must match; an empty outer array throws ArrayIndexOutOfBoundsException at pixels[0].
        this.height = pixels.length;
        if (pixels[0] == null) { throw new IllegalArgumentException("IntImage: Rows must not be null"); }
        this.width = pixels[0].length;
        for (int i=1; i<height; ++i)
        {
            if ((pixels[i] == null) || (pixels[i].length != width)) { throw new IllegalArgumentException("IntImage: All rows must have the same length"); }
        }
        this.pixels = new int[1][][];
        this.pixels[0] = pixels;
        this.bitsPerSample = bitsPerSample;
        this.samplesPerPixel = 1;
    }

    public IntImage(int[][] red, int[][] green, int[][] blue, int bitsPerSample)
    {
        if ((red == null) || (green == null) || (blue == null)) { throw new IllegalArgumentException("IntImage: Pixel data must not be null"); }
        if ((bitsPerSample < 1) || (bitsPerSample > 16)) { throw new IllegalArgumentException("IntImage: Bits per sample must be between 1 and 16"); }
        // Red fixes the shape. Green and blue need at least as many rows, or the check loop throws
        // ArrayIndexOutOfBoundsException, and any extra rows they have are ignored.
        this.height = red.length;
        if (red[0] == null) { throw new IllegalArgumentException("IntImage: Rows must not be null"); }
        this.width = red[0].length;
        for (int i=0; i<height; ++i)
        {
            if ((red[i] == null) || (red[i].length != width) ||
                (green[i] == null) || (green[i].length != width) ||
                (blue[i] == null) || (blue[i].length != width)) { throw new IllegalArgumentException("IntImage: All rows must have the same length"); }
        }
        this.pixels = new int[3][][];
        this.pixels[0] = red;
        this.pixels[1] = green;
        this.pixels[2] = blue;
        this.bitsPerSample = bitsPerSample;
        this.samplesPerPixel = 3;
    }

    /**
     * componentIndex 0 is grey or red, 1 is green and 2 is blue; the live internal array is
     * returned.
     */
    public int[][] band(int componentIndex) { return pixels[componentIndex]; }

    public static IntImage read(String fileName)
    {
        BufferedImage image;
        int bitsPerSample;

        try
        {
            File file = new File(fileName);
            image = ImageIO.read(file);
            SampleModel sampleModel = image.getSampleModel();
            int dataType = sampleModel.getDataType();
            // Bit depth comes from the storage type alone: byte data reports 8 and unsigned-short
            // data reports 16, whatever depth the file declares.
            switch (dataType)
            {
                case DataBuffer.TYPE_BYTE:
                    bitsPerSample = 8;
                    break;
                case DataBuffer.TYPE_USHORT:
                    bitsPerSample = 16;
                    break;
                default:
                    System.out.println("Unknown data type: " + dataType);
                    return null;
            }
            int width;
            int height;
            int samplesPerPixel;
            // A BufferedImage has a single tile, so tile (0,0) is its whole raster.
            WritableRaster wr = image.getWritableTile(0,0);
            width = wr.getWidth();
            height = wr.getHeight();
            samplesPerPixel = wr.getNumBands();
            switch (samplesPerPixel)
            {
                case 1:
                    int[][] grey = new int[height][width];
                    int[] pg = new int[1];
                    for (int y=0; y<height; ++y)
                    {
                        for (int x=0; x<width; ++x)
                        {
                            wr.getPixel(x,y,pg);
                            grey[y][x] = pg[0];
                        }
                    }
                    return new IntImage(grey,bitsPerSample);
                case 3:
                    int[][] red = new int[height][width];
                    int[][] green = new int[height][width];
                    int[][] blue = new int[height][width];
                    int[] pc = new int[3];
                    for (int y=0; y<height; ++y)
                    {
                        for (int x=0; x<width; ++x)
                        {
                            wr.getPixel(x,y,pc);
                            red[y][x] = pc[0];
                            green[y][x] = pc[1];
                            blue[y][x] = pc[2];
                        }
                    }
                    return new IntImage(red,green,blue,bitsPerSample);
                // Other band counts, such as grey with alpha (2) or RGBA (4), are reported on the
                // console and yield null.
                default:
                    System.out.println("Bad samplesPerPixel: " + samplesPerPixel);
                    break;
            }
        }
        catch (IOException e)
        {
            // unreadable file: report failure by returning null
        }
        return null;
    }

    public BufferedImage asBufferedImage()
    {
        int[] greyOffsets = {0};
        int[] colourOffsets = {0,1,2};

        // Depths up to 8 use byte storage and anything above uses unsigned short; for example, 12
        // bits gives 16-bit samples.
        int sampleSize = (bitsPerSample <= 8) ? 8 : 16;
        int dataType = (sampleSize == 16) ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_BYTE;
        int[] bits;
        int[] bandOffsets;
        if (samplesPerPixel == 3)
        {
            bits = new int[] {sampleSize,sampleSize,sampleSize};
            bandOffsets = colourOffsets;
        }
        else
        {
            bits = new int[] {sampleSize};
            bandOffsets = greyOffsets;
        }
        ColorSpace cs = ColorSpace.getInstance((samplesPerPixel==3) ? ColorSpace.CS_sRGB : ColorSpace.CS_GRAY);
        ColorModel cm = new ComponentColorModel(cs,bits,false,false,Transparency.OPAQUE,dataType);
        // Samples are interleaved per pixel, so a row spans samplesPerPixel*width entries: a
        // 100-pixel RGB row uses 300, and the single-bank buffer holds stride*height entries.
        int stride = samplesPerPixel*width;
        SampleModel csm = new PixelInterleavedSampleModel(dataType,width,height,samplesPerPixel,stride,bandOffsets);
        int dataBufferSize = stride*height;
        DataBuffer db = (sampleSize == 16) ? new DataBufferUShort(dataBufferSize,1) : new DataBufferByte(dataBufferSize,1);
        Point location = new Point(0,0);
        WritableRaster raster = Raster.createWritableRaster(csm,db,location);
        // The colour model and the raster's sample model must agree on band count and data type,
        // which is why both are built from samplesPerPixel and dataType.
        BufferedImage image = new BufferedImage(cm,raster,true,null);
        WritableRaster wr = image.getWritableTile(0,0);
        if (samplesPerPixel==3)
        {
            int[] pixel = new int[3];
            for (int y=0; y<height; ++y)
            {
                for (int x=0; x<width; ++x)
                {
                    for (int i=0; i<3; ++i) { pixel[i] = pixels[i][y][x]; }
                    wr.setPixel(x,y,pixel);
                }
            }
            return image;
        }

        // Greyscale path, reached whenever samplesPerPixel is not 3.
        int[] pixel = new int[1];
        for (int y=0; y<height; ++y)
        {
            for (int x=0; x<width; ++x)
            {
                pixel[0] = pixels[0][y][x];
                wr.setPixel(x,y,pixel);
            }
        }
        return image;
    }

    /**
     * Always encodes PNG whatever extension the file name has, and returns false only when an
     * IOException is raised.
     */
    public boolean write(String fileName)
    {
        BufferedImage image = asBufferedImage();
        try
        {
            ImageOutputStream ios = new FileImageOutputStream(new File(fileName));
            ImageIO.write(image,"png",ios);
            ios.close();
        }
        catch (IOException e)
        {
            System.out.println("Failed to create " + fileName);
            return false;
        }
        return true;
    }
}
