/*
 * Builds a rigid transform from two user-loaded inputs, a caliball position and a barrel rotation,
 * and writes it to a text file. Each load handler first clears its own field, then reads a file
 * picked in a chooser, and finally enables saving only when both fields hold loaded files. The
 * save handler turns the two inputs into a rotation about z and a rotated, negated translation. It
 * then writes them with timestamped header lines and the state of both source files, reporting any
 * failure in a dialog.
 */
package jhg.alignment.task;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;

/**
 * This task builds the transform from the tower reference frame to the imager frame
 * from the caliball position and the barrel rotation.
 */
public class TaskReferenceToImager extends Task
{
	/**
	 * Main function
	 * @param args
	 */
	public static void main(String[] args)
	{
		createTask(TaskReferenceToImager.class);
	}

	/**
	 * Default constructor
	 */
	public TaskReferenceToImager()
	{
		super("Reference to Imager");
	}
	
	/**
	 * Stores the caliball's position in the tower reference frame
	 */
	private CaliballPositionFile caliballFile = null;
	
	/**
	 * Stores the tower barrel's rotation
	 */
	private BarrelRotationFile rotationFile = null;
	

	/**
	 * Save button
	 */
	private JButton saveButton;

	
	/**
	 * Constructs the task window
	 */
	@Override
	public boolean createContent()
	{
		// The three buttons are stacked top to bottom in one left-aligned column inside the
		// content pane.
		Container c = this.getContentPane();

		// Caliball load button
		JButton loadCaliballButton = new JButton("Load Caliball position");
		
		// Barrel rotation load button
		JButton loadRotationButton = new JButton("Load barrel rotation");

		// Save button
		this.saveButton = new JButton("Save reference to imager transform");
		// Stays disabled until both input files have loaded, since the save handler dereferences
		// both without null checks.
		this.saveButton.setEnabled(false);

		// Layout
		GroupLayout groupLayout = new GroupLayout(c);
		groupLayout.setAutoCreateGaps(true);
		groupLayout.setAutoCreateContainerGaps(true);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(loadCaliballButton)
				.addComponent(loadRotationButton)
				.addComponent(this.saveButton)
				);
		groupLayout.setVerticalGroup(groupLayout.createSequentialGroup()
				.addComponent(loadCaliballButton)
				.addComponent(loadRotationButton)
				.addComponent(this.saveButton)
				);
		c.setLayout(groupLayout);
		
