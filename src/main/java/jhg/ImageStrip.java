/*
 * Builds a horizontal strip of image crops from a list of PNG names whose fixed character
 * positions carry six coordinates and a trailing name. doOpen loads names, either every matching
 * PNG in a folder or the lines of a text file. It hands them to FileListTableModel, which parses
 * them into table rows. The selection listener records the chosen rows in selectedRows; doRemove
 * and doSort rebuild the name list from it and the parsed data. doSave then reads the current
 * names and the shared directory and pastes a 300-pixel square from each image side by side. A
 * list must be loaded before saving has anything to write.
 */
package jhg;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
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
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import jhg.alignment.camera.CameraImage;
import jhg.math.Point2;

/**
 * This program builds an image strip from a collection of images.
 */
public class ImageStrip extends JFrame {
	/**
	 * Pairs a numeric sort key with its file name; ordering looks only at the key, so the name
	 * just travels with it.
	 */
	private class SortPair implements Comparable<SortPair> {
		private final double value;
		private final String line;
		public final String line() { return line; }
		
		public SortPair(double value, String line) {
			this.value = value;
			this.line = line;
		}

		@Override
		public int compareTo(SortPair sp) { return Double.compare(value, sp.value); }
	}

    /**
     * Created in createUI; every menu action goes through it, so actions assume createUI has run.
     */
    private FileListTableModel tableModel = null;
    private ListSelectionModel listSelectionModel;
    /**
     * Starting folder for both file choosers; doOpen replaces it with the folder of the chosen
     * file, and doSave resolves image names against it.
     */
    private String directory = "Z:/543-S1/Technical/AIT/Tower/Imager 4";
	/**
	 * Table row indices currently selected, filled by ListSelectionHandler and cleared whenever a
	 * new list is installed, because old indices would point at different rows.
	 */
	private List<Integer> selectedRows = new ArrayList<>(20);
	
    /**
     * Builds the frame on the Swing event thread, as Swing components must be created there.
     */
    public static void main(String[] args) { SwingUtilities.invokeLater(() -> createTask()); }
	
	private ImageStrip(String title) {
		super(title);
	}

    private static void createTask() { // Create and set up the window.
        ImageStrip t = new ImageStrip("Image Strip");
        t.createUI();
    }
    
