/*
 * Fits a one-dimensional model MTF, sinc(f × activeLength) multiplied by exp(-alpha f²), to
 * measured frequency/MTF pairs read from a CSV. It then samples the model on a 2048-bin grid and
 * transforms it into a normalised PSF profile, written to a second CSV. main runs this once for
 * the along-track data and once for the across-track data, each with its own active length.
 */
package jhg.psf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jhg.math.Complex;
import jhg.math.Fourier;

public class UrtheDailyCmos {
    public static void main(String args[]) {
        UrtheDailyCmos udc = new UrtheDailyCmos();
        udc.run("ALT", 0.00327708171250356);
        udc.run("ACT", 0.0041639589667526);
    }

    /**
     * Reads direction.csv as two comma-separated columns with no header; any unreadable file or
     * non-numeric line prints the error and returns before fitting.
     */
    private void run(String direction, double activeLength) {
        String folder = "P:\\V3 TruColour\\Client\\Tolerance Analysis\\85mm 5m gsd\\85mm 5m gsd 5.5um\\CMV12000 PSFs\\Green On-Axis\\";
        double[] frequency = null;
        double[] mtf = null;

        String cvsFileName = folder + direction + ".csv";
        try(BufferedReader br = new BufferedReader(new FileReader(cvsFileName))) {
            List<String> lines = new ArrayList<String>();
            String line = null;
            while((line = br.readLine()) != null) {
                lines.add(line);
            }
            int lineCount = lines.size();
            frequency = new double[lineCount];
            mtf = new double[lineCount];
            for(int i = 0; i < lineCount; i++) {
                String s[] = lines.get(i).split(",");
                frequency[i] = Double.parseDouble(s[0]);
                mtf[i] = Double.parseDouble(s[1]);
            }
        } catch(IOException e) {
            System.out.println(e);
            return;
        } catch(NumberFormatException nfe) {
            System.out.println(nfe);
            return;
        }

        // Fitting (sinc(pi f*w) exp(-alpha f^2) / mtf(f)) = 1
        // hence log(sinc(pi f*w)) - log(mtf(f)) = alpha f^2

        // Solve for alpha
        int count = frequency.length;

        double[] sincValues = new double[count];
        for(int i = 0; i < count; i++) {
            sincValues[i] = sinc(frequency[i]*activeLength);
        }
        double nSum = 0.0;
        double dSum = 0.0;
        for(int i = 0; i < count; i++) {
            double f = frequency[i];
            double ff = f*f;
            double measured = mtf[i];
            double sincValue = sincValues[i];
            // Each point adds log(sinc/measured) to the numerator and f² to the denominator, so
            // alpha is the ratio of the two sums. A measured value of zero makes a term infinite,
            // and a negative ratio makes it NaN.
            nSum += Math.log(sincValue / measured);
            dSum += ff;
        }

        double alpha = nSum / dSum;
        System.out.println(alpha);

        double[] mtfFit = new double[count];
        for(int i = 0; i < count; i++) {
            double f = frequency[i];
            mtfFit[i] = sincValues[i] * Math.exp(-alpha*f*f);
        }

        int size = 2048;
        Complex otf[] = new Complex[size];
        // Bin 0 is fixed at 1 and bin 1024 at 0, and bins i and 2048 - i get the same value, so
        // the spectrum is even. The bin index itself serves as the frequency, e.g. bin 1 holds
        // sinc(activeLength)·exp(-alpha).
        otf[0] = Complex.ONE;
        otf[size/2] = Complex.ZERO;
        for(int i = 1; i < size/2; i++) {
            Complex complex = Complex.of(sinc(i*activeLength) * Math.exp(-alpha*i*i));
            otf[size-i] = complex;
            otf[i] = complex;
        }

        Complex[] spatial = Fourier.transform(otf, true);
        double psf[] = new double[size];
        double psfmax = 0.0;
        for(int i = 0; i < size; i++) {
            psf[i] = spatial[i].abs();
            psfmax = Math.max(psfmax, psf[i]);
        }
        // Dividing every sample by the largest magnitude makes the peak exactly 1.
        for(int i = 0; i < size; i++) {
            psf[i] /= psfmax;
        }

        String psfCsvFileName = folder + direction + "_psf.csv";
        try(BufferedWriter bw = new BufferedWriter(new FileWriter(psfCsvFileName))) {
            // Writes 30 samples, indices 1010 to 1039, each at position i/2048 - 0.5; so 1010 maps
            // to -0.0068359375 and 1024 maps to 0.
            for(int i = 1010; i < 1040; i++) {
                double d = (double)i / size - 0.5;
                bw.write(String.format("%f,%f\n", d, psf[i]));
            }
        } catch(IOException e) {
            System.out.println(e);
            System.exit(0);
        }


        System.out.println("Done");
    }

    /**
     * Normalised sinc, sin(πx)/(πx); inputs within 1e-12 of zero return the limit 1 rather than
     * dividing by a near-zero value.
     */
    private static double sinc(double x) {
        if(Math.abs(x) <= 1e-12) return 1.0;
        double u = Math.PI * x;
        return Math.sin(u)/u;
    }
}
