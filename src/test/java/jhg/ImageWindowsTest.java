package jhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The image windows ImageCrop, ImageMerge, ImageStrip and PrintImageStrip, driven through their menus and file
 * choosers under a display (xvfb-run). PrintImageStrip prints to the machine's default print queue (cups-pdf).
 */

public class ImageWindowsTest
{
	private JFrame frame;

	/**
	 * Disposes on the event thread; frame is still null when the test failed before its window was
	 * found.
	 */
	@After public void close() throws Exception {if (frame != null) SwingUtilities.invokeAndWait (() -> frame.dispose());}

	@Test public void imageCrop() throws Exception
	{
		Files.createDirectories (Paths.get ("crop"));
		final BufferedImage in = new BufferedImage (20, 10, BufferedImage.TYPE_3BYTE_BGR);
		// Red 10 x, green 20 y and blue 100 + x + y all stay under 256, and red and green alone
		// fix x and y, so every pixel differs and a crop taken one pixel off fails the comparison.
		for (int x = 0; x < 20; x++) for (int y = 0; y < 10; y++) in.setRGB (x, y, (10 * x << 16) | (20 * y << 8) | (100 + x + y));
		ImageIO.write (in, "png", new File ("crop/in.png"));
		ImageCrop.main (new String[0]);
		frame = frame ("Image Crop");
		run ("Open...", new File ("crop/in.png"));
		final List<JFormattedTextField> field = find (frame, JFormattedTextField.class);
		// Field 2 holds the opened image's width. The asserts below show the fields are x, y,
		// width and height: a 4 x 2 output copied from (5, 3).
		assertEquals ("20", field.get (2).getText());
		assertTrue (find (frame, JLabel.class).stream().anyMatch (l -> l.getText().endsWith ("in.png")));
		// Swing components are only touched on the event thread.
		SwingUtilities.invokeAndWait (() -> {field.get (0).setText ("5"); field.get (1).setText ("3"); field.get (2).setText ("4"); field.get (3).setText ("2");});
		run ("Crop image", new File ("crop/out.png"));
		final BufferedImage out = ImageIO.read (new File ("crop/out.png"));
		assertEquals (4, out.getWidth());
		assertEquals (2, out.getHeight());
		for (int x = 0; x < 4; x++) for (int y = 0; y < 2; y++) assertEquals (in.getRGB (5 + x, 3 + y), out.getRGB (x, y));
	}

	@Test public void imageMerge() throws Exception
	{
		// Each image has one spot; the merge keeps every pixel's maximum
		Files.createDirectories (Paths.get ("merge"));
		final File[] files = new File[3];
		// Image i is 30 x 20 with a spot of 60 (i + 1) at (5 + 10 i, 8). The spots at x 5, 15 and
		// 25 do not overlap, so the maximum keeps each one whole.
		for (int i = 0; i < 3; i++) ProgramsIToRTest.png ((files[i] = new File ("merge/m" + i + ".png")).getPath(), 30, 20, 5 + 10 * i, 8, 60 * (i + 1));
		ImageMerge.main (new String[0]);
		frame = frame ("Image Merge");
		run ("Open...", files);
		// The merge is written beside the files' folder as <folder>\merge.png (a file of the folder on Windows)
		final BufferedImage out = ImageIO.read (new File (new File ("merge").getCanonicalPath() + "\\merge.png"));
		for (int i = 0; i < 3; i++) assertEquals (60 * (i + 1), out.getRaster().getSample (5 + 10 * i, 8, 0));
		// (6, 8) lies outside every spot, so it shows the background of 10.
		assertEquals (10, out.getRaster().getSample (6, 8, 0));
	}

