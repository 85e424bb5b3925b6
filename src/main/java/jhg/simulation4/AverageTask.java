/*
 * For every pairing of a simulation name and a spectral band name from the parameters, collects
 * the input PNGs named prefix_simulation_band[...].png, loads each one as greyscale and averages
 * them pixel by pixel. The mean is written as a 16-bit PNG named prefix_simulation_band.png in the
 * output folder. A directory read error or a size mismatch returns from run at once, so later
 * pairings are not processed.
 */
package jhg.simulation4;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jhg.png.PngImage;

public class AverageTask {
	private final AverageTaskParameters parameters;

	public AverageTask(final AverageTaskParameters parameters) {
		this.parameters = parameters;
	}

	public void run() {
		System.out.println("------------ Average: " + parameters.name() + " ------------");

		for(final String simulationName : parameters.simulations()) {
			for(final String spectralBandName : parameters.spectralBands()) {
				final String base = parameters.prefix() + "_" + simulationName + "_" + spectralBandName;
				final String start = base + "[";
				final DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
					@Override
					public boolean accept(final Path file) throws IOException {
						// Matches on the last path component only; the start is case-sensitive,
						// while the "].png" ending is compared in lower case.
						final Path p = file.getName(file.getNameCount() - 1);
						final String ps = p.toString();
						if(ps.startsWith(start) && ps.toLowerCase().endsWith("].png")) {
							return true;
						}

						return false;
					}
				};
				final List<Path> filePath = new ArrayList<>();

				try(final DirectoryStream<Path> stream = Files.newDirectoryStream(parameters.inputFolder(), filter)) {
					for(final Path p : stream) {
						filePath.add(p);
					}
				} catch (final IOException e) {
					System.out.println(e.getMessage());
					return;
				}

				// A pairing with no matching files produces no output file.
				if(filePath.size() > 0) {
					int width = 0, height = 0;
					double[][] result = null;
					int count = 0;

					for(final Path p: filePath) {
						final double[][] image = PngImage.loadGrey(p.toString());

						// The first image fixes the expected dimensions, and every later image
						// must match them.
						if(result == null) {
							height = image.length;
							width = image[0].length;
							result = new double [height][width];
						}
						else if(height != image.length || width != image[0].length) {
							System.out.println("Inconsistent image size for averaging.");
							return;
						}

						for(int y = 0; y < height; ++y) {
							for(int x = 0; x < width; ++x) {
								result[y][x] += image[y][x];
							}
						}

						++count;
					}

					for(int y = 0; y < height; ++y) {
						for(int x = 0; x < width; ++x) {
							// Here count is at least 1, because filePath was non-empty.
							result[y][x] /= count;
						}
					}

					final Path outputPath = parameters.outputFolder().resolve(base + ".png");

					PngImage.save16(result, outputPath.toString());
				}
			}
		}
	}
}
