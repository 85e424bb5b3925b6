/*
 * Lets the user load a Faro-to-reference transform and then a Faro export file, and finds the
 * caliball centre in reference coordinates. Features named with the prefix "Caliball" are fitted
 * as spheres. The centre of the last fitted sphere is mapped through the transform. Export loading
 * is enabled only once a transform is present, and saving only once an export has yielded spheres
 * under the current transform. The save writes the centre to three decimals plus the transform and
 * export state into the transform directory. An inner table model shows each sphere's centre and
 * fit error.
 */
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

import jhg.math.Point3;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

public class TaskSetCaliballPosition extends Task
{
	
	public static void main(String[] args)
	{
		Task.createTask(TaskSetCaliballPosition.class);
	}

	/**
	 * Tolerance passed to each individual sphere fit when several caliballs are present.
	 */
	private static final double tolerance = 0.1;
	
	/**
	 * Null until a transform loads; it gates the export button and maps the fitted centre.
	 */
	private FaroTransformFile faroToReferenceTransform;
	/**
	 * Export that produced the current centre, assigned only after all fits succeed and written
	 * into the saved trailer.
	 */
	private FaroFile faroFile;
	private ErrorDataModel errorDataModel;
	private JButton loadFaroButton;
	private JButton saveButton;
	/**
	 * Fitted centre already mapped into the reference frame; this is the value the save writes.
	 */
	private Point3 caliballCentre;
	
	public TaskSetCaliballPosition() throws Exception
	{
		super("Set Caliball Position");
	}

