package jhg.visualise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

import jhg.TestRun;
import jhg.imager2.Faro;
import jhg.imager2.Gui;
import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;

/**
 * The windows print through the print queue; the default printer here is CUPS-PDF, which writes PDF files into ~/PDF
 */
public class VisualiseTest
{
	private static final File pdfs = new File (System.getProperty ("user.home"), "PDF");

	/** Clicks File > Print..., then Print in the print dialog, and returns the text of the PDF the print queue makes */
	private static String print (JMenuBar bar) throws Exception
	{
		// Files already there are ignored, so only the PDF made by this print is read.
		final Set<File> before = pdfs.exists() ? Set.of (pdfs.listFiles()) : Set.of();
		Gui.click (bar.getMenu (0).getItem (1));
		Gui.click (Gui.await (JButton.class, b -> "Print".equals (b.getText())));
		// Polls every 100 ms for up to 600 tries, one minute.
		for (int i=0; i<600; ++i, Thread.sleep (100)) if (pdfs.exists())
			for (File f : pdfs.listFiles()) if (!before.contains (f) && f.getName().endsWith (".pdf"))
			{
				// Reads only once the size holds over 500 ms, as the queue may still be writing
				// the file.
				for (long size = -1; size != f.length(); Thread.sleep (500)) size = f.length();
				final byte[] pdf = Files.readAllBytes (f.toPath());
				// Deleted, so each run leaves ~/PDF as it found it.
				Files.delete (f.toPath());
				return text (pdf);
			}
		throw new AssertionError ("no PDF came out of the print queue in " + pdfs);
	}

