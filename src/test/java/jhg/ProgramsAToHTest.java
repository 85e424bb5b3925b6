package jhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import jhg.alignment.camera.SpotModel1;

/**
 * The jhg programs A to H that work on images, text files or nothing: each test gives the program inputs
 * with a known answer (spots at chosen pixels, a spectrum, dates, a plane) and checks what it prints or writes.
 */

public class ProgramsAToHTest
{
	/**
	 * The programs read and write at this fixed folder, so the inputs are written and the outputs
	 * read back here.
	 */
	private static final String DATA = "Z:\\543-S1\\Technical\\Design\\GSESoftware\\S1GSE\\Data\\";

	/** Writes a w x h image of background value b with the pixel (x, y) of value v */

	private static void spot (String name, int w, int h, int b, int x, int y, int v) throws Exception
	{
		// An RGB image whose three channels are all equal stands for a grey level.
		final BufferedImage image = new BufferedImage (w, h, BufferedImage.TYPE_INT_RGB);
		// 0x010101 * v copies v into red, green and blue, e.g. 200 gives 0xC8C8C8. v and b must
		// stay within 0 to 255, or the product carries into the next channel.
		for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) image.setRGB (i, j, 0x010101 * (i == x && j == y ? v : b));
		ImageIO.write (image, "png", new File (name));
	}

	/**
	 * Reads only the low byte. For the grey images written by spot, that byte is the grey level.
	 */
	private static int blue (String name, int x, int y) throws Exception {return ImageIO.read (new File (name)).getRGB (x, y) & 0xff;}

	@Test
	public void alignmentCameraPrintsTheSpreadOfTheSpotCentroids() throws Exception
	{
		// The spot moves between x = 10 and 12 and between y = 20 and 24 (one pixel = 4.65/16)
		for (int i = 0; i < 300; i++) spot (DATA + String.format ("AlignmentCamera-VideoAirOn-%05d.png", i), 32, 32, 0, 10 + 2 * (i % 2), 20 + 4 * (i / 2 % 2), 255);
		// x is 1 pixel from its mean of 11 and y 2 pixels from its mean of 22. At 4.65/16 =
		// 0.290625 per pixel, that gives 0.290625 and 0.581250.
		assertEquals ("0.290625\t0.581250\n\n", TestRun.stdout (() -> AlignmentCamera.main (new String[0])));
	}

	@Test
	public void alignmentCamera2WritesTheMaximumOfFrames2To10() throws Exception
	{
		// Frame i puts 20 i at x = i, so each column keeps its own frame's spot. The values stay
		// within 40 to 200, above the background of 5.
		for (int i = 2; i <= 10; i++) spot (DATA + String.format ("20140814 - Barrel Tilt%05d.png", i), 12, 6, 5, i, 3, 20 * i);
		assertEquals ("", TestRun.stdout (() -> AlignmentCamera2.main (new String[0])));
		for (int i = 2; i <= 10; i++) assertEquals (20 * i, blue (DATA + "Spots2.png", i, 3));
		// Column 1 is lit in no frame, so the maximum there is the background.
		assertEquals (5, blue (DATA + "Spots2.png", 1, 3));
	}

	@Test
	public void alignmentCamera3WritesTheSpotCentreOfEachFrame() throws Exception
	{
		// Frames 24 to 53 have their spot at x = 4 to 33, y = 10
		for (int i = 24; i <= 53; i++) spot (DATA + String.format ("20140814 - Barrel Tilt%05d.png", i), 40, 20, 0, i - 20, 10, 200);
		assertEquals ("Finished\n", TestRun.stdout (() -> AlignmentCamera3.main (new String[0])));
		final List<String> csv = Files.readAllLines (Paths.get (DATA + "CentreFirst.csv"));
		assertEquals (30, csv.size());
		// Frame 24: x = 4 px is 4 × 0.290625 = 1.1625 and y = 10 px is 2.90625. The first column
		// falls by 10 per frame from 180.
		assertEquals ("180.000000,1.162500,2.906250", csv.get (0));
		// Frame 53: 180 - 10 × 29 = -110, and x = 33 px is 9.590625.
		assertEquals ("-110.000000,9.590625,2.906250", csv.get (29));
		assertEquals (200, blue (DATA + "SpotsTemp.png", 33, 10));
	}

	@Test
	public void cameraImageTestFitsTheSpotModelToEachImage() throws Exception
	{
		// A Gaussian spot (bmp) and a flat-topped one (png) made by the model; the other three images are missing
		final double[][] v = {{40.3, 30.7, 200, 0, 6, 10}, {30.5, 25.2, 180, 3, 4, 20}};
		final String[] name = {"./testdata/camera/spot", "./testdata/camera/Star00001"};
		Files.createDirectories (Paths.get ("./testdata/camera"));
		for (String missing : new String[] {"Spot2", "Star00000", "Star00003"})
			Files.deleteIfExists (Paths.get ("./testdata/camera/" + missing + ".png"));
		for (int k = 0; k < 2; k++)
		{
			// The images are 80 x 64 for k = 0 and 64 x 48 for k = 1.
			final BufferedImage image = new BufferedImage (80 - 16 * k, 64 - 16 * k, BufferedImage.TYPE_3BYTE_BGR);
			for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++)
				image.setRGB (x, y, 0x010101 * (int) Math.round (new SpotModel1().value (v[k], x, y)));
			// The extension must match the name the program asks for: spot.bmp and Star00001.png.
			ImageIO.write (image, k == 0 ? "bmp" : "png", new File (name[k] + (k == 0 ? ".bmp" : ".png")));
		}

		final String out = TestRun.stdout (() -> CameraImageTest.main (new String[0]));

		assertTrue (out, out.startsWith ("./testdata/camera/spot.bmp\nDuration: "));
		// A file that fails to load is reported, and the run goes on with the next file in the
		// list.
		assertTrue (out, out.contains ("Failed to load ./testdata/camera/Spot2.png\nFailed to load ./testdata/camera/Star00000.png\n./testdata/camera/Star00001.png\n"));
		assertTrue (out, out.endsWith ("Failed to load ./testdata/camera/Star00003.png\nDone\n"));
		// The whole image lies in the window; the model fitted differs from it by little more than the rounding of
		// the pixel values (of up to 210)
		for (int k = 0; k < 2; k++)
		{
			final List<String> difference = Files.readAllLines (Paths.get (name[k] + "_difference.csv"));
			// One row per pixel: 80 × 64 = 5120 rows and 64 × 48 = 3072 rows.
			assertEquals ((80 - 16 * k) * (64 - 16 * k), difference.size());
			double sum = 0;
			for (String row : difference)
			{
				final double d = Double.parseDouble (row.split (",")[2]);
				assertEquals (row, 0, d, 1.5);
				sum += d * d;
			}
			// An error spread evenly over ±0.5 has an RMS of 1/√12, about 0.29, which is below the
			// 0.4 bound.
			assertEquals (0, Math.sqrt (sum / difference.size()), 0.4);
			// The rows run through x within y, so (40, 30) is row 30 × 80 + 40 = 2440 of the
			// 80-wide image.
			assertEquals ("40,30," + (int) Math.round (new SpotModel1().value (v[k], 40, 30)) + ".000000", Files.readAllLines (Paths.get (name[k] + ".csv")).get (30 * (80 - 16 * k) + 40));
		}
	}

	@Test
	public void alitePlaneFitPrintsThePlaneAndTheResidualOfEachPoint() throws Exception
	{
		// Four points 0.1 above and below the plane z = 5
		TestRun.write ("U:\\workspace\\DMC3MathLibrary\\testData\\PlaneSurvey.txt", "0,0,5.1\n10,0,4.9\n0,10,4.9\n10,10,5.1\n");
		final String out = TestRun.stdout (() -> AlitePlaneFit.main (new String[0]));
		final String[] line = out.split ("\n");
		assertEquals ("Centroid of points: 5.0000, 5.0000, 5.0000", line[0]);
		// The fit may return the normal either way up. The sign of its z decides the sign of every
		// residual.
		final double sign = Math.signum (Double.parseDouble (line[1].substring (line[1].lastIndexOf (' '))));
		assertTrue (out, line[1].matches ("Normal to plane: -?0\\.0, -?0\\.0, -?1\\.0"));
		final String[] e = line[2].split (" ");
		// The words are compared with the three numbers blanked out; those numbers are checked
		// next to 1e-12.
		assertEquals (out, "Fit error: Min * Max * SD * N 4", String.join (" ", e[0], e[1], e[2], "*", e[4], "*", e[6], "*", e[8], e[9]));
		assertEquals (-0.1, Double.parseDouble (e[3]), 1e-12);
		assertEquals (0.1, Double.parseDouble (e[5]), 1e-12);
		// The four residuals of ±0.1 give √(4 × 0.01 / 4) = 0.1, so the SD is taken over N, not N
		// - 1.
		assertEquals (0.1, Double.parseDouble (e[7]), 1e-12);
		// With the normal up (+z), the first and last points lie +0.1 above the plane and the
		// middle two -0.1 below.
		final String[] d = sign > 0 ? new String[] {" 0.1000", "-0.1000", "0.100000", "-0.100000"} : new String[] {"-0.1000", " 0.1000", "-0.100000", "0.100000"};
		assertEquals (String.format ("Error in each point%n %s%n %s%n %s%n %s%n%nX Y Error%n0.000000, 0.000000, %s%n10.000000, 0.000000, %s%n"
			+ "0.000000, 10.000000, %s%n10.000000, 10.000000, %s", d[0], d[1], d[1], d[0], d[2], d[3], d[3], d[2]), out.substring (out.indexOf ("Error in each")).trim());

		// A line that is not x,y,z stops it before any fit
		TestRun.write ("U:\\workspace\\DMC3MathLibrary\\testData\\PlaneSurvey.txt", "x,y,z,n\n0,0,5.1\n");
		assertEquals ("Bad format 1\n", TestRun.stdout (() -> AlitePlaneFit.main (new String[0])));
	}

	@Test
	public void cleanroomSensorsWritesTheReadingsAgainstDaysSince1900() throws Exception
	{
		// 2015-01-06 is 42008 days after 1900-01-01; readings not above zero, short rows and bad numbers are left out
		TestRun.write ("Z:\\543-S1\\Technical\\AIT\\Tower\\Imager 2\\20150106 - RLA alignment/Rayleigh Build.txt",
			"Time,Temperature,Humidity,Dew point\n2015-01-06 10:00:00,21.5,45.2,9.1\n2015-01-06 10:30,21.6,45.04,9.2\n"
			+ "2015-01-06 11:00:00,-1,45,9\n2015-01-06 11:00:00,21,0,9\n2015-01-06 11:00:00,21,44\n2015-01-06 12:00:00,x,44,9\n2015-01-07 00:00:00,20,40,8\n");
		assertEquals ("", TestRun.stdout (() -> CleanroomSensors.main (new String[0])));
		// ISO-8859-1 maps every byte to a character, so whatever unit characters the header holds
		// cannot make the decode fail.
		final String csv = new String (Files.readAllBytes (Paths.get ("out.csv")), StandardCharsets.ISO_8859_1);
		assertTrue (csv, csv.startsWith ("Time,Temperature ("));
		// 10:00 is 10/24 = 0.416667 of a day, and 10:30 (written without seconds) is 0.4375.
		// Humidity is printed to one decimal, so 45.04 becomes 45.0.
		assertEquals ("42008.416667,21.5,45.2\n42008.437500,21.6,45.0\n42009.000000,20.0,40.0\n", csv.substring (csv.indexOf ('\n') + 1));
	}

	@Test
	public void cleanroomSensorsGoesOnPastARepeatedHeader() throws Exception
	{
		// The log was restarted into the same file, which repeats the header row
		TestRun.write ("Z:\\543-S1\\Technical\\AIT\\Tower\\Imager 2\\20150106 - RLA alignment/Rayleigh Build.txt",
			"Time,Temperature,Humidity,Dew point\n2015-01-06 10:00:00,21.5,45.2,9.1\nTime,Temperature,Humidity,Dew point\n2015-01-07 00:00:00,20,40,8\n");
		assertEquals ("", TestRun.stdout (() -> CleanroomSensors.main (new String[0])));
		final String csv = new String (Files.readAllBytes (Paths.get ("out.csv")), StandardCharsets.ISO_8859_1);
		// The second header row is skipped without ending the read, so the next day's row still
		// appears.
		assertEquals ("42008.416667,21.5,45.2\n42009.000000,20.0,40.0\n", csv.substring (csv.indexOf ('\n') + 1));
	}

	@Test
	public void cmv2000PrintsTheLineSpreadOfTheSignedMtf() throws Exception
	{
		// |MTF| of 0 to 49.5 cycles/mm: A = 1, 0.5, |-0.1|, |-0.3| (one minimum, at 2), B = 1, 0.6, |-0.2|, |-0.4|, 0.1,
		// 0.3 (minima at 2 and 4); the sign is restored between the minima, and the LSF at distance k / 512 mm is
		// (1 + 2 sum m_q cos(2 pi q k / 1024)) / 32
		final double[][] m = {{1, 0.5, 0.1, 0.3}, {1, 0.6, 0.2, 0.4, 0.1, 0.3}};
		final StringBuilder csv = new StringBuilder ("Freq,A,B\n");
		// Sample q is at 0.5 q cycles/mm; past the values set in m, every sample is 0.
		for (int q = 0; q < 100; q++) csv.append (q * 0.5).append (',').append (q < 4 ? m[0][q] : 0).append (',').append (q < 6 ? m[1][q] : 0).append ('\n');
		TestRun.write ("U:\\Customer\\CMV20000\\CMV20000_mtf_data.csv", csv.toString());

		final String[] out = TestRun.stdout (() -> Cmv2000.main (new String[0])).split ("\n");

		// One header line plus 1024 distances.
		assertEquals (1025, out.length);
		assertEquals ("Distance (mm),A,B", out[0]);
		// At k = 0, every cosine is 1. A: (1 + 2(0.5 - 0.1 - 0.3)) / 32 = 0.0375. B: (1 + 2(0.6 -
		// 0.2 - 0.4 + 0.1 + 0.3)) / 32 = 0.05625.
		assertEquals ("0.0,0.037500,0.056250", out[1]);
		assertEquals ("1.0,0.012500,-0.006250", out[513]);
	}

	@Test
	public void conicSagPrintsTheResidualOfTheDecentredConicAfterTilt() throws Exception
	{
		final String[] out = TestRun.stdout (() -> ConicSag.main (new String[0])).split ("\n");
		final double a = Double.parseDouble (out[0]), b = Double.parseDouble (out[1]), c = Double.parseDouble (out[2]);
		// The decentre is along x, so the fitted y tilt is nil and the x tilt near 0.1 times the curvature, as the
		// sag's slope is near c r; the residual's mean is nil
		assertEquals (0, b, 1e-15);
		assertEquals (0.1 * 0.0005150593039282543, a, 0.01e-5);
		assertEquals (0, Double.parseDouble (out[5].substring (12)), 1e-6);
		// The first row of sag.csv, at (-281.5, -4.5), against the conic sag there and 0.1 further on in x
		final Path path = Paths.get ("sag.csv");
		final String first = Files.lines (path).findFirst().get();
		Files.delete (path);
		final double[] r = {Math.hypot (-281.5, -4.5), Math.hypot (-281.4, -4.5)}, z = new double[2];
		for (int i = 0; i < 2; i++) z[i] = -0.0005150593039282543 * r[i] * r[i] / (1 + Math.sqrt (1 - 0.182119 * Math.pow (0.0005150593039282543 * r[i], 2)));
		assertTrue (first, first.startsWith ("-281.5,-4.5,"));
		// The file holds the residual times 1e6: the change in sag over the 0.1 decentre, less the
		// fitted plane a x + b y + c.
		assertEquals ((z[0] - z[1] - (-281.5 * a - 4.5 * b + c)) * 1e6, Double.parseDouble (first.substring (12)), 1e-6);
		assertEquals (Double.parseDouble (out[3].substring (12)), Double.parseDouble (first.substring (12)), 1e-9);
	}

	@Test
	public void cutterScalingDrawsTheTemplates() throws Exception
	{
		TestRun.stdout (() -> CutterScaling.main (new String[0]));
		// part1: the first tab on the arc of radius 30 about (50, 50), from (50, 80) towards (28.787, 71.213)
		final String part1 = Files.readString (Paths.get ("part1.svg"));
		// The page is 210 x 297 mm (A4).
		assertTrue (part1, part1.contains ("width=\"210mm\" height=\"297mm\"") && part1.contains ("\nM50,80 L42.478,87.708 L36.029,85.037 "));
		// Splitting on "<path" gives one piece more than there are paths, so 4 pieces means 3
		// paths.
		assertEquals (4, part1.split ("<path").length);
		// part2: four racetracks of radius 30.3, the straight pi 30.3 + 0.3 long, 70 apart
		final String part2 = Files.readString (Paths.get ("part2.svg"));
		// The top line starts at x = 40, and the straight is π × 30.3 + 0.3 = 95.49 long, so it
		// ends at 135.49. The bottom is one diameter, 60.6, above the top: 70.3 - 60.6 = 9.7.
		for (int i = 0; i < 4; i++) assertTrue (part2, part2.contains ("\nM40," + (70.3 + 70 * i) + " A30.3 30.3 ") && part2.contains ("\nL135.49," + (9.7 + 70 * i) + " A30.3 30.3 "));
		assertEquals (5, part2.split ("<path").length);
	}

	@Test
	public void directoryTestPrintsTheIndexesOfTheFocusImages() throws Exception
	{
		// Only A00001, A00003 and A00010 count. Axyz has no number, B00002 has the wrong letter
		// and A00004 is not a PNG.
		for (String name : new String[] {"A00010.png", "A00003.png", "A00001.png", "Axyz.png", "B00002.png", "A00004.bmp"}) TestRun.write (".\\testdata/focus\\/" + name, "");
		// The indexes are sorted as numbers, so 10 comes after 3.
		assertEquals ("1\n3\n10\n", TestRun.stdout (() -> DirectoryTest.main (new String[0])));
	}

	@Test
	public void hexapodRotationTestTurnsTheMoveIntoHexapodAxesAndBack() throws Exception
	{
		// W 30 about the imager origin is W 30 about (428, 0, 225) in hexapod axes
		final String block = "X: %.4f%%nY: %.4f%%nZ: 0.0000%%nU: 0.0000%%nV: 0.0000%%nW: 30.0000%%n%%n";
		final String zero = String.format (block, 0.0, 0.0);
		// Turning (428, 0) by 30 degrees moves it by 428(1 - cos 30°) = 57.34 in X and -428 sin
		// 30° = -214 in Y. The zero blocks before and after are the unmoved and the returned
		// positions.
		assertEquals (String.format (zero + String.format (block, 428 * (1 - Math.cos (Math.PI / 6)), -214.0) + zero),
			TestRun.stdout (() -> HexapodRotationTest.main (new String[0])).replace ("-0.0000", "0.0000"));
	}
}
