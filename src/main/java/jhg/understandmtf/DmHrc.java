/*
 * Sums the log-magnitude spectra of a fixed list of PNG files: main loads a 4096-square window
 * from each, Fourier-transforms it and adds log10 of every coefficient magnitude into one
 * accumulator. It then locates and prints the largest and smallest sums, rescales the accumulator
 * by the maximum, writes it as a 16-bit PNG and prints the first column's upper half as text.
 */
package jhg.understandmtf;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import jhg.math.Complex;
import jhg.math.Fourier;
import jhg.png.PngImage;

public class DmHrc {
	
	/**
	 * Directory prepended to each file name by load.
	 */
	private static String folder = "P:\\USGS\\PNG\\WalnutCreek\\";

	public static void main(String[] args) {
		String[] png = new String[]{
			"WFHR.png", "WFIB.png", "WFIG.png", "WFIN.png",
			"WFIR.png", "WFJB.png", "WFJG.png", "WFJN.png",
			"WFJR.png", "WFKB.png", "WFKG.png", "WFKN.png",
			"WFKR.png", "WFLB.png", "WFLG.png", "WFLN.png",
			"WFLR.png", "WFMB.png", "WFMG.png", "WFMN.png",
			"WFMR.png", "WFNB.png", "WFNG.png", "WFNN.png",
			"WFNR.png", "WFOB.png", "WFOG.png", "WFON.png",
			"WFOR.png", "WFPB.png", "WFPG.png", "WFPN.png",
			"WFPR.png", "WFQB.png", "WFQG.png", "WFQN.png",
			"WFQR.png", "WFRB.png", "WFRG.png", "WFRN.png",
			"WFRR.png", "WFSB.png", "WFSG.png", "WFSN.png",
			"WFSR.png", "WFTB.png", "WFTG.png", "WFTN.png",			
			"WFTR.png", "WGAB.png", "WGAG.png", "WGAN.png",
			"WGAR.png", "WGBB.png", "WGBG.png", "WGBN.png",
			"WGBR.png", "WFEB.png", "WFEG.png", "WFEN.png",
			"WFER.png", "WFFB.png", "WFFG.png", "WFFN.png",
			"WFFR.png", "WFGB.png", "WFGG.png", "WFGN.png",
			"WFGR.png", "WGFN.png", "WGFR.png", "WGGB.png",
			"WGGG.png", "WGGN.png", "WGGR.png", "WGHB.png",
			"WGHG.png", "WGHN.png", "WGHR.png", "WGIB.png",
			"WGIG.png", "WGIN.png", "WGIR.png", "WGJB.png",
			"WGJG.png", "WGJN.png", "WGJR.png", "WGKB.png",
			"WGKG.png", "WGKN.png", "WGKR.png", "WGLB.png",
			"WGLG.png", "WGLN.png", "WGLR.png", "WGMB.png",
			"WGMG.png", "WGMN.png", "WGMR.png", "WGNB.png",
			"WGNG.png", "WGNN.png", "WGNR.png", "WGOB.png",
			"WGOG.png", "WGON.png", "WGOR.png", "WGPB.png",
			"WGPG.png", "WGPN.png", "WGPR.png", "WGQB.png",
			"WGQG.png", "WGQN.png", "WGQR.png", "WGRB.png",
			"WGRG.png", "WGRN.png", "WGRR.png", "WGSB.png",
			"WGSG.png", "WGSN.png", "WGSR.png", "WGTB.png",
			"WGTG.png", "WGTN.png", "WGTR.png", "WGCB.png",
			"WGCG.png", "WGCN.png", "WGCR.png", "WGDB.png",
			"WGDG.png", "WGDN.png", "WGDR.png", "WGEB.png",
			"WGEG.png", "WGEN.png", "WGER.png", "WGFB.png",
			"WGFG.png", "WHHG.png", "WHHN.png", "WHHR.png",
			"WHIB.png", "WHIG.png", "WHIN.png", "WHIR.png",
			"WHJB.png", "WHJG.png", "WHJN.png", "WHJR.png",
			"WHKB.png", "WHKG.png", "WHKN.png", "WHKR.png",
			"WHLB.png", "WHLG.png", "WHLN.png", "WHLR.png",
			"WHMB.png", "WHMG.png", "WHMN.png", "WHMR.png",
			"WHNB.png", "WHNG.png", "WHNN.png", "WHNR.png",
			"WHOB.png", "WHOG.png", "WHON.png", "WHOR.png",
			"WHPB.png", "WHPG.png", "WHPN.png", "WHPR.png",
			"WHQB.png", "WHQG.png", "WHQN.png", "WHQR.png",
			"WHRB.png", "WHRG.png", "WHRN.png", "WHRR.png",
			"WHSB.png", "WHSG.png", "WHSN.png", "WHSR.png",
			"WHTB.png", "WHTG.png", "WHTN.png", "WHTR.png",
			"WHUB.png", "WHUG.png", "WHUN.png", "WHUR.png",
			"WIEB.png", "WIEG.png", "WIEN.png", "WIER.png",
			"WHEB.png", "WHEG.png", "WHEN.png", "WHER.png",
			"WHFB.png", "WHFG.png", "WHFN.png", "WHFR.png",
			"WHGB.png", "WHGG.png", "WHGN.png", "WHGR.png",
			"WHHB.png", "WIHR.png", "WIIB.png", "WIIG.png"
		};
		
		// Sized to match the 4096-square window that load extracts; it holds the running sum of
		// log10 magnitudes over all files.
		double[][] m = new double[4096][4096];
		
		System.out.println(png.length);
		
		// The file count and each index are printed as progress, one transform per file.
		for (int k = 0; k < png.length; k++) {
			System.out.println(k);
			double[][] f = load(png[k]);
			Complex[][] y = Fourier.transform(f, true);
			for (int i = 0; i < 4096; i++) {
				for (int j = 0; j < 4096; j++) {
					// Magnitudes below 1 add negative terms, and an exactly zero coefficient adds
					// negative infinity.
					m[i][j] += Math.log10(y[i][j].abs());
				}
			}
		}
		
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		
		int rmax = -1;
		int cmax = -1;
		int rmin = -1;
		int cmin = -1;
		
		// A row-major scan with strict comparisons keeps the first position at which each extreme
		// occurs.
		for (int r = 0; r < 4096; r++) {
			for (int c = 0; c < 4096; c++) {
				double v = m[r][c];
				if (v > max) {
					max = v;
					rmax = r;
					cmax = c;
				}
				if (v < min) {
					min = v;
					rmin = r;
					cmin = c;
				}
			}
		}
		
		System.out.println("max:  " + max);
		System.out.println("rmax: " + rmax);
		System.out.println("cmax: " + cmax);
		System.out.println("min:  " + min);
		System.out.println("rmin: " + rmin);
		System.out.println("cmin: " + cmin);
		
		
		
		// With min forced to 0, each entry becomes its value divided by max: the largest sum maps
		// to 1 and sums below zero stay negative.
		min = 0.0;
		
		for (int r = 0; r < 4096; r++) {
			for (int c = 0; c < 4096; c++) {
				double v = m[r][c];
				m[r][c] = (v - min)/(max - min);
			}
		}
		
		PngImage.save16(m, "out.png");
		// Rows 0 through 2047 of column 0 are printed for inspection.
		for (int r = 0; r < 2048; r++) {
			System.out.println(m[r][0]);
		}
	}
	
	/**
	 * Reads the named image and copies a 4096-square window into a new array, or prints the error
	 * and returns null when reading fails.
	 */
	private static double[][] load(String name) {
		try {
			BufferedImage bi = ImageIO.read(new File(folder + name));
			double[][] r = new double[4096][4096];
			
			WritableRaster raster = bi.getRaster();
			DataBuffer data = raster.getDataBuffer();
			
			
			for (int i = 0; i < 4096; i++) {
				for (int j = 0; j < 4096; j++) {
					// The buffer is indexed row-major with 12000 elements per row, so the window
					// spans rows 1592..5687 and columns 1904..5999; i = j = 0 reads element
					// 19105904.
					int k = (1592 + i) * 12000 + 1904 + j;
					int v = data.getElem(k);
					// Each sample is divided by 256, so a sample of 512 becomes 2.0.
					double v1 = (double)v / 256.0;
					r[i][j] = v1;
				}
			}
			
			return r;
		} catch (IOException e) {
			System.out.println("ImageIO.read: " + name + " " + e);
			return null;
		}		
	}

}