	/** Writes n coded images 300 x 300, image i of grey 20 (i + 1) at z -0.5 - 0.1 (2 i mod n), and a list of them */
	private static File strip (String dir, int n) throws Exception
	{
		Files.createDirectories (Paths.get (dir));
		final StringBuilder list = new StringBuilder();
		for (int i = 0; i < n; i++)
		{
			// Locale.ROOT keeps the decimal point, and %7.3f pads z to the seven characters the
			// table shows (" -0.600"). For n = 3, images 0, 1 and 2 get z -0.5, -0.7 and -0.6. For
			// n = 10, 2 i mod 10 repeats, so images i and i + 5 share a z.
			final String name = String.format (Locale.ROOT, "x%7.3f y%7.3f z%7.3f u%8.4f v%8.4f w%8.4f Spot%05d.png", 33.806, 0.932, -0.5 - 0.1 * (2 * i % n), -0.007, -2.02, -0.192, i);
			final BufferedImage bi = new BufferedImage (300, 300, BufferedImage.TYPE_BYTE_GRAY);
			for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) bi.getRaster().setSample (x, y, 0, 20 * (i + 1));
			ImageIO.write (bi, "png", new File (dir, name));
			list.append (name).append ("\n");
		}
		TestRun.write (dir + "/list.txt", list.toString());
		return new File (dir, "list.txt");
	}

	@Test public void imageStrip() throws Exception
	{
		final File list = strip ("strip", 3);
		ImageStrip.main (new String[0]);
		frame = frame ("Image Strip");
		run ("Open...", list);
		run ("By Z");
		final JTable table = find (frame, JTable.class).get (0);
		SwingUtilities.invokeAndWait (() -> table.setRowSelectionInterval (0, 0));
		// After sorting by z the order is -0.7, -0.6, -0.5. The two rows left, starting at -0.600,
		// show that the selected row (image 1) is the one dropped.
		run ("Selected");
		// An empty task on the event queue runs only after the work the action queued.
		SwingUtilities.invokeAndWait (() -> {});
		assertEquals (2, table.getRowCount());
		assertEquals (" -0.600", table.getValueAt (0, 2));
		// Saved in another folder, the strip still takes its images from the list's folder: z -0.6 (image 2) then -0.5
		// (image 0), inverted
		Files.createDirectories (Paths.get ("strips"));
		run ("Save Inverted As...", new File ("strips/strip.png"));
		final BufferedImage out = ImageIO.read (new File ("strips/strip.png"));
		// Two 300-pixel images side by side. Image 2 has grey 60, inverted to 195.
		assertEquals (600, out.getWidth());
		assertEquals (255 - 60, out.getRaster().getSample (10, 150, 0));
		assertEquals (255 - 20, out.getRaster().getSample (310, 150, 0));
	}

	@Test public void printImageStrip() throws Exception
	{
		final File list = strip ("print", 10);
		PrintImageStrip.main (new String[0]);
		frame = frame ("Print Image Strip");
		// Opening an image takes every coded image of its folder, in the folder's order
		run ("Open...", new File (list.getParentFile(), list.getParentFile().list ((d, n) -> n.endsWith ("00000.png"))[0]));
		run ("By name");
		Files.createDirectories (Paths.get ("strips"));
		run ("Save As...", new File ("strips/print.png"));
		final BufferedImage out = ImageIO.read (new File ("strips/print.png"));
		// Ten images of 300 pixels each. Sorting by name keeps the order of i, because the index
		// is zero-padded.
		assertEquals (3000, out.getWidth());
		for (int i = 0; i < 10; i++) assertEquals (20 * (i + 1), out.getRaster().getSample (300 * i + 150, 150, 0));
		// The page: the inverted strip in a box 400 x 40 mm at (10 mm, 20 mm), ten 40 mm cells, at 1 pixel a point
		final PageFormat format = new PageFormat();
		// At 72 points an inch, A3 landscape (420 x 297 mm) is 1190.6 x 841.9 points.
		final BufferedImage page = new BufferedImage (1191, 842, BufferedImage.TYPE_INT_RGB);
		final int[] result = new int[1];
		SwingUtilities.invokeAndWait (() -> {try {result[0] = ((Printable) frame).print (page.createGraphics(), format, 0);} catch (Exception e) {throw new RuntimeException (e);}});
		assertEquals (Printable.PAGE_EXISTS, result[0]);
		final double mm = 72 / 25.4;
		// Cell i's centre is at x = 10 + 40 i + 20 mm, and y 40 mm is the middle of the box from
		// 20 to 60 mm.
		for (int i = 0; i < 10; i++) assertEquals (255 - 20 * (i + 1), page.getRaster().getSample ((int) ((30 + 40 * i) * mm), (int) (40 * mm), 0));
		// x 50 mm is the edge between cells 0 and 1, where the page is expected to be black.
		assertEquals (0, page.getRaster().getSample ((int) (50 * mm), (int) (40 * mm), 0));
		// Page Setup offers the A3 landscape page set at the start
		assertEquals ("W: 1191.000 H: 842.000\n", TestRun.stdout (() -> {run ("Page Setup..."); click ("OK"); SwingUtilities.invokeAndWait (() -> {});}));
		// Print... sends the page to the default queue, here cups-pdf, which writes a PDF
		final File pdfs = new File (System.getProperty ("user.home"), "PDF");
		// Counting first means a PDF left by an earlier run cannot end the wait. The folder may
		// not exist before the first print.
		final int before = pdfs.exists() ? pdfs.list().length : 0;
		run ("Print...");
		click ("Print");
		waitFor (() -> pdfs.exists() && (pdfs.list().length > before), 60);
	}

	// ---- driving the windows ----

	/** Clicks a menu item or button of the frame, approves the file chooser it opens with the files, and waits till it is done */
	private void run (String text, File... files) throws Exception
	{
		final List<AbstractButton> buttons = find (frame, AbstractButton.class);
		// A closed menu's items are not children of the frame, so they are gathered from the menu
		// bar.
		for (Component c : frame.getJMenuBar().getComponents()) for (Component i : ((JMenu) c).getMenuComponents()) if (i instanceof JMenuItem) buttons.add ((JMenuItem) i);
		final AbstractButton button = buttons.stream().filter (b -> text.equals (b.getText())).findFirst().get();
		// invokeLater, because the click may open a modal dialog, which would block invokeAndWait
		// until it closed.
		SwingUtilities.invokeLater (button::doClick);
		if (files.length > 0)
		{
			waitFor (() -> showing (JFileChooser.class) != null, 20);
			SwingUtilities.invokeAndWait (() ->
			{
				final JFileChooser chooser = showing (JFileChooser.class);
				// Only a multi-selection chooser takes several files. The absolute path stops a
				// relative name from resolving against the chooser's current folder.
				if (files.length > 1) chooser.setSelectedFiles (files); else chooser.setSelectedFile (files[0].getAbsoluteFile());
				chooser.approveSelection();
			});
		}
		SwingUtilities.invokeAndWait (() -> {});
	}

	/** Clicks a button of the dialog that shows it */
	private static void click (String text) throws Exception
	{
		waitFor (() -> showing (AbstractButton.class, text) != null, 20);
		SwingUtilities.invokeAndWait (() -> showing (AbstractButton.class, text).doClick());
	}

	private static <T extends Component> T showing (Class<T> type) {return showing (type, null);}

	private static <T extends Component> T showing (Class<T> type, String text)
	{
		// Frames are skipped, so a label matches only a dialog's button and never one of the main
		// window's.
		for (Window w : Window.getWindows())
			if (w.isShowing() && !(w instanceof Frame))
				for (T t : find (w, type)) if ((text == null) || text.equals (((AbstractButton) t).getText())) return t;
		return null;
	}

	private static JFrame frame (String title) throws Exception
	{
		// main may show its frame after it returns, so the lookup waits up to 20 s.
		waitFor (() -> List.of (Frame.getFrames()).stream().anyMatch (f -> f.isShowing() && title.equals (f.getTitle())), 20);
		return (JFrame) List.of (Frame.getFrames()).stream().filter (f -> f.isShowing() && title.equals (f.getTitle())).findFirst().get();
	}

	private static <T> List<T> find (Container container, Class<T> type)
	{
		final List<T> found = new ArrayList<>();
		for (Component c : container.getComponents())
		{
			if (type.isInstance (c)) found.add (type.cast (c));
			// A matching container is both collected and searched, so nested matches are found
			// too.
			if (c instanceof Container) found.addAll (find ((Container) c, type));
		}
		return found;
	}

	private static void waitFor (Callable<Boolean> condition, int seconds) throws Exception
	{
		for (int i = 0; !condition.call(); i++)
		{
			// Ten polls a second, so a failure comes after about the given number of seconds.
			assertTrue ("timed out", i < 10 * seconds);
			Thread.sleep (100);
		}
	}
}
