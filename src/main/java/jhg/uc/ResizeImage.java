/*
 * Builds an enlarged view of a complex image file and a comparison canvas. resize2 reads the
 * image, pastes its greyscale form on a 1080-by-1920 canvas, transforms it forward, pads it to
 * eight times its size, transforms back, and writes the result as TIFF. Two 500-pixel crops from
 * fixed positions of the enlarged image go under the original on the canvas and into their own PNG
 * files beside the input.
 */
package jhg.uc;

import jhg.tiff.TiffWriter;

public class ResizeImage
{
  public static void main(String[] args)
  {
    resize2("C:\\Users\\analyst\\Documents\\Data\\Test12\\6075_1395_G_500_200_0_gsn.tif");
    resize2("C:\\Users\\analyst\\Documents\\Data\\Test12\\extended.tif");
  }
  public static void resize2(String fileName)
  {
    // The name must contain a dot; with none, lastIndexOf gives -1 and substring throws.
    int i = fileName.lastIndexOf('.');
    String baseName = fileName.substring(0,i);

    ComplexImage inputImage = ComplexImage.read(fileName);
    GreyScaleImage canvas = new GreyScaleImage(1080,1920);
    canvas.paste(28,28,GreyScaleImage.of(inputImage));
    ComplexImage rescaledImage = inputImage.fourierTransform(true).pad(8*inputImage.size()).fourierTransform(false);
    // Pixel values are written over the range 0 to the enlarged image's own maximum.
    TiffWriter.write(rescaledImage,0,rescaledImage.max(),baseName+"_X4.tif");
    GreyScaleImage image = GreyScaleImage.of(rescaledImage);
    GreyScaleImage edge = image.extract(7584,4180+4,500);
    GreyScaleImage plane = image.extract(5352,3220+4,500);
    // The second crop starts at 552 = 28 + 500 + 24, so the two crops sit side by side with a
    // 24-pixel gap.
    canvas.paste(28,1076,plane);
    canvas.paste(552,1076,edge);
    plane.writeToFile(baseName+"_X4_plane.png");
    edge.writeToFile(baseName+"_X4_edge.png");
    canvas.writeToFile(baseName+"_canvas.png");
  }
  /**
   * Runs the same pipeline as resize2 but crops from slightly different fixed positions.
   */
  public static void resize(String fileName)
  {
    int i = fileName.lastIndexOf('.');
    String baseName = fileName.substring(0,i);

    ComplexImage inputImage = ComplexImage.read(fileName);
    GreyScaleImage canvas = new GreyScaleImage(1080,1920);
    canvas.paste(28,28,GreyScaleImage.of(inputImage));
    ComplexImage rescaledImage = inputImage.fourierTransform(true).pad(8*inputImage.size()).fourierTransform(false);
    TiffWriter.write(rescaledImage,0,rescaledImage.max(),baseName+"_X4.tif");
    GreyScaleImage image = GreyScaleImage.of(rescaledImage);
    GreyScaleImage edge = image.extract(7488,4184,500);
    GreyScaleImage plane = image.extract(5256,3224,500);
    canvas.paste(28,1076,plane);
    canvas.paste(552,1076,edge);
    plane.writeToFile(baseName+"_X4_plane.png");
    edge.writeToFile(baseName+"_X4_edge.png");
    canvas.writeToFile(baseName+"_canvas.png");
  }
}
