/*
 * Calls eldeTra_open(6) on the shared library instance and prints its result.
 */
package jhg;

import eldetra.EldeTraLibrary;

public class EldeTraTest {

	public static void main(String[] args) {
		
		EldeTraLibrary sd = EldeTraLibrary.INSTANCE;
		int result = sd.eldeTra_open(6);
		System.out.println(result);
	}

}
