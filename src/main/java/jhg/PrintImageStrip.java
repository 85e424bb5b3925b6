/*
 * A Swing tool that loads a list of image file names, shows their coordinate fields in a table,
 * and composes a horizontal strip of 300 by 300 pixel crops from those images. The list comes
 * either from every matching PNG in a chosen file's directory or from the lines of a text file.
 * Once loaded, the list can be sorted or pruned. The strip is then printed on A3 landscape with a
 * millimetre frame, or saved as a PNG. The directory field links the steps: opening sets it, and
 * printing and saving resolve every name against it. The selection handler fills selectedRows,
 * which removal reads and each list reload clears.
 */
package jhg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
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
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import jhg.alignment.camera.CameraImage;
import jhg.math.Point2;

/**
 * The frame is itself the Printable handed to the printer job, so print() reads the table model
 * and the directory field directly.
 */
public class PrintImageStrip extends JFrame implements Printable {

	
    /**
     * Pairs a numeric sort key with the full file name, so sorting reorders the original names
     * rather than the parsed columns.
     */
    private class SortPair implements Comparable<SortPair> {
        private final double value;

        public final String line() {
            return line;
        }
        private final String line;
        public SortPair(double value, String line) {
            this.value = value;
            this.line = line;
        }

		@Override
		public int compareTo(SortPair sp) {
			// Only the key is compared. Because List.sort is stable, rows with equal keys keep
			// their current relative order.
			return Double.compare(value, sp.value);
		}
		
    }
	
	public static void main(String[] args) {
		
		// The frame is built on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater( () -> createTask());
		
	}
	
	private PrintImageStrip(String title) {
		super(title);
	}

	
    private static void createTask() {
    	PrintImageStrip pis = new PrintImageStrip("Print Image Strip");
     	pis.createUI();
    }

    /**
     * Created in createUI, so every menu action assumes createUI has already run.
     */
    private FileListTableModel tableModel = null;
    private ListSelectionModel listSelectionModel;
    /**
     * The starting folder for both file choosers and the base against which each listed name is
     * resolved. doOpen replaces it with the chosen file's parent folder.
     */
    private String directory = "Z:/543-S1/Technical/AIT/Tower/Imager 4";
	/**
	 * Row indexes of the current table selection, kept by ListSelectionHandler and emptied
	 * whenever the model loads a new list.
	 */
	private List<Integer> selectedRows = new ArrayList<Integer>(20);
    private PageFormat pageFormat;

