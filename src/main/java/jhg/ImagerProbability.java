package jhg;

import jhg.math.Binomial;

public class ImagerProbability {
	public static void main(String[] args) {
		double[] probability = {0.95, 0.90, 0.85, 0.80, 0.75, 0.70};
		
		// a = n choose k = n! / k! (n-k)! = binomial coefficient
		// probability density f(k; n, p) = a p^k * (1-p)^(n-k)
		// k is the number of successes
		// n is the number of trials
		// p is probability of success for each trial
		// Printed is the probability of k or more successes
		
		int k = 12;

		for (double p : probability) {
			System.out.printf("\t%8.2f", p);
		}
		System.out.println();
		
		// n starts at k, so the first row equals p^12, the chance that all 12 trials succeed.
		for (int n = 12; n <= 20; n++) {
			System.out.printf("%2d", n);
			for (double p : probability) {
				System.out.printf("\t%f", cumulative(n, k, p));
			}
			System.out.println();
		}
	}
	
	public static double density(int n, int k, double p) {
		return Binomial.coefficient(n, k) * Math.pow(p, k) * Math.pow(1.0D - p, n - k);
	}

	public static double cumulative(int n, int k, double p) {
		double v = 0.0D;
		// Sums the densities from i = k to n, giving P(X >= k). If k > n the loop does not run and
		// the result is 0.
		for (int i = k; i <= n; i++) {
			v += density(n, i, p);
		}
		return v;
	}
}
