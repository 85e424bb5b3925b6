/*
 * Swing panel that lets an operator drive a hexapod through an asynchronous HexapodInterface,
 * entering a target pose in one of three coordinate systems and watching the measured pose. Each
 * action button marks the panel busy, disables the action buttons and hands the request to the
 * hexapod with this panel as the listener. The matching completion callback passes the resulting
 * HexapodState to setStateAndInform, which clears the busy flag, re-enables buttons by connection
 * and initialisation, and refreshes labels, fields and status. getPosition converts a pose typed
 * in the Imager or RLA frame to hexapod coordinates, and setPosition converts the other way for
 * display. takeControl and returnControl let other code borrow the hexapod, and both require that
 * no request is outstanding.
 */
package jhg.alignment.hexapod;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import jhg.alignment.task.RelayLensPosition;
import jhg.math.Matrix33;
import jhg.math.RigidBodyPosition;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.pi.HexapodPosition;

/**
 * Implements IHexapod so it can be passed as the completion listener to every HexapodInterface
 * call, and KeyEventDispatcher so it can see Shift presses anywhere in the application.
 */
public class HexapodImagerPanel extends JPanel implements IHexapod, KeyEventDispatcher {

	private static final double					positionIncrementStep		= 0.1;
	private static final double					angleIncrementStep			= 0.01;
	
	/**
	 * Default thresholds for the move confirmation; at 0.0, any move with a nonzero distance or
	 * angle brings up the ConfirmMove dialog.
	 */
	private static final double					distanceLimitDefault = 0.0;
	private static final double					angleLimitDefault = 0.0;
	/**
	 * Owner window for the modal ConfirmMove dialog shown by moveButtonClick.
	 */
	private JFrame										parent;
	private HexapodInterface					hexapod;
	/**
	 * Last state received from the hexapod; its position drives the measured-pose labels and is
	 * reused when the coordinate system changes or control is taken.
	 */
	private HexapodState							hexapodState;
	/**
	 * True from setHexapodBusy until the next setState, i.e. while a request is outstanding; a
	 * second request in that window throws.
	 */
	private boolean									hexapodBusy;
	/**
	 * False while other code has taken the hexapod via takeControl; setState then keeps every
	 * action button disabled.
	 */
	private boolean									hasHexapodControl;
	/**
	 * Fixed inverse of imagerToHexapod, computed once in the constructor; the pair conjugates a
	 * pose between the hexapod and imager frames.
	 */
	private Transform3							hexapodToImager;
	private Transform3							imagerToHexapod;
	/**
	 * Extra transform applied on the imager side of the conjugation when the RLA coordinate system
	 * is selected.
	 */
	private Transform3							rlaTransform;
	private JButton								connectButton;
	private JButton								homeButton;
	private JButton								moveButton;
	private JButton								checkMoveButton;
	private JButton								setSpeedButton;
	private JFormattedTextField xTextField;
	private JFormattedTextField yTextField;
	private JFormattedTextField zTextField;
	private JFormattedTextField uTextField;
	private JFormattedTextField vTextField;
	private JFormattedTextField wTextField;
	private JFormattedTextField speedTextField;
	private JFormattedTextField distanceLimitTextField;
	private JFormattedTextField angleLimitTextField;
	private JLabel									xLabel;
	private JLabel									yLabel;
	private JLabel									zLabel;
	private JLabel									uLabel;
	private JLabel									vLabel;
	private JLabel									wLabel;
	private JLabel									speedLabel;
	private JLabel									statusLabel;
	private JButton								xPlusButton;
	private JButton								xMinusButton;
	private JButton								yPlusButton;
	private JButton								yMinusButton;
	private JButton								zPlusButton;
	private JButton								zMinusButton;
	private JButton								uPlusButton;
	private JButton								uMinusButton;
	private JButton								vPlusButton;
	private JButton								vMinusButton;
	private JButton								wPlusButton;
	private JButton								wMinusButton;
	/**
	 * Item order follows coordinateSystems, so the first item, Hexapod, is selected initially and
	 * matches the initial coordinateSystem value.
	 */
	private JComboBox<String>					coordinateComboBox;
	
	/**
	 * These strings are final with literal initialisers, so they are compile-time constants and
	 * can serve as case labels in coordinateComboBoxSelect.
	 */
	private final String						hexapodString				= "Hexapod";
	private final String						imagerString				= "Imager";
	private final String						rlaString				    = "RLA";
	private	String[]							coordinateSystems			= {hexapodString, imagerString, rlaString};
	/**
	 * Frame in which the text fields and labels are expressed; getPosition and setPosition read it
	 * on every call.
	 */
	private CoordinateSystem					coordinateSystem			= CoordinateSystem.HEXAPOD;
	
