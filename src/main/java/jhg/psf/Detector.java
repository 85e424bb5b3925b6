/*
 * Builds a two-dimensional detector MTF array as the product of an across-track curve on columns x
 * and an along-track curve on rows y. Each curve is read from a CSV of frequency and MTF pairs
 * under baseFolder/folder. The file data sets one coefficient a, and the curve is then sampled as
 * sinc(f*pixelSize)*exp(-a*f*f) at f = i*mtfSampleDistance in wrap-around order.
 */
package jhg.psf;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Detector {
	private static final double mm = 0.001;
	
	public static double[][] load(int psfSize, double mtfSampleDistance, ImagerParameters imager, SimulationParameters sim) {
		Path folder = FileSystems.getDefault().getPath(imager.baseFolder(), sim.folder());
		Path altMtfFileName = folder.resolve(sim.altDetectorMtfFileName());
		Path actMtfFileName = folder.resolve(sim.actDetectorMtfFileName());
		double[] altMtf = load(psfSize, mtfSampleDistance, altMtfFileName, sim.altPixelSize());
		double[] actMtf = load(psfSize, mtfSampleDistance, actMtfFileName, sim.actPixelSize());
		
		double[][] psfImage = new double[psfSize][psfSize];
		for (int y = 0; y < psfSize; ++y) {
			for (int x = 0; x < psfSize; ++x) {
				psfImage[y][x] = actMtf[x] * altMtf[y];
			}
		}
		return psfImage;
	}
	
	private static double[] load(int psfSize, double mtfSampleDistance, Path mtfFileName, double pixelSize) {
		double[] freq = null;
		double[] mtf = null;
		try (BufferedReader br = new BufferedReader(new FileReader(mtfFileName.toString()))) {
			List<String> lines = new ArrayList<String>();
			String line = null;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
			int size = lines.size();
			freq = new double[size];
			mtf = new double[size];
			for (int i = 0; i < size; ++i) {
				String[] s = lines.get(i).split(",");
				// Each line must contain a comma, and columns after the second are ignored.
				// Dividing by mm scales every frequency by 1000, so a file value of 2 becomes
				// 2000.
				freq[i] = Double.parseDouble(s[0]) / mm;
				mtf[i] = Double.parseDouble(s[1]);
			}
		} catch (IOException e) {
			System.out.println(e);
			throw new UncheckedIOException(e);
		} catch (NumberFormatException e) {
			System.out.println(e);
			throw e;
		}
		
		// Reading failures are rethrown above, so freq is always filled here.
		int n = freq.length;
		double[] sinc = new double[n];
		for (int i = 0; i < n; ++i) {
			sinc[i] = sinc(freq[i] * pixelSize);
		}
		double nSum = 0;
		double dSum = 0;
		for (int i = 0; i < n; ++i) {
			final double f = freq[i];
			final double ff = f * f;
			final double m = mtf[i];
			final double s = sinc[i];
			nSum += Math.log(s / m);
			dSum += ff;
		}
		// a is the sum of log(sinc/mtf) over all points divided by the sum of squared frequencies.
		// An empty file makes both sums 0, so a is NaN.
		double a = nSum / dSum;
		
		double[] altMtf = new double[psfSize];
		altMtf[0] = 1;
		// Index 0 is set to 1, and indices i and psfSize-i share a value for 1 ≤ i < psfSize/2;
		// the rest stay 0, so psfSize 8 leaves index 4 at 0.
		for (int i = 1; i < psfSize / 2; ++i) {
			final double f = i * mtfSampleDistance;
			double m = sinc(f * pixelSize) * Math.exp(-a * f * f);
			altMtf[psfSize - i] = m;
			altMtf[i] = m;
		}
		return altMtf;
	}
	
	private static double sinc(double x) {
		if (Math.abs(x) <= 1e-12) {
			return 1;
		}
		x *= Math.PI;
		return Math.sin(x) / x;
	}
}