	/** The PDF's own text and that of its compressed streams */
	private static String text (byte[] pdf) throws Exception
	{
		// ISO-8859-1 maps each byte to one char, so string offsets are byte offsets for the
		// Inflater below.
		final String s = new String (pdf, StandardCharsets.ISO_8859_1);
		final StringBuilder t = new StringBuilder (s);
		// The look-behind keeps "endstream" from counting as the start of a stream.
		final Matcher m = Pattern.compile ("(?<!end)stream\r?\n").matcher (s);
		while (m.find())
		{
			final Inflater inflater = new Inflater();
			inflater.setInput (pdf, m.end(), s.indexOf ("endstream", m.end()) - m.end());
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] b = new byte [4096];
			// A stream that is not zlib data throws and is skipped. Stopping on needsInput ends a
			// truncated stream instead of looping.
			try {while (!inflater.finished() && !inflater.needsInput()) out.write (b, 0, inflater.inflate (b));}
			catch (Exception e) {continue;}
			t.append (out.toString (StandardCharsets.ISO_8859_1));
		}
		return t.toString();
	}

	@Test
	public void splitPrismVisualisationPrints() throws Exception
	{
		// Every Faro set is the CMM set 3 moved (the Faro frame has y and z swapped); the last is also scaled by 1.00012
		// about its centre, which leaves 0.00012 of each ball's distance from the centre after the fit
		final double[][] cmm = {{0, 0, 0}, {-0.011824, -120.020884, 0.024366}, {-0.005426, -319.969094, 0.034878}, {0, -439.990992, 0.099768},
			{530.871182, -439.923255, 0.005724}, {530.691163, -319.914535, 0.022521}, {530.376119, -119.948327, 0.019061}, {530.184602, 0.067381, 0.111841}};
		final String[] names = {"2014-07-28 - split prism1 - pre cal.txt", "2014-07-28 - split prism1 - post cal.txt", "Faro/20140804/20140804 - Reapeat 1.txt",
			"Faro/20140804/20140804 - Reapeat 2.txt", "Faro/20140804/20140804 - Reapeat 3.txt", "Faro/20140804/x0 y0 z0 u0 v0 w0.txt", "Faro/20140804/x0 y0 z0 u0 v-5 w5.txt",
			"Faro/20140804/x0 y0 z0 u5 v-5 w5.txt", "Faro/20140804/x0 y0 z15 u0 v5 w0.txt", "Faro/20140804/x0 y0 z15 u0 v5 w5.txt"};
		final List<Point3> balls = new ArrayList<>();
		// CMM (x, y, z) becomes (x, z, -y) in the Faro frame.
		for (double[] c : cmm) balls.add (Point3.of (c[0], c[2], -c[1]));
		final Point3 centre = Point3.centroid (balls);
		double far = 0;
		// far is the largest distance of a ball from the centroid; the scaled set's error is
		// 0.00012·far.
		for (Point3 b : balls) far = Math.max (far, b.distanceFrom (centre));
		for (int n=0; n<names.length; ++n)
		{
			// Set n is turned 0.1·n rad about z and moved by (n, 2n, 3n). This is a rigid move, so
			// its fit leaves no error.
			final Faro f = Faro.export (Transform3.of (Matrix33.zRotation (0.1 * n), Vector3.of (n, 2 * n, 3 * n)));
			// Only set 9, the last, is scaled.
			for (int k=0; k<8; ++k) f.ball ("Sphere " + (k + 1), n < 9 ? balls.get (k) : centre.plus (balls.get (k).minus (centre).multipliedBy (1.00012)), 6);
			f.write ("testData/" + names[n]);
		}
		SplitPrismVisualisation.main (new String[0]);
		final JMenuBar bar = Gui.await (JMenuBar.class, b -> SwingUtilities.getWindowAncestor (b) instanceof SplitPrismVisualisation);
		final String pdf = print (bar);
		// Closed so the window does not outlast the test.
		SwingUtilities.getWindowAncestor (bar).dispose();
		// Eleven pages, one per pair of sets, each naming its sets (the reference at 20 mm from the top, within the 10 mm
		// margin) and their largest error after the fit
		assertTrue (pdf.contains ("/Count 11"));
		// Ten pages show zero error; the page with the scaled set shows 0.00012·far.
		assertEquals (10, pdf.split ("\\(Max error: 0.000\\)").length - 1);
		assertTrue (pdf.contains (String.format ("(Max error: %.3f)", 0.00012 * far)));
		assertTrue (pdf.contains ("(Reference: FARO 2014-08-04 - x0 y0 z15 u0 v5 w5.txt)"));
	}

	@Test
	public void sphereVisualisationPrints() throws Exception
	{
		// Caliball 1: eight points at 12.7 from (100, 50, 20); Caliball 2: six, those on x 0.05 further out and those on y
		// 0.05 further in. The pooled fit of radius 12.7 keeps the centre, so the largest error is 0.05.
		final StringBuilder csv = new StringBuilder ("Feature,x,y,z\n");
		// Each corner (±d, ±d, ±d) is √(3d²) = 12.7 from the centre.
		final double d = 12.7 / Math.sqrt (3);
		for (int k=0; k<8; ++k) csv.append (String.format ("Caliball 1,%.9f,%.9f,%.9f%n", 100 + ((k & 1) * 2 - 1) * d, 50 + ((k >> 1 & 1) * 2 - 1) * d, 20 + ((k >> 2) * 2 - 1) * d));
		// The x points sit at 12.75 (0.05 out), the y points at 12.65 (0.05 in), and the z points
		// on the sphere.
		for (int s : new int[] {-1, 1}) csv.append (String.format ("Caliball 2,%.2f,50,20%nCaliball 2,100,%.2f,20%nCaliball 2,100,50,%.2f%n", 100 + s * 12.75, 50 + s * 12.65, 20 + s * 12.7));
		TestRun.write ("testData/faro/2014-01-27\\2014-01-27-A.csv", csv.toString());
		SphereVisualisationApp.main (new String[0]);
		final JMenuBar bar = Gui.await (JMenuBar.class, b -> SwingUtilities.getWindowAncestor (b) instanceof SphereVisualisationApp);
		final JFrame frame = (JFrame) SwingUtilities.getWindowAncestor (bar);
		// Ticks every check box, on the event thread as Swing requires.
		SwingUtilities.invokeAndWait (() -> {for (Component c : frame.getContentPane().getComponents()) if (c instanceof JCheckBox) ((JCheckBox) c).setSelected (true);});
		final String pdf = print (bar);
		frame.dispose();
		// The newline or space after 1 keeps /Count 10 and the like from matching.
		assertTrue (pdf.contains ("/Count 1\n") || pdf.contains ("/Count 1 "));
		// The title and the max error on the line below it start inside the app's 10 mm margins: the title's line of text,
		// set at (x, y) points from the page's bottom left, lies right of the left one and below the top one
		final Matcher page = Pattern.compile ("/MediaBox \\[0 0 [\\d.]+ ([\\d.]+)\\]").matcher (pdf);
		// The error may print as 0.0499999 or 0.0500000, depending on rounding in the fit.
		final Matcher title = Pattern.compile ("([\\d.]+) Tf\\s+1 0 0 1 ([\\d.]+) ([\\d.]+) Tm\\s+\\(Fit to caliball 1 and 2\\)Tj[^(]*\\((0\\.0499999|0\\.0500000)\\d*\\)'").matcher (pdf);
		assertTrue (pdf, page.find() && title.find());
		// 10 mm is 72·10/25.4 ≈ 28.35 points. y is the baseline, so y + size bounds the top of the
		// text.
		final double margin = 72 * 10 / 25.4, size = Double.parseDouble (title.group (1)), x = Double.parseDouble (title.group (2)), y = Double.parseDouble (title.group (3));
		assertTrue (title.group(), x >= margin && y + size <= Double.parseDouble (page.group (1)) - margin);
	}
}
