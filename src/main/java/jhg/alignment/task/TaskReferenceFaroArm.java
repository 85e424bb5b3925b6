package jhg.alignment.task;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import jhg.math.GeometricFit;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

/**
 * This task aligns a Faro arm measurement set with the tower reference positions.
 */
public class TaskReferenceFaroArm extends Task
{
	/**
	 * Main function
	 * @param args
	 */
	public static void main(String[] args)
	{
		createTask(TaskReferenceFaroArm.class);
	}

	/**
	 * Default constructor
	 * @throws Exception 
	 */
	public TaskReferenceFaroArm() throws Exception
	{
		super("Reference the Faro arm");
	}
	
	/**
	 * Reference tool: this stores the caliball positions measured in the tower barrel reference frame
	 */
	private ToolingBallReference towerReferenceFile;
	
	/**
	 * Measurements made with the Faro arm
	 */
	private FaroFile faroFile;
	
	/**
	 * Transform from the Faro arm measurements frame to the tower reference frame
	 */
	private Transform3 faroToReferenceTransform;

	/**
	 * Save button
	 */
	private JButton saveButton;
	
	/**
	 * Table data
	 */
	private ErrorDataModel errorDataModel;
	
	/**
	 * Constructs the task window
	 */
	@Override
	public boolean createContent()
	{
		try
		{
			// Everything else in this window depends on the reference file, so a failed or empty
			// load ends construction. The false return signals that no window content was built.
			this.towerReferenceFile = loadTowerReferenceFile(null);
			if (this.towerReferenceFile == null)
				throw new IOException("Unable to load tower reference file");
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(null, "Error: " + e.getMessage(), "Failed read " + this.iniFileName(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		Container c = this.getContentPane();

		// Faro panel and button
		JPanel faroPanel = new JPanel();
		FlowLayout faroPanelFlowLayout = (FlowLayout)faroPanel.getLayout();
		faroPanelFlowLayout.setAlignment(FlowLayout.LEFT);
		JButton loadButton = new JButton("Load Faro export file");
		faroPanel.add(loadButton);
		
		// Table with data
		JTable errorTable = new JTable();
		errorTable.setPreferredScrollableViewportSize(new Dimension(400, 200));
		// The table lists one row per reference name from the start. Measured columns stay blank
		// until Faro data is set.
		this.errorDataModel = new ErrorDataModel(this.towerReferenceFile);
		errorTable.setModel(this.errorDataModel);
		JScrollPane scrollpane = new JScrollPane(errorTable);

		// transform panel and button
		JPanel transformPanel = new JPanel();
		FlowLayout transformPanelFlowLayout = (FlowLayout)transformPanel.getLayout();
		transformPanelFlowLayout.setAlignment(FlowLayout.RIGHT);
		this.saveButton = new JButton("Save transform file");
		// Save stays disabled until a Faro file has loaded and produced a transform.
		this.saveButton.setEnabled(false);
		transformPanel.add(this.saveButton);
		
		// Layout
		GroupLayout groupLayout = new GroupLayout(c);
		groupLayout.setAutoCreateGaps(true);
		groupLayout.setAutoCreateContainerGaps(true);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(faroPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(scrollpane)
				.addComponent(transformPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				);
		groupLayout.setVerticalGroup(groupLayout.createSequentialGroup()
				.addComponent(faroPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addComponent(scrollpane)
				.addComponent(transformPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				);
		c.setLayout(groupLayout);
		
		// Button click actions
		loadButton.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent event)
					{
						loadButtonClick();
					}
				});
		
		this.saveButton.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent event)
					{
						saveButtonClick();
					}
				});
		
		return true;
	}
	
	
	/**
	 * Open file button action
	 */
	private void loadButtonClick()
	{
		JFileChooser chooser;
		chooser = new JFileChooser(faroExportDirectory());
		chooser.setDialogTitle("Open Faro Export File");
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Faro output files", "txt");
		chooser.setFileFilter(filter);
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
    		String fileName;
    		try
    		{
    			// A canonical path is used so that the name stored with the loaded file is
    			// absolute and resolved.
    			fileName = chooser.getSelectedFile().getCanonicalPath();
			}
    		catch (IOException e)
    		{
    			JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "Failed to load Faro file", JOptionPane.ERROR_MESSAGE);
    			return;
    		}

