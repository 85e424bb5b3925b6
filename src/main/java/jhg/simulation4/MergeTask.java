/*
 * For each configured merge, loads three greyscale PNGs as red, green and blue planes, optionally
 * multiplies every value by a scale factor, optionally demosaics them, and writes one RGB PNG at
 * 16 bits when bits() is 16 or 8 bits for any other value, then prints the saved file name.
 */
package jhg.simulation4;

import java.nio.file.FileSystems;
import java.nio.file.Path;

import jhg.png.PngImage;

/**
 * 
 * MergeTask runs a merge task.
 * 
 */
public class MergeTask
	{
	private MergeTaskParameters mergeTaskParameters;

	public MergeTask(MergeTaskParameters mergeTaskParameters)
		{
		this.mergeTaskParameters = mergeTaskParameters;
		}
	
	public void run()
		{
		System.out.println("------------ Merge: " + mergeTaskParameters.name() + " ------------");
		
		for (RgbMerge merge : mergeTaskParameters.merges())
			{
			double[][] red = PngImage.loadGrey(merge.redFileName());
			double[][] green = PngImage.loadGrey(merge.greenFileName());
			double[][] blue = PngImage.loadGrey(merge.blueFileName());
			
			if ((red == null) || (green == null) || (blue == null))
				{
				System.out.println("Merge failed");
				// break ends the whole run, so later merges are skipped too.
				break;
				}
			
			// scale the values if required
			
			double scale = merge.scale();
			if (scale != 1.0)
				{
				int rows = red.length;
				// Size is taken from red; green and blue must be at least as large.
				int columns = red[0].length;
				
				for (int r = 0; r < rows; r++)
					{
					for (int c = 0; c < columns; c++)
						{
						red[r][c] = red[r][c] * scale;
						green[r][c] = green[r][c] * scale;
						blue[r][c] = blue[r][c] * scale;
						}
					}
				}
			
			// interpolate if required

			if (merge.demosaic())
				{
				// Demosaic output is two pixels smaller on each side, so the saved image is 4
				// pixels narrower and shorter than the inputs.
				Demosaic demosaic = new Demosaic(red, green, blue);
				
				red = demosaic.red();
				green = demosaic.green();
				blue = demosaic.blue();
				}
			
			// output

			if (merge.bits() == 16)
				{
				PngImage.saveRgb16(red, green, blue, merge.outputFileName());
				}
			else
				{
				PngImage.saveRgb8(red, green, blue, merge.outputFileName());
				}
			
			Path p = FileSystems.getDefault().getPath(merge.outputFileName());
			System.out.println("File saved: " + p.getFileName());
			}
		}
	}
