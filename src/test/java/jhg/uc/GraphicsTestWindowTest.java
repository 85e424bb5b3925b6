/*
 * Checks the GraphicsTest window. Two sets of five 4x4 canvases are written, the window is
 * started, and its Load dialog is driven by ticking check boxes. The window's private image arrays
 * and indexes are then read by reflection to check what was loaded and how the arrow buttons move
 * the indexes. Every Swing access goes through onEdt, which runs a callable on the event dispatch
 * thread and returns its result. await repeats such a callable until it returns non-null, and
 * button finds controls by their label.
 */
package jhg.uc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The GraphicsTest window: Load picks the canvas sets by the dialog's check boxes and the arrow
 * buttons step through them.
 */
public class GraphicsTestWindowTest
{
	/**
	 * Depth-first search of the component tree, returning the first button in component order
	 * whose text matches, or null. Callers dereference the result directly, so a renamed button
	 * fails with a NullPointerException.
	 */
	private static AbstractButton button(Container c, String text)
	{
		for (java.awt.Component k : c.getComponents())
		{
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
			if (k instanceof Container)
			{
				AbstractButton b = button((Container) k, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	/**
	 * getDeclaredField only sees fields declared in GraphicsTest itself, so a field moved to a
	 * superclass would throw NoSuchFieldException.
	 */
	private static Object field(Object o, String name) throws Exception
	{
		Field f = GraphicsTest.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * invokeAndWait blocks until the callable has run. A checked exception is wrapped in
	 * RuntimeException, which invokeAndWait rethrows as InvocationTargetException.
	 */
	private static <T> T onEdt(Callable<T> c) throws Exception
	{
		AtomicReference<T> r = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> { try { r.set(c.call()); } catch (Exception e) { throw new RuntimeException(e); } });
		return r.get();
	}

	/**
	 * Null means "not yet": polls up to 200 times with a 50 ms sleep, roughly 10 s plus the time
	 * spent on the event thread, then fails.
	 */
	private static <T> T await(Callable<T> c) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			T t = onEdt(c);
			if (t != null) return t;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Writes a 4x4 canvas of one grey level per letter. */
	private static void canvas(String test, String letter, int level) throws Exception
	{
		// level*0x010101 copies the level into the red, green and blue bytes, so level 12 gives
		// 0x0C0C0C at (1, 1) while the other pixels stay black.
		File f = new File("C:/Users/analyst/Documents/Data/" + test + "/" + test + "_" + letter + ".png");
		Files.createDirectories(f.toPath().getParent());
		BufferedImage bi = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		bi.setRGB(1, 1, level*0x010101);
		ImageIO.write(bi, "png", f);
	}

	@Test
	public void loadReadsTheCheckedSetsAndTheArrowsStepThem() throws Exception
	{
		String letters = "FGHIJKLMNO";
		// For i = 0..4 this writes F..J of Test104 at levels 10..14 and K..O of Test107 at levels
		// 20..24.
		for (int i = 0; i < 5; i++)
		{
			canvas("Test104", letters.substring(i, i + 1), 10 + i);
			canvas("Test107", letters.substring(i + 5, i + 6), 20 + i);
		}
		GraphicsTest.main(new String[0]);
		GraphicsTest gt = await(() -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof GraphicsTest && f.isVisible()) return (GraphicsTest) f;
			return null;
		});
		try
		{
			// Before any load, the forward arrow for the left set starts disabled.
			assertFalse(onEdt(() -> button(gt, "L>").isEnabled()));
			// invokeLater keeps the test thread from waiting on a click that opens a dialog; the
			// dialog is then found by polling the visible windows.
			SwingUtilities.invokeLater(() -> button(gt, "Load").doClick());
			JDialog dialog = await(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isVisible()) return (JDialog) w;
				return null;
			});
			// Left: noise at 0.5 m (F..J of Test104); right: Zemax PSF, test pattern, 0.7 m without noise (K..O of Test107)
			onEdt(() -> {
				java.awt.Component[] boxes = dialog.getContentPane().getComponents();
				// Each label appears more than once, so a counter per label picks the first
				// occurrence (== 0) or the second (== 1).
				int noise = 0, zemax = 0, decimate = 0, pattern = 0;
				for (java.awt.Component k : boxes)
					if (k instanceof AbstractButton)
						switch (((AbstractButton) k).getText())
						{
						case "Noise": if (noise++ == 0) ((AbstractButton) k).setSelected(true); break;
						case "Zemax PSF": if (zemax++ == 1) ((AbstractButton) k).setSelected(true); break;
						case "0.7m": if (decimate++ == 1) ((AbstractButton) k).setSelected(true); break;
						case "Test pattern": if (pattern++ == 1) ((AbstractButton) k).setSelected(true); break;
						}
				button(dialog.getContentPane(), "OK").doClick();
				return null;
			});
			// The ternary turns false into null so await keeps polling until the left index reads
			// 0.
			await(() -> ((int) field(gt, "leftCurrentImage")) == 0 ? true : null);
			BufferedImage[] left = (BufferedImage[]) onEdt(() -> field(gt, "leftImage"));
			BufferedImage[] right = (BufferedImage[]) onEdt(() -> field(gt, "rightImage"));
			int[] l = new int[5], r = new int[5];
			for (int i = 0; i < 5; i++)
			{
				// Masking with 0xff takes the blue byte, which equals the grey level that canvas
				// wrote.
				l[i] = left[i].getRGB(1, 1) & 0xff;
				r[i] = right[i].getRGB(1, 1) & 0xff;
			}
			assertArrayEquals(new int[] {10, 11, 12, 13, 14}, l);
			assertArrayEquals(new int[] {20, 21, 22, 23, 24}, r);
			// At the first image, forward is enabled and back is not.
			assertTrue(onEdt(() -> button(gt, "L>").isEnabled() && !button(gt, "<L").isEnabled()));
			// L> once gives left index 1; R>, R> then <R gives right index 2 - 1 = 1.
			onEdt(() -> {
				button(gt, "L>").doClick();
				button(gt, "R>").doClick();
				button(gt, "R>").doClick();
				button(gt, "<R").doClick();
				return null;
			});
			assertEquals(1, (int) onEdt(() -> field(gt, "leftCurrentImage")));
			assertEquals(1, (int) onEdt(() -> field(gt, "rightCurrentImage")));
			assertTrue(onEdt(() -> button(gt, "<L").isEnabled()));
		}
		finally
		{
			// Disposing in finally closes the window even when an assertion fails.
			SwingUtilities.invokeAndWait(gt::dispose);
		}
	}
}
