package jhg;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;

/**
 * The split prism tilt windows (run under Xvfb): each loads a Faro export through its button and prints the U and V
 * tilts of the prism against its reference balls.
 */
public class SplitPrismWindowsTest
{
	// The reference balls in the imager frame, and the Faro frame: the imager frame turned -90° about x and moved
	private static final double[][] BALLS = {{264.157, -220.230, -173.915}, {264.284, -100.210, -174.007}, {264.521, 99.795, -174.000},
		{264.641, 219.837, -173.973}, {-264.405, 219.998, -173.649}, {-264.402, 99.986, -173.663}, {-264.357, -99.994, -173.566}, {-264.310, -220.013, -173.535}};
	/**
	 * Maps Faro coordinates to imager ones, so its inverse turns each imager ball into the point
	 * the Faro export must hold.
	 */
	private static final Transform3 FARO_TO_IMAGER = Transform3.of (Matrix33.xRotation (Math.PI / 2), Vector3.of (0, 0, 100));

	@Before
	public void writeInputs() throws Exception
	{
		// The reference file lists the balls backwards: they are sorted by name when loaded
		final StringBuilder reference = new StringBuilder(), faro = new StringBuilder();
		for (int i = 8; i >= 1; i--) reference.append (String.format ("Sphere %d, 6.0, %s%n", i, Point3.of (BALLS[i - 1]).toString()));
		TestRun.write ("./testdata/reference/SplitPrismReference.txt", reference.toString());
		// With Faro to reference the identity, FARO_TO_IMAGER alone carries the export into the
		// imager frame.
		TestRun.write ("./testdata/transform/20151019_142324_FaroToReference.txt", Transform3.IDENTITY.toString());
		TestRun.write ("./testdata/transform/00000000_000000_ReferenceToImager.txt", FARO_TO_IMAGER.toString());
		// Imager z offsets: balls 1-4 stand 0.53 above 5-8 (U = atan(0.53/530)), 3-6 0.32 above 1, 2, 7, 8 (V = atan(0.32/320))
		final double[] dz = {0.53, 0.53, 0.85, 0.85, 0.32, 0.32, 0, 0};
		for (int i = 0; i < 8; i++)
			faro.append (ProgramsRToZTest.sphere ("Sphere " + (i + 1), 6.0, FARO_TO_IMAGER.inverse().transform (Point3.of (BALLS[i]).plus (Vector3.of (0, 0, dz[i])))));
		ProgramsRToZTest.faro ("splitprism.txt", faro.toString());
	}

	private static <T> T await (Supplier<T> found) throws Exception
	{
		// 200 polls 50 ms apart give the window about 10 s to appear before the test fails.
		for (int i = 0; i < 200; i++)
		{
			final T t = found.get();
			if (t != null) return t;
			Thread.sleep (50);
		}
		fail ("Window not found");
		// fail throws, so this return is never reached; it only satisfies the compiler.
		return null;
	}

	private static <T extends Component> T find (Container c, Class<T> type)
	{
		for (Component child : c.getComponents())
		{
			// Depth-first in component order, so the first button found must be the window's load
			// button.
			if (type.isInstance (child)) return type.cast (child);
			final T t = child instanceof Container ? find ((Container) child, type) : null;
			if (t != null) return t;
		}
		return null;
	}

	/** Runs the window's main, presses "Load Faro file" and picks the Faro export in the chooser */
	private static String loadFaroFile (TestRun.Job main, Class<? extends Window> type) throws Exception
	{
		return TestRun.stdout (() ->
		{
			main.run();
			final Window window = await (() -> {for (Window w : Window.getWindows()) if (type.isInstance (w) && w.isShowing()) return w; return null;});
			// invokeLater rather than invokeAndWait: the click opens a modal chooser that would
			// block this thread until it closed.
			SwingUtilities.invokeLater (() -> find (window, AbstractButton.class).doClick());
			final JFileChooser chooser = await (() -> {for (Window w : Window.getWindows()) if (w.isShowing() && find (w, JFileChooser.class) != null) return find (w, JFileChooser.class); return null;});
			SwingUtilities.invokeAndWait (() -> {chooser.setSelectedFile (new File ("splitprism.txt").getAbsoluteFile()); chooser.approveSelection();});
			// Lets the events queued by the approval run, so the load has printed before the
			// window goes and stdout is restored.
			SwingUtilities.invokeAndWait (() -> {});
			window.dispose();
		});
	}

	@Test
	public void splitPrism3TiltGivesTheTilts() throws Exception
	{
		final String out = loadFaroFile (() -> SplitPrism3Tilt.main (new String[0]), SplitPrism3Tilt.class);
		// The reference balls in the Faro frame
		ProgramsRToZTest.assertPoint (FARO_TO_IMAGER.inverse().transform (Point3.of (BALLS[0])), ProgramsRToZTest.after (out, "Sphere 1\t"), 1e-3);
		// 0.53/530 and 0.32/320 are both 0.001 rad, about 0.0573°, so U and V print the same.
		assertTrue (out.contains ("U:   0.0573\n"));
		assertTrue (out.contains ("V:   0.0573\n"));
	}

	@Test
	public void splitPrism3TiltReferenceCoordinateSystemGivesTheTilts() throws Exception
	{
		final String out = loadFaroFile (() -> SplitPrism3TiltReferenceCoordinateSystem.main (new String[0]), SplitPrism3TiltReferenceCoordinateSystem.class);
		// This program prints the balls in the imager frame, where the other test checks the Faro
		// frame.
		ProgramsRToZTest.assertPoint (Point3.of (BALLS[7]), ProgramsRToZTest.after (out, "Sphere 8\t"), 1e-3);
		assertTrue (out.contains ("U:   0.0573\n"));
		assertTrue (out.contains ("V:   0.0573\n"));
		assertTrue (out.contains ("Tramslation to centre assembly on origin "));
	}
}
