/*
 * A Swing window with a single Open action. It lets the user pick several PNG files, merges them
 * into one image holding each pixel's maximum, and saves that as merge.png. The first selected
 * file is loaded as the base and updated in place. Each later file that loads is maxed into it,
 * and any that fail to load are skipped.
 */
package jhg;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import jhg.alignment.camera.CameraImage;

@SuppressWarnings("serial")
public class ImageMerge extends JFrame
{
    public static void main(String[] args)
    {
        // The frame is created on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(ImageMerge::createTask);
    }

    private ImageMerge(String title)
    {
        super(title);
    }

    private static void createTask()
    {
        final ImageMerge t = new ImageMerge("Image Merge");
        t.createUI();
    }

    /**
     * Only the menu bar is added, so pack gives a frame just large enough for it.
     */
    private void createUI()
    {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JMenuBar mainMenu = new JMenuBar();

        JMenu fileMenu = new JMenu("File");
        mainMenu.add(fileMenu);

        JMenuItem openMenuItem = new JMenuItem("Open...");
        openMenuItem.addActionListener((ActionEvent event) -> { doOpen(); });
        fileMenu.add(openMenuItem);

        JMenuItem exitMenuItem = new JMenuItem("Exit");
        exitMenuItem.addActionListener((ActionEvent event) -> { System.exit(0); });
        fileMenu.add(exitMenuItem);

        setJMenuBar(mainMenu);

        pack();
        setVisible(true);
    }

    private void doOpen()
    {
        // Starting folder for the chooser. It is reassigned below to the selected file's folder,
        // which is where the output is written.
        String directory = "Z:\\543-S1\\Technical\\Design\\GSESoftware\\S1GSE\\Data";
        JFileChooser chooser = new JFileChooser(directory);
        chooser.setDialogTitle("Open list of image names");
        chooser.setMultiSelectionEnabled(true);

        FileNameExtensionFilter pngFilter = new FileNameExtensionFilter("PNG files", "png");
        chooser.setFileFilter(pngFilter);

        int returnVal;

        returnVal = chooser.showOpenDialog(this);

        if (returnVal != JFileChooser.APPROVE_OPTION)
        {
            return;
        }

        String[] input = null;

        try
        {
            // With multi-selection, getSelectedFiles holds every chosen file. getSelectedFile is
            // used only to work out the output folder.
            final File[] files = chooser.getSelectedFiles();

            final String fileName = chooser.getSelectedFile().getCanonicalPath();

            // The path is normalized before taking its parent, so "." or ".." parts do not end up
            // in the output folder.
            directory = Paths.get(fileName).toAbsolutePath().normalize().getParent().toString();

            input = new String[files.length];

            for (int i = 0; i < files.length; i++)
            {
                input[i] = files[i].getCanonicalPath();
            }
        }
        catch (final IOException e)
        {
            JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "Failed to load list of image names", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // input is always set here because the catch returns, so this check only guards the merge.
        if (input != null)
        {
            // If the first file fails to load, nothing is merged or saved.
            final CameraImage image = CameraImage.load(input[0]);

            if (image == null)
            {
                return;
            }

            for (int i = 1; i < input.length; i++)
            {
                // A file that fails to load is skipped.
                final CameraImage image2 = CameraImage.load(input[i]);

                if (image2 == null)
                {
                    continue;
                }

                // The loops walk the base image's size and read the other image at the same
                // coordinates. For example, p1=40 and p2=200 leave 200.
                for (int x = 0; x < image.width(); x++)
                {
                    for (int y = 0; y < image.height(); y++)
                    {
                        final int p1 = image.value(x, y);
                        final int p2 = image2.value(x, y);
                        image.setValue(x, y, Math.max(p1, p2));
                    }
                }
            }

            // The output name is built by joining the folder and "merge.png" with a backslash.
            image.save(directory+"\\merge.png");
        }
    }
}
