/*
 * A Swing panel for a three-axis Aerotech Ensemble stage that connects and disconnects it, homes
 * it, moves it to a typed target, and fits a circle through recorded LED positions. Each action
 * handler first calls setEnsembleBusy, which disables the action buttons, and then calls an
 * EnsembleInterface operation with this panel as the IEnsemble callback. The matching
 * ensemble...Complete callback passes the resulting state to setState, which clears the busy flag,
 * re-enables buttons from the connected and initialised flags, and refreshes the position labels
 * and fields. The target fields hold either ensemble or imager coordinates, chosen by the combo
 * box; getPosition and setPosition convert through the two Transform3 fields. takeControl and
 * returnControl hand the stage to other code and back, and lock the buttons in between.
 */
package jhg.alignment.ensemble;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import jhg.math.Circle;
import jhg.math.Point2;
import jhg.math.Point3;
import jhg.math.Transform3;

public class EnsembleImagerPanel extends JPanel implements IEnsemble, KeyEventDispatcher {
	/**
	 * Initial value of the speed field, in mm/s as its unit label shows.
	 */
	private static final double speedtDefault = 5.0;
	/**
	 * Initial value of the limit field; a move longer than the limit, in mm, asks for confirmation
	 * first.
	 */
	private static final double moveLimitDefault = 100.0;
	/**
	 * Step in mm used by the +/- buttons; with shift held it is a tenth of this, so 0.1 becomes
	 * 0.01.
	 */
	private static final double incrementStep = 0.1;
	private Frame owner;
	private JDialog dialog;
	/**
	 * Set by closeDialog and read by ledButtonClick after the modal dialog returns.
	 */
	private boolean dialogResult = false;
	private EnsembleInterface ensemble;
	/**
	 * Last state received; positions are read from here rather than from the stage, apart from
	 * moveButtonClick and returnControl.
	 */
	private EnsembleState ensembleState;
	/**
	 * True from setEnsembleBusy until the next setState; setEnsembleBusy throws if it is already
	 * true, so only one operation can be pending.
	 */
	private boolean ensembleBusy;
	/**
	 * False while other code holds the stage after takeControl; setState then keeps every action
	 * button disabled.
	 */
	private boolean hasEnsembleControl;
	private Transform3 aerotechToImager;
	/**
	 * Computed once in the constructor as the inverse of aerotechToImager; getPosition and
	 * centreButtonClick use it to map imager coordinates back to ensemble coordinates.
	 */
	private Transform3 imagerToAerotech;
	/**
	 * The three ledPoint fields hold the x and z of positions recorded by the LED button, oldest
	 * first.
	 */
	private Point2 ledPoint0;
	private Point2 ledPoint1;
	private Point2 ledPoint2;
	/**
	 * Counts the filled LED slots from 0 to 3 and stays at 3 once all three are filled.
	 */
	private int nextLedPoint;
	private JButton connectButton;
	private JButton homeButton;
	private JLabel statusLabel;
	private JLabel xLabel;
	private JLabel yLabel;
	private JLabel zLabel;
	private JFormattedTextField xTextField;
	private JFormattedTextField yTextField;
	private JFormattedTextField zTextField;
	private JFormattedTextField speedTextField;
	private JFormattedTextField limitTextField;
	private JButton xPlusButton;
	private JButton xMinusButton;
	private JButton yPlusButton;
	private JButton yMinusButton;
	private JButton zPlusButton;
	private JButton zMinusButton;
	private JButton moveButton;
	private JButton centreButton;
	private JButton ledButton;
	private JComboBox<String> coordinateComboBox;
	/**
	 * The combo box returns these same String objects, so coordinateComboBoxSelect can match them
	 * with ==.
	 */
	private final String ensembleString = "Ensemble";
	private final String imagerString = "Imager";
	private String[] coordinateSystems = { ensembleString, imagerString };
	/**
	 * When true, the x/y/z fields and labels show imager coordinates; when false, ensemble
	 * coordinates.
	 */
	private boolean transformToImager = false;

