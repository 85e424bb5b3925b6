/*
 * For each pair of simulation name and spectral band, gathers the PNGs in the input folder named
 * prefix_simulation_band[...].png. It loads each one as a grey image, averages them pixel by
 * pixel, and writes a 16-bit PNG named prefix_simulation_band.png to the output folder. A pair
 * with no matching files writes nothing. A directory-listing error or an image of a different size
 * ends the whole run, so every remaining pair is skipped.
 */
package jhg.simulation5;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jhg.png.PngImage;
import lombok.SneakyThrows;

public class AverageTask {
    private final AverageTaskParameters parameters;

    public AverageTask(AverageTaskParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Lombok lets any checked exception thrown in the body propagate without being declared.
     */
    @SneakyThrows
    public void run() {
        System.out.println("------------ Average: " + this.parameters.name() + " ------------");

        for (String simulationName : this.parameters.simulations()) {
            for (String spectralBandName : this.parameters.spectralBands()) {
                String base =
                    this.parameters.prefix() +
                    "_" +
                    simulationName +
                    "_" +
                    spectralBandName;

                // The bracket stops longer band names from matching. With prefix "P", simulation
                // "s1" and band "B", "P_s1_B[3].png" matches but "P_s1_B2[3].png" does not.
                String start = base + "[";

                DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
                    @Override
                    public boolean accept(Path file) throws IOException {
                        // Only the last name component is tested. The start match is
                        // case-sensitive, but the "].png" suffix is not, so "].PNG" also matches.
                        Path p = file.getName(file.getNameCount() - 1);
                        String ps = p.toString();
                        if (ps.startsWith(start) && ps.toLowerCase().endsWith("].png")) {
                            return true;
                        }
                        return false;
                    }
                };

                List<Path> filePath = new ArrayList<>();

                try (DirectoryStream<Path> stream =
                    Files.newDirectoryStream(
                        this.parameters.inputFolder(),
                        filter
                    )
                ) {
                    for (Path p : stream) {
                        filePath.add(p);
                    }
                } catch (IOException x) {
                    System.out.println(x.getMessage());
                    // This return leaves run entirely, not just the current pair.
                    return;
                }

                if (filePath.size() > 0) {
                    int n = 0;
                    int width = 0;
                    int height = 0;

                    double[][] result = null;

                    for (Path p : filePath) {
                        double[][] image = PngImage.loadGrey(p.toString());
                        // The first image fixes width (the first index) and height, and every
                        // later file must match both.
                        if (result == null) {
                            width = image.length;
                            height = image[0].length;
                            result = new double[width][height];
                        } else if (width == image.length && height == image[0].length) {
                            // All is well - Do nothing
                        } else {
                            System.out.println("Inconsistent image size for averaging.");
                            return;
                        }

                        for (int x = 0; x < width; x++) {
                            for (int y = 0; y < height; y++) {
                                result[x][y] += image[x][y];
                            }
                        }

                        n++;
                    }

                    // The sum is divided by n, the number of files. For example, three pixel
                    // values of 10, 20 and 60 give 30.
                    for (int x = 0; x < width; x++) {
                        for (int y = 0; y < height; y++) {
                            result[x][y] /= n;
                        }
                    }

                    Path outputPath =
                        this.parameters.outputFolder().resolve(
                            base + ".png"
                        );
                    // The output name has no "[" after base, so it never matches the filter even
                    // when the output folder is the input folder.
                    PngImage.save16(result, outputPath.toString());
                }
            }
        }
    }
}
