package jhg.imager2;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Drives the programs' windows in the tests: finds their parts, clicks and answers their dialogs
 */
public final class Gui
{
	private Gui() {}

	/** Waits (up to 20 s) for a showing component of the type that passes the test, in any window */
	public static <T extends Component> T await (Class<T> type, Predicate<T> test) throws Exception
	{
		// 200 tries of 100 ms give the 20 seconds.
		for (int i=0; i<200; ++i)
		{
			for (Window w : Window.getWindows())
			{
				// Windows that were hidden or disposed stay in getWindows() but are skipped.
				final T t = w.isShowing() ? find (w, type, test) : null;
				if (t != null) return t;
			}
			Thread.sleep (100);
		}
		throw new AssertionError ("no " + type.getSimpleName() + " showed");
	}

	private static <T extends Component> T find (Component c, Class<T> type, Predicate<T> test)
	{
		// The search is depth first, and the first match in component order wins.
		if (type.isInstance (c) && test.test (type.cast (c))) return type.cast (c);
		if (c instanceof Container) for (Component d : ((Container) c).getComponents())
		{
			final T t = find (d, type, test);
			if (t != null) return t;
		}
		return null;
	}

	/** Clicks on the event thread without waiting, as the click may open a modal dialog */
	public static void click (AbstractButton button) {SwingUtilities.invokeLater (button::doClick);}

	/** Chooses the file in the file chooser that shows, then waits for the event thread to finish its work */
	public static void choose (File file) throws Exception
	{
		final JFileChooser chooser = await (JFileChooser.class, c -> true);
		SwingUtilities.invokeAndWait (() -> {chooser.setSelectedFile (file); chooser.approveSelection();});
		// This empty task runs only after everything queued before it, including the work
		// approveSelection posted.
		SwingUtilities.invokeAndWait (() -> {});
	}
}
