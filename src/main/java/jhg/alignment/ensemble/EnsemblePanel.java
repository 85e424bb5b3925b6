/*
 * Swing panel that lets an operator connect to the ensemble, home it, and move it to an entered X,
 * Y, Z target at a chosen speed. Each button click marks the panel busy, disables the buttons, and
 * sends a command to the EnsembleInterface with this panel as the callback target. Every
 * completion callback passes a new EnsembleState to setState, which clears the busy flag and
 * redraws the buttons, position labels and status. takeControl and returnControl hand the ensemble
 * to other code and back. They must alternate, and each must be called while no command is
 * outstanding.
 */
package jhg.alignment.ensemble;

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
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import jhg.math.Point3;

/**
 * Implements IEnsemble so it can receive the results of the commands it issues through the
 * ensemble field.
 */
public class EnsemblePanel extends JPanel implements IEnsemble {
    /**
     * Command target; every request made here passes this panel as the object that receives the
     * result.
     */
    private EnsembleInterface ensemble;

    /* This is updated, fill in the display, by three sources:
     * 1. When completing an open, close, initialise, getState or move operation, corresponding value is used.
     * 2. When control is being returned to this class, current state is fetched.
     * 3. When control is being taken over, old state is retained.
     */
    private EnsembleState ensembleState;

    // Set while a command we issued is outstanding.
    private boolean ensembleBusy;

    // Whether we have control of the ensemble. If not, all controls are disabled.
    private boolean hasEnsembleControl;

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
    private JButton moveButton;