		// Button click actions
		loadCaliballButton.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent event)
					{
						loadCaliballButtonClick();
					}
				});
		
		loadRotationButton.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent event)
					{
						loadRotationButtonClick();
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

		// Creation of this window has no failure path, so it always reports success.
		return true;
	}
	
	
	/**
	 * Open caliball position file button action
	 */
	private void loadCaliballButtonClick()
	{
		// Cleared before the dialog so that a cancelled chooser or a failed load leaves no stale
		// file, and the check at the end then disables saving.
		this.caliballFile = null;
		
		JFileChooser chooser;
		// Both choosers open in faroExportDirectory() and show only files with the txt extension.
		chooser = new JFileChooser(faroExportDirectory());
		chooser.setDialogTitle("Open Caliball Position File");
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Caliball position files", "txt");
		chooser.setFileFilter(filter);
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
    		// Left null when resolving the canonical path fails, which skips the load step below
    		// while still reaching the save-button check.
    		String fileName = null;
    		try
    		{
    			fileName = chooser.getSelectedFile().getCanonicalPath();
			}
    		catch (IOException e)
    		{
    			JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "Failed to load Caliball position file", JOptionPane.ERROR_MESSAGE);
    		}

			if (fileName != null)
			{
    			try
    			{
    				// Any exception from the loader leaves caliballFile null, so the save button
    				// ends up disabled.
    				this.caliballFile = CaliballPositionFile.load(fileName);
    			}
	    		catch (Exception e)
	    		{
	    			JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "Failed to load Caliball position file", JOptionPane.ERROR_MESSAGE);
	    		}				
			}
		}
		
		// Runs on every path, including cancel, so the button's state always matches whether both
		// files are currently held.
		this.saveButton.setEnabled(this.caliballFile != null && this.rotationFile != null);
	}
	
	
	/**
	 * Open barrel rotation file button action
	 */
	private void loadRotationButtonClick()
	{
		// Cleared before the dialog so that a cancelled chooser or a failed load leaves no stale
		// rotation, and the check at the end then disables saving.
		this.rotationFile = null;
		
		JFileChooser chooser;
		chooser = new JFileChooser(faroExportDirectory());
		chooser.setDialogTitle("Open Barrel Rotation File");
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Barrel rotation files", "txt");
		chooser.setFileFilter(filter);
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
    		String fileName = null;
    		try
    		{
    			fileName = chooser.getSelectedFile().getCanonicalPath();
			}
    		catch (IOException e)
    		{
    			JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "Failed to load barrel rotation file", JOptionPane.ERROR_MESSAGE);
    		}

			// A null name here means the path lookup already failed and its error dialog was
			// shown, so no load is attempted.
			if (fileName != null)
			{
    			try
    			{
    				this.rotationFile = BarrelRotationFile.load(fileName);
    			}
	    		catch (Exception e)
	    		{
	    			JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "Failed to load barrel rotation file", JOptionPane.ERROR_MESSAGE);
	    		}				
			}
		}
		
		// Saving needs both inputs; loading a rotation alone leaves the button off until a
		// caliball file is also loaded.
		this.saveButton.setEnabled(this.caliballFile != null && this.rotationFile != null);
	}
	

	/**
	 * Save button action
	 */
	private void saveButtonClick()
	{
		// Build the output file name
		String outputFileName = outputFileName("ReferenceToImager");
			
		// Save the file
		try
		{
			// Get the absolute path and folder name
			Path path = Paths.get(this.transformDirectory()).toAbsolutePath().normalize();
			
			// Now build the file name
			String fullName = path.resolve(outputFileName).toString();

			// Now write the transform file
			FileWriter fw = new FileWriter(fullName);
			// Header, timestamp and state lines all begin with "!", matching the prefix passed to
			// writeStateTo below.
			fw.write("! == " + outputFileName + " start \r\n");
				
			// Write out the time this was produced
			Date now = Calendar.getInstance().getTime();
			// The timestamp uses the default locale's date-time style, so its text differs between
			// machines.
			DateFormat df = DateFormat.getDateTimeInstance();	
			fw.write("! Transform reference to imager produced at " + df.format(now) + "\r\n");
								
			// Create the transform
			Vector3 translation = Point3.ORIGIN.minus(this.caliballFile.caliballPosition());
			// The translation is the negated caliball position rotated by this same z rotation.
			// For example, a caliball at (10, 0, 5) gives (-10, 0, -5) before rotating, and
			// rotating about z leaves the -5 unchanged.
			Matrix33 rotation = Matrix33.zRotation(this.rotationFile.barrelRotation());
			translation = rotation.multipliedBy(translation);
			Transform3 transform = Transform3.of(rotation, translation);
			
			// Write the transform
			Transform3DIO.writeTo(transform, fw);
			
			// Write the states of the files
			this.rotationFile.writeStateTo(fw, "! ");
			// The rotation file's state is written before the caliball file's state, and both
			// precede the end marker line.
			this.caliballFile.writeStateTo(fw, "! ");
			fw.write("! == " + outputFileName + " end \r\n");
			fw.close();
		}
		catch (Exception e)
		{
			// Any failure while resolving the path, writing the transform or writing the states
			// ends up here, and the return skips the success message.
			JOptionPane.showMessageDialog(null, e.getMessage(), "Failed to save transform file", JOptionPane.ERROR_MESSAGE);
			return;
		}
			
		JOptionPane.showMessageDialog(null, "File " + outputFileName + " saved", "Save transform file", JOptionPane.INFORMATION_MESSAGE);				
	}
}
