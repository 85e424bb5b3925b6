/*
 * Reads a text listing of a sampled FFT point spread function, checks its fixed header layout and
 * extracts the source file name, title, field angle, wavelength range and data spacing. The square
 * data grid is then resampled onto a caller-chosen grid size and sample distance: splines are
 * fitted first along each data row, then along columns at the new positions. The resampled block
 * is centred in a psfSize square and circularly shifted so that its brightest sample sits at index
 * [0][0]. Format and number errors are printed and yield null instead of an object.
 */
package jhg.simulation;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jhg.math.SplineInterpolation;

public class ZemaxPsf {
	private final String zmsFileName;
	private final String title;
	private final String fieldAngle;
	private final double minWaveLength;
	private final double maxWaveLength;
	private final double sampleDistance;
	private final double[][] psf;

	public String zmsFileName() { return zmsFileName; }
	public String title() { return title; }
	public String fieldAngle() { return fieldAngle; }
	public double minWaveLength() { return minWaveLength; }
	public double maxWaveLength() { return maxWaveLength; }
	public double sampleDistance() { return sampleDistance; }
	public double[][] psf() { return psf; }

	private ZemaxPsf(final String zmsFileName, final String title, final String fieldAngle, final double minWaveLength, final double maxWaveLength, final double dataSpacing, final double[][] psf) {
		this.zmsFileName = zmsFileName;
		this.title = title;
		this.fieldAngle = fieldAngle;
		this.minWaveLength = minWaveLength;
		this.maxWaveLength = maxWaveLength;
		this.sampleDistance = dataSpacing;
		this.psf = psf;
	}

