/*
 * Tests interpolation from quincunx samples on a square power-of-two TIFF image. run keeps only
 * pixels with even x+y and sets the rest to one, then rotates the grid 45 degrees by wrapped index
 * mapping. It zero-pads the Fourier transform to twice the size, inverse-transforms, and reads the
 * result back along the opposite rotation. It then compares this with the original and prints
 * error statistics separately for kept (even) and interpolated (odd) pixels. A TIFF is written for
 * each stage and for a mask of large errors. loadInputImage must set originalImageSize before any
 * loop in run uses it, and any load failure ends the process.
 */
package uc;

import java.nio.file.Paths;

import jhg.math.Complex;
import jhg.math.Fourier;
import jhg.tiff.TiffReader;
import jhg.tiff.TiffWriter;

//###################################################################################################
//###################################################################################################
//###################################################################################################
//###################################################################################################
//###################################################################################################
public class DiagonalInterpolation
{
//===========================================================================================================================================================
//===========================================================================================================================================================
//=====    main - just runs the test - handler is non-static
//===========================================================================================================================================================
//===========================================================================================================================================================
//===========================================================================================================================================================

    public static void main(String[] args)
    {
        DiagonalInterpolation di = new DiagonalInterpolation();
        
        di.run();
        
        System.out.println("All Computations Completed");
    }


