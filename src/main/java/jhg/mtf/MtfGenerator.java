/*
 * Provides a Swing window for choosing a directory of PNG spot images, listing their names in a
 * one-column table, and plotting MTF curves for the selected rows. Opening a directory fills the
 * table model and remembers that directory for later reads and writes. Selection changes rebuild
 * the list of selected row indices and enable Save only while at least one row is selected. Save
 * maps those indices back to file names through a copy of the model's list and passes them with
 * the directory to process. process draws each file's curves with MtfPlot into a per-file image
 * and a combined image, both written into that directory.
 */
package jhg.mtf;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class MtfGenerator extends JFrame {
    private static final boolean showSaveDialog = false;
    private FileListTableModel tableModel = null;
    private ListSelectionModel listSelectionModel;
    /**
     * Row indices currently selected in the table, in ascending order; rebuilt by the selection
     * listener and read by Save to pick file names.
     */
    private List<Integer> selectedRows;
    /**
     * Starting folder for the chooser; replaced by the normalised absolute path of each directory
     * the user opens, and then used both to read images and to write plots.
     */
    private String directory = "Z:/543-S1/Technical/AIT/Tower";
    /**
     * Held as a field so the selection listener can enable or disable it.
     */
    private JMenuItem saveMenuItem;

    public static void main(String[] args) {
        // Swing components must be built on the event dispatch thread, so window creation is
        // queued there instead of running on the main thread.
        SwingUtilities.invokeLater(() -> createTask());
    }

    /**
     * Constructor creating the application window.
     *
     * @param title
     *            the title for the application window.
     */
    private MtfGenerator(String title) {
        super(title);
        selectedRows = new ArrayList<Integer>(20);
    }

    private static void createTask() {
        MtfGenerator t = new MtfGenerator("MTF plot generator");
        t.createUI();
    }

    private void createUI() {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JMenuBar mainMenu = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        mainMenu.add(fileMenu);
        JMenuItem openMenuItem = new JMenuItem("Open...");
        openMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                doOpen();
            }
        });
        fileMenu.add(openMenuItem);
        saveMenuItem = new JMenuItem("Save");
        saveMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                doSave();
            }
        });
        fileMenu.add(saveMenuItem);
        JMenuItem exitMenuItem = new JMenuItem("Exit");
        // Save starts disabled because nothing is selected yet; the selection listener turns it
        // on.
        saveMenuItem.setEnabled(false);
        exitMenuItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                System.exit(0);
            }
        });
        fileMenu.add(exitMenuItem);
        setJMenuBar(mainMenu);

        // Create the table

        JTable table = new JTable();
        table.setPreferredScrollableViewportSize(new Dimension(500, 200));
        // The model starts with no list, so the table shows zero rows until a directory is opened.
        tableModel = new FileListTableModel(null);
        table.setModel(tableModel);

        // Ask to be notified of selection changes.

        listSelectionModel = table.getSelectionModel();
        listSelectionModel.addListSelectionListener(new ListSelectionHandler());
        table.setSelectionModel(listSelectionModel);

        // Lay out the GUI

        Container c = getContentPane();
        JScrollPane scrollpane = new JScrollPane(table);
        c.add(scrollpane);

        // pack sizes the frame around the table's preferred 500 by 200 pixel viewport before it is
        // shown.
        pack();
        setVisible(true);
    }

    /**
     * Do the open operation. Read in the list of file names for display in the JTable.
     */
    private void doOpen() {
        // Query the open file request
        JFileChooser chooser = null;
        chooser = new JFileChooser(directory);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("Open directory containing spot images");
        int returnVal = chooser.showOpenDialog(this);
        // Cancel, close or a dialog error all fall to the default branch and return, leaving the
        // directory and table unchanged.
        switch (returnVal) {
        case JFileChooser.APPROVE_OPTION:
            try {
                // The canonical path resolves links and relative parts; if that fails the error is
                // shown and the previous directory is kept.
                String fileName = chooser.getSelectedFile().getCanonicalPath();
                directory = Paths.get(fileName).toAbsolutePath().normalize().toString();
            }
            catch (IOException e) {
                JOptionPane.showMessageDialog(this, new StringBuilder("Couldn't load file: ").append(e.getMessage()).toString(), "Failed to load list of image names",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            break;
        default:
            return;
        }
        List<Path> result = new ArrayList<Path>();
        try {
            // Only entries whose names match the *.png glob are collected; subdirectories and
            // other files are skipped.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(directory), "*.png")) {
                for (Path entry : stream) {
                    result.add(entry);
                }
            }
            catch (DirectoryIteratorException ex) {
                // DirectoryIteratorException wraps an IOException raised during iteration, so
                // rethrowing its cause lets the outer handler report open and iteration failures
                // with the same dialog.
                throw ex.getCause();
            }
        }
        catch (IOException e) {
            JOptionPane.showMessageDialog(this, new StringBuilder("Couldn't iterate through directory: ").append(e.getMessage()).toString(),
                    "Failed to load list of image names", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Only bare file names are kept for display; the directory is joined back onto them when
        // processing.
        List<String> lines = new ArrayList<String>(20);
        String s;
        for (Path p : result) {
            s = p.getFileName().toString();
            lines.add(s);
        }
        // The table is replaced even when no PNG files were found, leaving it empty; a full data
        // change makes JTable clear its selection, which empties selectedRows and disables Save.
        tableModel.setFileList(lines);
    }

    private void doSaveWithOutPrompt() {
        List<String> lines = tableModel.getFileList();
        // selectedRows holds view indices, which equal model indices here because the table has no
        // sorter; for example rows 0 and 2 of [a.png, b.png, c.png] give [a.png, c.png].
        List<String> inFileNames = new ArrayList<String>(selectedRows.size());
        for (int i : selectedRows) {
            inFileNames.add(lines.get(i));
        }
        // The two-argument overload writes one plot per file plus a combined plot into the same
        // directory.
        process(directory, inFileNames);
    }

    private void doSave() {
        doSaveWithOutPrompt();
    }

    private class ListSelectionHandler implements ListSelectionListener {

        /**
         * Rebuilds the selected-row list from the selection model once a change is complete.
         */
        public void valueChanged(ListSelectionEvent e) {
            ListSelectionModel lsm = (ListSelectionModel) e.getSource();
            // Events fired while the user is still dragging are ignored, so the list is rebuilt
            // once per finished selection.
            if (!e.getValueIsAdjusting()) {
                selectedRows.clear();
                // With nothing selected both indices are -1, so the loop does not run and the list
                // stays empty.
                int minIndex = lsm.getMinSelectionIndex();
                int maxIndex = lsm.getMaxSelectionIndex();
                // Testing every index between min and max picks up non-contiguous selections such
                // as rows 1, 3 and 4.
                for (int i = minIndex; i <= maxIndex; i++) {
                    if (lsm.isSelectedIndex(i)) {
                        selectedRows.add(Integer.valueOf(i));
                    }
                }
                saveMenuItem.setEnabled(selectedRows.size() > 0);
            }
        }
    }

    /**
     * Read-only single-column model over a list of file names; a null list shows as zero rows.
     */
    private class FileListTableModel extends AbstractTableModel {
        private List<String> fileNames = null;

        public FileListTableModel(List<String> lines) {
            newFileList(lines);
        }

        private void newFileList(List<String> lines) {
            fileNames = lines;
        }

        public void setFileList(List<String> lines) {
            newFileList(lines);
            // The change notice is queued on the event thread, so when called from doOpen it fires
            // after the current menu event finishes.
            SwingUtilities.invokeLater(() -> fireTableDataChanged());
        }

        public List<String> getFileList() {
            // Returns a copy so callers cannot alter the list the table shows, or null before any
            // directory has been opened.
            return fileNames == null ? null : new ArrayList<String>(fileNames);
        }

        @Override
        public String getColumnName(int columnIndex) {

            return "Select files to include";
        }

        @Override
        public int getRowCount() {
            return fileNames == null ? 0 : fileNames.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // A negative row returns the header text; a row past the end, or any row while there
            // is no list, returns null.
            if (rowIndex < 0) {
                return getColumnName(columnIndex);
            }
            else {
                if (fileNames == null || rowIndex >= fileNames.size()) {
                    return null;
                }
                else {
                    return fileNames.get(rowIndex);
                }
            }
        }
    }

    /**
     * Plot the MTF curves from all the given input files on a single plot and save it.
     *
     * @param directory
     *            location from where image files are to be read.
     * @param inFileNames
     *            the names of files from which the MTF is to be plotted.
     * @param outName
     *            the name of the output file.
     */
    private void process(String directory, List<String> inFileNames, String outName) {
        Color red = new Color(255, 128, 128);
        Color darkRed = new Color(200, 0, 0);
        Color lightBlue = new Color(0, 170, 255);
        Color blue = new Color(0, 0, 255);
        // Curves are coloured by their position within one file, cycling through four colours, so
        // a fifth curve (index 4, 4 mod 4 = 0) reuses blue.
        Color[] colour = {
                blue,
                darkRed,
                lightBlue,
                red };

        // ---- Create main plot ----
        MtfPlot plot = new MtfPlot();
        int fileCount = inFileNames.size();
        // One file's name becomes the second title line; otherwise the count is shown, so three
        // files give "3 files" and an empty list gives "0 files".
        String title1 = fileCount == 1 ? inFileNames.get(0) : String.format("%d files", fileCount);
        plot.title(directory, title1);
        for (String f : inFileNames) {
            String path = Paths.get(directory, f).toString();
            List<MtfCurve> curves = MtfCurve.from(path);
            for (int i = 0; i < curves.size(); i++) {
                MtfCurve c = curves.get(i);
                plot.addLine(c.frequency(), c.mtf(), colour[i % colour.length]);
            }
            // Each input path is printed after its curves have been added.
            System.out.println(path);
        }
        plot.save(outName);
    }

    /**
     * Plot the MTF curves from each input file on a plot of its own, saved as MTF_&lt;file name&gt; in the input directory, and the curves from all
     * files together on a combined plot saved as MTF_all.png in the same directory.
     *
     * @param directory
     *            location from where image files are to be read.
     * @param inFileNames
     *            the names of files from which the MTF is to be plotted.
     */
    private void process(String directory, List<String> inFileNames) {
        Color red = new Color(255, 128, 128);
        Color darkRed = new Color(200, 0, 0);
        Color lightBlue = new Color(0, 170, 255);
        Color blue = new Color(0, 0, 255);
        Color[] colour = {
                blue,
                darkRed,
                lightBlue,
                red };

        // ---- Create main plot ----
        MtfPlot plotAll = new MtfPlot();
        int fileCount = inFileNames.size();
        // Same title rule as the three-argument overload: a single file's name, or the count such
        // as "2 files".
        String title1 = fileCount == 1 ? inFileNames.get(0) : String.format("%d files", fileCount);
        plotAll.title(directory, title1);
        for (String f : inFileNames) {
            // Each file gets its own plot, while every curve also goes onto the combined plot, so
            // the combined legend covers all files' curves.
            MtfPlot plotOne = new MtfPlot();
            plotOne.title(directory, f);
            String path = Paths.get(directory, f).toString();
            List<MtfCurve> curves = MtfCurve.from(path);
            for (int i = 0; i < curves.size(); i++) {
                MtfCurve c = curves.get(i);
                plotAll.addLine(c.frequency(), c.mtf(), colour[i % colour.length]);
                plotOne.addLine(c.frequency(), c.mtf(), colour[i % colour.length]);
            }
            // The output name is MTF_ followed by the input name, so a.png is saved as MTF_a.png
            // beside its input.
            plotOne.save(Paths.get(directory, new StringBuilder("MTF_").append(f).toString()).toString());
        }
        // Saved after the loop so it carries the curves of every file.
        plotAll.save(Paths.get(directory, "MTF_all.png").toString());
    }
}
