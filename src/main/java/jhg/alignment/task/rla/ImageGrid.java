/*
 * Assembles a set of indexed image files into one mosaic. The i-th file is placed on a square
 * spiral of tiles running outward from the centre tile, and unfilled areas are left at 128.
 * Returns null when no files are found.
 */
package jhg.alignment.task.rla;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import jhg.alignment.camera.CameraImage;
import jhg.alignment.task.IndexedFileSet;

public class ImageGrid
{
	public static BufferedImage from(String directory,String nameBase,String extension)
	{
		IndexedFileSet ifs = new IndexedFileSet(directory,nameBase,extension);
		
		List<String> names = ifs.names();
		int count = names.size();
		if (count <= 0)
			return null;
		
		int[] imageIndex = new int[count];
		
		for (int i=0; i<count; i++)
			imageIndex[i] = ifs.index(names.get(i));
		
		int lastIndex = imageIndex[count-1];
		// Odd grid side n, large enough for the spiral: lastIndex 8 gives floor sqrt 2 and n 3,
		// while lastIndex 24 gives floor sqrt 4 and n 5.
		int n = 2*(((int)Math.sqrt(lastIndex)-1)/2)+3;
		CameraImage output = null;
		int h = 0;
		int w =0;
		
		try
		{
			for (int i=0; i<names.size(); i++)
			{
				BufferedImage bi = ImageIO.read(new FileInputStream(names.get(i)));
				CameraImage ci = new CameraImage(bi);
				
				if (output == null)
				{
					w = ci.width();
					h = ci.height();
					// Tile width and height come from the first image and are used for every later
					// tile.
					output = new CameraImage(n*w,n*h,128);
				}
				
				// Spiral offsets are in tile units from centre tile n/2; an UP step increases the
				// row, which places the tile lower in the mosaic.
				int fx = w*(n/2+SearchStep.x(i));
				int fy = h*(n/2+SearchStep.y(i));
				
				for (int y=0; y<h; y++)
				{
					for (int x=0; x<w; x++)
					{
						try
						{
							output.setValue(fx+x,fy+y,ci.value(x,y));
						}
						catch (Exception e)
						{
							System.out.println("Ouch!");
						}
					}
				}
			}
		}
		catch (IOException e)
		{
			System.out.println(e.getMessage());
		}
		
		return output == null ? null : output.image();
	}
}