    /**
     * Creates the main GUI
     */
    private void createUI(){
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JMenuBar mainMenu = new JMenuBar();
        
        JMenu fileMenu = new JMenu("File");
        mainMenu.add(fileMenu);
        
        JMenuItem openMenuItem = new JMenuItem("Open...");
        openMenuItem.addActionListener(event -> doOpen());
        fileMenu.add(openMenuItem);
        
        JMenuItem saveMenuItem = new JMenuItem("Save As...");
        saveMenuItem.addActionListener(event -> doSave(false));
        fileMenu.add(saveMenuItem);
        
        JMenuItem saveInvertedMenuItem = new JMenuItem("Save Inverted As...");
        saveInvertedMenuItem.addActionListener(event -> doSave(true));
        fileMenu.add(saveInvertedMenuItem);
        
        JMenuItem exitMenuItem = new JMenuItem("Exit");
        exitMenuItem.addActionListener(event -> System.exit(0));
        fileMenu.add(exitMenuItem);

        JMenu sortMenu = new JMenu("Sort");
        mainMenu.add(sortMenu);
        
        JMenuItem xMenuItem = new JMenuItem("By X");
        xMenuItem.addActionListener(event -> doSort(0));
        sortMenu.add(xMenuItem);

        JMenuItem yMenuItem = new JMenuItem("By Y");
        yMenuItem.addActionListener(event -> doSort(1));
        sortMenu.add(yMenuItem);

        JMenuItem zMenuItem = new JMenuItem("By Z");
        zMenuItem.addActionListener(event -> doSort(2));
        sortMenu.add(zMenuItem);

        JMenuItem uMenuItem = new JMenuItem("By U");
        uMenuItem.addActionListener(event -> doSort(3));
        sortMenu.add(uMenuItem);

        JMenuItem vMenuItem = new JMenuItem("By V");
        vMenuItem.addActionListener(event -> doSort(4));
        sortMenu.add(vMenuItem);

        JMenuItem wMenuItem = new JMenuItem("By W");
        wMenuItem.addActionListener(event -> doSort(5));
        sortMenu.add(wMenuItem);

        JMenuItem nameMenuItem = new JMenuItem("By name");
        nameMenuItem.addActionListener(event -> doSort(6));
        sortMenu.add(nameMenuItem);

        JMenu removeMenu = new JMenu("Remove");
        mainMenu.add(removeMenu);
        
        JMenuItem selectedMenuItem = new JMenuItem("Selected");
        selectedMenuItem.addActionListener(event -> doRemove(true));
        removeMenu.add(selectedMenuItem);
        
        JMenuItem unselectedMenuItem = new JMenuItem("Unselected");
        unselectedMenuItem.addActionListener(event -> doRemove(false));
        removeMenu.add(unselectedMenuItem);
        
		setJMenuBar(mainMenu);
		
		Container c = getContentPane();
		
		//--------------------------------------
		// Build the list of files in a JTable
		//--------------------------------------
		JTable table = new JTable();
		// The table starts with no list, so it shows only the seven column headers until Open
		// succeeds.
		table.setPreferredScrollableViewportSize(new Dimension(500, 200));
 		tableModel = new FileListTableModel(null);
		table.setModel(tableModel);
 		
    	//-------------------------------------------------------------
    	// Register for changes in row selection from the ListSelectionModel
		// listSelectionModel is used track row selections in JTable
    	//-------------------------------------------------------------
		listSelectionModel = table.getSelectionModel();
		// Every finished selection change rewrites selectedRows, which doRemove reads.
		listSelectionModel.addListSelectionListener(new ListSelectionHandler());
		table.setSelectionModel(listSelectionModel);

		//-------------------------------------------------------------
    	// Put the table in a scroll pane
		//-------------------------------------------------------------
        JScrollPane scrollpane = new JScrollPane(table);             
        c.add(scrollpane);

        //-------------------------------------------------------------
        // Display the GUI
        //-------------------------------------------------------------
        pack();
        setVisible(true);
    }
    
    /**
     * Respond to the "Remove" request
     */
    private void doRemove(boolean selected) {
        int rowCount = tableModel.getRowCount();
        boolean[] marked = new boolean[rowCount];
        
        // Each row starts marked opposite to the mode, then selected rows take the mode value.
        // With 5 rows, selected {1,3} and "Unselected", marked becomes [t,f,t,f,t], so only rows 1
        // and 3 survive; with "Selected" it is [f,t,f,t,f] and those two go.
        for (int i=0; i<marked.length; ++i) marked[i] = !selected;
        for (Integer i : selectedRows) marked[i] = selected;
		// Despite its name, this call rebuilds the list without the marked rows.
		tableModel.removeTableModelListener(marked);
    }
    
    /**
     * Respond to the "Open" request
     */
    private void doOpen() {
        JFileChooser chooser = new JFileChooser(directory);
        chooser.setDialogTitle("Open list of image names");
        FileNameExtensionFilter pngFilter = new FileNameExtensionFilter("PNG files", "png");
        FileNameExtensionFilter txtFilter = new FileNameExtensionFilter("Text files", "txt");
        chooser.setFileFilter(pngFilter);
        chooser.addChoosableFileFilter(txtFilter);
        int returnVal = chooser.showOpenDialog(this);
        // Cancel or error leaves the current list and directory unchanged.
        if(returnVal != JFileChooser.APPROVE_OPTION) return;
        
        String fileName;
		try {
			fileName = chooser.getSelectedFile().getCanonicalPath();
			Path filePath = Paths.get(fileName).toAbsolutePath().normalize();
			// Set before either branch reads it, so the PNG scan, and later saves, use this
			// folder.
			directory = filePath.getParent().toString(); // The directory that contains the list 
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "Failed to load list of image names", JOptionPane.ERROR_MESSAGE);
			return;
		}
        