	/**
	 * Updated from every key event seen by dispatchKeyEvent, so holding Shift while clicking a +/-
	 * button selects the finer step.
	 */
	private boolean shiftDown = false;
	
	/**
	 * Builds all widgets, lays them out, and wires the buttons; the action buttons other than
	 * Connect start disabled and are only enabled by setState once a state arrives.
	 */
	public HexapodImagerPanel(JFrame parent, Transform3 imagerToHexapod, Transform3 rlaTransform, HexapodInterface hexapod) {
		
		int controlPanelWidth = 540;
		
		this.parent = parent;
		this.hexapod = hexapod;
		this.imagerToHexapod = imagerToHexapod;
    this.rlaTransform = rlaTransform;
		// Inverted once here, so a later change to imagerToHexapod would leave the two transforms
		// out of step.
		hexapodToImager = imagerToHexapod.inverse();
		// Initial state is neither connected nor initialised, has no error, no known position and
		// a NaN speed, which the labels show as Unknown.
		hexapodState = new HexapodState(false, false, null, HexapodPosition.BAD, Double.NaN);
		hexapodBusy = false;
		hasHexapodControl = true;

		// Registered with the application-wide focus manager, so every key event in any window
		// passes through dispatchKeyEvent.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
		setBorder(new TitledBorder(null, "Hexapod",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));

		JPanel connectionPanel = new JPanel();
		FlowLayout connectionPanelFlowLayout = (FlowLayout) connectionPanel.getLayout();
		connectionPanelFlowLayout.setAlignment(FlowLayout.LEFT);
		connectionPanel.setBorder(new TitledBorder(null, "Connection",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));

		connectButton = new JButton("Connect");
		connectButton.setVerticalAlignment(SwingConstants.TOP);
		connectButton.setHorizontalAlignment(SwingConstants.LEFT);
		connectionPanel.add(connectButton);

		homeButton = new JButton("Home");
		homeButton.setEnabled(false);
		homeButton.setVerticalAlignment(SwingConstants.TOP);
		homeButton.setHorizontalAlignment(SwingConstants.LEFT);
		connectionPanel.add(homeButton);

		JPanel positionPanel = new JPanel();
		positionPanel.setBorder(new TitledBorder(null, "Position",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));

		int textFieldColumns = 4;
		// Positions and the two limits use three fraction digits, rotations use four, matching the
		// precision of the measured-pose labels.
		NumberFormat nf3 = NumberFormat.getInstance();
		nf3.setMinimumFractionDigits(3);
		nf3.setMaximumFractionDigits(3);
		NumberFormat nf4 = NumberFormat.getInstance();
		nf4.setMinimumFractionDigits(4);
		nf4.setMaximumFractionDigits(4);

		xLabel = new JLabel("X: Unknown");
		xLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		// Fields start with no value; until setState fills them, the +/- buttons do nothing and
		// getPosition returns HexapodPosition.BAD.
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
		uLabel = new JLabel("Rx: Unknown");
		uLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		uTextField = new JFormattedTextField(nf4);
		uTextField.setColumns(textFieldColumns);
		JLabel uUnitLabel = new JLabel("°");
		vLabel = new JLabel("Ry: Unknown");
		vLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		vTextField = new JFormattedTextField(nf4);
		vTextField.setColumns(textFieldColumns);
		JLabel vUnitLabel = new JLabel("°");
		wLabel = new JLabel("Rz: Unknown");
		wLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		wTextField = new JFormattedTextField(nf4);
		wTextField.setColumns(textFieldColumns);
		JLabel wUnitLabel = new JLabel("°");
		
		JLabel limitLabel = new JLabel("Limits");
		distanceLimitTextField = new JFormattedTextField(nf3);
		distanceLimitTextField.setColumns(textFieldColumns);
		// Values are set as Double, so moveButtonClick can cast them to Number without a null
		// check.
		distanceLimitTextField.setValue(distanceLimitDefault);
		JLabel distanceLimitUnitLabel = new JLabel("mm");
		angleLimitTextField = new JFormattedTextField(nf3);
		angleLimitTextField.setColumns(textFieldColumns);
		angleLimitTextField.setValue(angleLimitDefault);
		JLabel angleLimitUnitLabel = new JLabel("°");
		
		moveButton = new JButton("Move");
		moveButton.setEnabled(false);

		checkMoveButton = new JButton("Check");
		checkMoveButton.setEnabled(false);

		xPlusButton = new JButton("+");
		xPlusButton.setMargin(new Insets(1, 1, 1, 1));
		xMinusButton = new JButton("-");
		xMinusButton.setMargin(new Insets(1, 1, 1, 1));
		
		yPlusButton = new JButton("+");
		yPlusButton.setMargin(new Insets(1, 1, 1, 1));
		yMinusButton = new JButton("-");
		yMinusButton.setMargin(new Insets(1, 1, 1, 1));
		
		zPlusButton = new JButton("+");
		zPlusButton.setMargin(new Insets(1, 1, 1, 1));
		zMinusButton = new JButton("-");
		zMinusButton.setMargin(new Insets(1, 1, 1, 1));
		
		uPlusButton = new JButton("+");
		uPlusButton.setMargin(new Insets(1, 1, 1, 1));
		uMinusButton = new JButton("-");
		uMinusButton.setMargin(new Insets(1, 1, 1, 1));
		
		vPlusButton = new JButton("+");
		vPlusButton.setMargin(new Insets(1, 1, 1, 1));
		vMinusButton = new JButton("-");
		vMinusButton.setMargin(new Insets(1, 1, 1, 1));
		
		wPlusButton = new JButton("+");
		wPlusButton.setMargin(new Insets(1, 1, 1, 1));
		wMinusButton = new JButton("-");
		wMinusButton.setMargin(new Insets(1, 1, 1, 1));
		
		JLabel coordinateSystemLabel = new JLabel("CoordinateSystem");
		coordinateSystemLabel.setHorizontalAlignment(SwingConstants.LEADING);
		
		// JComboBox fires an action event on selection, which coordinateComboBoxSelect turns into
		// a coordinate-system change.
		coordinateComboBox = new JComboBox<>(coordinateSystems);
		
		GroupLayout gl_positionPanel = new GroupLayout(positionPanel);
		gl_positionPanel.setAutoCreateGaps(true);
		gl_positionPanel.setAutoCreateContainerGaps(true);
		// linkSize gives each linked pair the same size, so Move and Check, and each minus/plus
		// pair, line up in their columns.
		gl_positionPanel.linkSize(moveButton, checkMoveButton);
		gl_positionPanel.linkSize(xPlusButton, xMinusButton);
		gl_positionPanel.linkSize(yPlusButton, yMinusButton);
		gl_positionPanel.linkSize(zPlusButton, zMinusButton);
		gl_positionPanel.linkSize(uPlusButton, uMinusButton);
		gl_positionPanel.linkSize(vPlusButton, vMinusButton);
		gl_positionPanel.linkSize(wPlusButton, wMinusButton);
		// Horizontally: one row of columns (X/Y/Z labels, fields, minus, plus, units, then the
		// same five for rotations, then Move/Check), and below it a row with the coordinate
		// selector and the two limits.
		gl_positionPanel.setHorizontalGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_positionPanel.createSequentialGroup()
						.addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(xLabel, 0, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addComponent(yLabel, 0, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addComponent(zLabel, 0, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE))
						.addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(xTextField, 0, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addComponent(yTextField, 0, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addComponent(zTextField, 0, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE))
						.addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(xMinusButton)
								.addComponent(yMinusButton)
								.addComponent(zMinusButton))
						.addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(xPlusButton)
								.addComponent(yPlusButton)
								.addComponent(zPlusButton))
						.addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(xUnitLabel)
								.addComponent(yUnitLabel)
								.addComponent(zUnitLabel))
						.addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(uLabel, 0, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addComponent(vLabel, 0, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addComponent(wLabel, 0, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE))
						.addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(uTextField, 0, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addComponent(vTextField, 0, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addComponent(wTextField, 0, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE))
						.addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(uMinusButton)
								.addComponent(vMinusButton)
								.addComponent(wMinusButton))
						.addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(uPlusButton)
								.addComponent(vPlusButton)
								.addComponent(wPlusButton))
						.addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(uUnitLabel)
								.addComponent(vUnitLabel)
								.addComponent(wUnitLabel))
						.addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(moveButton)
								.addComponent(checkMoveButton))						
						)
						.addGroup(gl_positionPanel.createSequentialGroup()
								.addComponent(coordinateSystemLabel)
								.addComponent(coordinateComboBox,
										GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)								
								.addComponent(limitLabel)
								.addComponent(distanceLimitTextField)
								.addComponent(distanceLimitUnitLabel)
								.addComponent(angleLimitTextField)
								.addComponent(angleLimitUnitLabel)								
								)				
		);
		// Vertically: the three axis rows are baseline-aligned pairs of a translation and its
		// rotation, with Move above Check beside them, and then the selector and limits row.
		gl_positionPanel.setVerticalGroup(gl_positionPanel.createSequentialGroup()
				.addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
						.addGroup(gl_positionPanel.createSequentialGroup()
								.addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
										.addComponent(xLabel)
										.addComponent(xTextField)
										.addComponent(xMinusButton)
										.addComponent(xPlusButton)								
										.addComponent(xUnitLabel)
										.addComponent(uLabel)
										.addComponent(uTextField)
										.addComponent(uMinusButton)
										.addComponent(uPlusButton)								
										.addComponent(uUnitLabel)
										)
								.addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
										.addComponent(yLabel)
										.addComponent(yTextField)
										.addComponent(yMinusButton)
										.addComponent(yPlusButton)								
										.addComponent(yUnitLabel)
										.addComponent(vLabel)
										.addComponent(vTextField)
										.addComponent(vMinusButton)
										.addComponent(vPlusButton)								
										.addComponent(vUnitLabel)										
										)
								.addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
										.addComponent(zLabel)
										.addComponent(zTextField)
										.addComponent(zMinusButton)
										.addComponent(zPlusButton)								
										.addComponent(zUnitLabel)
										.addComponent(wLabel)
										.addComponent(wTextField)
										.addComponent(wMinusButton)
										.addComponent(wPlusButton)								
										.addComponent(wUnitLabel)										
										)
								)
						.addGroup(gl_positionPanel.createSequentialGroup()
								.addComponent(moveButton)
								.addComponent(checkMoveButton)))
				.addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
				.addComponent(coordinateSystemLabel)
				.addComponent(coordinateComboBox)	
				.addComponent(limitLabel)
				.addComponent(distanceLimitTextField)
				.addComponent(distanceLimitUnitLabel)
				.addComponent(angleLimitTextField)
				.addComponent(angleLimitUnitLabel)				
				)				
		);
		positionPanel.setLayout(gl_positionPanel);

		JPanel speedPanel = new JPanel();
		FlowLayout speedPanelFlowLayout = (FlowLayout) speedPanel.getLayout();
		speedPanelFlowLayout.setAlignment(FlowLayout.LEFT);
		speedPanel.setBorder(new TitledBorder(null, "Speed", TitledBorder.LEADING, TitledBorder.TOP,
				null, null));

		speedLabel = new JLabel("Unknown");
		speedPanel.add(speedLabel);

		speedTextField = new JFormattedTextField(nf3);
		speedTextField.setColumns(8);
		speedPanel.add(speedTextField);

		JLabel speedUnitLabel = new JLabel("mm/s");
		speedPanel.add(speedUnitLabel);

		setSpeedButton = new JButton("Set");
		setSpeedButton.setEnabled(false);
		speedPanel.add(setSpeedButton);

		JPanel statusPanel = new JPanel();
		FlowLayout statusPanelFlowLayout = (FlowLayout) statusPanel.getLayout();
		statusPanelFlowLayout.setAlignment(FlowLayout.LEFT);
		statusPanel.setBorder(
				new TitledBorder(null, "Status", TitledBorder.LEADING, TitledBorder.TOP, null, null));

		statusLabel = new JLabel("Not connected");
		statusPanel.add(statusLabel);
		
    GroupLayout groupLayout = new GroupLayout(this);
		// All four sub-panels share one column, each preferring controlPanelWidth and able to
		// stretch.
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
				.addComponent(connectionPanel, GroupLayout.DEFAULT_SIZE, controlPanelWidth, Short.MAX_VALUE)
				.addComponent(speedPanel, GroupLayout.DEFAULT_SIZE, controlPanelWidth, Short.MAX_VALUE)
				.addComponent(positionPanel, GroupLayout.DEFAULT_SIZE, controlPanelWidth, Short.MAX_VALUE)
				.addComponent(statusPanel, GroupLayout.DEFAULT_SIZE, controlPanelWidth, Short.MAX_VALUE));
		// Stacked top to bottom as connection, position, speed and status, each held at its
		// preferred height.
		groupLayout
				.setVerticalGroup(groupLayout.createSequentialGroup()
						.addComponent(connectionPanel, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(positionPanel, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(speedPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(statusPanel, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));

		setLayout(groupLayout);
		
		// Every listener forwards to a no-argument handler; the busy checks live in those
		// handlers.
		connectButton.addActionListener((ActionEvent action) -> {connectButtonClick();});
		homeButton.addActionListener((ActionEvent action) -> {homeButtonClick();});
		moveButton.addActionListener((ActionEvent action) -> {moveButtonClick();});
		checkMoveButton.addActionListener((ActionEvent action) -> {checkMoveButtonClick();});
		setSpeedButton.addActionListener((ActionEvent action) -> {setSpeedButtonClick();});
		coordinateComboBox.addActionListener((ActionEvent action) -> {coordinateComboBoxSelect();});
		xPlusButton.addActionListener((ActionEvent action) -> {xPlusButtonClick();});	
		xMinusButton.addActionListener((ActionEvent action) -> {xMinusButtonClick();});	
		yPlusButton.addActionListener((ActionEvent action) -> {yPlusButtonClick();});	
		yMinusButton.addActionListener((ActionEvent action) -> {yMinusButtonClick();});	
		zPlusButton.addActionListener((ActionEvent action) -> {zPlusButtonClick();});	
		zMinusButton.addActionListener((ActionEvent action) -> {zMinusButtonClick();});
		uPlusButton.addActionListener((ActionEvent action) -> {uPlusButtonClick();});	
		uMinusButton.addActionListener((ActionEvent action) -> {uMinusButtonClick();});	
		vPlusButton.addActionListener((ActionEvent action) -> {vPlusButtonClick();});	
		vMinusButton.addActionListener((ActionEvent action) -> {vMinusButtonClick();});	
		wPlusButton.addActionListener((ActionEvent action) -> {wPlusButtonClick();});	
		wMinusButton.addActionListener((ActionEvent action) -> {wMinusButtonClick();});		
	}

	/**
	 * Returns false so the focus manager still delivers the event normally; the dispatcher only
	 * observes modifier state.
	 */
	public boolean dispatchKeyEvent(KeyEvent ke) {
		shiftDown = ke.isShiftDown();
		return false;
	}
	
	/**
	 * Nudges the X target by 0.1 mm, or by 0.001 * 10.0 = 0.01 mm with Shift held; 1.000 becomes
	 * 1.100 or 1.010. The same pattern applies to Y and Z.
	 */
	private void xPlusButtonClick() {
		try {
			double dx = shiftDown ? 0.001 * 10.0 : 0.1;
			double x = ((Number) xTextField.getValue()).doubleValue();
			// Only the field changes; nothing is sent to the hexapod until Move or Check is
			// pressed.
			xTextField.setValue(x + dx);
		} catch (Exception e) {}
	}

	/**
	 * If the field holds no number, the cast or doubleValue throws and the empty catch leaves the
	 * field unchanged.
	 */
	private void xMinusButtonClick() {
		try {
			double dx = shiftDown ? 0.001 * 10.0 : 0.1;
			double x = ((Number) xTextField.getValue()).doubleValue();
			xTextField.setValue(x - dx);
		} catch (Exception e) {}
	}

	private void yPlusButtonClick() {
		try {
			double dy = shiftDown ? 0.001 * 10.0 : 0.1;
			double y = ((Number) yTextField.getValue()).doubleValue();
			yTextField.setValue(y + dy);
		} catch (Exception e) {}
	}

	private void yMinusButtonClick() {
		try {
			double dy = shiftDown ? 0.001 * 10.0 : 0.1;
			double y = ((Number) yTextField.getValue()).doubleValue();
			yTextField.setValue(y - dy);
		} catch (Exception e) {}
	}

	private void zPlusButtonClick() {
		try {
			double dz = shiftDown ? 0.001 * 10.0 : 0.1;
			double z = ((Number) zTextField.getValue()).doubleValue();
			zTextField.setValue(z + dz);
		} catch (Exception e) {}
	}

	private void zMinusButtonClick() {
		try {
			double dz = shiftDown ? 0.001 * 10.0 : 0.1;
			double z = ((Number) zTextField.getValue()).doubleValue();
			zTextField.setValue(z - dz);
		} catch (Exception e) {}
	}

	/**
	 * Rotation steps are ten times finer than translation steps: 0.01 °, or 0.001 ° with Shift, so
	 * 0.5000 becomes 0.5100 or 0.5010. The same holds for Ry and Rz.
	 */
	private void uPlusButtonClick() {
		try {
			double du = shiftDown ? 0.001 : 0.01;
			double u = ((Number) uTextField.getValue()).doubleValue();
			uTextField.setValue(u + du);
		} catch (Exception e) {}
	}

	private void uMinusButtonClick() {
		try {
			double du = shiftDown ? 0.001 : 0.01;
			double u = ((Number) uTextField.getValue()).doubleValue();
			uTextField.setValue(u - du);
		} catch (Exception e) {}
	}

	private void vPlusButtonClick() {
		try {
			double dv = shiftDown ? 0.001 : 0.01;
			double v = ((Number) vTextField.getValue()).doubleValue();
			vTextField.setValue(v + dv);
		} catch (Exception e) {}
	}

	private void vMinusButtonClick() {
		try {
			double dv = shiftDown ? 0.001 : 0.01;
			double v = ((Number) vTextField.getValue()).doubleValue();
			vTextField.setValue(v - dv);
		} catch (Exception e) {}
	}

	private void wPlusButtonClick() {
		try {
			double dw = shiftDown ? 0.001 : 0.01;
			double w = ((Number) wTextField.getValue()).doubleValue();
			wTextField.setValue(w + dw);
		} catch (Exception e) {}
	}

	private void wMinusButtonClick() {
		try {
			double dw = shiftDown ? 0.001 : 0.01;
			double w = ((Number) wTextField.getValue()).doubleValue();
			wTextField.setValue(w - dw);
		} catch (Exception e) {}
	}

	/**
	 * Maps the selected display string back to the enum; an unrecognised or null selection leaves
	 * the coordinate system unchanged.
	 */
	private void coordinateComboBoxSelect() {
		Object item = coordinateComboBox.getSelectedItem();
		if ((item != null) && (item instanceof String)) {
			switch ((String) item) {
				case hexapodString:
					changeCoordinateSystem(CoordinateSystem.HEXAPOD);
					break;
				case imagerString:
					changeCoordinateSystem(CoordinateSystem.IMAGER);
					break;
				case rlaString:
          changeCoordinateSystem(CoordinateSystem.RLA);
          break;
			}
		}
	}

	/**
	 * Keeps both the typed target and the measured pose meaningful across a frame switch by
	 * expressing each in the new frame.
	 */
	private void changeCoordinateSystem(CoordinateSystem cs) {
		// Read under the old frame so the target comes back in hexapod coordinates; this must
		// precede the assignment below.
		HexapodPosition hp = getPosition();
		coordinateSystem = cs;
		// Writes the target into the fields in the new frame; it also overwrites the labels, which
		// the next steps correct.
		setPosition(hp);		
		// The fields keep the target in the new system; the labels show the measured position.
		JFormattedTextField[] fields = {xTextField, yTextField, zTextField, uTextField, vTextField, wTextField};
		Object[] target = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) target[i] = fields[i].getValue();
		// Refreshes the labels from the measured pose in the new frame; setPosition also
		// overwrites the fields, hence the restore that follows.
		setPosition(hexapodState.position());
		for (int i = 0; i < fields.length; i++) fields[i].setValue(target[i]);
	}
	
	/**
	 * Returns the pose from the last state received, always in hexapod coordinates whatever frame
	 * is displayed.
	 */
	public HexapodPosition getLastKnownPosition() {
		return hexapodState.position();
	}

	/**
	 * Throws if a request is outstanding or control is already taken; otherwise disables the
	 * panel's action buttons and shows Automatic control.
	 */
	public void takeControl() {
		if (hexapodBusy || !hasHexapodControl)
			throw new IllegalStateException("takeControl");
		hasHexapodControl = false;
		setState(hexapodState);
	}

	/**
	 * Throws if a request is outstanding or control was never taken; reloads the state from the
	 * hexapod, since it may have moved while the panel had no control.
	 */
	public void returnControl() {
		if (hexapodBusy || hasHexapodControl)
			throw new IllegalStateException("returnControl");
		hasHexapodControl = true;
		setState(hexapod.currentState());
	}

	/**
	 * Central update for every completion: clears the busy flag, stores the state, sets button
	 * enablement and text, refreshes pose and speed, and sets the status line.
	 */
	private void setState(HexapodState state) {
		hexapodBusy = false;
		hexapodState = state;
		// Without control, all action buttons stay disabled, whatever the state.
		if (!hasHexapodControl) {
			connectButton.setEnabled(false);
			homeButton.setEnabled(false);
			moveButton.setEnabled(false);
			checkMoveButton.setEnabled(false);
			setSpeedButton.setEnabled(false);
		} else {
			// Initialised implies every action is allowed; connected but not initialised only
			// allows disconnecting and homing; otherwise only Connect is offered.
			if (hexapodState.isInitialised()) {
				connectButton.setEnabled(true);
				connectButton.setText("Disconnect");
				homeButton.setEnabled(true);
				moveButton.setEnabled(true);
				checkMoveButton.setEnabled(true);
				setSpeedButton.setEnabled(true);
			} else if (hexapodState.isConnected()) {
				connectButton.setEnabled(true);
				connectButton.setText("Disconnect");
				homeButton.setEnabled(true);
				moveButton.setEnabled(false);
				checkMoveButton.setEnabled(false);
				setSpeedButton.setEnabled(false);
			} else {
				connectButton.setEnabled(true);
				connectButton.setText("Connect");
				homeButton.setEnabled(false);
				moveButton.setEnabled(false);
				checkMoveButton.setEnabled(false);
				setSpeedButton.setEnabled(false);
			}
		}
		// Overwrites the target fields with the measured pose, so a target typed before a request
		// completes is replaced.
		setPosition(hexapodState.position());
		setSpeed(hexapodState.speed());
		// Status priority: automatic control first, then the state's error text, otherwise Ready.
		if (!hasHexapodControl)
			statusLabel.setText("Automatic control");
		else if (hexapodState.error() != null)
			statusLabel.setText(hexapodState.error());
		else
			statusLabel.setText("Ready");
	}

	/**
	 * Used by every completion callback; the modal error dialog appears only after the panel has
	 * been updated and the busy flag cleared.
	 */
	public void setStateAndInform(HexapodState state) {
		setState(state);
		if (state.error() != null)
			JOptionPane.showMessageDialog(this, "Error: " + state.error(), "Hexapod error",
					JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Guards against a second request while one is outstanding; only setState clears the flag. The
	 * +/- buttons and the selector stay usable meanwhile.
	 */
	private void setHexapodBusy() {
		if (hexapodBusy)
			throw new IllegalStateException("Heapod is busy");
		hexapodBusy = true;
		connectButton.setEnabled(false);
		homeButton.setEnabled(false);
		moveButton.setEnabled(false);
		checkMoveButton.setEnabled(false);
		setSpeedButton.setEnabled(false);
	}

	/**
	 * Builds the target pose in hexapod coordinates from the six fields, read in the current
	 * frame; any unparsable or empty field yields HexapodPosition.BAD.
	 */
	private HexapodPosition getPosition() {
		try {
			double x = ((Number) xTextField.getValue()).doubleValue();
			double y = ((Number) yTextField.getValue()).doubleValue();
			double z = ((Number) zTextField.getValue()).doubleValue();
			double u = ((Number) uTextField.getValue()).doubleValue();
			double v = ((Number) vTextField.getValue()).doubleValue();
			double w = ((Number) wTextField.getValue()).doubleValue();
			
			HexapodPosition hp = HexapodPosition.of(x, y, z, u, v, w);
			
			switch (coordinateSystem) {
			case IMAGER:
				// An imager-frame pose T becomes imagerToHexapod · T · hexapodToImager, the same
				// motion expressed in hexapod axes; with identity transforms the pose is
				// unchanged.
				hp = HexapodPosition.of(imagerToHexapod.multipliedBy(hp.asTransform()).multipliedBy(hexapodToImager));
				break;
			case RLA:
				// In the RLA frame the same six numbers are read as a RelayLensPosition, whose
				// transform is then composed with rlaTransform before the imager-to-hexapod
				// conjugation.
				RelayLensPosition rlaPosition = RelayLensPosition.of(x, y, z, u, v, w);
				Transform3 t = rlaPosition.asTransform();
				hp = HexapodPosition.of(imagerToHexapod.multipliedBy(t).multipliedBy(rlaTransform).multipliedBy(hexapodToImager));
				break;
			default:
				break;
			}
			return hp;
		} catch (Exception e) {
			return HexapodPosition.BAD;
		}
	}

	/**
	 * NaN marks an unknown value and shows as Unknown; otherwise three decimals, e.g. 1.23456
	 * shows as 1.235.
	 */
	private String positionLabelText(double x) {
		return Double.isNaN(x) ? "Unknown" : String.format("%.3f", x);
	}

	/**
	 * Same as positionLabelText but with four decimals, matching the rotation fields.
	 */
	private String rotationLabelText(double x) {
		return Double.isNaN(x) ? "Unknown" : String.format("%.4f", x);
	}
	
	/**
	 * Shows a hexapod-frame pose in the current frame, writing both the measured-pose labels and
	 * the target fields.
	 */
	private void setPosition(HexapodPosition position) {
		
		RigidBodyPosition rbp = null; 
		
		if (coordinateSystem == CoordinateSystem.HEXAPOD) {
			rbp = position;
		} else {
			// Reverse of the conjugation in getPosition: hexapodToImager · P · imagerToHexapod
			// gives the pose in imager axes.
			Transform3 t = hexapodToImager.multipliedBy(position.asTransform()).multipliedBy(imagerToHexapod);
			// For RLA the rlaTransform is removed from the right, undoing the extra factor that
			// getPosition applies.
			if (coordinateSystem == CoordinateSystem.IMAGER)
				rbp = HexapodPosition.of(t);
			else if (coordinateSystem == CoordinateSystem.RLA)
				rbp = RelayLensPosition.of(t.multipliedBy(rlaTransform.inverse()));
		}
		double x = rbp.x();
		double y = rbp.y();
		double z = rbp.z();
		double u = rbp.u();
		double v = rbp.v();
		double w = rbp.w();
		xLabel.setText("X: " + positionLabelText(x));
		yLabel.setText("Y: " + positionLabelText(y));
		zLabel.setText("Z: " + positionLabelText(z));
		uLabel.setText("Rx: " + rotationLabelText(u));
		vLabel.setText("Ry: " + rotationLabelText(v));
		wLabel.setText("Rz: " + rotationLabelText(w));
		// Unknown components are written as 0 so that every field holds a number and getPosition
		// and the +/- buttons keep working.
		xTextField.setValue(Double.isNaN(x) ? 0 : x);
		yTextField.setValue(Double.isNaN(y) ? 0 : y);
		zTextField.setValue(Double.isNaN(z) ? 0 : z);
		uTextField.setValue(Double.isNaN(u) ? 0 : u);
		vTextField.setValue(Double.isNaN(v) ? 0 : v);
		wTextField.setValue(Double.isNaN(w) ? 0 : w);
	}

	/**
	 * Throws if the speed field holds no number; setSpeed fills it with 0 for an unknown speed.
	 */
	private double getSpeed() {
		return ((Number) speedTextField.getValue()).doubleValue();
	}

	private void setSpeed(double speed) {
		speedLabel.setText(positionLabelText(speed));
		// A NaN speed shows as Unknown in the label and as 0 in the field.
		Double speedValue = Double.isNaN(speed) ? 0 : speed;
		speedTextField.setValue(speedValue);
	}

	/**
	 * Toggles on the last known state: opens when not connected, otherwise closes; the result
	 * arrives through hexapodOpenComplete or hexapodCloseComplete.
	 */
	private void connectButtonClick() {
		setHexapodBusy();
		if (!hexapodState.isConnected())
			hexapod.open(this);
		else
			hexapod.close(this);
	}

	/**
	 * Homing is the initialisation step; setState enables Move, Check and Set only once the state
	 * reports initialised.
	 */
	private void homeButtonClick() {
		setHexapodBusy();
		hexapod.initialise(this);
	}

	/**
	 * Sends the typed target to the hexapod, but first asks for confirmation if the move exceeds
	 * either limit.
	 */
	private void moveButtonClick() {
		double distanceLimit = ((Number) distanceLimitTextField.getValue()).doubleValue();
		double angleLimit = ((Number) angleLimitTextField.getValue()).doubleValue();

		// The start pose is queried from the hexapod at click time, not taken from the stored
		// hexapodState.
		HexapodPosition hStart = hexapod.currentState().position();
		HexapodPosition hp = getPosition();
		
		Transform3 tStart = hStart.asTransform();
		Transform3 tEnd = hp.asTransform();
		
		// Straight-line distance between start and target translations, e.g. from (0,0,0) to
		// (3,4,0) gives 5 mm.
		double distance = tStart.translation().minus(tEnd.translation()).length();
		
		// Relative rotation that takes the start orientation to the target orientation.
		Matrix33 rotation = tStart.matrix().inverse().multipliedBy(tEnd.matrix());
		Vector3 axis = rotation.rotationAxis();
		Vector3 perpendicular = Vector3.anOrthogonalOf(axis);
		// The cross product with the axis gives a vector perpendicular to it, normalised so the
		// dot product below equals the cosine of the rotation angle.
		perpendicular = perpendicular.cross(axis).normalised();
		// A unit vector perpendicular to the axis is turned by exactly the rotation angle; a 30 °
		// turn about z takes x to (cos 30, sin 30, 0), dot 0.866, acos gives 30 °.
		double angle = Math.acos(rotation.multipliedBy(perpendicular).dot(perpendicular)) * 180 / Math.PI;
			
		// Either limit alone triggers the dialog; with the 0.0 defaults, a 0.05 mm shift with no
		// rotation still asks for confirmation.
		if ((distance > distanceLimit) || (angle > angleLimit)) {
			ConfirmMove dialog = new ConfirmMove(hStart, hp, distance, angle);
			// Declining returns before setHexapodBusy, so the panel is left exactly as it was.
			if (!dialog.showModalDialog(parent))
				return;
		}
		
		setHexapodBusy();
		hexapod.move(this, hp);
	}

	/**
	 * Asks the hexapod to check the typed target without moving; the result comes back through
	 * hexapodCheckMoveComplete.
	 */
	private void checkMoveButtonClick() {
		setHexapodBusy();
		hexapod.checkMove(this, getPosition());
	}

	/**
	 * Sends the speed field value in mm/s; the result comes back through hexapodSetSpeedComplete.
	 */
	private void setSpeedButtonClick() {
		setHexapodBusy();
		hexapod.setSpeed(this, getSpeed());
	}

	/**
	 * Every completion callback handles its result the same way, through setStateAndInform.
	 */
	public void hexapodOpenComplete(HexapodState state) {
		setStateAndInform(state);
	}

	public void hexapodCloseComplete(HexapodState state) {
		setStateAndInform(state);
	}

	public void hexapodInitialiseComplete(HexapodState state) {
		setStateAndInform(state);
	}

	public void hexapodSetSpeedComplete(HexapodState state) {
		setStateAndInform(state);
	}

	public void hexapodGetStateComplete(HexapodState state) {
		setStateAndInform(state);
	}

	public void hexapodCheckMoveComplete(HexapodState state) {
		setStateAndInform(state);
	}

	public void hexapodMoveComplete(HexapodState state) {
		setStateAndInform(state);
	}
	
	
	
	/**
	 * Frames the fields and labels can be expressed in; the selected value is held in
	 * coordinateSystem.
	 */
	private enum CoordinateSystem {
		HEXAPOD,
		IMAGER,
		RLA
	}
	
}
