/*
 * Builds symmetric frequency-domain test spectra, transforms them with
 * Fourier.transformNotCentred, and prints magnitudes as tab-separated columns for inspection.
 */
package jhg.mtf;

import jhg.math.Complex;
import jhg.math.Fourier;

public class MtfTest {
    
    public MtfTest() {
        
    }

    public static void main1(String[] args) {
        int n = 8192;
        Complex[] fData = new Complex[n];
        
        // Runs for f0 = 8, 16, 32, 64 and 128, building a triangle falling from 1 at index 0 to
        // 1/f0 at index f0−1, mirrored so index n−i equals index i.
        for (int f0 = 8; f0 <= 128; f0 *= 2) {
            System.out.printf("---- %d ----\n", f0);
            for (int i = 0; i < n; i++) {
                fData[i] = Complex.ZERO;
            }
            fData[0] = Complex.ONE;
            for (int i = 1; i < f0; i++) {
                Complex complex = Complex.of((f0 - i) / (double) f0);
                fData[n - i] = complex;
                fData[i] = complex;
            }
            
            Complex[] sData = Fourier.transformNotCentred(fData, true);
            // Only the first 200 output magnitudes are printed.
            for (int i = 0; i < 200; i++) {
                System.out.printf("%d\t%f\n", i, sData[i].abs());
            } 
        }
    }
    
    public static void main(String[] args) {
        int n = 1024;
        Complex[] fData = new Complex[n];
        int f0 = 128;
        
        
        fData[0] = Complex.ONE;
        fData[n/2] = Complex.ZERO;
        // Fills indices 1 to n/2−1 and their mirrors with sinc squared of i/128, which first
        // reaches zero at i = 128.
        for (int i = 1; i < n/2; i++) {
            double x = sinc(i / (double) f0);
            Complex complex = Complex.of(x*x);
            fData[n - i] = complex;
            fData[i] = complex;
        }
        
        Complex[] sData = Fourier.transformNotCentred(fData, true);
        for (int i = 0; i < n; i++) {
            System.out.printf("%d\t%e\t%e\n", i, sData[i].abs(),fData[i].abs());
        } 
    }

    private static double sinc(double x) {
        // At zero sin(u)/u is undefined, so its limit of 1 is returned.
        if (Math.abs(x) <= 1e-12) {
            return 1.0;
        }
        double u = Math.PI * x;
        return Math.sin(u) / u;
    }
}