        // Choosing any PNG means "use every PNG in this folder", not just the one picked.
        if (fileName.endsWith(".png")) {
        	//--------------------------------------------------
        	// Find all files in this directory and use them as the list
        	//--------------------------------------------------
            List<Path> result = new ArrayList<>();
            try {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(directory),"*.png")) {
                    for (Path entry: stream) result.add(entry);
                } catch (DirectoryIteratorException ex) {
                    // Unwraps the iteration failure to its IOException cause so the single outer
                    // handler reports both kinds.
                    throw ex.getCause();
                }
            } catch (IOException e) {
    			JOptionPane.showMessageDialog(this, "Couldn't iterate through directory: " + e.getMessage(), "Failed to load list of image names", JOptionPane.ERROR_MESSAGE);
    			return;
            }
            
            List<String> lines = new ArrayList<>(20);
            for (Path p : result) {
            	String s = p.getFileName().toString();
            	
            	// Keeps only names long enough and with the coordinate letters x, y, z, u, v, w at
            	// offsets 0, 9, 18, 27, 37 and 47, the layout FileListTableModel slices; other
            	// PNGs are silently skipped.
            	if (
            			(s.length() >= 66) &&
            			(s.charAt( 0) == 'x') &&
            			(s.charAt( 9) == 'y') &&
            			(s.charAt(18) == 'z') &&
            			(s.charAt(27) == 'u') &&
            			(s.charAt(37) == 'v') &&
            			(s.charAt(47) == 'w')
            		)
            			lines.add(s);
            	}
            
            tableModel.setFileList(lines);

        } else if (fileName.endsWith(".txt")) {
        	//--------------------------------------------------
        	// Load list from a text file.
        	//--------------------------------------------------
            try (FileReader fr = new FileReader(fileName); BufferedReader br = new BufferedReader(fr)) {
            	List<String> lines = new ArrayList<>(20);
            	String line;
            	while ((line = br.readLine()) != null) lines.add(line.trim());
            	// Lines are trimmed so stray spaces do not break the prefix, suffix and length
            	// checks in newFileList.
            	tableModel.setFileList(lines);
            } catch (IOException e) {
    			JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "Failed to load list of image names", JOptionPane.ERROR_MESSAGE);
    			return;
            }
        	
        }
    }
    
    /**
     * Respond to the "Save" request
     */
    private void doSave(boolean inverted) {
        JFileChooser chooser = new JFileChooser(directory);
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        chooser.setDialogTitle("Save image strip");
        FileNameExtensionFilter filter = new FileNameExtensionFilter("PNG files", "png");
        chooser.setFileFilter(filter);

        int returnVal = chooser.showSaveDialog(this);
        if(returnVal != JFileChooser.APPROVE_OPTION) return;

        String outName;
		try {
			outName = chooser.getSelectedFile().getCanonicalPath();
			Path filePath = Paths.get(outName).toAbsolutePath().normalize();

			if (Files.exists(filePath)) {
				// showConfirmDialog returns YES_OPTION, which has the same value as OK_OPTION, so
				// only Yes proceeds; No, Cancel or closing abandons the save.
				if (JOptionPane.showConfirmDialog(this, "Over write file?") != JOptionPane.OK_OPTION) return;
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Couldn't save file: " + e.getMessage(), "Failed to save image strip", JOptionPane.ERROR_MESSAGE);
			return;
		}
        
        //--------------------------------------------------
    	// Open up an image strip
    	//--------------------------------------------------
    	List<String> lines = tableModel.getFileList();
    	if (lines == null) return; // No valid list loaded
    	int imageCount = lines.size();
        // Each image contributes a size by size square, so the strip is size*imageCount wide and
        // size high; 4 names give a 1200 by 300 strip.
        int size = 300;
    	CameraImage output = new CameraImage(size*imageCount, size, 128);
    	
    	//--------------------------------------------------
    	// Add the images to the strip
    	//--------------------------------------------------
    	for (int i=0; i<lines.size(); ++i) {
        	// Image names are resolved against directory, the folder of the opened list.
        	String path = Paths.get(directory, lines.get(i)).toString();
    		BufferedImage bi = null;
    		try {
        		bi = ImageIO.read(new File(path));	// Load the image
    		} catch (IOException e) {
    			JOptionPane.showMessageDialog(this, "Couldn't load file: " + lines.get(i), "Failed to load image", JOptionPane.ERROR_MESSAGE);
    			// One unreadable image abandons the whole save before anything is written.
    			return;
    		}
    		CameraImage ci = new CameraImage(bi);
        	int h = ci.height();
        	int w = ci.width();
        	int cx = size/2;
        	int cy = size/2;
            // A 300 by 300 image keeps the centre at (150,150), copying it whole; any other size
            // is cropped around ci.centre(), e.g. a centre of (320.4, 240.6) rounds to (320, 241),
            // taking source x 170 to 469 and y 91 to 390.
            if ((h!= size) || (w != size)) { // If the image is not the expected size
            	Point2 centre = ci.centre();
            	cx = (int) Math.round(centre.x());
            	cy = (int) Math.round(centre.y());
            }
    		
    		// Left edge of this image's slot; the third image (i=2) starts at column 600.
    		int fx = i*size;

    		for (int y=0; y<size; ++y) {
    			int yy = cy - size/2 + y;
    			// Source rows outside the image are skipped, leaving those strip pixels as created
    			// by the CameraImage constructor.
    			if ((yy < 0) || (yy >= h)) continue;
	    		for (int x=0; x<size; ++x) {
	    			int xx = cx - size/2 + x;
	    			if ((xx < 0) || (xx >= w)) continue;
	    			int v = ci.value(xx, yy);
	    			// Inversion mirrors each value about 255, so 40 becomes 215.
	    			if (inverted) v = 255 - v;
	    			output.setValue(fx+x, y, v);
	    		}
    		}
    	}
    	
        //--------------------------------------------------
    	// Save the strip
        //--------------------------------------------------
        try (FileOutputStream fos = new FileOutputStream(outName)){
	    	output.image();

	    	ImageIO.write(output.image(), "png", fos);
	    	
        } catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Couldn't save file: " + outName, "Failed to save image strip", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Respond to the "Sort" request
     */
    private void doSort(int columnIndex) {
    	// A false result means some row's key would not parse; the table is left as it was.
    	if (!tableModel.sort(columnIndex)) JOptionPane.showMessageDialog(this, "Bad Line", "Sort failed", JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * TableModel for the list of file names which shows numeric data for positions coded into the names.
     */
    private class FileListTableModel extends AbstractTableModel {
        /**
         * The first six columns hold coordinate text cut from each name and the last holds the
         * remainder; sort indices 0 to 6 match these positions.
         */
        private final String[] columnNames = {"X", "Y", "Z", "U", "V", "W", "Name"};
        /**
         * Holds the same list passed to setFileList, in row order; it is null whenever the table
         * is empty.
         */
        private List<String> fileNames = null;
        private String[][] data = null;
        private int rowCount = 0;
        
        /**
         * Accepts null for an empty table, as createUI does.
         */
        public FileListTableModel(List<String> lines) { newFileList(lines); }

        /**
         * Parses the file names into table rows; any malformed name empties the table.
         */
        private void newFileList(List<String> lines) {
        	selectedRows.clear();
	        if (lines == null) { rowCount = 0; data = null; return; } // No data
	        
	        rowCount = lines.size();
	        if (rowCount == 0) { data = null; fileNames = null; return; } // No file names
	        
	        data = new String[rowCount][columnNames.length];
	        for (int i=0; i<rowCount; ++i) {
        		String line = lines.get(i);
        		// One line failing the x prefix, .png suffix or 60-character minimum drops the
        		// whole list, leaving an empty table rather than a partial one.
        		if (!line.startsWith("x") || !line.endsWith(".png") || (line.length() < 60)) { // Single bad line
        			rowCount = 0;
        			data = null;
        			fileNames = null;
        			return;
        		}
        		// Fixed slices skip the coordinate letters: X, Y and Z take 7 characters each, U,
        		// V and W take 8, and Name is everything from offset 57.
        		data[i][0] = line.substring( 1,  8);
        		data[i][1] = line.substring(10, 17);
        		data[i][2] = line.substring(19, 26);
        		data[i][3] = line.substring(28, 36);
        		data[i][4] = line.substring(38, 46);
        		data[i][5] = line.substring(48, 56);
        		data[i][6] = line.substring(57);
	        }
	        fileNames = lines;
        }
        
        /**
         * The repaint is queued rather than fired directly, so the table refreshes after the
         * current event finishes.
         */
        public void setFileList(List<String> lines) { newFileList(lines); SwingUtilities.invokeLater(() -> fireTableDataChanged()); }
        
        /**
         * Returns a copy, so callers can build a new list without altering the rows shown.
         */
        public List<String> getFileList() { return fileNames == null ? null : new ArrayList<>(fileNames); }

        /**
         * Sorts the rows by a numeric column, or by the number near the end of the name.
         */
        public boolean sort(int columnIndex) {
        	List<SortPair> spList = new ArrayList<>(rowCount);
        	// Coordinate columns parse the cell text; index 6 instead uses the five characters
        	// just before ".png", so a name ending "00012.png" sorts by 12.
        	if (columnIndex < 6) for (int i=0; i<rowCount; ++i) {
        		String s = data[i][columnIndex];
        		double value;
        		try {
					value = Double.parseDouble(s);
				} catch (Exception e) {
					// Any unparsable cell aborts the sort before setFileList, so the old order
					// stays.
					return false;
				}
        		spList.add(new SortPair(value, fileNames.get(i)));
        	} else for (int i=0; i<rowCount; ++i) {
        		String s = data[i][6];
        		double value;
        		try {
        			s = s.substring(s.length()-9, s.length()-4);
					value = Double.parseDouble(s);
				} catch (Exception e) {
					return false;
				}
        		spList.add(new SortPair(value, fileNames.get(i)));
        	}
        	// A null comparator uses SortPair.compareTo, ascending by key; ArrayList sorting is
        	// stable, so rows with equal keys keep their previous order.
        	spList.sort(null);
        	List<String> lines = new ArrayList<>(rowCount);
        	for (SortPair sp : spList) lines.add(sp.line());
        	// Reinstalling the list reparses every row and clears selectedRows, since the old
        	// indices no longer match.
        	setFileList(lines);
        	return true;
        }
        
        /**
         * Keeps only the rows that are not marked.
         */
        public void removeTableModelListener(boolean[] marked) {
        	List<String> lines = new ArrayList<>(rowCount);
            // marked must match the current row count; doRemove builds it that way.
            for (int i=0; i<marked.length; ++i) if (!marked[i]) lines.add(fileNames.get(i));
            setFileList(lines);
        }
        
        public String getColumnName(int columnIndex) { return columnNames[columnIndex]; }

        public int getColumnCount() { return columnNames.length; }

        /**
         * Reports zero whenever parsing left no data, so JTable never asks for rows that do not
         * exist.
         */
        public int getRowCount() { return (data == null) ? 0 : rowCount; }

        public Object getValueAt(int rowIndex, int columnIndex) { 
        	// A negative row index yields the column title instead of data.
        	if (rowIndex < 0) return getColumnName(columnIndex);
        	return data[rowIndex][columnIndex];
        }
    }

    private class ListSelectionHandler implements ListSelectionListener {
    	public void valueChanged(ListSelectionEvent e) {
	        ListSelectionModel lsm = (ListSelectionModel)e.getSource();
	        // Ignores intermediate events while a drag selection is still changing and records
	        // only the final selection.
	        if (!e.getValueIsAdjusting()) {
	        	selectedRows.clear();
	            int minIndex = lsm.getMinSelectionIndex();
	            int maxIndex = lsm.getMaxSelectionIndex();
	            // Scans only between the lowest and highest selected index, checking each, so gaps
	            // in a multi-range selection are skipped.
	            for (int i = minIndex; i <= maxIndex; i++) if (lsm.isSelectedIndex(i)) selectedRows.add(i);
	        }
    	}
    }
}
