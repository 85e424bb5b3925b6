/*
 * Swing panel that lets a user connect, home, move and set the speed of a hexapod through a
 * HexapodInterface, and shows the state it reports. Each button handler first marks the panel
 * busy, which disables every button, then calls the interface with the panel itself as the
 * IHexapod listener. Every completion callback passes its HexapodState to setStateAndInform, which
 * clears the busy flag, enables buttons to match the state and shows any error in a dialog.
 * takeControl and returnControl hand the hexapod to other code and back, and are allowed only
 * while no request is pending.
 */
package jhg.alignment.hexapod;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import jhg.pi.HexapodPosition;

public class HexapodPanel extends JPanel implements IHexapod {

    /**
     * Receives every request from the button handlers and supplies a fresh state in returnControl.
     */
    private HexapodInterface hexapod;
    /**
     * Last state applied by setState; read by getLastKnownPosition and by connectButtonClick to
     * choose between open and close.
     */
    private HexapodState hexapodState;
    /**
     * hexapodBusy is true from setHexapodBusy until the next setState; hasHexapodControl is false
     * between takeControl and returnControl, and while false setState disables every button.
     */
    private boolean hexapodBusy, hasHexapodControl;

    private JButton connectButton, homeButton, moveButton, checkMoveButton, setSpeedButton;
    private JFormattedTextField xTextField, yTextField, zTextField;
    private JFormattedTextField uTextField, vTextField, wTextField;
    private JFormattedTextField speedTextField;
    private JLabel xLabel, yLabel, zLabel, uLabel, vLabel, wLabel, speedLabel, statusLabel;

