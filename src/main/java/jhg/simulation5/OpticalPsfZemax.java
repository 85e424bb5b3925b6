/*
 * Reads a UTF-16 text listing of FFT PSF data and checks its fixed header lines. From the header
 * it takes the title, field angle, wavelength range, data spacing and the square pupil and image
 * grid sizes, then reads the square grid of values. Sample resamples that grid onto a psfSize grid
 * spaced psfSampleDistance apart, using splines first along each row and then across rows. Only
 * positions inside the listing's extent are kept, and they are centred in the output. The result
 * is then shifted circularly so the peak lands at [0][0]. On an IO or number error the exception
 * is printed and psf stays null.
 */
package jhg.simulation5;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jhg.math.SplineInterpolation;

public class OpticalPsfZemax extends OpticalPsf
{
	private DataFilePath zemaxPsfFilePath;
	public DataFilePath zemaxPsfFilePath() { return zemaxPsfFilePath; }
	private ZemaxPsfParameters zemaxPsfParameters;
	public ZemaxPsfParameters zemaxPsfParameters() { return zemaxPsfParameters; }

	public OpticalPsfZemax(String name, DataFilePath zemaxPsfFilePath)
	{
		super(name);
		this.zemaxPsfFilePath = zemaxPsfFilePath;
	}
	public void Sample(int psfSize, double psfSampleDistance)
	{
		// Clearing these first means a failed call leaves the object unsampled rather than holding
		// stale data.
		zemaxPsfParameters = null;
		psf = null;
		Path p = zemaxPsfFilePath.fullPath();
		try(BufferedReader br = Files.newBufferedReader(p, Charset.forName("UTF-16")))
		{
			String line = br.readLine().trim();
			if(!line.equals("Listing of FFT PSF Data")) { throw new IOException("PSF file has wrong format"); }
			line = br.readLine();
			line = br.readLine();
			if(!line.startsWith("File :")) { throw new IOException("PSF file has wrong format"); }
			line = br.readLine();
			if(!line.startsWith("Title:")) { throw new IOException("PSF file has wrong format"); }
			String title = line.substring(6).trim();
			for(int i = 0; i < 4; i++) { line = br.readLine(); }
			line = br.readLine(); // Wavelength
			// Text before "µm at" holds one wavelength or "min to max", and text after it is the
			// field angle. For example, "0.4 to 0.7 µm at 0.0 deg" gives min 0.4, max 0.7 and
			// field "0.0 deg".
			int index = line.indexOf("µm at");
			if(index < 2) { throw new IOException("PSF file has wrong format"); }
			String fieldAngle = line.substring(index + 5).trim();
			line = line.substring(0, index).trim();	
			index = line.indexOf("to");
			double maxWaveLength = 0, minWaveLength;
			if(index > 0)
			{
				maxWaveLength = Double.parseDouble(line.substring(index + 2).trim());
				line = line.substring(0, index).trim();
			}
			minWaveLength = Double.parseDouble(line.trim());
			// With a single wavelength, max starts at 0 and so ends equal to min for any positive
			// value.
			maxWaveLength = Math.max(maxWaveLength, minWaveLength);
			line = br.readLine();
			if(!line.startsWith("Data spacing is ") || !line.endsWith(" µm")) { throw new IOException("PSF file has wrong format"); }
			// The substring strips the 16 characters of "Data spacing is " and the 3 of " µm".
			double dataSpacing = Double.parseDouble(line.substring(16, line.length() - 3));
			for(int i = 0; i < 3; i++) { br.readLine(); }
			line = br.readLine();
			if(!line.startsWith("Pupil grid size: ")) { throw new IOException("PSF file has wrong format"); }
			// The 17 characters of the label are dropped, and the rest must be "N by N" with equal
			// N.
			String s[] = line.substring(17).split(" by ");
			if(s.length != 2) { throw new IOException("PSF file has wrong format"); }
			final int pupilSize = Integer.parseInt(s[0]);
			if(pupilSize != Integer.parseInt(s[1])) { throw new IOException("PSF file has wrong format"); }
			line = br.readLine();
			if(!line.startsWith("Image grid size: ")) { throw new IOException("PSF file has wrong format"); }
			s = line.substring(17).split(" by ");
			if(s.length != 2) { throw new IOException("PSF file has wrong format"); }
			final int zemaxSize = Integer.parseInt(s[0]);
			if(zemaxSize != Integer.parseInt(s[1])) { throw new IOException("PSF file has wrong format"); }
			for(int i = 0; i < 3; i++) { line = br.readLine(); }
			
			double max = Double.MIN_VALUE;
			double[] xZemax = new double[zemaxSize];
			double[] y = new double[zemaxSize];
			SplineInterpolation[] si = new SplineInterpolation[zemaxSize];
			for(int c = 0; c < zemaxSize; c++)
			{ xZemax[c] = (c - zemaxSize / 2) * dataSpacing; }
			for(int r = 0; r < zemaxSize; r++)
			{
				line = br.readLine();
				if(line == null) { throw new IOException("PSF file has wrong format"); }
				s = line.split("\t");
				if(s.length != zemaxSize) { throw new IOException("PSF file has wrong format"); }
				for(int c = 0; c < zemaxSize; c++)
				{
					double v = Double.parseDouble(s[c].trim());
					y[c] = v;
					max = Math.max(max, v);
				}
				// si[r] interpolates row r as a function of column position.
				si[r] = new SplineInterpolation(xZemax, y);
			}
			double xZemaxMin = xZemax[0];
			double xZemaxMax = xZemax[xZemax.length - 1];
			List<Double> list = new ArrayList<Double>();
			// Output positions outside the listing's extent are dropped. With psfSize 8 and
			// spacing 1 against an extent of -2 to 1.5, only -2, -1, 0 and 1 are kept.
			for(int c = 0; c < psfSize; c++)
			{
				double v = (c - psfSize / 2) * psfSampleDistance;
				if(v < xZemaxMin || v > xZemaxMax) { continue; }
				list.add(v);
			}
			double[] xPsf = new double[list.size()];
			for(int i = 0; i < xPsf.length; i++)
			{ xPsf[i] = list.get(i); }
			
			SplineInterpolation[] si2 = new SplineInterpolation[xPsf.length];
			double[] dExtract = new double[zemaxSize];
			// For each kept column position, the value in every row is taken there, and a spline
			// across rows is built from them. The same xZemax coordinates are reused because the
			// grid is square with equal spacing.
			for(int c = 0; c < xPsf.length; c++)
			{
				for(int r = 0; r < zemaxSize; r++)
				{ dExtract[r] = si[r].interpolate(xPsf[c]); }
				si2[c] = new SplineInterpolation(xZemax, dExtract);
			}
			double[][] d = new double[psfSize][psfSize];
			// This centres the kept points; in the example above, 8 and 4 give an offset of 2.
			int offset = Math.max((psfSize - xPsf.length) / 2, 0);
			int xMax = 0, yMax = 0;
			double vMax = 0;
			for(int r = 0; r < xPsf.length; r++)
			{
				for(int c = 0; c < xPsf.length; c++)
				{
					double v = si2[r].interpolate(xPsf[c]);
					// si2[r] belongs to column position xPsf[r], so v is the value at row position
					// xPsf[c].
					d[offset + c][offset + r] = v;
					// The strict comparison keeps the first maximum found. If no value is above 0,
					// the peak index stays at 0 and no shift happens.
					if(v > vMax) { vMax = v; xMax = offset + c; yMax = offset + r; }
				}
			}
			double[][] d2 = new double[psfSize][psfSize];
			for(int c = 0; c <  psfSize; c++)
			{
				// This is a circular shift that moves the peak to index 0. With psfSize 8 and xMax
				// 4, c = 4 maps to 0 and c = 3 maps to 7.
				int cp = (c + psfSize - xMax) % psfSize;
				for(int r = 0; r < psfSize; r++)
				{
					int rp = (r + psfSize - yMax) % psfSize;
					d2[cp][rp] = d[c][r];
				}
			}
			// These are assigned only after the whole file has parsed, so psf is never left
			// half-built.
			this.psfSize = psfSize;
			this.psfSampleDistance = psfSampleDistance;
			zemaxPsfParameters = new ZemaxPsfParameters(title, fieldAngle, minWaveLength, maxWaveLength, dataSpacing);
			psf = d2;
		}
		catch (IOException e) { System.out.println(e); }
		catch(NumberFormatException e) { System.out.println(e); }
	}
	@Override public String toString() { return name() + ": " + zemaxPsfFilePath.name(); }
	public String toString(Path defaultPath) { return zemaxPsfFilePath.toString(defaultPath); }
}
