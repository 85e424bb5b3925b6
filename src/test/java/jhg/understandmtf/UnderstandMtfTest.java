package jhg.understandmtf;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/**
 * Bessel: the somb² PSF of a circular pupil and its MTF, the diffraction OTF.
 */
public class UnderstandMtfTest
{
	static double[] row(List<String> csv, int x)
	{
		String[] v = csv.get(150 + x).split(",");
		return new double[] {Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2])};
	}

	@Test
	public void besselGivesTheDiffractionOtfOfTheSombrero() throws Exception
	{
		Bessel.main(new String[0]);
		List<String> m = Files.readAllLines(Paths.get("m.csv"));
		List<String> m3 = Files.readAllLines(Paths.get("m3.csv"));
		assertEquals(301, m.size());
		assertEquals("0.000000, 1.000000, 1.000000", m.get(150));
		// somb(r/64)² transforms to the OTF of a pupil cut off at 64 bins of 4096
		for (int x : new int[] {16, 32, 48, -32})
		{
			double rho = Math.abs(x)/64.0;
			double otf = (Math.acos(rho) - rho*Math.sqrt(1 - rho*rho))*2/Math.PI;
			assertEquals(x, row(m, x)[0], 0);
			assertEquals(otf, row(m, x)[2], 0.005);
			// The transform of the summed rows is the same slice of the 2-D transform
			assertEquals(row(m, x)[2], row(m3, x)[2], 1e-6);
		}
		assertEquals(0, row(m, 70)[2], 1e-4);
		// (2 J1(π/2)/(π/2))², J1(π/2) = 0.566824
		assertEquals(0.520855, row(m, 32)[1], 1e-6);
		assertEquals(301, Files.readAllLines(Paths.get("m2.csv")).size());
	}
}