	/**
	 * Stacks the load buttons, the fit table and the save button in a GroupLayout in which only
	 * the table grows vertically, wires the three handlers and returns true.
	 */
	@Override
	public boolean createContent()
	{
		Container contentPane = this.getContentPane();
		
		JPanel faroPanel = new JPanel();
		FlowLayout faroPanelFlowLayout = ((FlowLayout)faroPanel.getLayout());
		faroPanelFlowLayout.setAlignment(FlowLayout.LEFT);

		JButton loadTransformButton = new JButton("Load Faro to reference transform");
		faroPanel.add(loadTransformButton);
		loadFaroButton = new JButton("Load Faro export file");
		loadFaroButton.setEnabled(false);
		faroPanel.add(loadFaroButton);
		
		JTable errorTable = new JTable();
		errorTable.setPreferredScrollableViewportSize(new Dimension(400,100));
		errorDataModel = new ErrorDataModel();
		errorTable.setModel(errorDataModel);
		JScrollPane scrollpane = new JScrollPane(errorTable);
		
		JPanel transformPanel = new JPanel();
		FlowLayout transformPanelFlowLayout = ((FlowLayout)transformPanel.getLayout());
		transformPanelFlowLayout.setAlignment(FlowLayout.RIGHT);
		saveButton = new JButton("Save Caliball position file");
		saveButton.setEnabled(false);
		transformPanel.add(saveButton);
		
		GroupLayout groupLayout = new GroupLayout(contentPane);
		groupLayout.setAutoCreateGaps(true);
		groupLayout.setAutoCreateContainerGaps(true);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).
			addComponent(faroPanel,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE).
			addComponent(scrollpane).
			addComponent(transformPanel,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE));
		groupLayout.setVerticalGroup(groupLayout.createSequentialGroup().
			addComponent(faroPanel,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE).
			addComponent(scrollpane).
			addComponent(transformPanel,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE));
		contentPane.setLayout(groupLayout);

		loadTransformButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				loadTransformButtonClick();
			}
		});

		loadFaroButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				loadFaroButtonClick();
			}
		});
		
		saveButton.addActionListener(new ActionListener()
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
	 * Replaces the transform with whatever getTransformFile returns and enables export loading
	 * only if it is non-null.
	 */
	protected void loadTransformButtonClick()
	{
		faroToReferenceTransform =
			(FaroTransformFile)getTransformFile(FaroTransformFile.class);
		loadFaroButton.setEnabled(faroToReferenceTransform != null);
		// Any centre already held was mapped through the previous transform, so the Faro export
		// must be loaded again before saving.
		saveButton.setEnabled(false);
	}

	/**
	 * Picks a file, fits spheres to its "Caliball" features and, on success, maps the final centre
	 * into reference coordinates, fills the table and enables saving; failures show an error and
	 * keep earlier results.
	 */
	protected void loadFaroButtonClick()
	{
		List<MeasuredSphere> spheres = null;

		JFileChooser chooser = new JFileChooser(faroExportDirectory());
		chooser.setDialogTitle("Open Faro Export File");
		FileNameExtensionFilter filter =
			new FileNameExtensionFilter("Faro output files", "txt");
		chooser.setFileFilter(filter);
		
		int returnVal = chooser.showOpenDialog(this);
		String fileName = null;
		// A cancelled dialog or failed path lookup leaves fileName null, so nothing is loaded.
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			try
			{
				fileName = chooser.getSelectedFile().getCanonicalPath();
			}
			catch (IOException e)
			{
				JOptionPane.showMessageDialog(this, "Couldn't load file: "+
					e.getMessage(), "Failed to load Faro file",
					JOptionPane.ERROR_MESSAGE);
			}
		}
		
		if (fileName != null)
		{
			try
			{
				FaroFile loaded = FaroFile.load(fileName);
				MeasurementSet ms = loaded.measurementSet();
				if (ms.size() > 0)
				{
					List<MeasuredFeature> features = ms.featuresWithPrefix("Caliball");
					int sphereCount = features.size();
					if (sphereCount < 1)
					{
						throw new Exception("No caliballs found in Faro file");
					}
					else if (sphereCount != 1)
					{
						// With several caliballs, each is fitted with 12.7 and the tolerance, and
						// a combined "All" sphere through all their points is appended last.
						spheres = new ArrayList<MeasuredSphere>(features.size() + 1);
						List<Point3> points = new ArrayList<Point3>();
						for (MeasuredFeature f : features)
						{
							spheres.add(MeasuredSphere.from(f,12.7,tolerance));
							points.addAll(f.points());
						}
						
						spheres.add(MeasuredSphere.from(new MeasuredFeature("All",points)));
					}
					else
					{
						// A lone caliball is fitted with the single-argument from, and its centre
						// is used directly.
						spheres = new ArrayList<MeasuredSphere>(1);
						spheres.add(MeasuredSphere.from(features.get(0)));
					}
					// Set only after every fit succeeds, so a failed load keeps the previous file.
					faroFile = loaded;
				}
				else
				{
					throw new IOException("No measurement features in Faro file");
				}
			}
			catch (Exception e)
			{
				// Discarding partial results leaves the centre, table and save button as they
				// were.
				spheres = null;
				JOptionPane.showMessageDialog(this, "Couldn't load file: "+
					e.getMessage(), "Failed to load Faro file",
					JOptionPane.ERROR_MESSAGE);
			}
		}
		
		if (spheres != null)
		{
			// For example, two caliballs give three spheres, and the centre comes from index 2,
			// the combined fit.
			Point3 centre = spheres.get(spheres.size()-1).sphere().centre();
			caliballCentre = faroToReferenceTransform.transform().transform(centre);

			// The table shows every fitted sphere, including the combined one.
			errorDataModel.SetFaroData(spheres);
			saveButton.setEnabled(true);
		}
	}
	
	/**
	 * Writes the centre, with a header and the transform and export state as "! " comment lines,
	 * to a CRLF-terminated file in the transform directory, then reports the outcome.
	 */
	protected void saveButtonClick()
	{
		String outputFileName = outputFileName("CaliballPosition");
		
		try
		{
			Path path = Paths.get(transformDirectory());
			path = path.toAbsolutePath().normalize();
			String fullName = path.resolve(outputFileName).toString();
			FileWriter fw = new FileWriter(fullName);
			fw.write("! == "+outputFileName+" start \r\n");
			Date now = Calendar.getInstance().getTime();
			DateFormat df = DateFormat.getDateTimeInstance();
			fw.write("! Caliball position produced at "+df.format(now)+"\r\n");
			// The centre is the only uncommented line. For example, a centre of (1.23456, 0, -5)
			// is written as "1.235, 0.000, -5.000".
			fw.write(String.format("%.3f, %.3f, %.3f",caliballCentre.x(),caliballCentre.y(),caliballCentre.z())+"\r\n");
			faroToReferenceTransform.writeStateTo(fw,"! ");
			faroFile.writeStateTo(fw,"! ");
			fw.write("! == "+outputFileName+" end \r\n");
			fw.close();
		}
		catch (Exception e)
		{
			// The early return skips the success message after a failed write.
			JOptionPane.showMessageDialog(null, e.getMessage(), "Failed to save barrel rotation file",
            	JOptionPane.ERROR_MESSAGE);
        	return;
		}
		
		JOptionPane.showMessageDialog(null, "File "+outputFileName+" saved", "Save barrel rotation file",
        	JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Backs the table with one row per sphere, showing its name, centre and fit error.
	 */
	private class ErrorDataModel extends javax.swing.table.AbstractTableModel
	{
		private List<MeasuredSphere> spheres = null;

		public ErrorDataModel()
		{
		}

		public void SetFaroData(List<MeasuredSphere> spheres)
		{
			// Copies the list so later changes to the caller's list cannot alter the rows.
			this.spheres = new ArrayList<MeasuredSphere>(spheres);
			signalDataChanged();
		}

		public String getColumnName(int columnIndex)
		{
			switch (columnIndex)
			{
				case 0: return "Name";
				case 1: return "Centre position";
				case 2: return "Sphere Fit Error";
			}
			// Any index outside 0 to 2 is rejected.
			throw new IllegalArgumentException("Task14.ErrorDataModel.getColumnName");
		}

		@Override
		public int getColumnCount()
		{
			return 3;
		}

		@Override
		public int getRowCount()
		{
			return spheres == null ? 0 : spheres.size();
		}

		@Override
		public Object getValueAt(int row, int col)
		{
			// A row of -1 returns the column header; rows beyond the count, and null entries,
			// yield null.
			if (row == -1)
			{
				return getColumnName(col);
			}

			int rowCount = getRowCount();

			if (rowCount < 1 || row >= rowCount)
			{
				return null;
			}

			MeasuredSphere ms = spheres.get(row);

			if (ms == null)
			{
				return null;
			}

			switch (col)
			{
				case 0: return ms.name();
				// The centre shown is the raw fitted one in Faro coordinates, not the transformed
				// caliballCentre.
				case 1: return ms.sphere().centre().toString("%7.3f");
				case 2: return ms.fitError().toString("%7.3f");
			}

			return null;
		}

		public void signalDataChanged()
		{
			// Fires the change event later on the Swing event thread through invokeLater.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					fireTableDataChanged();
				}
			});
		}
	}
}

/* vim: set tw=0 sw=4: */
