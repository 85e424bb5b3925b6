/*
 * Lets the user load a Faro-to-reference transform and then a Faro export file, and from them
 * works out a barrel rotation angle. Features named with the prefix "Plane" are fitted as planes.
 * The normal of the last fitted plane is mapped through the transform, and the heading of its
 * cross product with reference Z becomes the angle. The load-export button stays disabled until a
 * transform loads, and the save button stays disabled until an export yields planes. Saving writes
 * the angle plus the state of the transform and export file into the transform directory. An inner
 * table model shows each plane's fit error.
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import jhg.math.Point3;
import jhg.math.Vector3;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredPlane;
import jhg.metrology.MeasurementSet;

public class TaskSetBarrelOrientation extends Task
{
	
	public static void main(String[] args)
	{
		Task.createTask(TaskSetBarrelOrientation.class);
	}

	private static final double tolerance = 0.1; // tolerance used when fitting each individual plane
	
	/**
	 * Set by the transform button and null until a transform loads; a null value keeps the export
	 * button disabled, since the rotation calculation maps the normal through it.
	 */
	private FaroTransformFile faroToReferenceTransform;
	/**
	 * Export file that produced the current planes, assigned only after every fit succeeds; its
	 * state is written into the saved file's trailer.
	 */
	private FaroFile faroFile;
	private ErrorDataModel errorDataModel;
	private JButton loadFaroButton;
	private JButton saveButton;
	private JLabel rotationLabel;
	/**
	 * Rotation in radians from atan2, so within -π..π; written to the file as a raw double and
	 * shown in degrees.
	 */
	private double barrelRotation;
	
	public TaskSetBarrelOrientation() throws Exception
	{
		super("Set Barrel Orientation");
	}

	/**
	 * Stacks four rows (load buttons, fit-error table, rotation label, save button) in a
	 * GroupLayout, wires each button to its click handler and reports success by returning true.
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
		// Starts disabled because loading an export needs faroToReferenceTransform to map the
		// plane normal.
		loadFaroButton.setEnabled(false);
		faroPanel.add(loadFaroButton);
		
		JTable errorTable = new JTable();
		errorTable.setPreferredScrollableViewportSize(new Dimension(400,100));
		errorDataModel = new ErrorDataModel();
		errorTable.setModel(errorDataModel);
		JScrollPane scrollpane = new JScrollPane(errorTable);
		
		JPanel rotationPanel = new JPanel();
		FlowLayout rotationPanelFlowLayout = ((FlowLayout)rotationPanel.getLayout());
		rotationPanelFlowLayout.setAlignment(FlowLayout.LEFT);

		rotationLabel = new JLabel("Rotation of barrel: unknown");
		rotationPanel.add(rotationLabel);

		JPanel transformPanel = new JPanel();
		FlowLayout transformPanelFlowLayout = ((FlowLayout)transformPanel.getLayout());
		transformPanelFlowLayout.setAlignment(FlowLayout.RIGHT);
		saveButton = new JButton("Save barrel rotation file");
		// Enabled only after a successful export load has set barrelRotation and faroFile, both of
		// which saving reads.
		saveButton.setEnabled(false);
		transformPanel.add(saveButton);
		
		GroupLayout groupLayout = new GroupLayout(contentPane);
		groupLayout.setAutoCreateGaps(true);
		groupLayout.setAutoCreateContainerGaps(true);
		// Every row stretches to full width; vertically the panels are held at preferred height,
		// so only the table's scroll pane takes extra space.
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).
			addComponent(faroPanel,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE).
			addComponent(scrollpane).
			addComponent(rotationPanel,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE).
			addComponent(transformPanel,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE));
		groupLayout.setVerticalGroup(groupLayout.createSequentialGroup().
			addComponent(faroPanel,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE).
			addComponent(scrollpane).
			addComponent(rotationPanel,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE).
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
	 * only when the result is non-null.
	 */
	private void loadTransformButtonClick()
	{
		faroToReferenceTransform =
			(FaroTransformFile)getTransformFile(FaroTransformFile.class);
		loadFaroButton.setEnabled(faroToReferenceTransform != null);
	}

	/**
	 * Picks a file, fits planes to its "Plane" features, and on success updates the rotation, the
	 * label, the table and the save button; on any failure it shows an error and leaves the
	 * earlier results untouched.
	 */
	private void loadFaroButtonClick()
	{
		List<MeasuredPlane> planes = null;
		
		JFileChooser chooser = new JFileChooser(faroExportDirectory());
		chooser.setDialogTitle("Open Faro Export File");
		FileNameExtensionFilter filter =
			new FileNameExtensionFilter("Faro output files", "txt");
		chooser.setFileFilter(filter);
		
		int returnVal = chooser.showOpenDialog(this);
		String fileName = null;
		// A cancelled dialog or a failed path lookup leaves fileName null, so the loading block
		// below is skipped.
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
					List<MeasuredFeature> features = ms.featuresWithPrefix("Plane");
					int planeCount = features.size();
					if (planeCount < 1)
					{
						throw new Exception("No planes found in Faro file");
					}
					else if (planeCount != 1)
					{
						// With several planes, each is fitted using the tolerance, and one extra
						// plane named "All" is fitted through the points of every plane. It is
						// appended last, so it is the one the rotation uses; for example three
						// planes give a list of four.
						planes = new ArrayList<MeasuredPlane>(features.size() + 1);
						List<Point3> points = new ArrayList<Point3>();
						for (MeasuredFeature f : features)
						{
							planes.add(MeasuredPlane.from(f,tolerance));
							points.addAll(f.points());
						}
						
						planes.add(MeasuredPlane.from(new MeasuredFeature("All",points)));
					}
					else
					{
						// A lone plane is fitted without the tolerance argument, and it alone
						// drives the rotation.
						planes = new ArrayList<MeasuredPlane>(1);
						planes.add(MeasuredPlane.from(features.get(0)));
					}
					// Assigned only after all fits have succeeded, so a failed load keeps the
					// previously loaded file for saving.
					faroFile = loaded;
				}
				else
				{
					throw new IOException("No measurement features in Faro file");
				}
			}
			catch (Exception e)
			{
				// Dropping partial results keeps the rotation, label and table at their earlier
				// values.
				planes = null;
				JOptionPane.showMessageDialog(this, "Couldn't load file: "+
					e.getMessage(), "Failed to load Faro file",
					JOptionPane.ERROR_MESSAGE);
			}
		}
		if (planes != null)
		{
			// The last entry is the combined "All" plane when there are several planes, otherwise
			// the only plane.
			Vector3 normal =  planes.get(planes.size()-1).plane().normal();
			normal = faroToReferenceTransform.transform().transform(normal);
			Vector3 zAxis = Vector3.of(0,0,1);
			// The cross product with Z lies in the XY plane, and its heading is the rotation. For
			// example, a normal of (1,0,0) gives (0,-1,0), and atan2(-1,0) is -90°.
			Vector3 rotationAxis = normal.cross(zAxis).normalised();
			barrelRotation = Math.atan2(rotationAxis.y(), rotationAxis.x());
			rotationLabel.setText(String.format("Barrel rotation: %.3f°",
				barrelRotation * 180.0 / Math.PI));

			// The table lists every fitted plane, including the combined one.
			errorDataModel.SetFaroData(planes);
			saveButton.setEnabled(true);
		}
	}
	
	/**
	 * Writes a CRLF-terminated file named by outputFileName into the transform directory, then
	 * reports the outcome in a dialog; any exception aborts with an error message.
	 */
	private void saveButtonClick()
	{
		String outputFileName = outputFileName("BarrelRotation");

		try
		{
			Path path = Paths.get(transformDirectory());
			path = path.toAbsolutePath().normalize();
			String fullName = path.resolve(outputFileName).toString();
			FileWriter fw = new FileWriter(fullName);
			fw.write("! == "+outputFileName+" start \r\n");
			Date now = Calendar.getInstance().getTime();
			DateFormat df = DateFormat.getDateTimeInstance();
			fw.write("! Barrel rotation produced at "+df.format(now)+"\r\n");
			// This is the only line without the "! " prefix: the angle in radians at full double
			// precision, between the header and the appended transform and Faro state.
			fw.write(Double.toString(barrelRotation)+"\r\n");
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
	 * Backs the fit-error table with one row per plane, shown as a name column and a fit-error
	 * column.
	 */
	private class ErrorDataModel extends javax.swing.table.AbstractTableModel
	{
		private List<MeasuredPlane> planes = null;

		public ErrorDataModel()
		{
		}

		public void SetFaroData(List<MeasuredPlane> planes)
		{
			// Copies the list so later changes to the caller's list do not alter the rows, then
			// schedules a refresh.
			this.planes = new ArrayList<MeasuredPlane>(planes);
			signalDataChanged();
		}

		public String getColumnName(int columnIndex)
		{
			switch (columnIndex)
			{
				case 0: return "Name";
				case 1: return "Plane Fit Error";
			}
			// Any index other than 0 or 1 is rejected.
			throw new IllegalArgumentException("Task2ErrorDataModel.getColumnName");
		}

		@Override
		public int getColumnCount()
		{
			return 2;
		}

		@Override
		public int getRowCount()
		{
			return planes == null ? 0 : planes.size();
		}

		@Override
		public Object getValueAt(int row, int col)
		{
			// A row of -1 returns the column header; rows at or beyond the row count return null
			// instead of throwing.
			if (row == -1)
			{
				return getColumnName(col);
			}

			int rowCount = getRowCount();

			if (rowCount < 1 || row >= rowCount)
			{
				return null;
			}

			MeasuredPlane mp = planes.get(row);

			switch (col)
			{
				case 0: return mp.name();
				// The fit error is formatted through its own toString with a fixed-width
				// three-decimal pattern.
				case 1: return mp.fitError().toString("%7.3f");
			}

			return null;
		}

		public void signalDataChanged()
		{
			// Defers the change event to the Swing event thread with invokeLater, so the table
			// repaints there whichever thread set the data.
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