    public EnsemblePanel(EnsembleInterface ensemble) {
        this.ensemble = ensemble;
        // Disconnected starting state; because connected is false the stored position is BAD
        // regardless of the NaNs, which matches the "Unknown" labels set below.
        this.ensembleState = new EnsembleState(false, false, null, Double.NaN, Double.NaN, Double.NaN);
        this.ensembleBusy = false;
        this.hasEnsembleControl = true;

        setBorder(new TitledBorder(null, "Aerotech Ensemble", TitledBorder.LEADING, TitledBorder.TOP, null, null));

        final JPanel connectionPanel = new JPanel();
        FlowLayout fl_connectionPanel = (FlowLayout) connectionPanel.getLayout();
        fl_connectionPanel.setAlignment(FlowLayout.LEFT);
        connectionPanel.setBorder(new TitledBorder(null, "Connection", TitledBorder.LEADING, TitledBorder.TOP, null, null));

        this.connectButton = new JButton("Connect");
        this.connectButton.setVerticalAlignment(SwingConstants.TOP);
        this.connectButton.setHorizontalAlignment(SwingConstants.LEFT);
        connectionPanel.add(this.connectButton);

        this.homeButton = new JButton("Home");
        // Home needs a connection, so it starts disabled like Move.
        this.homeButton.setEnabled(false);
        this.homeButton.setVerticalAlignment(SwingConstants.TOP);
        this.homeButton.setHorizontalAlignment(SwingConstants.LEFT);
        connectionPanel.add(this.homeButton);

        final JPanel positionPanel = new JPanel();
        positionPanel.setBorder(new TitledBorder(null, "Position", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        GroupLayout gl_positionPanel = new GroupLayout(positionPanel);

        final JLabel xUnitLabel, yUnitLabel, zUnitLabel;
        final JLabel speedLabel, speedUnitLabel;

        {
            final int textFieldColumns = 4;
            // One three-decimal format in the default locale is shared by all four fields, so
            // typed values are shown with exactly three fraction digits, e.g. 1.5 shows as 1.500.
            NumberFormat format = NumberFormat.getInstance();
            format.setMinimumFractionDigits(3);
            format.setMaximumFractionDigits(3);

            this.xLabel = new JLabel("X: Unknown");
            this.xLabel.setHorizontalAlignment(SwingConstants.TRAILING);
            this.xTextField = new JFormattedTextField(format);
            this.xTextField.setColumns(textFieldColumns);
            xUnitLabel = new JLabel("mm");

            this.yLabel = new JLabel("Y: Unknown");
            this.yLabel.setHorizontalAlignment(SwingConstants.TRAILING);
            this.yTextField = new JFormattedTextField(format);
            this.yTextField.setColumns(textFieldColumns);
            yUnitLabel = new JLabel("mm");

            this.zLabel = new JLabel("Z: Unknown");
            this.zLabel.setHorizontalAlignment(SwingConstants.TRAILING);
            this.zTextField = new JFormattedTextField(format);
            this.zTextField.setColumns(textFieldColumns);
            zUnitLabel = new JLabel("mm");

            speedLabel = new JLabel("Speed");
            speedLabel.setHorizontalAlignment(SwingConstants.TRAILING);
            this.speedTextField = new JFormattedTextField(format);
            this.speedTextField.setColumns(textFieldColumns);
            // Default entered speed, used only when the computed move distance is 20 or less.
            this.speedTextField.setValue(2.0);
            speedUnitLabel = new JLabel("mm/s");

            this.moveButton = new JButton("Move");
            this.moveButton.setEnabled(false);

            gl_positionPanel.setAutoCreateGaps(true);
            gl_positionPanel.setAutoCreateContainerGaps(true);

            // Four columns: labels, entry fields, unit labels, then the Move button beside all
            // rows. Labels and fields may stretch; the units and the button keep their preferred
            // width.
            gl_positionPanel.setHorizontalGroup(gl_positionPanel.createSequentialGroup()
                .addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
                    .addComponent(xLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(yLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(zLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(speedLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                )
                .addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
                    .addComponent(xTextField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(yTextField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(zTextField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(speedTextField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                )
                .addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
                    .addComponent(xUnitLabel)
                    .addComponent(yUnitLabel)
                    .addComponent(zUnitLabel)
                    .addComponent(speedUnitLabel)
                )
                .addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
                    .addComponent(moveButton)
                )
            );

            // Each row puts a label, field and unit on a shared baseline; the Move button sits in
            // a parallel branch, so it lines up with the top row instead of adding a fifth row.
            gl_positionPanel.setVerticalGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
                .addGroup(gl_positionPanel.createSequentialGroup()
                    .addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
                        .addComponent(xLabel)
                        .addComponent(xTextField)
                        .addComponent(xUnitLabel)
                    )
                    .addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
                        .addComponent(yLabel)
                        .addComponent(yTextField)
                        .addComponent(yUnitLabel)
                    )
                    .addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
                        .addComponent(zLabel)
                        .addComponent(zTextField)
                        .addComponent(zUnitLabel)
                    )
                    .addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
                        .addComponent(speedLabel)
                        .addComponent(speedTextField)
                        .addComponent(speedUnitLabel)
                    )
                )
                .addGroup(gl_positionPanel.createSequentialGroup()
                    .addGroup(gl_positionPanel.createSequentialGroup()
                        .addComponent(moveButton)
                    )
                )
            );
        }

        positionPanel.setLayout(gl_positionPanel);

        final JPanel statusPanel = new JPanel();
        FlowLayout fl_statusPanel = (FlowLayout) statusPanel.getLayout();
        fl_statusPanel.setAlignment(FlowLayout.LEFT);
        statusPanel.setBorder(new TitledBorder(null, "Status", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        this.statusLabel = new JLabel("Not connected");
        statusPanel.add(this.statusLabel);

        GroupLayout gl_this = new GroupLayout(this);
        gl_this.setHorizontalGroup(gl_this.createParallelGroup(Alignment.LEADING)
                .addComponent(connectionPanel, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addComponent(positionPanel, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addComponent(statusPanel, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
        );
        // Sub-panels stack vertically at their preferred heights, while the horizontal group lets
        // them widen with the panel.
        gl_this.setVerticalGroup(gl_this.createSequentialGroup()
                .addComponent(connectionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(positionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(statusPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        setLayout(gl_this);

        // Attach the event handlers.
        this.connectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                connectButtonClick();
            }
        });
        this.homeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                homeButtonClick();
            }
        });
        this.moveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                moveButtonClick();
            }
        });
    }

    /**
     * Reads the last stored state rather than querying the ensemble; returns BAD whenever that
     * state is disconnected.
     */
    public EnsemblePosition getLastKnownPosition() {
        return ensembleState.position();
    }

    public void takeControl() {
        // Precondition: no command is outstanding and the panel is currently in control; otherwise
        // the handover is refused with an exception.
        if (ensembleBusy || !hasEnsembleControl) {
            throw new IllegalStateException("takeControl");
        }
        hasEnsembleControl = false;
        // Re-applies the retained state, so all buttons disable and the status reads automatic
        // control while the labels keep the last known position.
        setState(ensembleState);
    }

    public void returnControl() {
        if (ensembleBusy || hasEnsembleControl) {
            throw new IllegalStateException("returnControl");
        }
        hasEnsembleControl = true;
        // On return, the display is rebuilt from whatever state the ensemble reports now, not from
        // the state retained at takeControl.
        setState(ensemble.currentState());
    }

    /* Whenever state is updated, update the UI appropriately. */
    private void setState(EnsembleState state) {
        // Any state received ends the outstanding command; this is how completion callbacks
        // release the busy lock.
        ensembleBusy = false;
        ensembleState = state;
        // Button rules: without control all are disabled; initialised enables everything;
        // connected but not initialised allows Disconnect and Home only; disconnected allows
        // Connect only.
        if (!hasEnsembleControl) {
            connectButton.setEnabled(false);
            homeButton.setEnabled(false);
            moveButton.setEnabled(false);
        } else if (ensembleState.isInitialised()) {
            connectButton.setEnabled(true);
            connectButton.setText("Disconnect");
            homeButton.setEnabled(true);
            moveButton.setEnabled(true);
        } else if (ensembleState.isConnected()) {
            connectButton.setEnabled(true);
            connectButton.setText("Disconnect");
            homeButton.setEnabled(true);
            moveButton.setEnabled(false);
        } else {
            connectButton.setEnabled(true);
            connectButton.setText("Connect");
            homeButton.setEnabled(false);
            moveButton.setEnabled(false);
        }
        // Refreshes the labels and seeds the target fields from the new state's position.
        setPosition(ensembleState.position());
        // Status priority: automatic control first, then any error text, otherwise Ready.
        if (!hasEnsembleControl) {
            statusLabel.setText("Automatic control");
        } else if (ensembleState.error() != null) {
            statusLabel.setText(ensembleState.error());
        } else {
            statusLabel.setText("Ready");
        }
    }

    /**
     * Used by every completion callback: the display updates first, then any non-null error is
     * reported in a modal dialog.
     */
    private void setStateAndInform(EnsembleState state) {
        setState(state);
        if (state.error() != null) {
            JOptionPane.showMessageDialog(this, "Error: " + state.error(),
                                          "Ensemble error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void setEnsembleBusy() {
        // Rejects a second command before a state has cleared the flag; all three buttons stay
        // disabled until then.
        if (ensembleBusy) {
            throw new IllegalStateException("Ensemble is busy");
        }
        ensembleBusy = true;
        connectButton.setEnabled(false);
        homeButton.setEnabled(false);
        moveButton.setEnabled(false);
    }

    /**
     * Reads the target from the three fields. A null or non-numeric value fails the cast or
     * unboxing, and any such exception returns BAD instead of propagating.
     */
    private EnsemblePosition getPosition() {
        try {
            double x = ((Number) xTextField.getValue()).doubleValue();
            double y = ((Number) yTextField.getValue()).doubleValue();
            double z = ((Number) zTextField.getValue()).doubleValue();
            return EnsemblePosition.of(x, y, z);
        } catch (Exception exc) {
            return EnsemblePosition.BAD;
        }
    }

    /**
     * Labels show each known coordinate to three decimals, or "Unknown" for NaN; e.g. 12.3456
     * becomes "X: 12.346".
     */
    private void setPosition(EnsemblePosition position) {
        double x = position.x();
        if (Double.isNaN(x)) {
            xLabel.setText("X: Unknown");
        } else {
            xLabel.setText(String.format("X: %.3f", x));
        }
        double y = position.y();
        if (Double.isNaN(y)) {
            yLabel.setText("Y: Unknown");
        } else {
            yLabel.setText(String.format("Y: %.3f", y));
        }
        double z = position.z();
        if (Double.isNaN(z)) {
            zLabel.setText("Z: Unknown");
        } else {
            zLabel.setText(String.format("Z: %.3f", z));
        }
        // Fields receive 0 in place of NaN so they never hold NaN. Because getPosition reads
        // through Number, the Integer 0 and Double values both work.
        xTextField.setValue(Double.isNaN(x) ? 0 : x);
        yTextField.setValue(Double.isNaN(y) ? 0 : y);
        zTextField.setValue(Double.isNaN(z) ? 0 : z);
    }

    private double getSpeed() {
        // Read through Number because the field may hold the initial Double or whatever numeric
        // type the format parses.
        return ((Number) speedTextField.getValue()).doubleValue();
    }

    /* When the connect button is clicked.
     * This toggles between "Connect" and "Disconnect".
     * Controls are disabled while waiting for the result.
     */
    protected void connectButtonClick() {
        setEnsembleBusy();
        // The direction is chosen from the stored state: not connected opens, connected closes.
        // Either way the panel stays busy until a state comes back.
        if (!ensembleState.isConnected()) {
            ensemble.open(this);
        } else {
            ensemble.close(this);
        }
    }

    /* When the home button is clicked.
     * Controls are disabled while waiting for the result.
     */
    private void homeButtonClick() {
        setEnsembleBusy();
        // Move only becomes available once a returned state reports initialised.
        ensemble.initialise(this);
    }

    /* When the move button is clicked.
     * We take the target position, compute distance we'll move, and pick a
     * speed based on that.
     */
    private void moveButtonClick() {
        EnsemblePosition ep = getPosition();
        // Distance is measured from the position reported by currentState(), not from the stored
        // ensembleState.
        Point3 pStart = ensemble.currentState().position().asPoint3();
        Point3 pEnd = ep.asPoint3();
        double d = pEnd.minus(pStart).length();
        setEnsembleBusy();
        // Long moves use a fixed speed; short ones use the entered speed.
        double speed =
            d > 50 ? (10) :
            d > 20 ? (5) :
                getSpeed();
        // Worked thresholds: a distance of 60 moves at 10, a distance of 30 moves at 5, and a
        // distance of exactly 20 or less uses the speed field's value.
        ensemble.move(this, speed, ep);
    }

    /* ============ exchange callbacks ============ */
    @Override
    public void ensembleOpenComplete(EnsembleState state) {
        // All five callbacks funnel into setStateAndInform, so each one clears the busy flag,
        // refreshes the display and reports any error.
        setStateAndInform(state);
    }

    @Override
    public void ensembleCloseComplete(EnsembleState state) {
        setStateAndInform(state);
    }

    @Override
    public void ensembleInitialiseComplete(EnsembleState state) {
        setStateAndInform(state);
    }

    @Override
    public void ensembleGetStateComplete(EnsembleState state) {
        setStateAndInform(state);
    }

    @Override
    public void ensembleMoveComplete(EnsembleState state) {
        setStateAndInform(state);
    }
}