	private void createUI() {
        // Set up exit request.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        
        PrinterJob pj = PrinterJob.getPrinterJob();
        PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        pras.add(MediaSizeName.ISO_A3);
        pras.add(OrientationRequested.LANDSCAPE);
        // Asks the print service for an A3 landscape page format. The 5 mm margin below is then
        // applied to its paper.
        pageFormat = pj.getPageFormat(pras);
        pageFormat.setOrientation(PageFormat.LANDSCAPE); 
        Paper paper = pageFormat.getPaper();
        double paperWidth = paper.getWidth();
        double paperHeight = paper.getHeight();
        // With pointsPerMm near 2.835, 5 mm is about 14.2 points on every side.
        double margin = 5.0 * pointsPerMm;
        paper.setImageableArea(margin, margin, paperWidth - 2 * margin, paperHeight - 2 * margin);
        pageFormat.setPaper(paper);

        
        JMenuBar mainMenu = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        mainMenu.add(fileMenu);
        
        JMenuItem openMenuItem = new JMenuItem("Open...");
        openMenuItem.addActionListener( event -> doOpen());
        fileMenu.add(openMenuItem);
        
        JMenuItem saveMenuItem = new JMenuItem("Save As...");
        saveMenuItem.addActionListener( event -> doSave(false));
        fileMenu.add(saveMenuItem);
        
        JMenuItem saveInvertedMenuItem = new JMenuItem("Save Inverted As...");
        saveInvertedMenuItem.addActionListener( event -> doSave(true));
        fileMenu.add(saveInvertedMenuItem);
        
        fileMenu.addSeparator();
        
        JMenuItem pageSetupMenuItem = new JMenuItem("Page Setup...");
        pageSetupMenuItem.addActionListener( event -> doPageSetup());
        fileMenu.add(pageSetupMenuItem);
                
        JMenuItem printMenuItem = new JMenuItem("Print...");
        printMenuItem.addActionListener( event -> doPrint());
        fileMenu.add(printMenuItem);
        
        fileMenu.addSeparator();
        
        JMenuItem exitMenuItem = new JMenuItem("Exit");
        exitMenuItem.addActionListener( event -> System.exit(0));
        fileMenu.add(exitMenuItem);

        JMenu sortMenu = new JMenu("Sort");
        mainMenu.add(sortMenu);
        
        JMenuItem xMenuItem = new JMenuItem("By X");
        xMenuItem.addActionListener( event -> doSort(0));
        sortMenu.add(xMenuItem);
        
        JMenuItem yMenuItem = new JMenuItem("By Y");
        yMenuItem.addActionListener( event -> doSort(1));
        sortMenu.add(yMenuItem);
        
        JMenuItem zMenuItem = new JMenuItem("By Z");
        zMenuItem.addActionListener( event -> doSort(2));
        sortMenu.add(zMenuItem);

        JMenuItem uMenuItem = new JMenuItem("By U");
        uMenuItem.addActionListener( event -> doSort(3));
        sortMenu.add(uMenuItem);

        JMenuItem vMenuItem = new JMenuItem("By V");
        vMenuItem.addActionListener( event -> doSort(4));
        sortMenu.add(vMenuItem);

        JMenuItem wMenuItem = new JMenuItem("By W");
        wMenuItem.addActionListener( event -> doSort(5));
        sortMenu.add(wMenuItem);

        JMenuItem nameMenuItem = new JMenuItem("By name");
        nameMenuItem.addActionListener( event -> doSort(6));
        sortMenu.add(nameMenuItem);

        JMenu removeMenu = new JMenu("Remove");
        mainMenu.add(removeMenu);

        JMenuItem selectedMenuItem = new JMenuItem("Selected");
        selectedMenuItem.addActionListener( event -> doRemove(true));
        removeMenu.add(selectedMenuItem);

        JMenuItem unselectedMenuItem = new JMenuItem("Unselected");
        unselectedMenuItem.addActionListener( event -> doRemove(false));
        removeMenu.add(unselectedMenuItem);

        setJMenuBar(mainMenu);
        
        Container c = getContentPane();

        JTable table = new JTable();
        table.setPreferredScrollableViewportSize(new Dimension(500,200));
        
        // Starts with no list, so the table shows zero rows until a file is opened.
        tableModel = new FileListTableModel(null);
        
        table.setModel(tableModel);
                
        // Set up the listener for the jtable.
        listSelectionModel = table.getSelectionModel();
        // The handler is attached to the table's own selection model, so row indexes it records
        // match the model's rows.
        listSelectionModel.addListSelectionListener(new ListSelectionHandler());
        table.setSelectionModel(listSelectionModel);

        JScrollPane scrollpane = new JScrollPane(table);
        
        c.add(scrollpane);
        
        // Size the frame and display it.
        pack();
        setVisible(true);
        
        
        
    }

    private void doPageSetup() {
    	 PrinterJob pj = PrinterJob.getPrinterJob();
    	 // If the dialog is cancelled, pageDialog returns the format it was given, so the stored
    	 // format stays unchanged.
    	 pageFormat = pj.pageDialog(pageFormat);
     	 double pageWidth = pageFormat.getWidth();
     	 double pageHeight = pageFormat.getHeight(); 
    	 // Reports the chosen page size in points on standard output.
    	 System.out.printf("W: %.3f H: %.3f%n", pageWidth, pageHeight);
    }
    
	private void doPrint() {
		PrinterJob pj = PrinterJob.getPrinterJob();
		if (pj.printDialog()) {
			// The job renders this frame and re-requests A3 landscape through attributes rather
			// than the stored pageFormat.
			pj.setPrintable(this);
			try {
				PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
		        pras.add(MediaSizeName.ISO_A3);
		        pras.add(OrientationRequested.LANDSCAPE);
		        
				pj.print(pras);
			} catch (PrinterException e) {
				// PrinterAbortException is a PrinterException, so it must be tested for before the
				// generic stack trace.
				if (e instanceof PrinterAbortException)
					System.out.println("Print aborted");
				else
					e.printStackTrace();
			}
					
		}
	}

	/**
	 * 72 points per inch divided by 25.4 mm per inch gives about 2.835 points per millimetre.
	 * Every print coordinate is written in millimetres times this factor.
	 */
	private static double pointsPerMm = 72 / 25.4;
	
	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		// The strip always fits on one page, so any index beyond 0 ends the job.
		if (pageIndex > 0) return Printable.NO_SUCH_PAGE;
		List<String> lines = tableModel.getFileList();
		// The model returns null for an empty or rejected list, so nothing is printed then.
		if (lines == null) return Printable.NO_SUCH_PAGE;
		int imageCount = lines.size();
		if (imageCount < 0) return Printable.NO_SUCH_PAGE;
		