    		try
    		{
    			this.faroFile = FaroFile.load(fileName);

    			// Retrieve the measured features from the file
				MeasurementSet ms = this.faroFile.measurementSet();
				// An empty measurement set is treated as a load failure, so the table and save
				// button go back to their cleared state in the catch below.
				if (ms.size() <= 0)
					throw new IOException("No measurement features in Faro file");							

    			// Compute the transform when reference data is available
    			if (this.towerReferenceFile != null)
    			{
        			// The transform must be computed before the table is given the data, because
        			// the measurement error column reads faroToReferenceTransform when it redraws.
        			this.faroToReferenceTransform = this.calculateTransform(ms);
        			// A null transform from the fit leaves saving disabled.
        			this.saveButton.setEnabled(this.faroToReferenceTransform != null);
    			}
    			
    			// Tell the error data table to update
    			this.errorDataModel.setFaroData(ms);
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    			// Clearing the table data blanks every measured column and leaves only the
    			// reference names.
    			this.errorDataModel.setFaroData(null);
    			this.saveButton.setEnabled(false);
    			JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "Failed to load Faro file", JOptionPane.ERROR_MESSAGE);
    		}
		}
	}
	

	/**
	 * Save button action
	 */
	private void saveButtonClick()
	{
		// Build the output file name
		String outputFileName = outputFileName("FaroToReference");
			
		// Save the file
		try
		{
			// Get the absolute path and folder name
			Path path = Paths.get(this.transformDirectory()).toAbsolutePath().normalize();
			
			// Now build the file name
			String fullName = path.resolve(outputFileName).toString();

			// Now write the transform file
			FileWriter fw = new FileWriter(fullName);
			fw.write("! == " + outputFileName + " start \r\n");
				
			// Write out the time this was produced
			Date now = Calendar.getInstance().getTime();
			DateFormat df = DateFormat.getDateTimeInstance();	
			fw.write("! Transform Faro to reference produced at " + df.format(now) + "\r\n");
				
			// Write the transform
			Transform3DIO.writeTo(this.faroToReferenceTransform, fw);

			// Write the error table in the file too
			fw.write("! Errors in this transform are:\r\n");
			// Row -1 makes getValueAt return the column headings, so the first line written is the
			// header row.
			for (int r = -1; r < this.errorDataModel.getRowCount(); r++)
			{
				for (int c = 0; c < this.errorDataModel.getColumnCount(); c++)
				{
					// Use formatting to make things line up
					if (c == 0)
						fw.write("! ");
					else
						fw.write("    ");
					
					// Cells that are not strings, such as null for a missing feature, are written
					// as three spaces to keep the columns roughly lined up.
					Object o = this.errorDataModel.getValueAt(r, c);
					if (o instanceof String)
						fw.write((String)o);
					else
						fw.write("   ");
				}
				// Lines end in CRLF, and every non-transform line starts with "!" to mark it as a
				// comment in the transform file.
				fw.write("\r\n");
			}
				
			// Write out the state of the reference file: this allows us to see what we were referencing
			// by looking at this file
			this.towerReferenceFile.writeStateTo(fw, "! ");
				
			// Write out the state of the faroFile: this allows us to see what file you used to reference the
			// Faro arm
			this.faroFile.writeStateTo(fw, "! ");
				
			fw.write("! == " + outputFileName + " end \r\n");
			fw.close();
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(null, e.getMessage(), "Failed to save transform file", JOptionPane.ERROR_MESSAGE);
			return;
		}
			
		JOptionPane.showMessageDialog(null, "File " + outputFileName + " saved", "Save transform file", JOptionPane.INFORMATION_MESSAGE);		
	}
	
	
	/**
	 * Use the sections of the measurement set that match the reference file to compute a transform
	 * from the Faro arm frame to the reference frame
	 * @param ms measurement set
	 */
	private Transform3 calculateTransform(MeasurementSet ms)
	{
		// Size and tolerance to use when fitting spheres, make these constants so they're obvious
		final double ToolingBallNominalRadius = 7.5;
		// A sphere fit outside this tolerance of the nominal radius is rejected, so that feature
		// is left out of the alignment.
		final double ToolingBallTolerance = 0.1;


		// Loop through the features
		List<Point3> faroPoints = new ArrayList<Point3>();
		// The two lists are filled together, so index i of each refers to the same tooling ball.
		// The fit relies on this pairing.
		List<Point3> referencePoints = new ArrayList<Point3>();
		
		// Reference names absent from the Faro data are skipped. Only balls both measured and
		// successfully fitted contribute points.
		for (String name : this.towerReferenceFile.names())
		{
			MeasuredFeature f = ms.get(name);
			if (f != null)
			{
				// Fit a sphere to this feature
				MeasuredSphere s = MeasuredSphere.from(f, ToolingBallNominalRadius, ToolingBallTolerance);
				if (s != null)
				{
					faroPoints.add(s.sphere().centre());
					referencePoints.add(this.towerReferenceFile.position(name));
				}
			}
		}
		
		// Fit a transform aligning the Faro points to the reference points
		return GeometricFit.align(faroPoints, referencePoints);
	}
	
	
	/**
	 * Table model showing the sphere fit and measurement errors for each reference feature
	 */
	@SuppressWarnings("serial")
	private class ErrorDataModel extends AbstractTableModel
	{
		public ErrorDataModel(ToolingBallReference referenceFile)
		{
			this.rf = referenceFile;
		}
		
		
		/**
		 * Tooling ball reference
		 */
		private ToolingBallReference rf = null;
		
		/**
		 * Set of measurements 
		 */
		private MeasurementSet measurementSet = null;
		
		
		/**
		 * Indicates the table must be re-drawn
		 */
		public void signalDataChanged()
		{
            // The repaint notification is posted to the Swing event thread, so the data may be set
            // from any thread.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                	fireTableDataChanged();
                }
            });
		}
		
		
		/**
		 * Sets the Faro arm measurement data
		 * @param measurementSet set of measured features from the Faro arm 
		 */
		public void setFaroData(MeasurementSet measurementSet)
		{
			// Null is allowed and means no Faro data is loaded.
			this.measurementSet = measurementSet;
			this.signalDataChanged();
		}

		
	    /**
	     * Column headings
	     */
		final String[] cols = new String[] {"Name", "Sphere Fit Error", "Measurement Error"};

		
		/**
		 * Get the column name
		 */
		@Override
		public String getColumnName(int columnIndex)
		{
			return cols[columnIndex];
		}
		

		/**
		 * Get the column count
		 */
		@Override
		public int getColumnCount()
		{
			return cols.length;
		}


		/**
		 * Get the row count
		 */
		@Override
		public int getRowCount()
		{
			// With no reference file the table is empty.
			return this.rf == null ? 0 : this.rf.names().size();
		}

		
		/**
		 * Get the value in a cell
		 */
		@Override
		public Object getValueAt(int row, int col)
		{
			if (this.rf == null)
				return null;
			
			// Row -1 is not a JTable row. The save routine uses it to fetch the headings as cell
			// values.
			if (row == -1)
				return this.getColumnName(col);
			
			if (col == 0)
			{
				// The name column comes from the reference file alone, so it shows even before any
				// measurements load.
				return this.rf.names().get(row);
			}
			
			// For all other columns, we need measured data
			if (this.measurementSet == null)
				return null;
			
			String name = this.rf.names().get(row);
			MeasuredFeature mf = this.measurementSet.get(name);
			// A reference ball not found in the measurement set shows blank measured cells.
			if (mf == null)
				return null;
			
			// This fit is made without the nominal radius and tolerance used in
			// calculateTransform, so a ball can show errors here yet still be excluded from the
			// alignment.
			MeasuredSphere sp = MeasuredSphere.from(mf);
			switch (col)
			{
			case 1:
				// Sphere fit error
				return sp.fitError().toString("%7.3f");
				
			case 2:
				// Measurement error
				Point3 faroPoint = sp.sphere().centre();
				Point3 refPoint = this.rf.position(name);
				// Distance between the transformed Faro sphere centre and the reference position,
				// in the units of both files.
				double d = faroToReferenceTransform.transform(faroPoint).distanceFrom(refPoint);
				return String.format("%7.3f", d);
			}

			// Return null for columns we haven't defined yet
			return null;
		}
	}
}
