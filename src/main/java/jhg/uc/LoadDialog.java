/*
 * Shows a modal Swing dialog with two matching columns of four check boxes, one column for the
 * left image and one for the right, and keeps the chosen options in two Parameters objects that
 * persist between showings. Each call to showModalDialog rebuilds the controls, seeds every box
 * from the stored Parameters, lays the columns out with GroupLayout and blocks until the dialog is
 * hidden. The OK and Cancel handlers both go through closeDialog, which records the result and, on
 * OK only, copies the box states back into the stored Parameters before disposing of the window.
 */
package jhg.uc;

import java.awt.Container;
import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class LoadDialog {
	/**
	 * Holds four flags for one image. The fields have read-only accessors, yet LoadDialog writes
	 * them directly in closeDialog, which Java allows because this class is nested. Instances are
	 * changed in place, so a reference got from left() or right() sees later OK choices.
	 */
	public static class Parameters {
		private boolean noise = false;
		public boolean noise() { return noise; }
		private boolean zemax = false;
		public boolean zemax() { return zemax; }
		private boolean decimate = false;
		public boolean decimate() { return decimate; }
		private boolean testPattern = false;
		public boolean testPattern() { return testPattern; }
		public Parameters(boolean noise, boolean zemax, boolean decimate, boolean testPattern) {
			this.noise = noise;
			this.zemax = zemax;
			this.decimate = decimate;
			this.testPattern = testPattern;
		}
	}

	/**
	 * The same object is kept for the life of the dialog; left() and right() hand out these
	 * instances rather than copies.
	 */
	private Parameters leftParameters;
	public Parameters left() { return leftParameters; }
	private Parameters rightParameters;
	public Parameters right() { return rightParameters; }
	/**
	 * Set by closeDialog and read once the modal setVisible call in showModalDialog returns.
	 */
	private boolean dialogResult = false;
	/**
	 * The check boxes are fields rather than locals because closeDialog reads them after a button
	 * click; they are recreated on every call to showModalDialog.
	 */
	private JCheckBox leftNoiseCheckBox;
	private JCheckBox leftZemaxCheckBox;
	private JCheckBox leftDecimateCheckBox;
	private JCheckBox leftTestPatternCheckBox;
	private JCheckBox rightNoiseCheckBox;
	private JCheckBox rightZemaxCheckBox;
	private JCheckBox rightDecimateCheckBox;
	private JCheckBox rightTestPatternCheckBox;

	/**
	 * Every flag starts false, so the first showing has all boxes cleared.
	 */
	public LoadDialog() {
		leftParameters = new Parameters(false, false, false, false);
		rightParameters = new Parameters(false, false, false, false);
	}
	
	/**
	 * Returns true only when OK closed the dialog; Cancel or closing the window leaves false and
	 * leaves both Parameters unchanged.
	 */
	public boolean showModalDialog(Frame owner) {
		// Reset so that an OK from an earlier call is not returned when the window is closed
		// without pressing either button.
		dialogResult = false;
		final JDialog loadDialog = new JDialog(owner, "Load");
		// Modality makes setVisible(true) below block until the dialog is hidden, which is what
		// lets the method return the result set by closeDialog.
		loadDialog.setModal(true);
		loadDialog.setLocation(100, 100);
		Container c = loadDialog.getContentPane();
		final JLabel leftLabel = new JLabel("Left Image");
		final JLabel rightLabel = new JLabel("Right Image");
		
		// Each box starts from the stored value, so choices confirmed with OK reappear on the next
		// showing.
		leftNoiseCheckBox = new JCheckBox("Noise");
		leftNoiseCheckBox.setSelected(leftParameters.noise);
		leftZemaxCheckBox = new JCheckBox("Zemax PSF");
		leftZemaxCheckBox.setSelected(leftParameters.zemax);
		leftDecimateCheckBox = new JCheckBox("0.7m");
		leftDecimateCheckBox.setSelected(leftParameters.decimate);
		leftTestPatternCheckBox = new JCheckBox("Test pattern");
		leftTestPatternCheckBox.setSelected(leftParameters.testPattern);

		rightNoiseCheckBox = new JCheckBox("Noise");
		rightNoiseCheckBox.setSelected(rightParameters.noise);
		rightZemaxCheckBox = new JCheckBox("Zemax PSF");
		rightZemaxCheckBox.setSelected(rightParameters.zemax);
		rightDecimateCheckBox = new JCheckBox("0.7m");
		rightDecimateCheckBox.setSelected(rightParameters.decimate);
		rightTestPatternCheckBox = new JCheckBox("Test pattern");
		rightTestPatternCheckBox.setSelected(rightParameters.testPattern);
		
		final JButton okButton = new JButton("OK");
		final JButton cancelButton = new JButton("Cancel");
		
		GroupLayout gl = new GroupLayout(c);
		gl.setAutoCreateGaps(true);
		gl.setAutoCreateContainerGaps(true);
		// Gives OK and Cancel the same size.
		gl.linkSize(okButton, cancelButton);
		// Horizontally, two parallel columns sit side by side: the left image controls above OK,
		// and the right image controls above Cancel. The PREFERRED_SIZE minimum and maximum pin
		// the decimate and test pattern boxes to their preferred width.
		gl.setHorizontalGroup(
			gl.createSequentialGroup()
			.addGroup(gl.createParallelGroup()
					.addComponent(leftLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
					.addComponent(leftNoiseCheckBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
					.addComponent(leftZemaxCheckBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
					.addComponent(leftDecimateCheckBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(leftTestPatternCheckBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(okButton)
					)
			.addGroup(gl.createParallelGroup()
					.addComponent(rightLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
					.addComponent(rightNoiseCheckBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
					.addComponent(rightZemaxCheckBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
					.addComponent(rightDecimateCheckBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(rightTestPatternCheckBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(cancelButton)
					)
			);
		// Vertically, each column is a sequence and the two sequences run in parallel, so the nth
		// item of one column shares a row with the nth of the other, for example left Zemax beside
		// right Zemax.
		gl.setVerticalGroup(
			gl.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(
				gl.createSequentialGroup()
				.addComponent(leftLabel)
				.addComponent(leftNoiseCheckBox)
				.addComponent(leftZemaxCheckBox)
				.addComponent(leftDecimateCheckBox)
				.addComponent(leftTestPatternCheckBox)
				.addComponent(okButton)
				)
			.addGroup(
				gl.createSequentialGroup()
				.addComponent(rightLabel)
				.addComponent(rightNoiseCheckBox)
				.addComponent(rightZemaxCheckBox)
				.addComponent(rightDecimateCheckBox)
				.addComponent(rightTestPatternCheckBox)
				.addComponent(cancelButton)
				)
			);
		c.setLayout(gl);
		
		// Both buttons share closeDialog; only the flag passed differs.
		cancelButton.addActionListener(event -> { closeDialog(loadDialog, false); } );
		okButton.addActionListener(event -> { closeDialog(loadDialog, true); } );
		
		// pack sizes the window to the layout before it is shown; the location is then set again
		// after packing.
		loadDialog.pack();
		loadDialog.setLocation(100, 100);
		loadDialog.setVisible(true);
		return dialogResult;
	}

	/**
	 * Runs on the event thread from a button handler; hiding the dialog is what releases the
	 * blocked setVisible call in showModalDialog.
	 */
	private void closeDialog(JDialog loadDialog, boolean okClicked) {
		dialogResult = okClicked;
		// Cancel skips the copy, so the stored Parameters keep their previous values.
		if (okClicked) {
			leftParameters.noise = leftNoiseCheckBox.isSelected();
			leftParameters.zemax = leftZemaxCheckBox.isSelected();
			leftParameters.decimate = leftDecimateCheckBox.isSelected();
			leftParameters.testPattern = leftTestPatternCheckBox.isSelected();
			rightParameters.noise = rightNoiseCheckBox.isSelected();
			rightParameters.zemax = rightZemaxCheckBox.isSelected();
			rightParameters.decimate = rightDecimateCheckBox.isSelected();
			rightParameters.testPattern = rightTestPatternCheckBox.isSelected();
		}
		loadDialog.setVisible(false);
		loadDialog.dispose();
		loadDialog = null;
	}
}
