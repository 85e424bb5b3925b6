package jhg.mtf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import jhg.TestRun;
import jhg.imager2.Gui;
import jhg.tiff.TiffReader;
import jhg.tiff.TiffWriter;

public class MtfProgramsTest
{
	@Test
	public void mtfTest() throws Exception
	{
		// The sinc squared spectrum with zeros every 128 of 1024 bins goes back to a triangle 8 samples wide at half height
		final String[] lines = TestRun.stdout (() -> MtfTest.main (new String[0])).split ("\\R");
		assertEquals (1024, lines.length);
		for (int i=0; i<1024; ++i)
		{
			final String[] f = lines[i].split ("\t");
			// Distance from bin 0 taken circularly, so bins near 1024 form the triangle's other
			// side.
			final int d = Math.min (i, 1024 - i);
			// The triangle 0.5 (8 - d) peaks at 4 for d = 0 and is 0 from d = 8 on.
			assertEquals (Math.max (0, 0.5 * (8 - d)), Double.parseDouble (f[1]), 0.11);
			// Bin 64 is halfway to the first zero at 128, where sinc² = (sin(pi/2) / (pi/2))² =
			// (2/pi)².
			if (i == 64) assertEquals (Math.pow (2 / Math.PI, 2), Double.parseDouble (f[2]), 1e-6);
		}
	}

	@Test
	public void videoMtfFit() throws Exception
	{
		final Path folder = Paths.get ("P:\\ClientProject\\Technical\\Design\\VideoMTFMeasurement", "K1615010127_HDR_FirstSet");
		Files.createDirectories (folder.resolve ("jhg"));
		final int[][] image = new int [1851][4594];
		for (int r=0; r<1851; ++r) for (int c=0; c<4594; ++c) image[r][c] = 30 * r + c;
		TiffWriter.write (image, folder.resolve ("K1615010127_HDR_661_0.tif").toString());
		TestRun.stdout (() -> VideoMtfFit.main (new String[0]));
		// Rows 1850 up to 1510, the bottom row first, each 200 columns from where the diagonal crosses it: column 1078
		// in row 1850 to 4394 in row 1510
		final BufferedImage out = ImageIO.read (folder.resolve ("jhg/out.png").toFile());
		// 341 rows, 1850 down to 1510 inclusive, each 200 wide. The value 30 r + c names the
		// source pixel, so the first and last samples show which row and column were copied.
		assertArrayEquals (new int[] {200, 341, 30 * 1850 + 1078, 30 * 1510 + 4394 + 199}, new int[] {out.getWidth(), out.getHeight(), out.getRaster().getSample (0, 0, 0), out.getRaster().getSample (199, 340, 0)});
	}

	@Test
	public void videoMtfTest1() throws Exception
	{
		final Path folder = Paths.get ("P:\\Northwind\\Technical\\Design\\VideoMTFMeasurement", "K1615010129_Single_02");
		Files.createDirectories (folder.resolve ("Extract"));
		final int[][] image = new int [4][6];
		for (int r=0; r<4; ++r) for (int c=0; c<6; ++c) image[r][c] = 10 * r + c;
		TiffWriter.write (image, folder.resolve ("frame.tif").toString());
		assertEquals (String.format ("Done%n"), TestRun.stdout (() -> VideoMtfTest1.main (new String[0])));
		// Each quarter takes one place of the 2 x 2 mosaic: E01 the even rows' odd columns
		assertArrayEquals (new int[][] {{1, 3, 5}, {21, 23, 25}}, TiffReader.open (folder.resolve ("Extract/frame_E01.tif").toString()).getIntImage());
		assertArrayEquals (new int[][] {{10, 12, 14}, {30, 32, 34}}, TiffReader.open (folder.resolve ("Extract/frame_E10.tif").toString()).getIntImage());
	}

	@Test
	public void mtfCurveOfAPngThatIsNoImage() throws Exception
	{
		// No curves, so MtfGenerator's Save goes on past such a file among the spots
		TestRun.write ("notes.png", "not an image");
		assertEquals (List.of(), MtfCurve.from ("notes.png"));
	}

	@Test
	public void mtfGeneratorOpenSelectSave() throws Exception
	{
		// A Gaussian spot 3 pixels wide (sigma) in x and 5 in y: its MTF is exp(-2 pi^2 sigma^2 nu^2) at nu cycles per pixel
		final Path folder = Paths.get ("spots");
		Files.createDirectories (folder);
		final BufferedImage spot = new BufferedImage (400, 400, BufferedImage.TYPE_BYTE_GRAY);
		for (int x=0; x<400; ++x) for (int y=0; y<400; ++y)
			spot.getRaster().setSample (x, y, 0, (int) Math.round (250 * Math.exp (-(x - 200) * (x - 200) / 18.0 - (y - 200) * (y - 200) / 50.0)));
		ImageIO.write (spot, "png", folder.resolve ("spot.png").toFile());

		MtfGenerator.main (new String[0]);
		final JTable table = Gui.await (JTable.class, t -> SwingUtilities.getWindowAncestor (t) instanceof MtfGenerator);
		final JFrame frame = (JFrame) SwingUtilities.getWindowAncestor (table);
		Gui.click (frame.getJMenuBar().getMenu (0).getItem (0));
		Gui.choose (folder.toFile().getAbsoluteFile());
		// Waits up to 5 s (100 x 50 ms) for the folder to load into the table.
		for (int i=0; i<100 && table.getRowCount() == 0; ++i) Thread.sleep (50);
		final JMenuItem save = frame.getJMenuBar().getMenu (0).getItem (1);
		// Save is enabled only with rows selected, and Swing state is changed on the event thread.
		SwingUtilities.invokeAndWait (() -> table.selectAll());
		assertTrue (save.isEnabled());
		SwingUtilities.invokeAndWait (save::doClick);
		frame.dispose();

		// On the plot (3200 x 2800, 50/mm across 2500 pixels from 400, 100 % up 2000 pixels from 2400), at 25/mm the x
		// curve (blue) and y curve (dark red)
		final BufferedImage all = ImageIO.read (folder.resolve ("MTF_all.png").toFile());
		assertEquals (3200, all.getWidth());
		assertTrue (folder.resolve ("MTF_spot.png").toFile().exists());
		// In cycles per pixel: 25/mm times 0.000465 mm is 0.011625.
		final double nu = 25 * 0.000465;
		for (int k=0; k<2; ++k)
		{
			final double mtf = Math.exp (-2 * Math.PI * Math.PI * (k == 0 ? 9 : 25) * nu * nu);
			// x = 1650 is 400 + 2500 · 25/50; y = 2400 - 2000 · mtf.
			final int y = (int) Math.round (2400 - 2000 * mtf);
			boolean found = false;
			// The ±2 pixel search allows for line width and rounding.
			for (int d=-2; d<=2; ++d) found |= all.getRGB (1650, y + d) == (k == 0 ? Color.blue : new Color (200, 0, 0)).getRGB();
			assertTrue ("curve " + k + " at y " + y, found);
		}
	}
}
