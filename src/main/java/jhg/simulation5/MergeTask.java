/*
 * For each merge in the parameters, loads three grey PNG files as red, green and blue planes,
 * optionally multiplies every sample by a scale factor, optionally demosaics them, and saves one
 * RGB PNG of 16 or 8 bits. A plane that fails to load stops the whole task, not just that merge.
 */
package jhg.simulation5;

import java.nio.file.FileSystems;
import java.nio.file.Path;

import jhg.png.PngImage;

//*****************************************************************************
//**
//**   MergeTask
//**
//*****************************************************************************

public class MergeTask {
	
	private MergeTaskParameters mergeTaskParameters;
	
	public MergeTask(MergeTaskParameters mergeTaskParameters) { this.mergeTaskParameters = mergeTaskParameters; }
	
	public void run() {
		
		System.out.println("------------ Merge: " + mergeTaskParameters.name() + " ------------");

		for (RgbMerge merge : mergeTaskParameters.merges()) {

			// load input files into red, green and blue arrays
			
			double[][] red = PngImage.loadGrey(merge.redFileName());
			double[][] green = PngImage.loadGrey(merge.greenFileName());
			double[][] blue = PngImage.loadGrey(merge.blueFileName());
			
			// terminate task if anything failed
			
			if (red== null || green == null || blue == null) {
				System.out.println("Merge failed");
				break;
			}
			
			// scale if required
			
			double scale = merge.scale();
			// Scaling runs before demosaicing and walks the red plane's size, so green and blue
			// must be at least as large.
			if (scale != 1.0) {
				int rows = red.length;
				int columns = red[0].length;
				for (int r = 0; r < rows; r++) {
					for (int c = 0; c < columns; c++) {
						red[r][c] *= scale;
						green[r][c] *= scale;
						blue[r][c] *= scale;
					}
				}
			}
					
			// demosaic if required
			
			if (merge.demosaic()) {
				// Demosaic output planes are 4 smaller in each dimension, so the saved image loses
				// 2 pixels on every side.
				Demosaic demosaic = new Demosaic(red, green, blue);
				red = demosaic.red();
				green = demosaic.green();
				blue = demosaic.blue();
			}
			
			// save the output
			
			if (merge.bits() == 16) PngImage.saveRgb16(red, green, blue, merge.outputFileName());
			else PngImage.saveRgb8(red, green, blue, merge.outputFileName());			
			Path p = FileSystems.getDefault().getPath(merge.outputFileName());
			System.out.println("File saved: " + p.getFileName());

		}
	}

}