	public EnsembleImagerPanel(Frame owner, Transform3 areotechToImager, EnsembleInterface ensemble) {
		this.owner = owner;
		this.ensemble = ensemble;
		this.aerotechToImager = areotechToImager;
		this.imagerToAerotech = areotechToImager.inverse();
		this.ensembleState = new EnsembleState(false, false, null, Double.NaN, Double.NaN, Double.NaN);
		this.ensembleBusy = false;
		this.hasEnsembleControl = true;
		this.nextLedPoint = 0;
		// Registers the panel for every key event in the application, so shiftDown is current even
		// while a button has focus.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
		this.setBorder(new TitledBorder(null, "Aerotech Ensemble", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		JPanel connectionPanel = new JPanel();
		FlowLayout connectionPanelFlowLayout = ((FlowLayout) connectionPanel.getLayout());
		connectionPanelFlowLayout.setAlignment(FlowLayout.LEFT);
		connectionPanel.setBorder(new TitledBorder(null, "Connection", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		this.connectButton = new JButton();
		connectButton.setVerticalAlignment(SwingConstants.TOP);
		connectButton.setHorizontalAlignment(SwingConstants.LEFT);
		connectButton.setText("Connect");
		connectionPanel.add(connectButton);
		this.homeButton = new JButton();
		homeButton.setEnabled(false);
		homeButton.setVerticalAlignment(SwingConstants.TOP);
		homeButton.setHorizontalAlignment(SwingConstants.LEFT);
		homeButton.setText("Home");
		connectionPanel.add(homeButton);
		JPanel positionPanel = new JPanel();
		positionPanel.setBorder(new TitledBorder(null, "Position in imager", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GroupLayout gl_positionPanel = new GroupLayout(positionPanel);
		final int textFieldColumns = 4;
		// Shared three-decimal format for all five fields. The x/y/z fields get no initial value,
		// so getValue returns null until a position is written into them.
		NumberFormat nf3 = NumberFormat.getInstance();
		nf3.setMinimumFractionDigits(3);
		nf3.setMaximumFractionDigits(3);
		xLabel = new JLabel("X: Unknown");
		xLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		xTextField = new JFormattedTextField(nf3);
		xTextField.setColumns(textFieldColumns);
		JLabel xUnitLabel = new JLabel("mm");
		yLabel = new JLabel("Y: Unknown");
		yLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		yTextField = new JFormattedTextField(nf3);
		yTextField.setColumns(textFieldColumns);
		JLabel yUnitLabel = new JLabel("mm");
		zLabel = new JLabel("Z: Unknown");
		zLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		zTextField = new JFormattedTextField(nf3);
		zTextField.setColumns(textFieldColumns);
		JLabel zUnitLabel = new JLabel("mm");
		JLabel speedLabel = new JLabel("Speed");
		speedTextField = new JFormattedTextField(nf3);
		speedTextField.setColumns(textFieldColumns);
		// Speed and limit are seeded here; the x/y/z fields are first filled by setPosition or
		// changeCoordinateSystem.
		speedTextField.setValue(speedtDefault);
		JLabel speedUnitLabel = new JLabel("mm/s");
		JLabel limitLabel = new JLabel("Limit");
		limitTextField = new JFormattedTextField(nf3);
		limitTextField.setColumns(textFieldColumns);
		limitTextField.setValue(moveLimitDefault);
		JLabel limitUnitLabel = new JLabel("mm");
		JLabel coordinateSystemLabel = new JLabel("CoordinateSystem");
		coordinateSystemLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		coordinateComboBox = new JComboBox<String>(coordinateSystems);
		moveButton = new JButton("Move");
		moveButton.setEnabled(false);
		centreButton = new JButton("Centre");
		centreButton.setEnabled(false);
		ledButton = new JButton("LED");
		ledButton.setEnabled(false);
		xPlusButton = new JButton("+"); xPlusButton.setMargin(new Insets(1, 1, 1, 1));
		xMinusButton = new JButton("-"); xMinusButton.setMargin(new Insets(1, 1, 1, 1));
		yPlusButton = new JButton("+"); yPlusButton.setMargin(new Insets(1, 1, 1, 1));
		yMinusButton = new JButton("-"); yMinusButton.setMargin(new Insets(1, 1, 1, 1));
		zPlusButton = new JButton("+"); zPlusButton.setMargin(new Insets(1, 1, 1, 1));
		zMinusButton = new JButton("-"); zMinusButton.setMargin(new Insets(1, 1, 1, 1));
		gl_positionPanel.setAutoCreateGaps(true);
		gl_positionPanel.setAutoCreateContainerGaps(true);
		// These two calls give the Move, Centre and LED buttons one common size; the next three
		// pair each axis's +/- buttons.
		gl_positionPanel.linkSize(new Component[] { moveButton, centreButton });
		gl_positionPanel.linkSize(new Component[] { moveButton, ledButton });
		gl_positionPanel.linkSize(new Component[] { xPlusButton, xMinusButton });
		gl_positionPanel.linkSize(new Component[] { yPlusButton, yMinusButton });
		gl_positionPanel.linkSize(new Component[] { zPlusButton, zMinusButton });
		// Horizontal layout: one row of columns for labels, fields, minus buttons, plus buttons,
		// units and action buttons, with the speed and limit controls in a second row below.
		gl_positionPanel.setHorizontalGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING).addGroup(
				gl_positionPanel.createSequentialGroup()
				.addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
					.addComponent(xLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(yLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(zLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(coordinateSystemLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
					.addComponent(xTextField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(yTextField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(zTextField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(coordinateComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
					.addComponent(xMinusButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
					.addComponent(yMinusButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
					.addComponent(zMinusButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE))
				.addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
					.addComponent(xPlusButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
					.addComponent(yPlusButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
					.addComponent(zPlusButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE))
				.addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
					.addComponent(xUnitLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(yUnitLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(zUnitLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
					.addComponent(moveButton)
					.addComponent(centreButton)
					.addComponent(ledButton)))
			.addGroup(gl_positionPanel.createSequentialGroup()
				.addComponent(speedLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
				.addComponent(speedTextField, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
				.addComponent(speedUnitLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(limitLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
				.addComponent(limitTextField, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
				.addComponent(limitUnitLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// Vertical layout: each axis row is aligned on its baseline, the action buttons stack
		// beside those rows, and the speed/limit row sits beneath both.
		gl_positionPanel.setVerticalGroup(
			gl_positionPanel.createSequentialGroup()
			.addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_positionPanel.createSequentialGroup()
					.addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(xLabel)
						.addComponent(xTextField)
						.addComponent(xMinusButton)
						.addComponent(xPlusButton)
						.addComponent(xUnitLabel))
					.addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(yLabel)
						.addComponent(yTextField)
						.addComponent(yMinusButton)
						.addComponent(yPlusButton)
						.addComponent(yUnitLabel))
					.addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(zLabel)
						.addComponent(zTextField)
						.addComponent(zMinusButton)
						.addComponent(zPlusButton)
						.addComponent(zUnitLabel))
					.addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(coordinateSystemLabel)
						.addComponent(coordinateComboBox)))
				.addGroup(gl_positionPanel.createSequentialGroup()
					.addComponent(moveButton)
					.addComponent(centreButton)
					.addComponent(ledButton)))
			.addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
				.addComponent(speedLabel)
				.addComponent(speedTextField)
				.addComponent(speedUnitLabel)
				.addComponent(limitLabel)
					.addComponent(limitTextField)
					.addComponent(limitUnitLabel))
		);
		positionPanel.setLayout(gl_positionPanel);
		JPanel statusPanel = new JPanel();
		FlowLayout statusPanelFlowLayout = ((FlowLayout) statusPanel.getLayout());
		statusPanelFlowLayout.setAlignment(FlowLayout.LEFT);
		statusPanel.setBorder(new TitledBorder(null, "Status", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		statusLabel = new JLabel("Not connected");
		statusPanel.add(statusLabel);
		GroupLayout groupLayout = new GroupLayout(this);
		// The connection, position and status panels share the full width and are stacked
		// vertically by the next group.
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.LEADING)
				.addComponent(connectionPanel, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
				.addComponent(positionPanel, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
				.addComponent(statusPanel, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
		);
		groupLayout.setVerticalGroup(
				groupLayout.createSequentialGroup()
				.addComponent(connectionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(positionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(statusPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		);
		this.setLayout(groupLayout);
		// Each control forwards to a private handler; these run on the Swing event thread as
		// ordinary action events.
		connectButton.addActionListener(action -> connectButtonClick());
		homeButton.addActionListener(action -> homeButtonClick());
		moveButton.addActionListener(action -> moveButtonClick());
		centreButton.addActionListener(action -> centreButtonClick());
		ledButton.addActionListener(action -> ledButtonClick());
		coordinateComboBox.addActionListener(action -> coordinateComboBoxSelect());
		xPlusButton.addActionListener(action -> xPlusButtonClick());
		xMinusButton.addActionListener(action -> xMinusButtonClick());
		yPlusButton.addActionListener(action -> yPlusButtonClick());
		yMinusButton.addActionListener(action -> yMinusButtonClick());
		zPlusButton.addActionListener(action -> zPlusButtonClick());
		zMinusButton.addActionListener(action -> zMinusButtonClick());
	}

	/**
	 * Written by dispatchKeyEvent and read by the six +/- handlers.
	 */
	private boolean shiftDown = false;

	// Tracks the shift key so the +/- buttons can use a finer step.
	@Override
	public boolean dispatchKeyEvent(KeyEvent ke) {
		// Returning false lets the event continue through normal dispatch, so tracking shift never
		// swallows keystrokes.
		this.shiftDown = ke.isShiftDown();
		return false;
	}

	private void xPlusButtonClick() {
		try {
			// Example: with shift held, dx = 0.01, so 1.000 becomes 1.010. While the field is
			// still empty, getValue is null, the cast throws, and the click does nothing.
			double dx = shiftDown ? 0.1 * incrementStep : incrementStep;
			double x = ((Number) xTextField.getValue()).doubleValue();
			xTextField.setValue(x + dx);
		} catch (Exception e) {
			;
		}
	}

	private void xMinusButtonClick() {
		try {
			// Same as the plus handler, but subtracts: 1.000 becomes 0.900 without shift.
			double dx = shiftDown ? 0.1 * incrementStep : incrementStep;
			double x = ((Number) xTextField.getValue()).doubleValue();
			xTextField.setValue(x - dx);
		} catch (Exception e) {
			;
		}
	}

	private void yPlusButtonClick() {
		try {
			// Steps Y exactly as X is stepped; an empty field again makes the click a no-op.
			double dy = shiftDown ? 0.1 * incrementStep : incrementStep;
			double y = ((Number) yTextField.getValue()).doubleValue();
			yTextField.setValue(y + dy);
		} catch (Exception e) {
			;
		}
	}

	private void yMinusButtonClick() {
		try {
			double dy = shiftDown ? 0.1 * incrementStep : incrementStep;
			double y = ((Number) yTextField.getValue()).doubleValue();
			yTextField.setValue(y - dy);
		} catch (Exception e) {
			;
		}
	}

	private void zPlusButtonClick() {
		try {
			// Steps Z exactly as X is stepped; an empty field again makes the click a no-op.
			double dz = shiftDown ? 0.1 * incrementStep : incrementStep;
			double z = ((Number) zTextField.getValue()).doubleValue();
			zTextField.setValue(z + dz);
		} catch (Exception e) {
			;
		}
	}

	private void zMinusButtonClick() {
		try {
			double dz = shiftDown ? 0.1 * incrementStep : incrementStep;
			double z = ((Number) zTextField.getValue()).doubleValue();
			zTextField.setValue(z - dz);
		} catch (Exception e) {
			;
		}
	}

	private void coordinateComboBoxSelect() {
		Object item = coordinateComboBox.getSelectedItem();
		// Any other selection, including none, leaves the coordinate system unchanged.
		if (item != null && item instanceof String) {
			String s = (String) item;
			if (s == imagerString) {
				this.changeCoordinateSystem(true);
			} else if (s == ensembleString) {
				this.changeCoordinateSystem(false);
			}
		}
	}

	private void changeCoordinateSystem(boolean transform) {
		// Reads the fields before the flag flips, so getPosition interprets them in the old system
		// and returns clamped ensemble coordinates.
		EnsemblePosition ep = this.getPosition();
		this.transformToImager = transform;
		// Rewrites the labels, and the fields, in the new system from the last known stage
		// position.
		this.setPosition(this.ensembleState.position());
		// The fields are then overwritten again with the previously typed target, expressed in the
		// new system. In ensemble mode the clamped ensemble values are shown unchanged.
		Point3 v = Point3.of(ep.x(), ep.y(), ep.z());
		if (this.transformToImager) {
			v = aerotechToImager.transform(v);
		}
		// A NaN coordinate is written as 0.0 so the field keeps a number for the handlers that
		// read it.
		this.xTextField.setValue(Double.isNaN(v.x()) ? 0.0 : v.x());
		this.yTextField.setValue(Double.isNaN(v.y()) ? 0.0 : v.y());
		this.zTextField.setValue(Double.isNaN(v.z()) ? 0.0 : v.z());
	}

	public EnsemblePosition getLastKnownPosition() {
		// Returns the cached state, which may be stale while another owner moves the stage.
		return this.ensembleState.position();
	}

	public void takeControl() {
		// Fails if an operation is pending or control is already taken.
		if (this.ensembleBusy || !this.hasEnsembleControl) {
			throw new IllegalStateException("takeControl");
		}
		this.hasEnsembleControl = false;
		// Reapplying the cached state disables all buttons and sets the status to "Automatic
		// control".
		this.setState(this.ensembleState);
	}

	public void returnControl() {
		if (this.ensembleBusy || this.hasEnsembleControl) {
			throw new IllegalStateException("returnControl");
		}
		this.hasEnsembleControl = true;
		// Queries the stage afresh, because it may have moved while other code held control.
		this.setState(ensemble.currentState());
	}

	private void setState(EnsembleState state) {
		// Every completion ends the busy period here, whether or not the operation succeeded.
		this.ensembleBusy = false;
		this.ensembleState = state;
		// Button rules: without control all are off. When initialised all are on; initialised is
		// checked before connected, so it wins whatever the connected flag says. When only
		// connected, Disconnect and Home are on. Otherwise only Connect is on.
		if (!this.hasEnsembleControl) {
			this.connectButton.setEnabled(false);
			this.homeButton.setEnabled(false);
			this.moveButton.setEnabled(false);
			this.centreButton.setEnabled(false);
			this.ledButton.setEnabled(false);
		} else {
			if (this.ensembleState.isInitialised()) {
				this.connectButton.setEnabled(true);
				this.connectButton.setText("Disconnect");
				this.homeButton.setEnabled(true);
				this.moveButton.setEnabled(true);
				this.centreButton.setEnabled(true);
				this.ledButton.setEnabled(true);
			} else if (this.ensembleState.isConnected()) {
				this.connectButton.setEnabled(true);
				this.connectButton.setText("Disconnect");
				this.homeButton.setEnabled(true);
				this.moveButton.setEnabled(false);
				this.centreButton.setEnabled(false);
				this.ledButton.setEnabled(false);
			} else {
				this.connectButton.setEnabled(true);
				this.connectButton.setText("Connect");
				this.homeButton.setEnabled(false);
				this.moveButton.setEnabled(false);
				this.centreButton.setEnabled(false);
				this.ledButton.setEnabled(false);
			}
		}
		// Overwrites the fields with the reported position, so a target typed before the operation
		// is replaced.
		this.setPosition(this.ensembleState.position());
		// Status precedence: automatic control first, then the state's error text, then "Ready".
		if (!this.hasEnsembleControl) {
			this.statusLabel.setText("Automatic control");
		} else if (this.ensembleState.error() != null) {
			this.statusLabel.setText(this.ensembleState.error());
		} else {
			this.statusLabel.setText("Ready");
		}
	}

	private void setStateAndInform(EnsembleState state) {
		this.setState(state);
		// Shows a modal error dialog only after the panel already reflects the failed state.
		if (state.error() != null) {
			JOptionPane.showMessageDialog(this, "Error: " + state.error(), "Ensemble error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void setEnsembleBusy() {
		// Throws rather than queueing a second operation while one is pending.
		if (this.ensembleBusy) {
			throw new IllegalStateException("Ensemble is busy");
		}
		this.ensembleBusy = true;
		// Only the five action buttons are disabled; the +/- buttons, fields and combo box stay
		// usable while busy.
		this.connectButton.setEnabled(false);
		this.homeButton.setEnabled(false);
		this.moveButton.setEnabled(false);
		this.centreButton.setEnabled(false);
		this.ledButton.setEnabled(false);
	}

	/**
	 * Returns the typed target in ensemble coordinates. In imager mode it maps through
	 * imagerToAerotech, then clamps x to [0, 400] and y and z to [0, 50]. Example: an x of 450
	 * gives 400 and a z of -3 gives 0. If any field is unreadable, for example a null value, it
	 * returns EnsemblePosition.BAD.
	 */
	private EnsemblePosition getPosition() {
		try {
			double x = ((Number) xTextField.getValue()).doubleValue();
			double y = ((Number) yTextField.getValue()).doubleValue();
			double z = ((Number) zTextField.getValue()).doubleValue();
			Point3 v = Point3.of(x, y, z);
			if (this.transformToImager) {
				v = this.imagerToAerotech.transform(v);
			}
			// Clamp to the ensemble's axis ranges.
			final double ex = Math.max(0.0, Math.min(v.x(), 400.0));
			final double ey = Math.max(0.0, Math.min(v.y(), 50.0));
			final double ez = Math.max(0.0, Math.min(v.z(), 50.0));
			return EnsemblePosition.of(ex, ey, ez);
		} catch (Exception e) {
			return EnsemblePosition.BAD;
		}
	}

	private void setPosition(EnsemblePosition position) {
		// Takes an ensemble position and converts it into the displayed system before writing.
		Point3 v = Point3.of(position.x(), position.y(), position.z());
		if (this.transformToImager) {
			v = aerotechToImager.transform(v);
		}
		double x = v.x();
		double y = v.y();
		double z = v.z();
		// Each NaN coordinate shows "Unknown" in its label and 0.0 in its field.
		if (Double.isNaN(x)) {
			this.xLabel.setText("X: Unknown");
		} else {
			this.xLabel.setText(String.format("X: %.3f", x));
		}
		if (Double.isNaN(y)) {
			this.yLabel.setText("Y: Unknown");
		} else {
			this.yLabel.setText(String.format("Y: %.3f", y));
		}
		if (Double.isNaN(z)) {
			this.zLabel.setText("Z: Unknown");
		} else {
			this.zLabel.setText(String.format("Z: %.3f", z));
		}
		this.xTextField.setValue(Double.isNaN(x) ? 0.0 : x);
		this.yTextField.setValue(Double.isNaN(y) ? 0.0 : y);
		this.zTextField.setValue(Double.isNaN(z) ? 0.0 : z);
	}

	private double getSpeed() {
		double v = ((Number) this.speedTextField.getValue()).doubleValue();
		// Clamps the speed field to [0.1, 10]: 25 gives 10 and 0 gives 0.1.
		return Math.max(0.1, Math.min(v, 10.0));
	}

	protected void connectButtonClick() {
		// Busy is set before the call; the reply arrives through ensembleOpenComplete or
		// ensembleCloseComplete.
		this.setEnsembleBusy();
		// Chooses open or close from the cached state, not from the button text.
		if (!this.ensembleState.isConnected()) {
			this.ensemble.open(this);
		} else {
			this.ensemble.close(this);
		}
	}

	private void homeButtonClick() {
		this.setEnsembleBusy();
		// The result comes back through ensembleInitialiseComplete, which enables Move, Centre and
		// LED once the state reports initialised.
		this.ensemble.initialise(this);
	}

	private void moveButtonClick() {
		double limit = ((Number) limitTextField.getValue()).doubleValue();
		EnsemblePosition ep = this.getPosition();
		// The distance is measured from the stage's current reported position to the clamped
		// target. Example: from (0,0,0) to (30,40,0) gives d = 50.
		Point3 pStart = this.ensemble.currentState().position().asPoint3();
		Point3 pEnd = ep.asPoint3();
		double d = (pEnd.minus(pStart)).length();
		if (d > limit) {
			int reply = JOptionPane.showConfirmDialog(this, String.format("Move by %.3fmm?", d), "Confirm move",
					JOptionPane.YES_NO_OPTION);
			// Declining returns before setEnsembleBusy, so the panel stays idle with its buttons
			// unchanged.
			if (reply != JOptionPane.YES_OPTION) {
				return;
			}
		}
		this.setEnsembleBusy();
		// Long moves use a fixed higher speed; short ones use the entered speed.
		final double speed = (d > 50.0) ? 10.0 : (d > 20.0) ? 5.0 : this.getSpeed();
		this.ensemble.move(this, speed, ep);
	}

	/**
	 * Only fills the target fields; the stage moves once Move is pressed.
	 */
	private void centreButtonClick() {
		// Maps the ensemble origin into imager space, then builds the target there: imager x = 0,
		// y 25 below and z 25 above that origin.
		Point3 ensembleOrigin = aerotechToImager.transform(Point3.ORIGIN);
		double x, y, z;
		x = 0.0;
		y = ensembleOrigin.y() - 25.0;
		z = ensembleOrigin.z() + 25.0;
		// In ensemble mode the imager target is mapped back before being written to the fields.
		if (!this.transformToImager) {
			Point3 v = Point3.of(x, y, z);
			v = imagerToAerotech.transform(v);
			x = v.x();
			y = v.y();
			z = v.z();
		}
		this.xTextField.setValue(Double.isNaN(x) ? 0.0 : x);
		this.yTextField.setValue(Double.isNaN(y) ? 0.0 : y);
		this.zTextField.setValue(Double.isNaN(z) ? 0.0 : z);
	}

	/**
	 * Records the last known stage x and z for a circle fit and shows a modal dialog with the
	 * points. Once three points exist, it also shows the fitted centre and radius, and OK puts the
	 * centre into the target.
	 */
	private void ledButtonClick() {
		EnsemblePosition position = this.ensembleState.position();
		// A BAD position records nothing and opens no dialog.
		if (position.isBad()) {
			return;
		}
		// The stage y is not recorded; the target later takes y from the position current at the
		// fourth or later click.
		Point2 p = Point2.of(position.x(), position.z());
		switch (this.nextLedPoint) {
		case 0:
			this.ledPoint0 = p;
			this.nextLedPoint += 1;
			break;
		case 1:
			this.ledPoint1 = p;
			this.nextLedPoint += 1;
			break;
		case 2:
			this.ledPoint2 = p;
			this.nextLedPoint += 1;
			break;
		// Reached once all three slots are full. The oldest point is dropped and the window
		// slides, so the fourth click keeps points 2, 3 and 4.
		default:
			this.ledPoint0 = this.ledPoint1;
			this.ledPoint1 = this.ledPoint2;
			this.ledPoint2 = p;
			break;
		}
		this.dialog = new JDialog(this.owner, "Confirm move");
		this.dialog.setModal(true);
		Container c = dialog.getContentPane();
		JLabel point0Label = new JLabel(
				(this.nextLedPoint > 0) ? ("Point 0: " + this.ledPoint0.toString("%.3f")) : "Point 0: not set");
		JLabel point1Label = new JLabel(
				(this.nextLedPoint > 1) ? ("Point 1: " + this.ledPoint1.toString("%.3f")) : "Point 1: not set");
		JLabel point2Label = new JLabel(
				(this.nextLedPoint > 2) ? ("Point 2: " + this.ledPoint2.toString("%.3f")) : "Point 2: not set");
		JLabel centreLabel;
		JLabel radiusLabel;
		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");
		EnsemblePosition ep = null;
		// A circle needs all three slots; before that ep stays null and OK is disabled.
		if (this.nextLedPoint == 3) {
			Circle circle = Circle.of(this.ledPoint0, this.ledPoint1, this.ledPoint2);
			Point2 q = circle.centre();
			double radius = circle.radius();
			ep = EnsemblePosition.of(q.x(), position.y(), q.y());
			centreLabel = new JLabel(String.format("Centre: %.3f %.3f", q.x(), q.y()));
			radiusLabel = new JLabel(String.format("Radius: %.3f", radius));
			// OK is enabled only when the fitted radius is a number.
			okButton.setEnabled(!Double.isNaN(radius));
		} else {
			centreLabel = new JLabel("Centre: unknown");
			radiusLabel = new JLabel("Radius: unknown");
			okButton.setEnabled(false);
		}
		GroupLayout gl = new GroupLayout(c);
		gl.setAutoCreateGaps(true);
		gl.setAutoCreateContainerGaps(true);
		gl.linkSize(new Component[] { okButton, cancelButton });
		gl.setHorizontalGroup(gl.createParallelGroup().addComponent(point0Label).addComponent(point1Label)
				.addComponent(point2Label).addComponent(centreLabel).addComponent(radiusLabel)
				.addGroup(gl.createSequentialGroup().addComponent(okButton).addComponent(cancelButton)));
		gl.setVerticalGroup(gl.createSequentialGroup().addComponent(point0Label).addComponent(point1Label)
				.addComponent(point2Label).addComponent(centreLabel).addComponent(radiusLabel)
				.addGroup(gl.createParallelGroup().addComponent(okButton).addComponent(cancelButton)));
		c.setLayout(gl);
		okButton.addActionListener(event -> this.closeDialog(true));
		cancelButton.addActionListener(event -> this.closeDialog(false));
		this.dialog.pack();
		this.dialog.setLocationRelativeTo(this.owner);
		// Reset before each showing, so closing the window from its frame counts as Cancel.
		this.dialogResult = false;
		// As the dialog is modal, this blocks until closeDialog disposes it or the window is
		// closed.
		this.dialog.setVisible(true);
		if (this.dialogResult) {
			// setPosition writes the centre into both the fields and the X/Y/Z labels, so the
			// labels show the centre until the next state update.
			this.setPosition(ep);
		}
	}

	private void closeDialog(boolean okClicked) {
		// The flag must be set before dispose, which releases the blocked setVisible call in
		// ledButtonClick.
		this.dialogResult = okClicked;
		this.dialog.dispose();
		this.dialog = null;
	}

	@Override
	public void ensembleOpenComplete(EnsembleState state) {
		// All five completion callbacks share this path: update the panel, then report any error.
		this.setStateAndInform(state);
	}

	@Override
	public void ensembleCloseComplete(EnsembleState state) {
		this.setStateAndInform(state);
	}

	@Override
	public void ensembleInitialiseComplete(EnsembleState state) {
		this.setStateAndInform(state);
	}

	@Override
	public void ensembleGetStateComplete(EnsembleState state) {
		this.setStateAndInform(state);
	}

	@Override
	public void ensembleMoveComplete(EnsembleState state) {
		this.setStateAndInform(state);
	}
}