	/**
	 * psfSampleDistance must be in the same units as the file's data spacing, since output
	 * positions are compared directly against the data's sample positions.
	 */
	public static ZemaxPsf from(final int psfSize, final double psfSampleDistance, final String fileName) {
		final Path p = FileSystems.getDefault().getPath(fileName);
		try(final BufferedReader br = Files.newBufferedReader(p, Charset.forName("ISO-8859-1"))) {
			String line = br.readLine().trim();

			if(!line.equals("Listing of FFT PSF Data")) {
				throw new IOException("PSF file has wrong format");
			}

			// One line is skipped here, so the "File :" header must be the third line of the
			// listing.
			line = br.readLine();
			line = br.readLine();

			if(!line.startsWith("File :")) {
				throw new IOException("PSF file has wrong format");
			}

			// Both "File :" and "Title:" are six characters long, so substring(6) strips the
			// label.
			final String zmxFileName = line.substring(6).trim();

			line = br.readLine();
			if(!line.startsWith("Title:")) {
				throw new IOException("PSF file has wrong format");
			}

			final String title = line.substring(6).trim();

			for(int i = 0; i < 4; ++i) {
				line = br.readLine();
			}

			line = br.readLine();
			// The text after the five-character "µm at" marker is the field angle; at least two
			// characters must precede the marker to hold a wavelength.
			int index = line.indexOf("\u00b5m at");

			if(index < 2) {
				throw new IOException("PSF file has wrong format");
			}

			final String fieldAngle = line.substring(index + 5).trim();

			line = line.substring(0, index).trim();
			// A range such as "0.4500 to 0.6500" yields 0.45 and 0.65, while a single value leaves
			// maxWaveLength at 0 until Math.max sets it equal to the minimum.
			index = line.indexOf("to");

			double maxWaveLength = 0.;

			if(index > 0) {
				maxWaveLength = Double.parseDouble(line.substring(index + 2).trim());
				line = line.substring(0, index).trim();
			}

			double minWaveLength = Double.parseDouble(line.trim());
			maxWaveLength = Math.max(maxWaveLength, minWaveLength);

			line = br.readLine();
			if(!line.startsWith("Data spacing is ") || !line.endsWith(" \u00b5m")) {
				throw new IOException("PSF file has wrong format");
			}

			// Strips the 16-character "Data spacing is " prefix and the 3-character " µm" suffix.
			final double dataSpacing = Double.parseDouble(line.substring(16, line.length() - 3));

			for(int i = 0; i < 3; ++i) {
				br.readLine();
			}

			line = br.readLine();
			if(!line.startsWith("Pupil grid size: "))
				throw new IOException("PSF file has wrong format");

			// Both grid-size prefixes are 17 characters long; each grid must be square, and only
			// the image grid size is used afterwards.
			String[] s = line.substring(17).split(" by ");
			if(s.length != 2) {
				throw new IOException("PSF file has wrong format");
			}

			final int pupilSize = Integer.parseInt(s[0]);
			if(pupilSize != Integer.parseInt(s[1])) {
				throw new IOException("PSF file has wrong format");
			}

			line = br.readLine();
			if(!line.startsWith("Image grid size: ")) {
				throw new IOException("PSF file has wrong format");
			}

			s = line.substring(17).split(" by ");
			if(s.length != 2) {
				throw new IOException("PSF file has wrong format");
			}

			final int zemaxSize = Integer.parseInt(s[0]);
			if(zemaxSize != Integer.parseInt(s[1])) {
				throw new IOException("PSF file has wrong format");
			}

			for(int i = 0; i < 3; ++i) {
				br.readLine();
			}

			double max = Double.MIN_VALUE;
			double[] xZemax = new double[zemaxSize];
			double[] y = new double[zemaxSize];
			SplineInterpolation[] si = new SplineInterpolation[zemaxSize];

			for(int c = 0; c < zemaxSize; ++c) {
				// Sample positions are centred on index zemaxSize/2; for example, a size of 4 and
				// a spacing of 0.5 give -1, -0.5, 0 and 0.5.
				xZemax[c] = (c - zemaxSize/2) * dataSpacing;
			}

			for(int r = 0; r < zemaxSize; ++r) {
				line = br.readLine();

				if(line == null) {
					throw new IOException("PSF file has wrong format");
				}

				s = line.split("\t");
				if(s.length != zemaxSize) {
					throw new IOException("PSF file has wrong format");
				}

				for(int c = 0; c < zemaxSize; ++c) {
					y[c] = Double.parseDouble(s[c].trim());
					max = Math.max(max, y[c]);
				}

				// Each row spline interpolates one row of the file along its columns.
				si[r] = new SplineInterpolation(xZemax, y);
			}

			final double xZemaxMin = xZemax[0];
			final double xZemaxMax = xZemax[xZemax.length - 1];
			final List<Double> list = new ArrayList<>();
			// Only output positions inside the data's extent are kept, so xPsf can be shorter than
			// psfSize; for example, a psfSize of 8 with a sample distance of 0.5 spans -2 to 1.5,
			// but against data spanning -1 to 0.5 only four positions remain.
			for(int c = 0; c < psfSize; ++c) {
				final double v = (c - psfSize/2) * psfSampleDistance;
				if(v >= xZemaxMin && v <= xZemaxMax) {
					list.add(v);
				}
			}

			final double[] xPsf = new double[list.size()];
			for(int i = 0; i < xPsf.length; ++i) {
				xPsf[i] = list.get(i);
			}

			final SplineInterpolation[] si2 = new SplineInterpolation[xPsf.length];
			final double[] dExtract = new double[zemaxSize];

			// For each kept position, every row spline is evaluated there, giving one column of
			// values over the rows, and a second spline is fitted along that column.
			for(int c = 0; c < xPsf.length; ++c) {
				for(int r = 0; r < zemaxSize; ++r) {
					dExtract[r] = si[r].interpolate(xPsf[c]);
				}

				si2[c] = new SplineInterpolation(xZemax, dExtract);
			}

			final double[][] d = new double[psfSize][psfSize];

			// Centres the resampled block; with a psfSize of 8 and four kept positions the offset
			// is 2, and cells outside the block stay 0.
			final int offset = Math.max((psfSize - xPsf.length) / 2, 0);
			int xMax = 0;
			int yMax = 0;
			double vMax = 0.;

			for(int r = 0; r < xPsf.length; ++r) {
				for(int c = 0; c < xPsf.length; ++c) {
					// si2[r] belongs to horizontal position r and is evaluated at vertical
					// position c, so d keeps the file's orientation, with the first index
					// following rows and the second following columns; the peak's indices are
					// tracked in xMax and yMax.
					final double v = si2[r].interpolate(xPsf[c]);
					d[offset + c][offset + r] = v;

					if(v > vMax) {
						vMax = v;
						xMax = offset + c;
						yMax = offset + r;
					}
				}
			}

			final double[][] d2 = new double[psfSize][psfSize];

			// Shift the peak to the origin, wrapping around
			for(int c = 0; c < psfSize; ++c) {
				// For example, with a psfSize of 8 and xMax 5, index 5 moves to 0 and index 4
				// wraps to 7.
				final int cp = (c + psfSize - xMax) % psfSize;

				for(int r = 0; r < psfSize; ++r) {
					final int rp = (r + psfSize - yMax) % psfSize;
					d2[cp][rp] = d[c][r];
				}
			}

			return new ZemaxPsf(zmxFileName, title, fieldAngle, minWaveLength, maxWaveLength, dataSpacing, d2);
		}
		catch(final IOException e) {
			// Both error kinds are only printed, and control falls through to return null.
			System.out.println(e);
		}
		catch(final NumberFormatException e) {
			System.out.println(e);
		}
		return null;
	}
}
