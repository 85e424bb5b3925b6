/*
 * Evaluates the order-one Bessel function by piecewise approximation and from it the squared
 * sombrero profile (2·J1(πx)/(πx))². Main samples that profile on a 4096-square grid,
 * Fourier-transforms it three ways and writes 301 central samples of each normalized magnitude
 * profile to CSV files for comparison.
 */
package jhg.understandmtf;

import java.io.BufferedWriter;
import java.io.FileWriter;

import jhg.math.Complex;
import jhg.math.Fourier;

public class Bessel {

	/**
	 * Bessel function of the first kind, order 1 (polynomial approximation).
	 * @param x Value at which to calculate j1(x).
	 * @return j1(x)
	 */
	public static double j1(double x) {
		double j1 = 0.0d;
		double ax = Math.abs(x);
			
		// Below 8 a ratio of polynomials in x squared is used; the factor x in the numerator makes
		// the result odd, so negative x needs no sign fix here.
		if (ax < 8.0) {
			double y = x*x;
			double ann1 = x*(72362614232.0 + y*(-7895059235.0 + y*(242396853.1 + y*(-2972611.439 + y*(15704.48260 + y*(-30.16036606))))));
			double ann2 = 144725228442.0 + y*(2300535178.0 + y*(18583304.74 + y*(99447.43394 + y*(376.9991397 + y*1.0))));
			j1 = ann1/ann2;
		} else {
			// For larger magnitudes an asymptotic form in z = 8/|x| is evaluated on |x|, so the
			// sign of x is restored afterwards.
			double z = 8.0/ax;
			double y = z*z;
			double xx = ax - 2.356194491;
			double ann1 = 1.0 + y*(0.00183105 + y*(-3.516396496e-05 + y*(2.457520174e-06 + y*(-2.40337019e-07))));
			double ann2 = 0.04687499995 + y*(-2.002690873e-04 + y*(8.449199096e-06 + y*(-8.8228987e-07 + y*1.05787412e-07)));
			j1 = Math.sqrt(0.636619772/ax)*(Math.cos(xx)*ann1 - z*Math.sin(xx)*ann2);
			if (x < 0.0) j1 = -j1;
		}
			
		return j1;
	}
	
	public static double somb2(double x) {
		final double tiny = 1.0e-6;
		double v = Math.PI*Math.abs(x);
		// At zero 2·J1(v)/v is 0/0; its limit is 1, so tiny arguments return 1 directly.
		if (v < tiny) {
			return 1.0;
		} else {
			double s = 2.0*j1(v)/v;
			return s*s;
		}
	}
	
	public static void main(String[] args) {
		int size = 4096;
		double scale = 64.0;
		
		Complex[][] s = new Complex[size][size];
		
		for (int i = 0; i < size; i++) {
			double di = (double)(i - size/2);
			for (int j = 0; j < size; j++) {
				double dj = (double)(j - size/2);
				
				// r is the distance from the grid centre in units of 64 pixels; J1's first zero
				// near 3.83 puts the first dark ring at r ≈ 1.22, about 78 pixels out.
				double r = Math.sqrt((di*di+dj*dj)/(scale*scale));
				
				s[i][j] = Complex.of(somb2(r));
			}
		}
		
		Complex[][] ts = Fourier.transform(s, true);
		
		double[] x = new double[size];
		double[] psf = new double[size];
		double[] mtf = new double[size];
		
		double max = 0.0;
		
		// x holds the offset from the centre, so CSV offsets -150..150 read indices 1898..2198;
		// psf is not normalized here, but its centre value is exactly 1 because r is 0 at index
		// 2048.
		for (int i = 0; i < size; i++) {
			x[i] = i - size/2;
			psf[i] = s[i][size/2].abs();
			double v = ts[i][size/2].abs();
			mtf[i] = v;
			max = Math.max(max, v);
		}
		
		for (int i = 0; i < size; i++) {
			mtf[i] /= max;
		}
		
		try (BufferedWriter w = new BufferedWriter(new FileWriter("m.csv"));) {
			for (int i = -150; i <= 150; i++) {
				int ii = i + size/2;
				w.write(String.format("%f, %f, %f\n", x[ii], psf[ii], mtf[ii]));
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		
		Complex[] row = new Complex[size];
		
		for (int i = 0; i < size; i++) {
			row[i] = s[i][size/2];
		}
		
		Complex[] rowt = Fourier.transform(row, true);
		
		max = 0.0;
		for (int i = 0; i < size; i++) {
			double m = rowt[i].abs();
			mtf[i] = m;
			max = Math.max(max, m);
		}
		for (int i = 0; i < size; i++) {
			mtf[i] /= max;
		}
		
		try (BufferedWriter w = new BufferedWriter(new FileWriter("m2.csv"));) {
			for (int i = -150; i <= 150; i++) {
				int ii = i + size/2;
				w.write(String.format("%f, %f, %f\n", x[ii], psf[ii], mtf[ii]));
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		
		Complex[] slice = new Complex[size];
		for (int i = 0; i < size; i++) {
			slice[i] = Complex.ZERO;
		}
		// Summing each row over j collapses the 2D profile to a one-dimensional line spread, whose
		// transform the projection-slice theorem relates to a central line of the 2D spectrum.
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				slice[i] = slice[i].plus(s[i][j]);
			}
		}
		Complex[] sliceT = Fourier.transform(slice, true);
		
		double psfMax = 0.0;
		max = 0.0;
		
		for (int i = 0; i < size; i++) {
			double v = slice[i].abs();
			psf[i] = v;
			psfMax = Math.max(psfMax, v);
			
			double v1 = sliceT[i].abs();
			mtf[i] = v1;
			max = Math.max(max, v1);
		}
		
		for (int i = 0; i < size; i++) {
			psf[i] /= psfMax;
			mtf[i] /= max;
		}
		
		try (BufferedWriter w = new BufferedWriter(new FileWriter("m3.csv"));) {
			for (int i = -150; i <= 150; i++) {
				int ii = i + size/2;
				w.write(String.format("%f, %f, %f\n", x[ii], psf[ii], mtf[ii]));
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

}