		// The printed strip holds at most the first 10 images, matching the ten 40 mm cells drawn
		// below.
		imageCount = Math.min(imageCount, 10);
				
		Graphics2D g = (Graphics2D)graphics;
		BasicStroke stroke = new BasicStroke((float) (0.1 * pointsPerMm));
		g.setStroke(stroke);
		g.setColor(Color.BLACK);
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
		g.setFont(font);
		// The first image's full path is printed as a caption 10 mm from the left and 15 mm from
		// the top of the page.
		g.drawString(Paths.get(directory, lines.get(0)).toString(), (float) (10 * pointsPerMm), (float) (15 * pointsPerMm));
		        
		int size = 300;
		// One 300 pixel square per image placed side by side. Pixels the loops below never write
		// keep the constructor's fill value.
		CameraImage output = new CameraImage(size * imageCount, size, 128);
		for (int i = 0; i < imageCount; i++) {
			String path = Paths.get(directory, lines.get(i)).toString();
			 BufferedImage bi = null;
			try {
				bi = ImageIO.read(new File(path));
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this, new StringBuilder("Couldn't load file: ").append(lines.get(i)).toString(), "Failed to load image", JOptionPane.ERROR_MESSAGE);
				return Printable.PAGE_EXISTS;
			}
			CameraImage ci = new CameraImage(bi);
			int h = ci.height();
			int w = ci.width();
			int cx = size / 2;
			int cy = size / 2;
			// An image already exactly 300 by 300 is copied whole, centred on (150, 150). Any
			// other size is cropped around ci.centre(). For example, a centre of (812.4, 640.6)
			// rounds to (812, 641), giving source columns 662 to 961.
			if (h != size || w != size) {
				Point2 centre = ci.centre(); 
				cx = (int) Math.round(centre.x());
				cy = (int) Math.round(centre.y());
			}
			int fx = i * size;
			for (int y=0; y<size; ++y) {
				int yy = cy - size/2 + y;
				// Source rows or columns outside the image are skipped, so crops near an edge
				// leave part of their square unfilled.
				if (yy < 0 || yy >= h) continue;
				for (int x=0; x<size; ++x) {
					int xx = cx - size/2 + x;
					if (xx < 0 || xx >= w) continue;
					// Printed values are always inverted, so 0 prints as 255. Saving inverts only
					// on request.
					int v = 255 - ci.value(xx, yy);
					output.setValue(fx + x, y, v);
				}
			}
		}
        
        // The whole strip is scaled into a 400 by 40 mm box at (10, 20) mm. With 10 images each
        // 300 pixel square becomes 40 mm square, while fewer images are stretched wider.
        g.drawImage(output.image(), (int) (10 * pointsPerMm), (int) (20 * pointsPerMm), (int) (400 * pointsPerMm), (int) (40 * pointsPerMm), null);
        g.draw(new Line2D.Double(10 * pointsPerMm, 20 * pointsPerMm, 410 * pointsPerMm, 20 * pointsPerMm));
        g.draw(new Line2D.Double(10 * pointsPerMm, 60 * pointsPerMm, 410 * pointsPerMm, 60 * pointsPerMm));
        // Eleven vertical lines, at 10, 50, and so on up to 410 mm, split the strip into ten 40 mm
        // cells between the top and bottom lines at 20 and 60 mm.
        for (int i=0; i<=10; ++i) {
            g.draw(new Line2D.Double((10. + i * 40) * pointsPerMm, 20 * pointsPerMm, (10. + i * 40) * pointsPerMm, 60 * pointsPerMm));
         }
        
        // Tick marks at either end and half way along the length of the strip.
        g.draw(new Line2D.Double(10 * pointsPerMm, 65 * pointsPerMm, 15 * pointsPerMm, 65 * pointsPerMm));
        // The middle tick spans 207.5 to 212.5 mm, centred on 210 mm, halfway between 10 and 410.
        g.draw(new Line2D.Double(207.5 * pointsPerMm, 65 * pointsPerMm, 212.5 * pointsPerMm, 65 * pointsPerMm));
        g.draw(new Line2D.Double(405 * pointsPerMm, 65 * pointsPerMm, 410 * pointsPerMm, 65 * pointsPerMm));

		return Printable.PAGE_EXISTS;
	}

	/**
	 * marked[i] true means drop row i. For 5 rows with rows 1 and 3 selected, "Unselected" gives
	 * [T, F, T, F, T] and keeps only rows 1 and 3. "Selected" gives the reverse.
	 */
	private void doRemove(boolean selected) {
		int rowCount = tableModel.getRowCount();
		boolean[] marked = new boolean[rowCount];
		for (int i=0; i<marked.length; ++i)
			marked[i] = !selected;
		for (Integer i : selectedRows)
			marked[i] = selected;
		// This model overload takes the drop mask and reloads the list without the marked rows,
		// which also clears selectedRows.
		tableModel.removeTableModelListener(marked);
	}

	private void doOpen() {
        JFileChooser chooser = new JFileChooser(directory);
        
		chooser.setDialogTitle("Open list of image names");
		
		FileNameExtensionFilter pngFilter = new FileNameExtensionFilter("PNG files", "png");
        FileNameExtensionFilter txtFilter = new FileNameExtensionFilter("Text files", "txt");
        chooser.setFileFilter(pngFilter);
        chooser.addChoosableFileFilter(txtFilter);
        
        int returnVal = chooser.showOpenDialog(this);
        
        if (returnVal != JFileChooser.APPROVE_OPTION)
        	return;
        
        String fileName;
        try {
			fileName = chooser.getSelectedFile().getCanonicalPath();
			// The chosen file's folder becomes the base directory before the file type is checked,
			// even for a type that loads nothing.
			directory = Paths.get(fileName).toAbsolutePath().normalize().getParent().toString();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, new StringBuilder("Couldn't load file: ").append(e.getMessage()).toString(), "Failed to load list of image names", JOptionPane.ERROR_MESSAGE);
			return;
		}
        // Choosing any PNG loads every PNG in that folder, not just the chosen one.
        if (fileName.endsWith(".png")) {
	    	List<Path> result = new ArrayList<Path>();
		    try {
		    	try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(directory), "*.png")) {
		    	    for (Path entry: stream) {
		    	        result.add(entry);
		    	    }
		    	} catch (DirectoryIteratorException ex) {
		    		// I/O error encountered during the iteration, the cause is an IOException
		    	    throw ex.getCause();
		    	}
		    	List<String> lines = new ArrayList<String>(20);
		    	for (Path p : result) {
		    		String s = p.getFileName().toString();
		    		// Keeps only names at least 66 characters long with the letters x, y, z, u, v
		    		// and w at offsets 0, 9, 18, 27, 37 and 47, the layout FileListTableModel
		    		// slices into columns.
		    		if (s.length() < 66) continue;
		    		if (s.charAt(0) != 'x') continue;
		    		if (s.charAt(9) != 'y') continue;
		    		if (s.charAt(18) != 'z') continue;
		    		if (s.charAt(27) != 'u') continue;
		    		if (s.charAt(37) != 'v') continue;
		    		if (s.charAt(47) != 'w') continue;
		    		lines.add(s);
		    	}
		    	tableModel.setFileList(lines);
		    } catch (IOException e) {
		    	JOptionPane.showMessageDialog(this, new StringBuilder("Couldn't iterate through directory: ").append(e.getMessage()).toString(), "Failed to load list of image names", JOptionPane.ERROR_MESSAGE);
		    	return;
		    }
        } else if (fileName.endsWith(".txt")) {
        	try {
            	try (FileReader fr = new FileReader(fileName); 
            			BufferedReader br = new BufferedReader(fr)) {
            		List<String> lines = new ArrayList<String>(20);
            		String line;
            		while ((line = br.readLine()) != null){
            			// Lines are trimmed but not filtered, so a blank or malformed line makes
            			// the model reject the whole list.
            			lines.add(line.trim());
            		}
            		tableModel.setFileList(lines);
            	}
            } catch (IOException e) {
				JOptionPane.showMessageDialog(this, new StringBuilder("Couldn't load file: ").append(e.getMessage()).toString(), "Failed to load list of image names", JOptionPane.ERROR_MESSAGE);
				return;
            }
        }
	}

	/**
	 * Builds the same crop strip as print(), but from every listed image rather than at most ten,
	 * and writes it as a PNG.
	 */
	private void doSave(boolean inverted) {
        JFileChooser chooser = new JFileChooser(directory);
        
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);

		chooser.setDialogTitle("Save image strip");
		
		FileNameExtensionFilter filter = new FileNameExtensionFilter("PNG files", "png");
        chooser.setFileFilter(filter);
        
        int returnVal = chooser.showSaveDialog(this);
        
        if (returnVal != JFileChooser.APPROVE_OPTION)
        	return;
        
        String outName;
        try {
			outName = chooser.getSelectedFile().getCanonicalPath();
			Path filePath = Paths.get(outName).toAbsolutePath().normalize();
			if (Files.exists(filePath)) {
				// YES_OPTION and OK_OPTION share the same value, so answering Yes proceeds and No
				// or Cancel aborts.
				if (JOptionPane.showConfirmDialog(this, "Over write file?") != JOptionPane.OK_OPTION)
					return;
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, new StringBuilder("Couldn't save file: ").append(e.getMessage()).toString(), "Failed to save image strip", JOptionPane.ERROR_MESSAGE);
			return;
		}
		List<String> lines = tableModel.getFileList();
		// Null means the list is empty or was rejected, so there is nothing to save.
		if (lines == null) return;
		int imageCount = lines.size();
		int size = 300;
		CameraImage output = new CameraImage(size * imageCount, size, 128);
		for (int i = 0; i < lines.size(); i++) {
			String path = Paths.get(directory, lines.get(i)).toString();
			 BufferedImage bi = null;
			try {
				bi = ImageIO.read(new File(path));
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this, new StringBuilder("Couldn't load file: ").append(lines.get(i)).toString(), "Failed to load image", JOptionPane.ERROR_MESSAGE);
				// Any unreadable image aborts the save before the output file is opened.
				return;
			}
			CameraImage ci = new CameraImage(bi);
			int h = ci.height();
			int w = ci.width();
			int cx = size / 2;
			int cy = size / 2;
			if (h != size || w != size) {
				Point2 centre = ci.centre(); 
				cx = (int) Math.round(centre.x());
				cy = (int) Math.round(centre.y());
			}
			int fx = i * size;
			for (int y=0; y<size; ++y) {
				int yy = cy - size/2 + y;
				if (yy < 0 || yy >= h) continue;
				for (int x=0; x<size; ++x) {
					int xx = cx - size/2 + x;
					if (xx < 0 || xx >= w) continue;
					int v = ci.value(xx, yy);
					if (inverted) v = 255 - v;
					output.setValue(fx + x, y, v);
				}
			}
		}
		
		// outName is used exactly as chosen, so no .png extension is added.
		try (FileOutputStream fos = new FileOutputStream(outName)) {
			output.image();
			ImageIO.write(output.image(), "png", fos);
        } catch (Exception e) {
			JOptionPane.showMessageDialog(this, new StringBuilder("Couldn't save file: ").append(outName).toString(), "Failed to save image strip", JOptionPane.ERROR_MESSAGE);
        }
	}

	/**
	 * Sort the table by the given column, reporting a failure if a row can't be parsed.
	 */
	private void doSort(int columnIndex) {
        // A row whose key fails to parse aborts the sort and leaves the order unchanged.
        if (!tableModel.sort(columnIndex))
    		JOptionPane.showMessageDialog(this, "Bad Line", "Sort failed", JOptionPane.ERROR_MESSAGE);
	}
    
    /**
     * ListSelectionHandler records the currently selected rows in the JTable.
     */
    private class ListSelectionHandler implements ListSelectionListener {
        @Override
		public void valueChanged(ListSelectionEvent e) {
            ListSelectionModel lsm = (ListSelectionModel)e.getSource();
            // Waits until the selection settles so the list is rebuilt once per change.
            if (e.getValueIsAdjusting()) {
                return;
            }
            selectedRows.clear();
            // Find out which indexes are selected.
            int minIndex = lsm.getMinSelectionIndex();
            int maxIndex = lsm.getMaxSelectionIndex();
            // With nothing selected both bounds are -1, and isSelectedIndex(-1) is false, so the
            // list ends empty.
            for (int i = minIndex; i <= maxIndex; i++) {
                if (lsm.isSelectedIndex(i)) {
                    selectedRows.add(i);
                }
            }
        }        
    }
	/**
	 * Holds the accepted names in fileNames and their sliced fields in data, with one row each.
	 * rowCount, data and fileNames are reset together whenever a list is rejected.
	 */
	private class FileListTableModel extends AbstractTableModel {
	    private final String[] columnNames =
	    { 
	        "X", "Y", "Z", "U", "V", "W", "Name"
	    };
	    
	    private List<String> fileNames = null;
	    
	    private String[][] data = null;
	    
	    private int rowCount = 0;
	    
	    public FileListTableModel(List<String> lines) {
	    	newFileList(lines);	
	    }

		/**
		 * Each reload first clears selectedRows, since old row indexes no longer match the new
		 * rows.
		 */
		private void newFileList(List<String> lines) {
			selectedRows.clear();
	    	if (lines == null) {
	    		rowCount = 0;
	    		data = null;
	    		return;
	    	}
	    	// An empty list sets fileNames to null, so getFileList returns null and printing and
	    	// saving do nothing.
	    	rowCount = lines.size();
	    	if (rowCount == 0) {
	    		data = null;
	    		fileNames = null;
	    		return;
	    	}
	    	data = new String[rowCount][columnNames.length];
	    	for (int i=0; i<rowCount; ++i) {
	    		String line = lines.get(i);
	    		// One bad line rejects the whole list rather than skipping that row.
	    		if (!line.startsWith("x") || !line.endsWith(".png") || line.length() < 60) {
		    		rowCount = 0;
		    		data = null;
		    		fileNames = null;
	    			return;
	    		}
	    		// Fixed offsets: seven characters after x, y and z, eight after u, v and w, and
	    		// the name column from offset 57 to the end.
	    		data[i][0] = line.substring(1, 8);
	    		data[i][1] = line.substring(10, 17);
	    		data[i][2] = line.substring(19, 26);
	    		data[i][3] = line.substring(28, 36);
	    		data[i][4] = line.substring(38, 46);
	    		data[i][5] = line.substring(48, 56);
	    		data[i][6] = line.substring(57);
	    	}
	    	// The caller's list is kept as given, so getFileList copies it on the way out.
	    	fileNames = lines;
		}
		
		public void setFileList(List<String> lines) {
			newFileList(lines);
	        // The model changes at once, but the table is notified later on the event thread.
	        SwingUtilities.invokeLater(() -> fireTableDataChanged());
		}
		
		public List<String> getFileList() {
			// A copy is returned, so callers can't reorder or edit the model's list.
			return fileNames == null ? null : new ArrayList<String>(fileNames);
		}
		
		public boolean sort(int columnIndex) {
			List<SortPair> spList = new ArrayList<SortPair>(rowCount);
			// Indexes 0 to 5 sort by the parsed X to W fields. Any other index sorts by a number
			// taken from the name column.
			if (columnIndex < 6) {
				for (int i = 0; i < rowCount; ++i) {
					String s = data[i][columnIndex];
					try {
						double value = Double.parseDouble(s);
						spList.add(new SortPair(value, fileNames.get(i)));
					} catch (Exception e) {
						return false;
					}
				}
			} else {
				for (int i = 0; i < rowCount; ++i) {
					String s = data[i][6];
					try {
						// Takes the five characters just before the last four. For a name column
						// ending in "12345.png", the key is 12345.
						s = s.substring(s.length()-9, s.length()-4);
						double value = Double.parseDouble(s);
						spList.add(new SortPair(value, fileNames.get(i)));
					} catch (Exception e) {
						return false;
					}
				}
			}
			// A null comparator sorts by SortPair's natural order, ascending by key.
			spList.sort(null);
			List<String> lines = new ArrayList<String>(rowCount);
			for (SortPair sp : spList) {
				lines.add(sp.line());
			}
			setFileList(lines);
			return true;
		}
		
		/**
		 * Despite its name, this rebuilds the list from the unmarked rows. The mask is as long as
		 * the row count when doRemove builds it.
		 */
		public void removeTableModelListener(boolean[] marked) {
			List<String> lines = new ArrayList<String>(rowCount);
			for (int i=0; i<marked.length; ++i) {
				if (!marked[i])
					lines.add(fileNames.get(i));
			}
			setFileList(lines);
		}
	    
	    @Override
		public String getColumnName(int columnIndex) {
	        return columnNames[columnIndex];
	    }
	    @Override
		public int getColumnCount() {
	        return columnNames.length;
	    }

	    @Override
		public int getRowCount() {
	        // Shows zero rows whenever no data is loaded, whatever rowCount holds.
	        return data == null ? 0 : rowCount;
	    }

	    @Override
		public Object getValueAt(int rowIndex, int columnIndex) {
            // A negative row index returns the column heading instead of a cell.
            if (rowIndex < 0)
                return getColumnName(columnIndex);
	        return data[rowIndex][columnIndex];
	    }

	}
}
