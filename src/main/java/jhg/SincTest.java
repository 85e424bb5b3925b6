/*
 * Prints 131 samples of a summed sinc series, for x from 0 to 13 in steps of 0.1.
 */
package jhg;

public class SincTest {

	public static void main(String[] args) {
	
		for(int i = 0; i <= 130; i++) {
			double x = 0.1*i;
			double y = edge(7, x);
			System.out.println(String.format("%.8f\t%.8f", x, y));
		}
	}

	private static double sinc(double x) {
        // At x = 0 the limit 1 is returned in place of 0/0.
        if (x == 0)
            return 1;
		double y = Math.PI * x;
		return Math.sin(y) / y;
	}
	
	private static double edge(int c, double x) {
		double y = 0;
		// Near integer x the sum is about 1 for x of 7 or more and about 0 below, because sinc is
		// zero at every other integer.
		for(int i = 0; i < 10000; i++) {
			y += sinc(x-c-i);
		}
		return y;
	}
}
