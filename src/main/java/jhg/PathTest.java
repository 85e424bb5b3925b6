/*
 * Small manual checks of platform behaviour. mainPathtest turns a relative directory into a
 * normalized absolute path, resolves a file name against it, then prints the default charset and
 * the hex value of each byte that charset gives for a short string. mainHexapodRotation prints a
 * fixed point and that point transformed by four hexapod positions; main does not call it.
 */
package jhg;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;

import jhg.math.Point3;
import jhg.pi.HexapodPosition;

public class PathTest {
	
	public static void main(String[] args) {
		mainPathtest();
	}

	public static void mainPathtest() {		
		
		// A backslash is a separator only on Windows; on other systems it stays part of the
		// directory name.
		String directory = ".\\testdata";
		
		Path p1 = Paths.get(directory).toAbsolutePath().normalize(); 
		
		System.out.println(p1.toString());
		
		String s = p1.resolve("Test.txt").toString();
		
		System.out.println(s);
		
		System.out.println(Charset.defaultCharset().name());

		String test = "ABCDEF" + "\n";
		// getBytes() uses the default charset printed just above, so the byte values depend on the
		// platform.
		byte[] b = test.getBytes();
		for (int i = 0; i < b.length; i++) {
			// Each byte prints right-aligned in four columns, and the trailing newline prints as
			// A.
			System.out.printf("%4X\n", b[i]);
		}
	}
	
	public static void mainHexapodRotation() {

		Point3 spOrigin = Point3.of(500,0,174);
		System.out.println(spOrigin.toString("%7.3f"));

		HexapodPosition h0 = HexapodPosition.of(0,  0, 0,  45, 0, 0);
		Point3 p0 = h0.asTransform().transform(spOrigin);
		System.out.println(p0.toString("%7.3f"));

		HexapodPosition h1 = HexapodPosition.of(0,  0, 0,  90, 0, 0);
		Point3 p1 = h1.asTransform().transform(spOrigin);
		System.out.println(p1.toString("%7.3f"));

		HexapodPosition h2 = HexapodPosition.of(0,  0, 0,  90, 45, 0);
		Point3 p2 = h2.asTransform().transform(spOrigin);
		System.out.println(p2.toString("%7.3f"));

		HexapodPosition h3 = HexapodPosition.of(0,  0, 0,  90, 45, 90);
		Point3 p3 = h3.asTransform().transform(spOrigin);
		System.out.println(p3.toString("%7.3f"));
	}

}