    /**
     * Stays -1 until loadInputImage records the image width; every array in run is sized from it.
     */
    private int originalImageSize = -1;
    
    
    private void run()
    {
        // All outputs are written into the same directory as the input.
        String directory = "C:\\Users\\someuser\\Documents\\Data\\Test7\\";
        
        String inputFileName = directory + "Test7_ssb.tif";
        
        Complex[][] tArith = loadInputImage(inputFileName);
        
        Complex[][] tArithDec = new Complex[originalImageSize][originalImageSize];

        // Step 1: Decimate The Input using Quincunx Sampling
        for(int y = 0; y < originalImageSize; y++)
        {
            for(int x = 0; x < originalImageSize; x++)
            {
                // Kept samples form the even checkerboard: (0,0), (1,1) and (2,0) are kept, while
                // (1,0) is replaced by one.
                if((x + y) %2==0)
                {
                    tArithDec[y][x] = tArith[y][x];
                }
                else
                {
                    tArithDec[y][x] = Complex.ONE;
                }
            }
        }
        
        tiffOut(tArithDec, directory + "decimated.tif", "decimated");
        
        
        Complex[][] tPhase = new Complex[originalImageSize][originalImageSize];
        
        // Step 2: Rotate the array 45 degrees
        for(int y = 0; y < originalImageSize; y++)
        {
            for(int x = 0; x < originalImageSize; x++)
            {
                // Output (y,x) reads source row y−x and column y+x, both taken mod N; adding N
                // keeps y−x non-negative before the %. For N=4, y=1, x=2 this gives yy=3 and xx=3.
                // Because yy+xx ≡ 2y (mod N) and N is even, every read lands on a kept sample.
                // Also, (y,x) and (y+N/2, x+N/2) read the same source pixel.
                int yy = (y - x + originalImageSize) % originalImageSize;
                int xx = (y + x) % originalImageSize;
                tPhase[y][x] = tArithDec[yy][xx];
            }
        }
        
        tiffOut(tPhase, directory + "rotated.tif", "rotated");

        
        // Step 3: Take the FFT of the Rotated Array and zero-pad it to double size
        Complex[][] fPhase = Fourier.transform(tPhase, true);
        
        // The 2N×2N spectrum starts at zero everywhere, so only the copied block below is
        // non-zero.
        Complex[][] fAA = new Complex[2*originalImageSize][2*originalImageSize];
        
        for(int y = 0; y < 2*originalImageSize; y++)
        {
            for(int x = 0; x < 2*originalImageSize; x++)
            {
                fAA[y][x] = Complex.ZERO;
            }
        }
        
        // scale = 1/(N·√0.5) = √2/N; for N=256 that is about 0.005524.
        double scale = 1.0 / (originalImageSize*Math.sqrt(0.5));
        
        for(int y = 0; y < originalImageSize; y++)
        {
            // The N×N spectrum is placed at offset N/2 on both axes. For N=4 it fills rows and
            // columns 2 to 5 of the 8×8 array.
            int yy = originalImageSize / 2 + y;
            
            for(int x = 0; x < originalImageSize; x++)
            {
                int xx = originalImageSize / 2 + x;
                
                fAA[yy][xx] = fPhase[y][x].multipliedBy(scale);
            }
        }
        
        // Step 4: Inverse FFT
        Complex[][] tAALarge = Fourier.transform(fAA, false);
        
        tiffOut(tAALarge, directory + "rotatedExtended.tif", "rotated extended");

        Complex[][] tAA = new Complex[originalImageSize][originalImageSize];

        // Step 5: Rotate the array back by -45 degrees
        for(int y = 0; y < originalImageSize; y++)
        for(int x = 0; x < originalImageSize; x++)
        {
            // Maps back into the 2N grid with column N−y+x and row N+y+x, both mod 2N, and reads
            // tAALarge[xx][yy]. For N=4, y=1, x=2: yy=(4−1+2+8)%8=5 and xx=(4+1+2)%8=7, so the
            // read is tAALarge[7][5].
            int yy = (originalImageSize - y + x + 2 * originalImageSize) % (2 * originalImageSize);
            
            int xx = (originalImageSize + y + x                        ) % (2 * originalImageSize);
            
            tAA[y][x] = tAALarge[xx][yy];
        }
        
        tiffOut(tAA, directory + "extended.tif", "extended");
        
        // Min and max start at opposite extremes, so the first sample in each class replaces both.
        double evenSum  = 0.0;
        double evenSSQ  = 0.0;
        int    evenCount  = 0;
        double evenMin  = Double.MAX_VALUE;
        double evenMax  = -Double.MAX_VALUE;
        
        double oddSum   = 0.0;
        double oddSSQ   = 0.0;
        int    oddCount   = 0;
        double oddMin   = Double.MAX_VALUE;
        double oddMax   = -Double.MAX_VALUE;
        
        Complex[][] diff = new Complex[originalImageSize][originalImageSize];
        
        for(int y = 0; y < originalImageSize; y++)
        for(int x = 0; x < originalImageSize; x++)
        {
            Complex ce = tAA[y][x].minus(tArith[y][x]);
            
            diff[y][x] = ce;
            
            // Only the real part of the error enters the statistics; the later mask uses the full
            // complex magnitude instead.
            double e = ce.real();
            
            // Even pixels were kept in step 1, and odd pixels are the ones that had to be
            // interpolated.
            if  ((x + y) % 2 == 0)
            {
                evenSum  +=         e ;
                evenSSQ  +=         e * e ;
                evenCount++;
                evenMin=Math.min(evenMin, e);
                evenMax=Math.max(evenMax, e);
            }
            else
            {
                oddSum   +=         e ;
                oddSSQ   +=         e * e ;
                oddCount++;
                oddMin=Math.min(oddMin, e);
                oddMax=Math.max(oddMax, e);
            }
        }
        
        double evenMean  = evenSum  / evenCount;
        // Population standard deviation, computed as sqrt(E[e²] − mean²).
        double evenSDev = Math.sqrt(evenSSQ  / evenCount - evenMean * evenMean);
        
        double oddMean   = oddSum  / oddCount;
        double oddSDev = Math.sqrt(oddSSQ  / oddCount - oddMean * oddMean);
        
        System.out.println(String.format("Even\tmean: %.6f\tsd: %.6f\tmin: %.6f\tmax: %.6f",  evenMean,  evenSDev,  evenMin,  evenMax));
        System.out.println(String.format("Odd\tmean: %.6f\tsd: %.6f\tmin: %.6f\tmax: %.6f",  oddMean,  oddSDev,  oddMin,  oddMax));
        
        tiffOut(diff, directory + "difference.tif", "difference");
        
        // Pixels whose error magnitude is at least the odd-pixel standard deviation become zero
        // and the rest become one, so the worst points stand out in the mask.
        for(int y = 0; y < originalImageSize; y++)
        for(int x = 0; x < originalImageSize; x++)
        {
            if (diff[y][x].abs() >= oddSDev )
            {
                diff[y][x] = Complex.ZERO;
            }
            else
            {
                diff[y][x] = Complex.ONE;
            }
        }
        
        tiffOut(diff, directory + "worstPoints.tif", "worst points");
    }
    

    
    // load input file or just exit
    private Complex[][] loadInputImage(String fileName)
    {
        // Reads the TIFF, checks that it is square with a power-of-two side, and divides each
        // sample by 65535 into a real Complex. On failure it closes the reader and exits with
        // status 0. If the check fails, the image is still converted and the exit comes after the
        // finally block.
        Complex[][] testImage = null;
        
        TiffReader tr = null;
        
        boolean failed = false;
        
        try
        {
            tr = TiffReader.open(fileName);

            // A null reader exits at once, without going through the failed flag.
            if (tr == null)
            {
                System.out.println("Failed to load input file");
                System.exit(0);
            }

            int w = tr.Width();
            int h = tr.Height();

            // test image must have equal power of two dimensions
            if (w == h)
            {
                int count = 0;

                // Counts the set bits of w over 32 bits, and exactly one set bit means a power of
                // two. 256 passes, while 384 (256+128) and 0 are rejected.
                for (int i = 0; i < 32; i++)
                {
                    if ((w >> i & 1) != 0) ++count;
                }

                if (count != 1)
                {
                    failed = true;
                    System.out.println("Input file width and height must be an equal power of two");
                }

            }
            else
            {
                System.out.println("Input file is not square");
                failed = true;
            }

            double[][] inputImage = tr.getImage();


            testImage = new Complex[h][w];

            for (int r = 0; r < h; r++)
            {
                for (int c = 0; c < w; c++)
                {
                    testImage[r][c]=Complex.of(inputImage[r][c] / 65535.0);
                }
            }

            // Set only after conversion succeeds, so run never sees a size without matching data.
            originalImageSize = w;
        }

        catch (Exception e)
        {
            failed = true;
            System.out.println("Failed to load input file: " + e);
        }
        finally
        {
            if (tr != null) tr.close();
        }

        if(failed) System.exit(0);
        
        return testImage;
    }
    
    
    // write out a TIFF
    private void tiffOut(Complex[][]image, String fullFileName, String name)
    {
        // Writes the magnitude of each value and passes the observed magnitude range to TiffWriter
        // along with the data.
        double min = Double.MAX_VALUE;
        double max = Double.MIN_VALUE;
        
        int rows = image.length;
        // The image must have at least one row and be rectangular; the column count is taken from
        // row 0.
        int columns = image[0].length;
        
        double[][] greyImage  = new double[rows][columns];
        
        for (int r = 0; r < rows; r++)
        {
            for (int c =0; c<columns; c++)
            {
                double v = image[r][c].abs();
                
                min = Math.min(min, v);
                max = Math.max(max, v);
                
                greyImage[r][c] = v;
            }
        }
        
        // Only the last path element is used in the console messages.
        String fileName = Paths.get(fullFileName).getFileName().toString();
        
        if (TiffWriter.write(greyImage, min, max, fullFileName))
        {
            System.out.println("Wrote " + name + " to TIFF image " + fileName);
        }
        else
        {
            System.out.println("ERROR: FAILED TO WRITE " + name + " to TIFF image " + fileName);
        }
        
        System.out.println(String.format("    Image min: %f\tImage max: %f",  min,  max));
    }


 }
//###################################################################################################
//###################################################################################################
//###################################################################################################
//###################################################################################################
//###################################################################################################
