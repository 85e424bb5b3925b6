/*
 * Simulates imaging of test pictures. Each run loads a scene, an optical PSF and a detector PSF as
 * images, plus noise parameters from XML. It blurs the scene by multiplying Fourier transforms,
 * adds sensor noise in electrons and writes a 16-bit result. Both drivers read per-prefix means
 * from a tab-separated Mean.txt, build run names from a test table and call run once per
 * combination, sharing one log writer. run resolves file names, process blurs and rescales,
 * addNoise applies noise and measures signal to noise, and save clamps and writes the image.
 */
package jhg.ucextended;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Random;

import jhg.tiff.IntImage;
import jhg.uc.ComplexImage;
import jhg.uc.NoiseParameters;
import jhg.uc.Poisson;

public class Blur{
    /**
     * Runs the five PA tolerance tests over all 36 row and column names with one detector PSF and
     * noise file, 180 runs in total.
     */
    public static void main1(final String[] args){
        final Path rootDirectory = Paths.get("C:\\Users\\user1\\Documents\\Data");
        final Path inputDirectoryUsgs = rootDirectory.resolve("UsgsPNG");
        final String[] prefix = new String[]{"PA", "PB", "PG", "YE", "PR", "RE", "IR", "VB", "VG", "VR"};
    	final HashMap<String, Double> meanMap = new HashMap<>(prefix.length);
    	try{
	    	try(BufferedReader br = new BufferedReader(new FileReader(inputDirectoryUsgs.resolve("Mean.txt").toString()))){
	    		String line;
				while ((line = br.readLine()) != null){
					final String[] parts = line.split("\t");
					// Only lines with exactly one tab are kept; others are skipped, and a repeated
					// name overwrites the earlier value. A non-numeric value ends the program
					// through the handler below.
					if (parts.length == 2){
						final double mean = Double.parseDouble(parts[1]);
						final String name = parts[0];
						meanMap.put(name, mean);
					}
				}
	    	}
    	}catch(IOException ex){
    		System.out.println("Failed to open Mean.txt");
    		System.exit(0);
    	}catch(NumberFormatException ex){
    		System.out.println("Failed to parse mean value");
    		System.exit(0);
    	}

        // Image prefix, optical PSF name, detector PSF name, noise name
        final String tests[][] = new String[][]{
        	new String[]{"PA", "tol_axis",		"500x1000", "500x1000-0"},
        	new String[]{"PA", "tol_edge",		"500x1000", "500x1000-0"},
        	new String[]{"PA", "tol_edge_plus",	"500x1000", "500x1000-0"},
        	new String[]{"PA", "tol_zone_minus",	"500x1000", "500x1000-0"},
        	new String[]{"PA", "tol_zone_plus",	"500x1000", "500x1000-0"},
        
        };
        

        // One writer stays open across every run and is closed once after the loops; failing to
        // create it exits before any run.
        FileWriter fw = null;
		try {
			fw = new FileWriter("blur.txt");
		} catch (IOException ex1) {
            System.out.println("Failed to create log file: "+ex1);
            System.exit(0);
		}
        
        
        // Reused slots for image name, optical PSF, detector PSF and noise name; run only builds
        // strings from it, so overwriting between calls is harmless.
        final String[] run = new String[4];
		
        for(int row=0; row<6; row++){
        	for(int column=0; column<6; column++){
		        for (final String[] test : tests){
		            for(int i=1; i<run.length; i++){
		                run[i] = test[i];
		            }
		            // Appends row and column digits to the prefix, e.g. PA with row 2 and column 5
		            // gives PA25, covering PA00 to PA55.
		            run[0] = String.format("%s%d%d", test[0], row, column);
		                
		            final Blur blur = new Blur();
		            // A prefix missing from Mean.txt makes get return null, and unboxing it into
		            // the double parameter throws NullPointerException.
		            blur.run(fw, meanMap.get(test[0]), run);
		        }
        	}
        }

    	if(fw != null)
			try {
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    }
    
    /**
     * For each table row, swaps the optical PSF for five numbered ones and runs all 36 row and
     * column names against each, 1800 runs for the ten rows.
     */
    public static void main(final String[] args){
        final Path rootDirectory = Paths.get("C:\\Users\\user1\\Documents\\Data");
        final Path inputDirectoryUsgs = rootDirectory.resolve("UsgsPNG");
        final String[] prefix = new String[]{"PA", "PB", "PG", "YE", "PR", "RE", "IR", "VB", "VG", "VR"};
    	final HashMap<String, Double> meanMap = new HashMap<>(prefix.length);
    	try{
	    	try(BufferedReader br = new BufferedReader(new FileReader(inputDirectoryUsgs.resolve("Mean.txt").toString()))){
	    		String line;
				while ((line = br.readLine()) != null){
					final String[] parts = line.split("\t");
					if (parts.length == 2){
						final double mean = Double.parseDouble(parts[1]);
						final String name = parts[0];
						meanMap.put(name, mean);
					}
				}
	    	}
    	}catch(IOException ex){
    		System.out.println("Failed to open Mean.txt");
    		System.exit(0);
    	}catch(NumberFormatException ex){
    		System.out.println("Failed to parse mean value");
    		System.exit(0);
    	}

        // Image prefix, optical PSF name, detector PSF name, noise name
        final String tests[][] = new String[][]{
			new String[]{"VB", "VBx-0", "V500x500-0", "VB-0"},
			new String[]{"VG", "VGx-0", "V500x500-0", "VG-0"},
			new String[]{"VR", "VRx-0", "V500x500-0", "VR-0"},

			new String[]{"PA", "PAx-0", "PA500x1000-0", "PA-0"},

			new String[]{"PB", "PBx-0", "PC2000x2000-0", "PB-0"},
			new String[]{"PG", "PGx-0", "PC2000x2000-0", "PG-0"},
			new String[]{"PR", "PRx-0", "PC2000x2000-0", "PR-0"},
			
			new String[]{"IR", "IRx-0", "PC2000x2000-0", "IR-0"},
			
			new String[]{"YE", "YEx-0", "PC2000x2000-0", "YE-0"},
			new String[]{"RE", "REx-0", "PC2000x2000-0", "RE-0"},

		};


        FileWriter fw = null;
		try {
			fw = new FileWriter("blur.txt");
		} catch (IOException ex1) {
            System.out.println("Failed to create log file: "+ex1);
            System.exit(0);
		}
        
        
        final String[] run = new String[4];
		
        for(String[] test: tests){
        	for(int i=1; i<run.length; i++){
        		run[i] = test[i];
        	}
        	for(int i=1; i<=5; ++i){
        		// For prefix VB and i = 3 this gives VB3-0, replacing the table's VBx-0 for the
        		// inner loops; detector PSF and noise names stay as copied above.
        		final String trans = String.format("%s%d-0", test[0], i);
        		run[1] = trans;
        	
		        for(int row=0; row<6; row++){
		        	for(int column=0; column<6; column++){
			            run[0] = String.format("%s%d%d", test[0], row, column);
			                
			            final Blur blur = new Blur();
			            blur.run(fw, meanMap.get(test[0]), run);
		        	}
		        }
        	}
        }
        
    	if(fw != null)
			try {
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
    }

    /**
     * Builds paths from the four names, logs the combined name, loads every input and hands them
     * to process. A missing image or noise file stops the whole program, not just this run.
     */
    public void run(final FileWriter fw, final double globalMean, final String[] test){
        final Path rootDirectory = Paths.get("C:\\Users\\user1\\Documents\\Data");
        final Path destinationDirectory = Paths.get("P:\\Examplecorp\\Technical\\Design\\Alex Doe\\SecondDataSet\\");
        final Path inputDirectoryUsgs = rootDirectory.resolve("UsgsPNG");
        final Path psfDirectory = destinationDirectory.resolve("Psf");
        final Path noiseDirectory = destinationDirectory.resolve("Noise");
        final Path testDirectory = destinationDirectory.resolve("Simulations");

        final String inputImageFileName = inputDirectoryUsgs.resolve(test[0]+".png").toString();
        final String opticalPsfFileName = psfDirectory.resolve(test[1]+".png").toString();
        final String detectorPsfFileName = psfDirectory.resolve(test[2]+".png").toString();
        final String noiseFileName = noiseDirectory.resolve(test[3]+".xml").toString();
        // Joins all four names with underscores, e.g. PA25_PA3-0_PA500x1000-0_PA-0, so each
        // combination writes its own file.
        final String coreName = test[0]+"_"+test[1]+"_"+test[2]+"_"+test[3];
        final String outputFileName = testDirectory.resolve(coreName+".png").toString();

        System.out.println(coreName);
		try {
			// No line break is written, so the statistics that addNoise logs start on the same log
			// line.
			fw.write(coreName);
		} catch (IOException e1) {
			System.out.println("Error writing to log file");
		}

        final ComplexImage inputImage = load(inputImageFileName);
        final ComplexImage opticalPsf = loadPsf(opticalPsfFileName);
        final ComplexImage detectorPsf = loadPsf(detectorPsfFileName);
        final NoiseParameters noiseParameters = NoiseParameters.load(noiseFileName);
        if (noiseParameters == null){
            System.out.println("Failed to load noise file: "+test[3]);
            System.exit(0);
        }
        process(fw, globalMean, inputImage, opticalPsf, detectorPsf, noiseParameters, outputFileName);
    }

        /**
         * Pairs the noisy image with the signal-to-noise ratio measured while noise was added;
         * process uses only the image.
         */
        public static class NoiseResult{
            NoiseResult(final ComplexImage image, final double signalToNoise){
                this.image= image;
                this.signalToNoise = signalToNoise;
            }

            final ComplexImage image(){return image;}
            final double signalToNoise(){return signalToNoise;}

            private final ComplexImage image;
            private final double signalToNoise;
        }

    private static void process(final FileWriter fw, final double globalMean, final ComplexImage inputImage, final ComplexImage opticalPsf, final ComplexImage detectorPsf,
            final NoiseParameters noiseParameters, final String outputFileName){

        // Multiplying both PSF spectra gives one transfer function, so a single product with the
        // scene's spectrum applies both blurs; true transforms forward and false brings the
        // blurred result back.
        ComplexImage systemMtf = opticalPsf.fourierTransform(true).multipliedBy(detectorPsf.fourierTransform(true));
        final double inMean = inputImage.mean();
        System.out.printf("In  %g%n", inMean);
        ComplexImage blurred = inputImage.fourierTransform(true).multipliedBy(systemMtf).fourierTransform(false);
        final double outMean = blurred.mean();
        System.out.printf("Out %g%n", outMean);
        // Example: input mean 1000 and blurred mean 980 scale every pixel by about 1.0204; a zero
        // blurred mean would divide by zero.
        blurred = blurred.scaledBy(inMean/outMean); // Correct for loss of energy
        final NoiseResult noiseResult = addNoise(fw, globalMean, noiseParameters, blurred);
        save(noiseResult.image(), outputFileName);
    }

    /**
     * Scales the image to electrons with mean signalMean, adds Poisson shot and dark noise plus
     * Gaussian read and digitisation noise, clips each value to between zero and full well
     * capacity, and keeps only the clipped noise per pixel. It logs noise and signal statistics
     * and returns electrons plus noise scaled back to the original mean.
     */
    private static NoiseResult addNoise(final FileWriter fw, final double globalMean, final NoiseParameters noiseParameters, final ComplexImage image){
        final double fullWellCapacity = noiseParameters.fullWellCapacity();
        final double signalMean = noiseParameters.signalMean();
        final double darkCurrentMean = noiseParameters.darkCurrentMean();        
        final double readNoiseStandardDeviation = noiseParameters.readNoiseStandardDeviation();
        final double digitisationNoiseStandardDeviation = noiseParameters.digitisationNoiseStandardDeviation();
        final int imageSize = image.size();
        final double[][] noisyImage = new double[imageSize][imageSize];

        // Unseeded, so each run draws different noise; the Poisson generator shares this Random.
        final Random random = new Random();
        final Poisson poisson = new Poisson(random);

        double sx = 0;
        double sxx = 0;
        double sv = 0;
        double svv = 0;
        int n = 0;
        final double originalImageMean = image.mean();
        // Example: image mean 500 and signalMean 20000 scale each pixel by 40, so a pixel of 600
        // becomes 24000 electrons.
        final ComplexImage electrons = image.scaledBy(signalMean/originalImageMean);
        System.out.println("\telectrons mean "+electrons.mean());
        for (int i=0; i<imageSize; i++){
            for (int j=0; j<imageSize; j++){
                final double v = electrons.real(i, j);
                // Add shot noise
                final double shotNoise = poisson.next(v)-v;
                // Add dark current noise
                final double darkNoise = poisson.next(darkCurrentMean);
                // Add read noise
                final double readNoise = random.nextGaussian()*readNoiseStandardDeviation; // reads out stored charge
                final double digitisationNoise = random.nextGaussian()*digitisationNoiseStandardDeviation; // digitises to an integer
                // Shot noise is the Poisson draw minus v and so centres near zero, while dark
                // noise is the whole Poisson count and lifts the noise mean by about
                // darkCurrentMean.
                final double noise = shotNoise+darkNoise+readNoise+digitisationNoise;
                // Sums are taken before clipping, so the logged noise statistics describe
                // unclipped noise even where pixels saturate.
                sv += v;
                svv += (v*v);
                sx += noise;
                sxx += (noise*noise);
                n += 1;
                double vn = v + noise;
                vn = Math.max(0, vn);
                vn = Math.min(fullWellCapacity, vn);
                // Storing vn minus v keeps the clipped noise, so adding it back to electrons
                // reproduces the clipped value. Example: v 9900, noise 300, capacity 10000 gives
                // vn 10000 and stored noise 100.
                noisyImage[i][j] = vn-v;
            }
        }
        // Population statistics from running sums, mean of squares minus squared mean; signal to
        // noise divides the mean electron level by the noise standard deviation. An empty image
        // leaves n at zero and makes these NaN.
        final double noiseMean = sx/n;
        final double noiseSD = Math.sqrt(sxx/n-noiseMean*noiseMean);
        final double imageMean = sv/n;
        final double imageSD = Math.sqrt(svv/n-imageMean*imageMean);
        final double signalToNoise = imageMean/noiseSD;
        System.out.printf("Noise in electrons: Mean %g Standard deviation %g%n", noiseMean, noiseSD);
        System.out.printf("Image in electrons: Mean %g Standard deviation %g%n", imageMean, imageSD);
        System.out.printf("Signal to noise: %g%n", signalToNoise);
		try {
			final String s1 = String.format("Noise in electrons: Mean %g Standard deviation %g%n", noiseMean, noiseSD);
			final String s2 = String.format("Image in electrons: Mean %g Standard deviation %g%n", imageMean, imageSD);
			final String s3 = String.format("Signal to noise: %g%n", signalToNoise);
			fw.write(s1);
			fw.write(s2);
			fw.write(s3);
		} catch (IOException e1) {
			System.out.println("Error writing to log file");
		}
        // Returns the noisy image scaled back to the original mean
        System.out.println("	globalMean "+globalMean);
        System.out.println("	originalImageMean "+originalImageMean);
        System.out.println("	signalMean "+signalMean);

        final ComplexImage ni = ComplexImage.of(noisyImage);
        System.out.println("	ni "+ni.mean());

        final ComplexImage noiseImage = ComplexImage.of(noisyImage);
        System.out.println("	noiseImage "+noiseImage.mean());

        // Multiplying by originalImageMean/signalMean undoes the electron scaling, returning the
        // output to the input's grey-level range.
        return new NoiseResult(electrons.add(noiseImage).scaledBy(originalImageMean/signalMean), signalToNoise);
    }

    /**
     * Writes the magnitude of each complex pixel, truncated toward zero and capped at 65535, as a
     * 16-bit single-band image.
     */
    private static void save(final ComplexImage blurred, final String outputFileName){
        final int size = blurred.size();
        final double[][] psfReal = new double[size][size];
        double maxr = Double.MIN_VALUE;
        for(int i=0; i<size; i++){
            for(int j=0; j<size; j++){
                final double real = blurred.real(i, j);
                final double imaginary = blurred.imaginary(i, j);
                final double v = Math.sqrt(real*real + imaginary*imaginary);;
                psfReal[i][j] = v;
                maxr = Math.max(maxr, real);
            }
        }
        final int[][] psfInt = new int[size][size];
        for(int i=0; i<size; i++){
            for(int j=0; j<size; j++){
                // Example: a magnitude of 70000.7 becomes 65535 and 12.9 becomes 12; magnitudes
                // are never negative, so no lower clamp is needed.
                psfInt[i][j] = Math.min(65535, (int)psfReal[i][j]);
            }
        }
        final IntImage image = new IntImage(psfInt, 16);
        image.write(outputFileName);
    }

    /**
     * Reads only band 0 and copies it into a height by width array, row index first, for
     * ComplexImage.of; an unreadable file ends the program.
     */
    private static ComplexImage load(final String fileName){
        final IntImage intImage = IntImage.read(fileName);
        if (intImage == null){
            System.out.println("Failed to load: "+fileName);
            System.exit(0);
        }
        final int w = intImage.width();
        final int h = intImage.height();
        final int[][] pixels = intImage.band(0);
        final double[][] result = new double[h][w];
        for(int y=0; y<h; ++y){
            for(int x=0; x<w; ++x){
                result[y][x] = pixels[y][x];
            }
        }
        return ComplexImage.of(result);
    }
    private static ComplexImage loadPsf(final String fileName){
        final IntImage intImage = IntImage.read(fileName);
        if (intImage == null){
            System.out.println("Failed to load: "+fileName);
            System.exit(0);
        }
        final int w = intImage.width();
        final int h = intImage.height();
        final int[][] pixels = intImage.band(0);
        final double result[][] = new double[h][w];
        double total = 0;
        for(int y=0; y<h; ++y){
            for(int x=0; x<w; ++x){
                final double v = pixels[y][x];
                result[y][x] = v;
                total += v;
            }
        }
        // Dividing by the pixel total gives the PSF a unit sum, e.g. pixels 1, 2, 1 become 0.25,
        // 0.5, 0.25; a PSF whose pixels are all zero makes the scale infinite.
        return ComplexImage.of(result).centred().scaledBy(1/total);
    }
}