    /**
     * Starts disconnected with control held but does not call setState, so the button enablement
     * and the "Unknown" labels below are set by hand to match; the text fields hold no value until
     * the first setState, and Move, Check and Set stay disabled until then.
     */
    public HexapodPanel(HexapodInterface hexapod) {
        this.hexapod = hexapod;
        // HexapodState would force initialised false, a BAD position and NaN speed anyway because
        // connected is false.
        hexapodState = new HexapodState(false, false, null, HexapodPosition.BAD, Double.NaN);
        hexapodBusy = false;
        hasHexapodControl = true;

        setBorder(new TitledBorder(null, "Hexapod", TitledBorder.LEADING, TitledBorder.TOP, null, null));

        JPanel connectionPanel = new JPanel();
        FlowLayout connectionPanelFlowLayout = (FlowLayout) connectionPanel.getLayout();
        connectionPanelFlowLayout.setAlignment(FlowLayout.LEFT);
        connectionPanel.setBorder(new TitledBorder(null, "Connection", TitledBorder.LEADING, TitledBorder.TOP, null, null));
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
        positionPanel.setBorder(
                new TitledBorder(null, "Position", TitledBorder.LEADING, TitledBorder.TOP, null, null));

        //nominal (longest) width of numbers in text fields
        int textFieldColumns = 4;

        // Both formats use the default locale, so the separators the fields show and parse follow
        // it; the formatted fields convert the user's typed text back to a Number through them.
        NumberFormat nf3 = NumberFormat.getInstance();             //number format for position: 3 decimal places
        nf3.setMinimumFractionDigits(3);
        nf3.setMaximumFractionDigits(3);

        NumberFormat nf4 = NumberFormat.getInstance();             //number format for rotation: 4 decimal places
        nf4.setMinimumFractionDigits(4);
        nf4.setMaximumFractionDigits(4);

        // Each label shows the reported value, while the text field beside it holds the target the
        // user edits; setState overwrites both.
        xLabel = new JLabel("X: Unknown");
        xLabel.setHorizontalAlignment(SwingConstants.TRAILING);    //right-justify text
        xTextField = new JFormattedTextField(nf3);
        xTextField.setColumns(textFieldColumns);
        JLabel xUnitLabel = new JLabel("mm");
        yLabel = new JLabel("Y: Unknown");
        yLabel.setHorizontalAlignment(SwingConstants.TRAILING);    //right-justify text
        yTextField = new JFormattedTextField(nf3);
        yTextField.setColumns(textFieldColumns);
        JLabel yUnitLabel = new JLabel("mm");
        zLabel = new JLabel("Z: Unknown");
        zLabel.setHorizontalAlignment(SwingConstants.TRAILING);    //right-justify text
        zTextField = new JFormattedTextField(nf3);
        zTextField.setColumns(textFieldColumns);
        JLabel zUnitLabel = new JLabel("mm");
        uLabel = new JLabel("U: Unknown");
        uLabel.setHorizontalAlignment(SwingConstants.TRAILING);    //right-justify text
        uTextField = new JFormattedTextField(nf4);
        uTextField.setColumns(textFieldColumns);
        JLabel uUnitLabel = new JLabel("\u00B0");                  //degrees symbol
        vLabel = new JLabel("V: Unknown");
        vLabel.setHorizontalAlignment(SwingConstants.TRAILING);    //right-justify text
        vTextField = new JFormattedTextField(nf4);
        vTextField.setColumns(textFieldColumns);
        JLabel vUnitLabel = new JLabel("\u00B0");                  //degrees symbol
        wLabel = new JLabel("W: Unknown");
        wLabel.setHorizontalAlignment(SwingConstants.TRAILING);    //right-justify text
        wTextField = new JFormattedTextField(nf4);
        wTextField.setColumns(textFieldColumns);
        JLabel wUnitLabel = new JLabel("\u00B0");                  //degrees symbol

        // Move and Check send the six field values as one position and are enabled only when the
        // state is initialised.
        moveButton = new JButton("Move");
        moveButton.setEnabled(false);
        checkMoveButton = new JButton("Check");
        checkMoveButton.setEnabled(false);

        // Horizontally seven columns: X/Y/Z labels, fields and units, then U/V/W labels, fields
        // and units, then the buttons. Labels and fields may shrink to 0 and stretch to
        // Short.MAX_VALUE, while units and buttons keep their preferred width.
        GroupLayout gl_positionPanel = new GroupLayout(positionPanel);
        gl_positionPanel.setAutoCreateGaps(true);
        gl_positionPanel.setAutoCreateContainerGaps(true);
        // Gives Move and Check the same size so they line up in their column.
        gl_positionPanel.linkSize(moveButton, checkMoveButton);

        gl_positionPanel.setHorizontalGroup(
                gl_positionPanel
                        .createSequentialGroup()
                        .addGroup(
                                gl_positionPanel
                                         .createParallelGroup(Alignment.LEADING)
                                         .addComponent(xLabel, 0, GroupLayout.DEFAULT_SIZE,
                                                 Short.MAX_VALUE)
                                         .addComponent(yLabel, 0, GroupLayout.DEFAULT_SIZE,
                                                 Short.MAX_VALUE)
                                         .addComponent(zLabel, 0, GroupLayout.DEFAULT_SIZE,
                                                 Short.MAX_VALUE))
                        .addGroup(
                                gl_positionPanel
                                        .createParallelGroup(Alignment.LEADING)
                                        .addComponent(xTextField, 0, GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)
                                        .addComponent(yTextField, 0, GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)
                                        .addComponent(zTextField, 0, GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE))
                        .addGroup(
                                gl_positionPanel
                                        .createParallelGroup(Alignment.LEADING)
                                        .addComponent(xUnitLabel)
                                        .addComponent(yUnitLabel)
                                        .addComponent(zUnitLabel))
                        .addGroup(
                                gl_positionPanel
                                        .createParallelGroup(Alignment.LEADING)
                                        .addComponent(uLabel, 0, GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)
                                        .addComponent(vLabel, 0, GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)
                                        .addComponent(wLabel, 0, GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE))
                        .addGroup(
                                gl_positionPanel
                                        .createParallelGroup(Alignment.LEADING)
                                        .addComponent(uTextField, 0, GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)
                                        .addComponent(vTextField, 0, GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)
                                        .addComponent(wTextField, 0, GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE))
                        .addGroup(
                                gl_positionPanel
                                        .createParallelGroup(Alignment.LEADING)
                                        .addComponent(uUnitLabel)
                                        .addComponent(vUnitLabel)
                                        .addComponent(wUnitLabel))
                        .addGroup(
                                gl_positionPanel
                                        .createParallelGroup(Alignment.LEADING)
                                        .addComponent(moveButton)
                                        .addComponent(checkMoveButton)));
        // Vertically, three baseline-aligned rows pair X with U, Y with V and Z with W; Move and
        // Check are stacked in a sequential group placed in parallel with those rows, so they sit
        // beside the top rows instead of forming a row of their own.
        gl_positionPanel.setVerticalGroup(
                gl_positionPanel
                        .createParallelGroup(Alignment.LEADING)
                        .addGroup(
                                gl_positionPanel
                                        .createSequentialGroup()
                                        .addGroup(
                                                gl_positionPanel
                                                        .createParallelGroup(Alignment.BASELINE)
                                                        .addComponent(xLabel)
                                                        .addComponent(xTextField)
                                                        .addComponent(xUnitLabel)
                                                        .addComponent(uLabel)
                                                        .addComponent(uTextField)
                                                        .addComponent(uUnitLabel))
                                        .addGroup(
                                                gl_positionPanel
                                                        .createParallelGroup(Alignment.BASELINE)
                                                        .addComponent(yLabel)
                                                        .addComponent(yTextField)
                                                        .addComponent(yUnitLabel)
                                                        .addComponent(vLabel)
                                                        .addComponent(vTextField)
                                                        .addComponent(vUnitLabel))
                                        .addGroup(
                                                gl_positionPanel
                                                        .createParallelGroup(Alignment.BASELINE)
                                                        .addComponent(zLabel)
                                                        .addComponent(zTextField)
                                                        .addComponent(zUnitLabel)
                                                        .addComponent(wLabel)
                                                        .addComponent(wTextField)
                                                        .addComponent(wUnitLabel)))
                        .addGroup(
                                gl_positionPanel
                                        .createSequentialGroup()
                                        .addGroup(
                                                gl_positionPanel
                                                        .createSequentialGroup()
                                                        .addComponent(moveButton)
                                                        .addComponent(checkMoveButton))));
        positionPanel.setLayout(gl_positionPanel);
        
        // The label shows the reported speed; the field takes a new one parsed with the
        // three-decimal format.
        JPanel speedPanel = new JPanel();
        FlowLayout speedPanelFlowLayout = (FlowLayout) speedPanel.getLayout();
        speedPanelFlowLayout.setAlignment(FlowLayout.LEFT);
        speedPanel.setBorder(new TitledBorder(null, "Speed", TitledBorder.LEADING, TitledBorder.TOP, null, null));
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
        statusPanel.setBorder(new TitledBorder(null, "Status", TitledBorder.LEADING, TitledBorder.TOP,
                null, null));
        statusLabel = new JLabel("Not connected");
        statusPanel.add(statusLabel);

        // All four sub-panels share one column and stretch from a preferred width of 457; the
        // vertical group fixes their order as connection, position, speed, status at preferred
        // height, so the horizontal listing order does not affect placement.
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(connectionPanel, GroupLayout.DEFAULT_SIZE, 457, Short.MAX_VALUE)
                .addComponent(speedPanel, GroupLayout.DEFAULT_SIZE, 457, Short.MAX_VALUE)
                .addComponent(positionPanel, GroupLayout.DEFAULT_SIZE, 457, Short.MAX_VALUE)
                .addComponent(statusPanel, GroupLayout.DEFAULT_SIZE, 457, Short.MAX_VALUE)
        );
        groupLayout.setVerticalGroup(
            groupLayout.createSequentialGroup()
                .addComponent(connectionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(positionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(speedPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(statusPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        setLayout(groupLayout);

        // Each listener only delegates to a click handler, and every handler begins with
        // setHexapodBusy.
        connectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                connectButtonClick();
            }
        });
        homeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                homeButtonClick();
            }
        });

        moveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveButtonClick();
            }
        });
        checkMoveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                checkMoveButtonClick();
            }
        });
        setSpeedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setSpeedButtonClick();
            }
        });
    }

    /**
     * Position from the last applied state; HexapodState.position() gives BAD whenever that state
     * is disconnected.
     */
    public HexapodPosition getLastKnownPosition() {
        return hexapodState.position();
    }

    /**
     * Hands the hexapod to other code. Throws if a request is pending or control was already given
     * away; re-applying the stored state disables every button and shows "Automatic control".
     */
    public void takeControl() {
        if (hexapodBusy || !hasHexapodControl) {
            throw new IllegalStateException("takeControl");
        }
        hasHexapodControl = false;
        setState(hexapodState);
    }

    /**
     * Reverses takeControl and throws on the same pending or mismatched cases; it fetches a new
     * state from the hexapod, so the panel shows the hexapod as it is now rather than as it was
     * when control was taken.
     */
    public void returnControl() {
        if (hexapodBusy || hasHexapodControl) {
            throw new IllegalStateException("returnControl");
        }
        hasHexapodControl = true;
        setState(hexapod.currentState());
    }

    /**
     * Clears the busy flag, stores the state, then picks buttons: no control gives all disabled;
     * initialised gives all enabled; connected only gives Disconnect and Home; otherwise only
     * Connect.
     */
    private void setState(HexapodState state) {
        hexapodBusy = false;
        hexapodState = state;

        if (!hasHexapodControl) {
            // The connect button text is left unchanged while control is away.
            connectButton.setEnabled(false);
            homeButton.setEnabled(false);
            moveButton.setEnabled(false);
            checkMoveButton.setEnabled(false);
            setSpeedButton.setEnabled(false);
        } else if (hexapodState.isInitialised()) {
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

        // Position and speed refresh even without control; a disconnected state gives a BAD
        // position and NaN speed, which display as Unknown.
        setPosition(hexapodState.position());
        setSpeed(hexapodState.speed());
        // Status precedence: automatic control, then the state's error text, then Ready.
        if (!hasHexapodControl) {
            statusLabel.setText("Automatic control");
        } else if (hexapodState.error() != null) {
            statusLabel.setText(hexapodState.error());
        } else {
            statusLabel.setText("Ready");
        }
    }

    /**
     * Called by every completion callback. The state is applied before the dialog, so the buttons
     * already match it; the dialog is modal and blocks until dismissed.
     */
    public void setStateAndInform(HexapodState state) {
        setState(state);
        if (state.error() != null) {
            JOptionPane.showMessageDialog(this, "Error: " + state.error(), "Hexapod error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Throws if a request is already pending. Disabling every button stops further clicks until
     * the next setState clears the flag.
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
     * Reads all six fields; any exception, such as a null or non-Number value failing the cast, is
     * swallowed and BAD is returned, and the callers pass that result to the hexapod as it is.
     */
    private HexapodPosition getPosition() {
        try {
            double x = ((Number) xTextField.getValue()).doubleValue();
            double y = ((Number) yTextField.getValue()).doubleValue();
            double z = ((Number) zTextField.getValue()).doubleValue();
            double u = ((Number) uTextField.getValue()).doubleValue();
            double v = ((Number) vTextField.getValue()).doubleValue();
            double w = ((Number) wTextField.getValue()).doubleValue();
            return HexapodPosition.of(x, y, z, u, v, w);
        } catch (Exception e) {
        }
        return HexapodPosition.BAD;
    }

    /**
     * NaN gives "Unknown", otherwise three decimals in the default locale, e.g. 12.34567 gives
     * "12.346".
     */
    private String positionLabelText(double x) {
        return Double.isNaN(x) ? "Unknown" : String.format("%.3f", x);
    }

    /**
     * Same as positionLabelText with four decimals, e.g. 1.5 gives "1.5000".
     */
    private String rotationLabelText(double x) {
        return Double.isNaN(x) ? "Unknown" : String.format("%.4f", x);
    }

    /**
     * A NaN coordinate shows as "X: Unknown" in its label and 0.0 in its field; a known value
     * appears in both.
     */
    private void setPosition(HexapodPosition position) {
        double x = position.x();
        double y = position.y();
        double z = position.z();
        double u = position.u();
        double v = position.v();
        double w = position.w();
        xLabel.setText("X: " + positionLabelText(x));
        yLabel.setText("Y: " + positionLabelText(y));
        zLabel.setText("Z: " + positionLabelText(z));
        uLabel.setText("U: " + rotationLabelText(u));
        vLabel.setText("V: " + rotationLabelText(v));
        wLabel.setText("W: " + rotationLabelText(w));
        // Setting the field values discards any edits the user has not yet sent.
        xTextField.setValue(Double.isNaN(x) ? 0.0 : x);
        yTextField.setValue(Double.isNaN(y) ? 0.0 : y);
        zTextField.setValue(Double.isNaN(z) ? 0.0 : z);
        uTextField.setValue(Double.isNaN(u) ? 0.0 : u);
        vTextField.setValue(Double.isNaN(v) ? 0.0 : v);
        wTextField.setValue(Double.isNaN(w) ? 0.0 : w);
    }

    /**
     * Reads the value last set by setSpeed or parsed from the user's entry.
     */
    private double getSpeed() {
        return ((Number) speedTextField.getValue()).doubleValue();
    }
    
    /**
     * The label uses the three-decimal position format with no prefix; NaN shows "Unknown" and
     * puts 0.0 in the field.
     */
    private void setSpeed(double speed) {
        speedLabel.setText(positionLabelText(speed));
        Double v = Double.isNaN(speed) ? 0.0 : speed;
        speedTextField.setValue(v);
    }

    /**
     * Chooses open or close from the stored state, which matches the button text setState last
     * wrote.
     */
    private void connectButtonClick() {
        setHexapodBusy();
        if (!hexapodState.isConnected()) {
            hexapod.open(this);
        } else {
            hexapod.close(this);
        }
    }

    /**
     * Home runs initialise; the button is enabled once the state is connected.
     */
    private void homeButtonClick() {
        setHexapodBusy();
        hexapod.initialise(this);
    }

    /**
     * Sends the position read from the six fields, or BAD if reading them failed.
     */
    private void moveButtonClick() {
        setHexapodBusy();
        hexapod.move(this, getPosition());
    }

    /**
     * Sends the same field position for checking only; the result arrives through
     * hexapodCheckMoveComplete.
     */
    private void checkMoveButtonClick() {
        setHexapodBusy();
        hexapod.checkMove(this, getPosition());
    }

    /**
     * Sends the speed field value.
     */
    private void setSpeedButtonClick() {
        setHexapodBusy();
        hexapod.setSpeed(this, getSpeed());
    }

    /**
     * Every callback routes through setStateAndInform, which clears the busy flag and reports any
     * error.
     */
    @Override
    public void hexapodOpenComplete(HexapodState state) {
        setStateAndInform(state);
    }

    @Override
    public void hexapodCloseComplete(HexapodState state) {
        setStateAndInform(state);
    }

    @Override
    public void hexapodInitialiseComplete(HexapodState state) {
        setStateAndInform(state);
    }
    
    @Override
    public void hexapodSetSpeedComplete(HexapodState state) {
        setStateAndInform(state);
    }

    @Override
    public void hexapodGetStateComplete(HexapodState state) {
        setStateAndInform(state);
    }

    @Override
    public void hexapodCheckMoveComplete(HexapodState state) {
        setStateAndInform(state);
    }

    @Override
    public void hexapodMoveComplete(HexapodState state) {
        setStateAndInform(state);
    }
}
