/*
 * Shows a modal dialog that asks the user to confirm a hexapod move, listing the per-axis change
 * from start to end position plus the given total distance and angle. The caller builds it with
 * both positions, then calls showModalDialog, which blocks until a button handler calls
 * closeDialog to record the answer and dispose the dialog.
 */
package jhg.alignment.hexapod;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

import jhg.pi.HexapodPosition;

public class ConfirmMove {
	private HexapodPosition hStart;
	private HexapodPosition hEnd;
	private double distance;
	private double angle;
	private JDialog dialog;
	/**
	 * Starts false, so the result is true only if OK ran closeDialog(true).
	 */
	private boolean dialogResult = false;
	
	public ConfirmMove(HexapodPosition hStart, HexapodPosition hEnd, double distance, double angle) {
		this.hStart = hStart;
		this.hEnd = hEnd;
		this.distance = distance;
		this.angle = angle;
	}
	
	public boolean showModalDialog(Frame owner) {
		// Each delta is end minus start; e.g. start X 1.0 and end X 1.25 give the label "X:
		// 0.250 mm".
		double dx = hEnd.x() - hStart.x();
		double dy = hEnd.y() - hStart.y();
		double dz = hEnd.z() - hStart.z();
		double du = hEnd.u() - hStart.u();
		double dv = hEnd.v() - hStart.v();
		double dw = hEnd.w() - hStart.w();
		// Sort out the "frame".
		dialog = new JDialog(owner, "Confirm move");
		dialog.setModal(true); // Remember to set before creating the buttons !
		Container c = dialog.getContentPane();
		// Create parts and layout.
		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");
		JLabel xLabel = new JLabel(String.format("X: %7.3f mm", dx));
		JLabel yLabel = new JLabel(String.format("Y: %7.3f mm", dy));
		JLabel zLabel = new JLabel(String.format("Z: %7.3f mm", dz));
		JLabel uLabel = new JLabel(String.format("U:  %7.4f °", du));
		JLabel vLabel = new JLabel(String.format("V:  %7.4f °", dv));
		JLabel wLabel = new JLabel(String.format("W: %7.4f °", dw));
		// Distance and angle are shown exactly as passed in and are not derived from the deltas
		// above.
		JLabel confirmLabel = new JLabel(String.format("Move by %.3f mm and %.3f ° ?", distance, angle));
		GroupLayout gl = new GroupLayout(c);
		gl.setAutoCreateGaps(true);
		gl.setAutoCreateContainerGaps(true);
		// Makes OK and Cancel the same size.
		gl.linkSize(new Component[] { okButton, cancelButton });
		// Horizontally there are two columns, translations X/Y/Z on the left and rotations U/V/W
		// on the right, above the confirm text and the button row.
		gl.setHorizontalGroup(gl.createParallelGroup()
			.addGroup(gl.createSequentialGroup()
			.addGroup(gl.createParallelGroup(GroupLayout.Alignment.LEADING)
			    .addComponent(xLabel)
			    .addComponent(yLabel)
			    .addComponent(zLabel)	
			)
			.addGroup(gl.createParallelGroup(GroupLayout.Alignment.LEADING)
			    .addComponent(uLabel)
			    .addComponent(vLabel)
			    .addComponent(wLabel)	
			)
			)
			.addComponent(confirmLabel)
			.addGroup(gl.createSequentialGroup()
				.addComponent(okButton)
				.addComponent(cancelButton)
			));
		// Vertically each translation shares a row with one rotation (X/U, Y/V, Z/W), matching the
		// two horizontal columns.
		gl.setVerticalGroup(gl.createSequentialGroup()
				.addGroup(gl.createParallelGroup()
					.addComponent(xLabel)
					.addComponent(uLabel)	
				)
				.addGroup(gl.createParallelGroup()
					.addComponent(yLabel)
					.addComponent(vLabel)	
				)
				.addGroup(gl.createParallelGroup()
					.addComponent(zLabel)
					.addComponent(wLabel)	
				)
				.addComponent(confirmLabel)
				.addGroup(gl.createParallelGroup()
					.addComponent(okButton)
					.addComponent(cancelButton)
				)
			);
		
		c.setLayout(gl);
		// Set up the handlers. Needed for OK and cancel.
		
		okButton.addActionListener((ActionEvent event) -> {
			closeDialog(true);
		});
		cancelButton.addActionListener((ActionEvent event) -> {
			closeDialog(false);
		});
		
		// Show the dialog...
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		// On a modal dialog this call blocks until the dialog is disposed, so dialogResult is read
		// only after that.
		dialog.setVisible(true);
		return dialogResult;
	}
	
	/**
	 * Disposing the dialog ends the blocking setVisible call in showModalDialog.
	 */
	private void closeDialog(boolean okClicked) {
		dialogResult = okClicked;
		dialog.dispose();
		dialog = null;
	}
}
// TODO Floating point format of numbers.
// TODO Handler for close button. Box removed without return.
