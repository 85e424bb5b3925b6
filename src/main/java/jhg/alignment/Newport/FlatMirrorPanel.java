/*
 * Swing panel for manual flat-mirror control. It has a Connect/Disconnect button, a position
 * readout, a target field with a Move button, and a status line. Each click marks the panel busy,
 * disables both buttons and starts an asynchronous FlatMirrorInterface call. The IFlatMirror
 * callbacks then store the returned state, clear the busy flag, rebuild buttons and labels, and
 * show a dialog on error. setAutomaticControl locks the controls while something else drives the
 * mirror.
 */
package jhg.alignment.Newport;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.text.NumberFormat;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class FlatMirrorPanel extends JPanel implements IFlatMirror {
	private FlatMirrorInterface flatMirror;
	/**
	 * Last state received; the Connect button reads it to choose between open and close.
	 */
	private FlatMirrorState flatMirrorState;
	/**
	 * True from a click until the next callback, so only one operation runs on the shared
	 * FlatMirror at a time.
	 */
	private boolean flatMirrorBusy;
	/**
	 * False under automatic control, which keeps both buttons disabled whatever the state.
	 */
	private boolean hasFlatMirrorControl;

	private JButton connectButton;
	private JLabel positionLabel;
	private JFormattedTextField positionTextField;
	private JButton moveButton;
	private JLabel statusLabel;

	public FlatMirrorPanel(FlatMirrorInterface flatMirror) {
		this.flatMirror = flatMirror;
		this.flatMirrorState = new FlatMirrorState(false, null, Double.NaN);
		this.flatMirrorBusy = false;
		this.hasFlatMirrorControl = true;

		setBorder(new TitledBorder(null, "Flat Mirror", TitledBorder.LEADING, TitledBorder.TOP, null, null));

		connectButton = new JButton("Connect");
		connectButton.setVerticalAlignment(SwingConstants.TOP);
		connectButton.setHorizontalAlignment(SwingConstants.LEFT);

		JPanel positionPanel = new JPanel();
		positionPanel.setBorder(new TitledBorder(null, "Position", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		int textFieldColumns = 4;
		// The target field parses and shows numbers in the default locale with at least three
		// decimals; its value comes back as a Number read by getPosition.
		NumberFormat nf3 = NumberFormat.getInstance(); nf3.setMinimumFractionDigits(3);
		positionLabel = new JLabel("Unknown"); positionLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		positionTextField = new JFormattedTextField(nf3); positionTextField.setColumns(textFieldColumns);
		JLabel positionUnitLabel = new JLabel("mm");		
		moveButton = new JButton("Move");		
		moveButton.setEnabled(false);
		GroupLayout gl_positionPanel = new GroupLayout(positionPanel);
		gl_positionPanel.setAutoCreateGaps(true);
		gl_positionPanel.setAutoCreateContainerGaps(true);
		gl_positionPanel.setHorizontalGroup(
				gl_positionPanel.createSequentialGroup()
				.addComponent(connectButton)
				.addComponent(positionLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(positionTextField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(positionUnitLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(moveButton)
				);
		gl_positionPanel.setVerticalGroup(
				gl_positionPanel.createParallelGroup(GroupLayout.Alignment.BASELINE)
				.addComponent(connectButton)
				.addComponent(positionLabel)
				.addComponent(positionTextField)
				.addComponent(positionUnitLabel)
				.addComponent(moveButton)
				);
		positionPanel.setLayout(gl_positionPanel);

		JPanel statusPanel = new JPanel();
		FlowLayout statusPanelFlowLayout = (FlowLayout) statusPanel.getLayout(); statusPanelFlowLayout.setAlignment(FlowLayout.LEFT);
		statusPanel.setBorder(new TitledBorder(null, "Status", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		statusLabel = new JLabel("Not connected");
		statusPanel.add(statusLabel);

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(positionPanel, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
				.addComponent(statusPanel, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
				);
		groupLayout.setVerticalGroup(
				groupLayout.createSequentialGroup()
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(positionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(statusPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				);

		setLayout(groupLayout);

		connectButton.addActionListener(
				(ActionEvent event) -> {connectButtonClick();}
				);
		moveButton.addActionListener(
				(ActionEvent event) -> {moveButtonClick();}
				);
	}

	private void connectButtonClick() {
		setFlatMirrorBusy();
		// Opening always passes a null port, so FlatMirror.open uses the in-memory simulator.
		if (!flatMirrorState.isConnected()) flatMirror.open(this, null); else flatMirror.close(this);
	}
	
	private void moveButtonClick() {
		setFlatMirrorBusy();
		flatMirror.move(this, getPosition());
	}

	private void setFlatMirrorBusy() {
		// A second operation before the callback throws; disabling the buttons below normally
		// keeps the user from reaching it.
		if (flatMirrorBusy) throw new IllegalStateException("Flat mirror is busy");
		flatMirrorBusy = true;
		connectButton.setEnabled(false);
		moveButton.setEnabled(false);
	}

	private double getPosition() {
		// Any value that is not a Number, including null before any value is set, gives NaN
		// instead of throwing.
		try {return ((Number)positionTextField.getValue()).doubleValue();} catch (Exception ex) {return Double.NaN;}
	}
	private void setPosition(double position) {
		// The readout uses the default locale with three decimals. NaN, as reported while
		// disconnected, shows "Unknown" and resets the target field to 0.0.
		if (Double.isNaN(position)) positionLabel.setText("Unknown");
		else positionLabel.setText(String.format("%.3f",position));
		positionTextField.setValue(Double.isNaN(position) ? 0.0 : position);
	}

	public void setAutomaticControl(boolean automatic) {
		if (flatMirrorBusy) throw new IllegalStateException("setAutomaticControl");		
		// Re-applies the stored state so the buttons and status reflect the new mode at once;
		// throws while an operation is pending.
		hasFlatMirrorControl = !automatic;		
		setState(flatMirrorState);
	}
	private void setState(FlatMirrorState state) {
		// Every callback arrives here, so this is where the busy flag set by a click is released.
		flatMirrorBusy = false;
		flatMirrorState = state;
		if (!hasFlatMirrorControl) {
			connectButton.setEnabled(false);
			moveButton.setEnabled(false);
		}
		else {
			if (flatMirrorState.isConnected()) {
				connectButton.setEnabled(true);
				connectButton.setText("Disconnect");
				moveButton.setEnabled(true);
			}
			else {
				connectButton.setEnabled(true);
				connectButton.setText("Connect");
				moveButton.setEnabled(false);
			}
		}
		setPosition(flatMirrorState.position());
		// Status precedence is automatic control first, then the state's error, then "Ready".
		if (!hasFlatMirrorControl) {
			statusLabel.setText("Automatic control");
		}
		else if (flatMirrorState.error() != null) {
			statusLabel.setText(flatMirrorState.error());
		}
		else {
			statusLabel.setText("Ready");
		}		
	}

	public void setStateAndInform(FlatMirrorState state) {
		setState(state);
		// The state is applied before the dialog, so the panel is already updated while the modal
		// error message waits for the user.
		if (state.error() != null) JOptionPane.showMessageDialog(this, "Error: " + state.error(), "Flat mirror error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * All four results are handled the same way; the callback only tells which call finished.
	 */
	@Override public void flatMirrorGetStateComplete(FlatMirrorState state) {setStateAndInform(state);}
	@Override public void flatMirrorOpenComplete(FlatMirrorState state) {setStateAndInform(state);}
	@Override public void flatMirrorCloseComplete(FlatMirrorState state) {setStateAndInform(state);}
	@Override public void flatMirrorMoveComplete(FlatMirrorState state) {setStateAndInform(state);}
}
