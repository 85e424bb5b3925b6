package jhg.simulation4;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jhg.math.SplineInterpolation;

/**
 * Reads a Zemax FFT PSF text listing and resamples it onto the square simulation grid.
 */
public class OpticalPsfZemax extends OpticalPsf
{
	private DataFilePath zemaxPsfFilePath;
	public DataFilePath zemaxPsfFilePath() { return this.zemaxPsfFilePath; }

	private ZemaxPsfParameters zemaxPsfParameters;
	public ZemaxPsfParameters zemaxPsfParameters() { return this.zemaxPsfParameters; }

	public OpticalPsfZemax(
		String name,
		DataFilePath zemaxPsfFilePath)
	{
		super(name);
		this.zemaxPsfFilePath = zemaxPsfFilePath;
	}

	@Override
	public void Sample(int psfSize, double psfSampleDistance)
	{
		// Reset all these fields to null so that if a failure happens and this OpticalPsf 
		// is left in a non-usable state we catch that on use.
		this.zemaxPsfParameters = null;
		this.psf = null;

		try
		{
			// We need to load in the data in the PSF files describing the optical image.
			// The PSF file describes a 2D PSF at many different sample points.
			Path p = zemaxPsfFilePath.fullPath();
			// The listing is read as UTF-16; another encoding fails the header check on the first
			// line.
			try (BufferedReader br = Files.newBufferedReader(p, Charset.forName("UTF-16")))
			{
				String line;
				line = br.readLine().trim();

				// We expect a particular file format and this has to be the first line of the file.
				if (!line.equals("Listing of FFT PSF Data")) throw new IOException("PSF file has wrong format");
				line = br.readLine(); // Blank line.
				line = br.readLine();
				// We don't use this data at the moment but we will read it from the file to
				// make sure we are in the right place in the format and we should probably
				// do something with the data at some point.
				if (!line.startsWith("File :")) throw new IOException("PSF file has wrong format");
				line = br.readLine();
				if (!line.startsWith("Title:")) throw new IOException("PSF file has wrong format");
				String title = line.substring(6).trim();
				// Four more lines meta data we don't use at the moment.
				for (int i = 0; i < 4; i++) line = br.readLine();
				// field/wavelength.
				line = br.readLine();
				// The line looks like "0.5 to 0.7 µm at <field>". The index must be at least 2 so
				// a wavelength number comes before "µm".
				int index = line.indexOf("\u00B5m at");
				if (index < 2) throw new IOException("PSF file has wrong format");
				String fieldAngle = line.substring(index + 5).trim();
				line = line.substring(0, index).trim();
				index = line.indexOf("to");
				double maxWaveLength = 0.0;
				if (index > 0)
				{
					maxWaveLength = Double.parseDouble(line.substring(index + 2).trim());
					line = line.substring(0, index).trim();
				}
				double minWaveLength = Double.parseDouble(line.trim());
				// With a single wavelength the maximum stays 0.0 and is raised here to equal the
				// minimum.
				maxWaveLength = Math.max(maxWaveLength, minWaveLength);
				// Data spacing of PSF in µm.
				line = br.readLine();
				// The data format is "Data spacing is X µm".
				if (!line.startsWith("Data spacing is ") || !line.endsWith(" \u00B5m")) throw new IOException("PSF file has wrong format");
				// Skips the 16 characters of "Data spacing is " and the 3 of " µm"; "Data spacing
				// is 0.25 µm" gives 0.25.
				double dataSpacing = Double.parseDouble(line.substring(16, line.length() - 3));
				// Three lines of metadata we don't use.
				for (int i = 0; i < 3; i++) br.readLine();
				// Pupil grid size we could check this is as expected but we don't do anything with this.
				line = br.readLine();
				if (!line.startsWith("Pupil grid size: ")) throw new IOException("PSF file has wrong format");
				String[] parts = line.substring(17).split(" by ");
				if (parts.length != 2) throw new IOException("PSF file has wrong format");
				int pupilSize = Integer.parseInt(parts[0]);
				// If this matches the second value it will make things easier.
				if (pupilSize != Integer.parseInt(parts[1])) throw new IOException("PSF file has wrong format");
				// Describing our grid that we will sample the PSF.
				line = br.readLine();
				if (!line.startsWith("Image grid size: ")) throw new IOException("PSF file has wrong format");
				parts = line.substring(17).split(" by ");
				if (parts.length != 2) throw new IOException("PSF file has wrong format");
				int zemaxSize = Integer.parseInt(parts[0]);
				// If this matches the second value it will make things easier.
				if (zemaxSize != Integer.parseInt(parts[1])) throw new IOException("PSF file has wrong format");
				for (int i = 0; i < 3; i++) br.readLine();
				// Now we are ready to read the PSF samples.
				double max = Double.MIN_VALUE;
				double[] xZemax = new double[zemaxSize];
				double[] yValues = new double[zemaxSize];
				SplineInterpolation[] zemaxSplines = new SplineInterpolation[zemaxSize];
				// Sample positions are centred on the middle index: size 4 with spacing 0.5 gives
				// -1.0, -0.5, 0.0, 0.5.
				for (int c = 0; c < zemaxSize; c++) xZemax[c] = (c - zemaxSize / 2) * dataSpacing;
				// For every sample in the y direction we have a sample in the x direction.
				for (int r = 0; r < zemaxSize; r++)
				{
					line = br.readLine();
					if (line == null) throw new IOException("PSF file has wrong format");
					parts = line.split("\t");
					if (parts.length != zemaxSize) throw new IOException("PSF file has wrong format");
					for (int c = 0; c < zemaxSize; c++)
					{
						double v = Double.parseDouble(parts[c].trim());
						yValues[c] = v;
						max = Math.max(max, v);
					}
					// The yValues array is refilled for each row, so each spline is built from
					// that row's values at construction time.
					zemaxSplines[r] = new SplineInterpolation(xZemax, yValues);
				}
				// We now have spline interpolation functions we can use to estimate the PSF at any point
				// in the image grid provided it is within range of the Zemax data.
				// First work out which values of the simulator grid we can sample.
				double xZemaxMin = xZemax[0];
				double xZemaxMax = xZemax[xZemax.length - 1];
				List<Double> list = new ArrayList<Double>();
				for (int c = 0; c < psfSize; c++)
				{
					// Only simulation positions inside the Zemax range are kept, so the splines
					// are never asked to extrapolate.
					double v = (c - psfSize / 2) * psfSampleDistance;
					if (v >= xZemaxMin && v <= xZemaxMax) list.add(v);
				}
				// Now we can sample the simulation grid and use the Zemax splines to sample the
				// Zemax PSF.
				double[] xPsf = new double[list.size()];
				for (int i = 0; i < xPsf.length; i++) xPsf[i] = list.get(i).doubleValue();
				SplineInterpolation[] psfSplines = new SplineInterpolation[xPsf.length];
				double[] dExtract = new double[zemaxSize];
				// First sample over every column of the Zemax data.
				for (int c = 0; c < xPsf.length; c++)
				{
					for (int r = 0; r < zemaxSize; r++)
						dExtract[r] = zemaxSplines[r].interpolate(xPsf[c]);
					// The column splines use the Zemax row positions, which assumes the rows share
					// the same spacing and centring as the columns.
					psfSplines[c] = new SplineInterpolation(xZemax, dExtract);
				}
				// Now sample for each row to make the 2D PSF.
				double[][] sampled = new double[psfSize][psfSize];
				// Where did we write in the sample data in the output?
				int offset = Math.max((psfSize - xPsf.length) / 2, 0);
				// The positions of the highest value that we should be at 0,0
				int xMax = 0;
				int yMax = 0;
				double vMax = 0.0;
				// Sample each row.
				for (int r = 0; r < xPsf.length; r++)
				{
					for (int c = 0; c < xPsf.length; c++)
					{
						double v = psfSplines[r].interpolate(xPsf[c]);
						sampled[offset + c][offset + r] = v;
						if (v > vMax) { vMax = v; xMax = offset + c; yMax = offset + r; }
					}
				}
				// Now, as the PSF is periodic with the simulation we can move the highest value to 0,0
				// where it will make our life easier when cross correlating.
				double[][] shifted = new double[psfSize][psfSize];
				for (int c = 0; c < psfSize; c++)
				{
					// Adding psfSize before taking the remainder keeps the index non-negative, so
					// the peak lands at [0][0] with wrap-around.
					int cp = (c + psfSize - xMax) % psfSize;
					for (int r = 0; r < psfSize; r++)
					{
						int rp = (r + psfSize - yMax) % psfSize;
						shifted[cp][rp] = sampled[c][r];
					}
				}
				// We have successfully sampled the Zemax PSF onto our simulation grid.
				this.psfSize = psfSize;
				this.psfSampleDistance = psfSampleDistance;

				this.zemaxPsfParameters = new ZemaxPsfParameters(title, fieldAngle, minWaveLength, maxWaveLength, dataSpacing);
				this.psf = shifted;
			}
		}
		catch (IOException e) { System.out.println(e); }
		catch (NumberFormatException e) { System.out.println(e); }
	}

	@Override
	public String toString()
	{
		return name() + ": " + zemaxPsfFilePath.name();
	}

	@Override
	public String toString(Path basePath)
	{
		return zemaxPsfFilePath.toString(basePath);		
	}
}
