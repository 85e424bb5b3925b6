package jhg.alignment.task;

import java.awt.Container;
import java.awt.Frame;
import java.text.NumberFormat;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Incapsulates settings regarding the saved grab image names. "Grab index" here means the index
 * in the final name:
 * nameBase + grabIndex + ".png"
 *
 */
public class ImageSaveSettings
{
	private String grabNameBase;
	private int grabIndex;
	/**
	 * Reset on every close, so it always reflects the last dialog shown.
	 */
	private boolean dialogResult = false;
	private JTextField nameTextField;
	private JFormattedTextField indexTextField;
	private JDialog settingsDialog;

	/**
	 * Main and default constructor.
	 *
	 * @param grabNameBase Base part of the grab image file name
	 * @param grabIndex Index shown in the start of the dialog
	 */
	public ImageSaveSettings(String grabNameBase, int grabIndex) {
		this.grabIndex = grabIndex;
		this.grabNameBase = grabNameBase;
	}

	/**
	 * Provides the name of the next grabbed image. Does not modify anything inside.
	 * @return Full name of the next image to grab (save)
	 */
	public String imageName() {
		// Indexes above 99999 widen to six or more digits rather than being cut off.
		return grabNameBase + String.format("%05d", grabIndex) + ".png";
	}

	/**
	 * Increment grab index (when a grab image is successfully saved).
	 */
	public void incrementGrabIndex() {	grabIndex++; }

	/**
	 * Show modal dialog with current grab settings. Name base and index are only updated
	 * when the dialog is confirmed by clicking the OK button; a negative index is replaced by zero.
	 * @param owner Parent for this modal dialog
	 * @return true if settings were saved and false if dialog was cancelled
	 */
	public boolean showModalDialog(Frame owner) {
		settingsDialog = new JDialog(owner, "Grab settings");
		settingsDialog.setModal(true);

		Container c = settingsDialog.getContentPane();

		JLabel nameBaseLabel = new JLabel("File name base");
		JLabel fileIndexLabel = new JLabel("Start index");

		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");

		nameTextField = new JTextField();
		nameTextField.setText(grabNameBase);
		nameTextField.setColumns(8);

		indexTextField = new JFormattedTextField(NumberFormat.getIntegerInstance());
		// The integer format applies grouping to display, and a typed value that doesn't parse
		// reverts to the last valid one.
		indexTextField.setValue(grabIndex);
		indexTextField.setColumns(8);

		GroupLayout gl = new GroupLayout(c);
		gl.setAutoCreateGaps(true);
		gl.setAutoCreateContainerGaps(true);
		gl.linkSize(okButton, cancelButton);
		gl.setHorizontalGroup(gl.createParallelGroup()
				.addGroup(gl.createSequentialGroup()
						.addGroup(gl.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(nameBaseLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
								.addComponent(fileIndexLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(gl.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(nameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(indexTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
				.addGroup(gl.createSequentialGroup()
						.addComponent(okButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
						.addComponent(cancelButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)));
		gl.setVerticalGroup(gl.createSequentialGroup()
				.addGroup(gl.createParallelGroup()
						.addComponent(nameBaseLabel)
						.addComponent(nameTextField))
				.addGroup(gl.createParallelGroup()
						.addComponent(fileIndexLabel)
						.addComponent(indexTextField))
				.addGroup(gl.createParallelGroup()
						.addComponent(okButton)
						.addComponent(cancelButton)));
		c.setLayout(gl);

		cancelButton.addActionListener(e -> closeDialog(false));
		okButton.addActionListener(e -> closeDialog(true));

		dialogResult = false;
		settingsDialog.pack();
		settingsDialog.setLocationRelativeTo(owner);
		settingsDialog.setVisible(true);
		// Modal: setVisible blocks until closeDialog hides the dialog, so dialogResult is already
		// set here; closing by the window frame leaves the false set before showing.
		return dialogResult;
	}

	private void closeDialog(boolean okClicked) {
		dialogResult = okClicked;
		if (okClicked) {
			grabNameBase = nameTextField.getText();
			// getValue returns a Number, Long after user edits; intValue truncates large values
			// and negatives become 0.
			grabIndex = Math.max(0, ((Number)indexTextField.getValue()).intValue());
		}

		settingsDialog.setVisible(false);
		// Component references are dropped so a later dialog starts from fresh widgets.
		indexTextField = null;
		nameTextField = null;
		settingsDialog.dispose();
		settingsDialog = null;
	}
}
