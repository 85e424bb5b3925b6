/*
 * Builds a Swing task window that measures the pose of the split prism assembly from Faro
 * tooling-ball measurements and drives a hexapod toward a chosen destination pose. At start the
 * split prism reference file supplies tooling-ball names, positions and radii. The operator then
 * loads transform files, a Faro export and a target. Measured sphere points are carried into the
 * imager frame, fitted as spheres and matched by name to the reference to give the current pose. A
 * move turns the destination and current poses into a hexapod command. Every hexapod command sets
 * a busy flag, and every IHexapod completion callback clears it, so only one command may be
 * outstanding at a time.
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
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import jhg.alignment.hexapod.HexapodInterface;
import jhg.alignment.hexapod.HexapodState;
import jhg.alignment.hexapod.IHexapod;
import jhg.math.GeometricFit;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;
import jhg.metrology.ToolingBall;
import jhg.pi.HexapodPosition;

/**
 * Implementing IHexapod lets the hexapod interface report each finished command back through the
 * hexapod*Complete callbacks below.
 */
public class TaskPositionSplitPrism extends Task implements IHexapod
    {
    /**
     * Passed to MeasuredSphere.from as the fit tolerance when each Faro sphere is fitted with the
     * radius of its reference tooling ball.
     */
    private static final double tolerance = 0.1;

    public static void main(String[] args)
        {
        createTask(TaskPositionSplitPrism.class);
        }   //  main()


    private HexapodInterface hexapod;
    /**
     * Last state reported by a hexapod callback; Move reads isConnected() from it and takes the
     * hexapod's present position from it.
     */
    private HexapodState hexapodState;
    /**
     * Set by setHexapodBusy when a command is sent and cleared in setStateAndInform when its
     * callback arrives; a second command while it is set throws.
     */
    private boolean hexapodBusy;
    /**
     * Loaded once in createContent and never replaced; its tooling-ball positions anchor the
     * current-pose fit and its radii drive the sphere fits.
     */
    private ToolingBallReference splitPrismReferenceFile;
    /**
     * The Faro-to-reference and reference-to-imager transforms are chained in loadFaroButtonClick
     * to map Faro points into the imager frame.
     */
    private FaroTransformFile faroToReferenceTransform;
    private ImagerTransformFile referenceToImagerTransform;
    /**
     * Needed by moveButtonClick to carry the measured-frame move into a hexapod command; Move
     * stays disabled while it is null.
     */
    private HexapodTransformFile hexapodToImagerTransform;
    /**
     * Assigned only after every sphere in an export has been read and fitted, so it always matches
     * the data last shown in the table.
     */
    private FaroFile faroFile;

    /**
     * NaN until a number is entered; setLimitButtonClick stores the parsed value or NaN.
     */
    private double movementLimit = Double.NaN;
    
    /**
     * Target pose from Calculate or Load; null until one of them succeeds.
     */
    private Transform3 targetTransform = null;
    /**
     * Pose fitted from the latest measurement; null when the last fit had too few matched tooling
     * balls.
     */
    private Transform3 currentTransform = null;
    /**
     * Cleared whenever a hexapod command starts, because the hexapod then moves away from the
     * measured pose; Move needs a fresh Update current after each command.
     */
    private boolean currentTransformValid = false;
    
    /**
     * Holds the fitted spheres; updateCurentButtonClick reads them back from here rather than from
     * a field of its own.
     */
    private ErrorDataModel errorDataModel;
    
    private JButton connectButton;
    private JButton homeButton;
    private JLabel statusLabel;
    private JLabel xCurrentLabel;
    private JLabel yCurrentLabel;
    private JLabel zCurrentLabel;
    private JLabel uCurrentLabel;
    private JLabel vCurrentLabel;
    private JLabel wCurrentLabel;
    private JLabel xTargetLabel;
    private JLabel yTargetLabel;
    private JLabel zTargetLabel;
    private JLabel uTargetLabel;
    private JLabel vTargetLabel;
    private JLabel wTargetLabel;
    private JTextField xTextField;
    private JTextField yTextField;
    private JTextField zTextField;
    private JTextField uTextField;
    private JTextField vTextField;
    private JTextField wTextField;
    private JCheckBox xEnableCheckBox;
    private JCheckBox yEnableCheckBox;
    private JCheckBox zEnableCheckBox;
    private JCheckBox uEnableCheckBox;
    private JCheckBox vEnableCheckBox;
    private JCheckBox wEnableCheckBox;
    /**
     * Package-visible buttons whose enabled state is recomputed from the task state in
     * updateUserInterface and the button handlers.
     */
    JButton setDestinationButton;
    JButton moveButton;
    JTextField limitTextField;
    JButton setLimitButton;
    JButton loadFaroButton;
    JButton updateCurrentButton;
    JButton calculateTargetButton;
    JButton loadTargetButton;
    JButton saveTargetButton;

    
    public TaskPositionSplitPrism() throws Exception
        {
        super("Position the Split Prism Assembly");
        }


    /**
     * Builds all panels and wires the buttons; returns false without building anything when the
     * split prism reference file cannot be read.
     */
    @Override
    public boolean createContent()
        {
        Container contentPane = getContentPane();
        
        try
            {
            // A null result is turned into an IOException so that the missing file and a read
            // error both end in the same dialog and the same false return.
            splitPrismReferenceFile = loadSplitPrismReferenceFile(null);
            if (splitPrismReferenceFile == null)
                {
                throw new IOException("Unable to load split prism reference file");
                }
            }
        catch (IOException e)
            {
            JOptionPane.showMessageDialog(null, "Error: " + e.getMessage(), "Failed read " + iniFileName(),
                    JOptionPane.ERROR_MESSAGE);
            return false;
            }
        
        // Create the hexapod interface for this window
        hexapod = createHexapod(contentPane);
        
        // Placeholder state built from false flags, no error and HexapodPosition.BAD, so the
        // window starts out as not connected; the first hexapod callback replaces it.
        hexapodState = new HexapodState(false, false, null, HexapodPosition.BAD, Double.NaN);
        hexapodBusy = false;

        // --------- Hexapod connection ---------
        
        JPanel connectionPanel = new JPanel();
        FlowLayout connectionPanelFlowLayout = (FlowLayout)connectionPanel.getLayout();
        connectionPanelFlowLayout.setAlignment(FlowLayout.LEFT);
        connectionPanel.setBorder(new TitledBorder(null, "Hexapod Connection", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        
        connectButton = new JButton("Connect");
        connectButton.setVerticalAlignment(SwingConstants.TOP);
        connectButton.setHorizontalAlignment(SwingConstants.LEFT);
        connectionPanel.add(connectButton);
        
        homeButton = new JButton("Home");
        // Home stays disabled until a callback reports a connection.
        homeButton.setEnabled(false);
        homeButton.setVerticalAlignment(SwingConstants.TOP);
        homeButton.setHorizontalAlignment(SwingConstants.LEFT);
        connectionPanel.add(homeButton);

        // --------- Hexapod destination position ---------
        
        JLabel currentLabel = new JLabel("Current");
        JLabel targetLabel = new JLabel("Target");
        JLabel destinationLabel = new JLabel("Destination");
        JLabel enableLabel = new JLabel("Enable");

        xCurrentLabel = new JLabel("Unknown");
        yCurrentLabel = new JLabel("Unknown");
        zCurrentLabel = new JLabel("Unknown");
        uCurrentLabel = new JLabel("Unknown");
        vCurrentLabel = new JLabel("Unknown");
        wCurrentLabel = new JLabel("Unknown");

        xTargetLabel = new JLabel("Unknown");
        yTargetLabel = new JLabel("Unknown");
        zTargetLabel = new JLabel("Unknown");
        uTargetLabel = new JLabel("Unknown");
        vTargetLabel = new JLabel("Unknown");
        wTargetLabel = new JLabel("Unknown");
        
        JLabel xLabel = new JLabel("X:");
        JLabel yLabel = new JLabel("Y:");
        JLabel zLabel = new JLabel("Z:");
        // The three rotation rows, shown as θx, θy and θz and measured in degrees according to
        // their unit labels.
        JLabel uLabel = new JLabel("\u03B8x:");
        JLabel vLabel = new JLabel("\u03B8y:");
        JLabel wLabel = new JLabel("\u03B8z:");
        
        xTextField = new JTextField();
        yTextField = new JTextField();
        zTextField = new JTextField();
        uTextField = new JTextField();
        vTextField = new JTextField();
        wTextField = new JTextField();
        
        xEnableCheckBox = new JCheckBox();
        yEnableCheckBox = new JCheckBox();
        zEnableCheckBox = new JCheckBox();
        uEnableCheckBox = new JCheckBox();
        vEnableCheckBox = new JCheckBox();
        wEnableCheckBox = new JCheckBox();
        
        JLabel xUnitLabel = new JLabel("mm");
        JLabel yUnitLabel = new JLabel("mm");
        JLabel zUnitLabel = new JLabel("mm");
        JLabel uUnitLabel = new JLabel("\u00B0");
        JLabel vUnitLabel = new JLabel("\u00B0");
        JLabel wUnitLabel = new JLabel("\u00B0");

        // Enabled only once a target exists; Move also needs a connection, a fitted current pose
        // and the hexapod transform.
        setDestinationButton = new JButton("Set destination to target");
        setDestinationButton.setEnabled(false);
        
        moveButton = new JButton("Move");
        moveButton.setEnabled(false);
        
        JLabel movementLimitLabel = new JLabel("Movement limit:");
        limitTextField = new JTextField();

        JLabel limitUnitLabel = new JLabel("mm");
        setLimitButton = new JButton("Set limit");
        
        JPanel positionPanel = new JPanel();
        positionPanel.setBorder(new TitledBorder(null, "Split Prism Position", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        // Grid of six columns: axis name, current value, target value, editable destination, unit
        // and an enable box that picks whether that axis is taken from the text field.
        GroupLayout gl_positionPanel = new GroupLayout(positionPanel);
        gl_positionPanel.setAutoCreateGaps(true);
        gl_positionPanel.setAutoCreateContainerGaps(true);
        // Value columns may stretch up to Short.MAX_VALUE, so extra width goes to the current,
        // target and destination columns rather than to the fixed labels and check boxes.
        gl_positionPanel.setHorizontalGroup(
            gl_positionPanel.createParallelGroup(Alignment.LEADING)
                .addGroup(gl_positionPanel.createSequentialGroup()
                    .addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
                        .addComponent(xLabel)
                        .addComponent(yLabel)
                        .addComponent(zLabel)
                        .addComponent(uLabel)
                        .addComponent(vLabel)
                        .addComponent(wLabel))
                    .addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
                        .addComponent(currentLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(xCurrentLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(yCurrentLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(zCurrentLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(uCurrentLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(vCurrentLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(wCurrentLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
                        .addComponent(targetLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(xTargetLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(yTargetLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(zTargetLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(uTargetLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(vTargetLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(wTargetLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
                        .addComponent(destinationLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(xTextField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(yTextField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(zTextField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(uTextField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(vTextField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(wTextField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
                        .addComponent(xUnitLabel)
                        .addComponent(yUnitLabel)
                        .addComponent(zUnitLabel)
                        .addComponent(uUnitLabel)
                        .addComponent(vUnitLabel)
                        .addComponent(wUnitLabel))
                    .addGroup(gl_positionPanel.createParallelGroup(Alignment.LEADING)
                        .addComponent(enableLabel)
                        .addComponent(xEnableCheckBox)
                        .addComponent(yEnableCheckBox)
                        .addComponent(zEnableCheckBox)
                        .addComponent(uEnableCheckBox)
                        .addComponent(vEnableCheckBox)
                        .addComponent(wEnableCheckBox)))
                .addGroup(gl_positionPanel.createSequentialGroup()
                    .addComponent(setDestinationButton)
                    .addComponent(moveButton))
                .addGroup(gl_positionPanel.createSequentialGroup()
                    .addComponent(movementLimitLabel)
                    .addComponent(limitTextField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(limitUnitLabel)
                    .addComponent(setLimitButton))
            );

        // One baseline-aligned row per axis under the header row, followed by the move buttons and
        // the limit row.
        gl_positionPanel.setVerticalGroup(
            gl_positionPanel.createSequentialGroup()
                .addGroup(gl_positionPanel.createSequentialGroup()
                    .addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
                        .addComponent(currentLabel)
                        .addComponent(targetLabel)
                        .addComponent(destinationLabel)
                        .addComponent(enableLabel))
                    .addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
                        .addComponent(xLabel)
                        .addComponent(xCurrentLabel)
                        .addComponent(xTargetLabel)
                        .addComponent(xTextField)
                        .addComponent(xUnitLabel)
                        .addComponent(xEnableCheckBox))
                    .addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
                        .addComponent(yLabel)
                        .addComponent(yCurrentLabel)
                        .addComponent(yTargetLabel)
                        .addComponent(yTextField)
                        .addComponent(yUnitLabel)
                        .addComponent(yEnableCheckBox))
                    .addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
                        .addComponent(zLabel)
                        .addComponent(zCurrentLabel)
                        .addComponent(zTargetLabel)
                        .addComponent(zTextField)
                        .addComponent(zUnitLabel)
                        .addComponent(zEnableCheckBox))
                    .addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
                        .addComponent(uLabel)
                        .addComponent(uCurrentLabel)
                        .addComponent(uTargetLabel)
                        .addComponent(uTextField)
                        .addComponent(uUnitLabel)
                        .addComponent(uEnableCheckBox))
                    .addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
                        .addComponent(vLabel)
                        .addComponent(vCurrentLabel)
                        .addComponent(vTargetLabel)
                        .addComponent(vTextField)
                        .addComponent(vUnitLabel)
                        .addComponent(vEnableCheckBox))
                    .addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
                        .addComponent(wLabel)
                        .addComponent(wCurrentLabel)
                        .addComponent(wTargetLabel)
                        .addComponent(wTextField)
                        .addComponent(wUnitLabel)
                        .addComponent(wEnableCheckBox)))
                .addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
                    .addComponent(setDestinationButton)
                    .addComponent(moveButton))
                .addGroup(gl_positionPanel.createParallelGroup(Alignment.BASELINE)
                    .addComponent(movementLimitLabel)
                    .addComponent(limitTextField)
                    .addComponent(limitUnitLabel)
                    .addComponent(setLimitButton))
            );

        positionPanel.setLayout(gl_positionPanel);
        
        // --------- Hexapod Status ---------
        
        JPanel statusPanel = new JPanel();
        FlowLayout statusPanelFlowLayout = (FlowLayout)statusPanel.getLayout();
        statusPanelFlowLayout.setAlignment(FlowLayout.LEFT);
        statusPanel.setBorder(new TitledBorder(null, "Hexapod Status", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        
        statusLabel = new JLabel("Not connected");
        statusPanel.add(statusLabel);

        // --------- Imager transform ---------

        JPanel imagerPanel = new JPanel();
        FlowLayout imagerPanelFlowLayout = (FlowLayout)imagerPanel.getLayout();
        imagerPanelFlowLayout.setAlignment(FlowLayout.LEFT);
        
        JButton loadImagerTransformButton = new JButton("Load reference to imager transform");
        imagerPanel.add(loadImagerTransformButton);
        
        JButton loadHexapodTransformButton = new JButton("Load hexapod to imager transform");
        imagerPanel.add(loadHexapodTransformButton);
        
        // --------- Faro transform ---------
        
        JPanel faroPanel = new JPanel();
        FlowLayout faroPanelFlowLayout = (FlowLayout)faroPanel.getLayout();
        faroPanelFlowLayout.setAlignment(FlowLayout.LEFT);
        
        JButton loadTransformButton = new JButton("Load Faro to reference transform");
        faroPanel.add(loadTransformButton);
        
        loadFaroButton = new JButton("Load Faro export file");
        // Disabled until a Faro-to-reference transform is loaded; loadTransformButtonClick
        // switches it.
        loadFaroButton.setEnabled(false);
        loadFaroButton.setEnabled(false);
        faroPanel.add(loadFaroButton);
        
        // --------- Measured split prism state ---------
        
        JTable errorTable = new JTable();
        // Preferred viewport of 400 by 100 pixels, which sets the table's starting size in the
        // layout.
        errorTable.setPreferredScrollableViewportSize(new Dimension(400, 100));
        errorDataModel = new ErrorDataModel();
        errorTable.setModel(errorDataModel);
        JScrollPane scrollpane = new JScrollPane(errorTable);

        JPanel updatePanel = new JPanel();
        FlowLayout updatePanelFlowLayout = (FlowLayout)updatePanel.getLayout();
        updatePanelFlowLayout.setAlignment(FlowLayout.LEFT);
        
        // Enabled only after a Faro export has been read and fitted in full.
        updateCurrentButton = new JButton("Update current");
        updateCurrentButton.setEnabled(false);
        updatePanel.add(updateCurrentButton);
        
        // --------- Target ---------

        JPanel targetPanel = new JPanel();
        FlowLayout targetPanelFlowLayout = (FlowLayout)targetPanel.getLayout();
        targetPanelFlowLayout.setAlignment(FlowLayout.LEFT);
        
        // Calculate sets the target to the identity transform.
        calculateTargetButton = new JButton("Calculate target");
        targetPanel.add(calculateTargetButton);
        
        loadTargetButton = new JButton("Load target");
        targetPanel.add(loadTargetButton);
        
        saveTargetButton = new JButton("Save current as target");
        // Enabled once a current pose has been fitted.
        saveTargetButton.setEnabled(false);
        targetPanel.add(saveTargetButton);
        
        // --------- Main content ---------
        
        GroupLayout groupLayout = new GroupLayout(contentPane);
        groupLayout.setAutoCreateGaps(true);
        groupLayout.setAutoCreateContainerGaps(true);
        // Two side-by-side columns: hexapod control on the left, and on the right the transforms,
        // the measurement table and the target controls.
        groupLayout.setHorizontalGroup(
            groupLayout.createSequentialGroup()
                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(connectionPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(positionPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(statusPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(imagerPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(faroPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(scrollpane)
                    .addComponent(updatePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(targetPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );
        // Every panel is held at its preferred height, so the scroll pane is the only part of the
        // right column that takes up extra vertical space.
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(connectionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(positionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(statusPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(imagerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(faroPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(scrollpane)
                    .addComponent(updatePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(targetPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            );
        contentPane.setLayout(groupLayout);

        // --------- Actions ---------
        
        connectButton.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(ActionEvent arg0)
                {
                connectButtonClick();
                }
            });

        // Each listener only forwards to a named *Click method, so the behaviour of each button
        // can be found and changed in one place.
        homeButton.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(ActionEvent arg0)
                {
                homeButtonClick();
                }
            });
        
        setDestinationButton.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(ActionEvent arg0) { setDestinationButtonClick(); }
            });

        moveButton.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(ActionEvent arg0) { moveButtonClick(); }
            });
        
        setLimitButton.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(ActionEvent arg0) { setLimitButtonClick(); }
            });
        
        loadImagerTransformButton.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(ActionEvent arg0) { loadImagerTransformButtonClick(); }
            });
        
        loadTransformButton.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(ActionEvent arg0) { loadTransformButtonClick(); }
            });
        
        loadFaroButton.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(ActionEvent arg0) { loadFaroButtonClick(); }
            });
        
        calculateTargetButton.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(ActionEvent arg0) { calculateTargetButtonClick(); }
            });
        
        loadTargetButton.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(ActionEvent arg0) { loadTargetButtonClick(); }
            });
        
        saveTargetButton.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(ActionEvent arg0) { saveTargetButtonClick(); }
            });
        
        updateCurrentButton.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(ActionEvent arg0) { updateCurentButtonClick(); }
            });
        
        loadHexapodTransformButton.addActionListener(new ActionListener()
            {
            @Override
            public void actionPerformed(ActionEvent arg0) { loadHexapodTransformButtonClick(); }
            });
        
        // Reaching here means the reference file was read and every component is wired.
        return true;
        }


    /**
     * Does not call updateUserInterface, so the Move button reflects a newly loaded transform only
     * at the next UI refresh.
     */
    protected void loadHexapodTransformButtonClick()
        {
        hexapodToImagerTransform = (HexapodTransformFile)getTransformFile(HexapodTransformFile.class);
        }


    /**
     * Fits the current pose from the table's spheres: each measured centre is paired with the
     * reference position of the same name, and the rigid fit of these pairs becomes
     * currentTransform.
     */
    protected void updateCurentButtonClick()
        {
        // Works on a copy, so later changes to the table's data do not affect this fit.
        List<MeasuredSphere> spheres = errorDataModel.SplitPrismToolingBalls();
        if (spheres != null)
            {
            List<Point3> p = new ArrayList<>(8);
            List<Point3> q = new ArrayList<>(8);
            for (MeasuredSphere ms: spheres)
                {
                // Spheres whose names are absent from the reference file are skipped, so p and q
                // always stay the same length and paired by index.
                Point3 reference = splitPrismReferenceFile.position(ms.name());
                if (reference != null)
                    {
                    p.add(reference);
                    q.add(ms.sphere().centre());
                    }
                }
            // A rigid fit needs at least three matched points; for example, eight spheres of which
            // only two match the reference leave the current pose cleared instead of fitted.
            if (p.size() >= 3)
                {
                // Aligns the reference positions p with the measured imager-frame centres q; the
                // result is printed to standard output for inspection.
                Transform3 t = GeometricFit.align(p, q);
                System.out.println("Current");
                System.out.print(t.matrix().toString("%.6f"));
                System.out.println(t.translation().toString("%.6f"));

                setCurrentPosition(t);
                }
            else
                {
                // With too few matched points the old pose is cleared as well, so a stale pose is
                // never kept after a failed update.
                setCurrentPosition(null);
                }
            }
        else
            {
            setCurrentPosition(null);
            }
        updateUserInterface();
        }


    /**
     * This nastily tests all the things that can change (and call this)
     * to enable and disable various things.
     */
    private void updateUserInterface()
        {
        // Move needs a valid measured pose, a target, a connected hexapod and the
        // hexapod-to-imager transform, which are exactly the values that moveButtonClick and
        // getDestination dereference.
        moveButton.setEnabled(
                currentTransformValid &&
                currentTransform != null &&
                targetTransform != null &&
                hexapodState.isConnected() &&
                hexapodToImagerTransform != null);
        setDestinationButton.setEnabled(
                targetTransform != null);
        saveTargetButton.setEnabled(
                currentTransform != null);
        }


    /**
     * Sets the reference-to-imager transform used when Faro points are mapped into the imager
     * frame; it does not refresh the buttons.
     */
    protected void loadImagerTransformButtonClick()
        {
        referenceToImagerTransform = (ImagerTransformFile)getTransformFile(ImagerTransformFile.class);
        }
    
    
    /**
     * Toggles the connection according to the last reported state; the result arrives later
     * through hexapodOpenComplete or hexapodCloseComplete.
     */
    private void connectButtonClick()
        {
        // Must come first: it throws if a command is still outstanding, which leaves the flags
        // below untouched.
        setHexapodBusy();
        currentTransformValid = false;
        // setHexapodBusy refreshed the buttons before the valid flag was cleared, so Move is
        // disabled explicitly here.
        moveButton.setEnabled(false);        
        if (!hexapodState.isConnected())
            {
            hexapod.open(this);
            }
        else
            {
            hexapod.close(this);
            }
        }

    
    /**
     * Homing goes through hexapod.initialise, and its result comes back in
     * hexapodInitialiseComplete.
     */
    private void homeButtonClick()
        {
        setHexapodBusy();
        currentTransformValid = false;
        moveButton.setEnabled(false);        
        hexapod.initialise(this); 
        }
    
    
    /**
     * Copies the target into the destination fields with three decimals; with no target every
     * field is blanked.
     */
    private void setDestinationButtonClick()
        {
        if (targetTransform != null)
            {
            // The target transform is split into x, y, z and the u, v, w rotations, in the same
            // form as the position labels.
            HexapodPosition currentPosition = HexapodPosition.of(targetTransform.translation(), targetTransform.matrix());
            setTextFieldValue(xTextField, currentPosition.x());
            setTextFieldValue(yTextField, currentPosition.y());
            setTextFieldValue(zTextField, currentPosition.z());
            setTextFieldValue(uTextField, currentPosition.u());
            setTextFieldValue(vTextField, currentPosition.v());
            setTextFieldValue(wTextField, currentPosition.w());
            }
        else
            {
            setTextFieldValue(xTextField, Double.NaN);
            setTextFieldValue(yTextField, Double.NaN);
            setTextFieldValue(zTextField, Double.NaN);
            setTextFieldValue(uTextField, Double.NaN);
            setTextFieldValue(vTextField, Double.NaN);
            setTextFieldValue(wTextField, Double.NaN);
            }
        }
    
    
    /**
     * Builds the destination pose, turns the measured move into a hexapod command and sends it;
     * nothing is sent when the destination is rejected.
     */
    private void moveButtonClick()
        {
        // Null when the assembled position reports isBad; an enabled axis whose text cannot be
        // parsed becomes NaN there.
        Transform3 destination = getDestination();
        if (destination == null)
            {
            JOptionPane.showMessageDialog(this, "Destination is bad", "Move failed", JOptionPane.ERROR_MESSAGE);
            }
        else
            {
            // The move is expressed in the measured frame: destination · current⁻¹. Applying it
            // on the left of the current pose gives the destination again.
            Transform3 moveTransform = destination.multipliedBy(currentTransform.inverse());
            // The intermediate transforms are printed to standard output so that each step of the
            // conversion can be checked by hand.
            System.out.println("---------------------------------------");
            System.out.println("moveTransform");
            System.out.print(moveTransform.matrix());
            System.out.println(moveTransform.translation());
            Transform3 hexapodToImager = hexapodToImagerTransform.transform();
            System.out.println("hexapodToImager");
            System.out.print(hexapodToImager.matrix());
            System.out.println(hexapodToImager.translation());
            // The measured-frame move is wrapped as hexapodToImager · move · hexapodToImager⁻¹ to
            // express it in the hexapod's own frame.
            Transform3 imagerMove = hexapodToImager.multipliedBy(moveTransform).multipliedBy(hexapodToImager.inverse());
            System.out.println("m");
            System.out.print(imagerMove.matrix());
            System.out.println(imagerMove.translation());
            // The move is applied to the position the hexapod last reported, not to a fitted pose,
            // so the command is relative to where the hexapod believes it is.
            HexapodPosition hp = hexapodState.position();
            System.out.println("hp");
            System.out.println(hp);
            // Worked case: with every enable box cleared, destination equals the current pose as
            // long as HexapodPosition.of and asTransform invert each other, so the move is the
            // identity, imagerMove is the identity and mt equals hp, which commands the hexapod to
            // stay where it is.
            Transform3 mt = imagerMove.multipliedBy(hp.asTransform());
            System.out.println("mt");
            System.out.print(mt.matrix());
            System.out.println(mt.translation());
            HexapodPosition destinationPosition = HexapodPosition.of(mt);
            System.out.println("h");
            System.out.println(destinationPosition);

            // After the move the old measurement no longer describes the prism, so Move stays off
            // until a new measurement is fitted.
            currentTransformValid = false;
            moveButton.setEnabled(false);
            setHexapodBusy();
            hexapod.move(this, destinationPosition);
            }
        }

    
    /**
     * Parses the limit field and writes it back in canonical form, for example "2" becomes
     * "2.000"; unparsable text clears both the field and the limit.
     */
    private void setLimitButtonClick()
        {
        movementLimit = getTextFieldValue(limitTextField);
        if (Double.isNaN(movementLimit))
            {
            limitTextField.setText(null);
            }
        else
            {
            limitTextField.setText(String.format("%.3f", movementLimit));
            }
        }

    
    /**
     * The Faro export button follows this field, so a null result disables it again.
     */
    private void loadTransformButtonClick()
        {
        faroToReferenceTransform = (FaroTransformFile)getTransformFile(FaroTransformFile.class);
        loadFaroButton.setEnabled(faroToReferenceTransform != null);
        }

    
    /**
     * Reads a Faro export, maps all its points into the imager frame, fits spheres for Sphere 1 to
     * Sphere 8 and shows them in the table. Any failure, and also cancelling the dialog, leaves
     * spheres null, which empties the table and disables Update current.
     */
    private void loadFaroButtonClick()
        {
        List<MeasuredSphere> spheres = null;
        // The chooser opens in the Faro export directory and lists .txt files.
        JFileChooser chooser = new JFileChooser(faroExportDirectory());
        chooser.setDialogTitle("Open Faro Export File");
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Faro output files", "txt");
        chooser.setFileFilter(filter);
        int returnVal = chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION)
            {
            // Get the name of the file.
            String fileName = null;
            try
                {
                // If the canonical path cannot be resolved, fileName stays null and the code falls
                // through to clearing the table.
                fileName = chooser.getSelectedFile().getCanonicalPath();
                }
            catch (IOException e)
                {
                JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "Failed to load Faro file", JOptionPane.ERROR_MESSAGE);
                }
            if (fileName != null)
                {
                try
                    {
                    FaroFile loaded = FaroFile.load(fileName);
                    MeasurementSet ms = loaded.measurementSet();
                    // An export with no features is treated as a failure, so an empty measurement
                    // never replaces the table's data.
                    if (ms.size() > 0)
                        {
                        // Composes Faro to reference with reference to imager, giving one
                        // transform that maps Faro coordinates into the imager frame; its inverse
                        // is printed as well for checking.
                        Transform3 t = referenceToImagerTransform.transform().multipliedBy(
                                faroToReferenceTransform.transform());
                        System.out.println("Faro to Imager");
                        System.out.print(t.matrix().toString("%.6f"));
                        System.out.println(t.translation().toString("%.6f"));
                        System.out.println("Faro to Imager inverse");                                                            
                        System.out.print(t.inverse().matrix().toString("%.6f"));
                        System.out.println(t.inverse().translation().toString("%.6f"));
                        
                        spheres = new ArrayList<>(8);
                        // The names Sphere 1 to Sphere 8 must all be present; for example, an
                        // export that stops at Sphere 7 fails with "Sphere 8 not in Faro file" and
                        // loads nothing.
                        for (int i = 1; i <= 8; i++)
                            {
                            String name = String.format("Sphere %d", i);
                            MeasuredFeature f = ms.get(name);
                            if (f == null)
                                {
                                throw new IOException(name + " not in Faro file");
                                }
                            List<Point3> fp = f.points();
                            List<Point3> ip = new ArrayList<>(fp.size());
                            for (Point3 p: fp)
                                {
                                // Each raw probe point is moved into the imager frame before
                                // fitting, so the fitted centres and the reference positions are
                                // compared in the same frame.
                                ip.add(t.transform(p));
                                }
                            f = new MeasuredFeature(f.name(), ip);
                            // Spheres with no tooling ball of the same name in the reference file
                            // are left out of the table instead of failing the load.
                            ToolingBall tb = splitPrismReferenceFile.get(f.name());
                            if (tb != null)
                                {
                                // The fit uses the known tooling-ball radius; a null result means
                                // no acceptable fit within the tolerance and aborts the whole
                                // load.
                                MeasuredSphere s = MeasuredSphere.from(f, tb.radius(), tolerance);
                                if (s == null)
                                    {
                                    throw new IOException("Failed to fit sphere to " + name); 
                                    }
                                spheres.add(s);
                                }
                            }
                        // Kept only once every sphere has succeeded, so saveTargetButtonClick
                        // writes the state of the file whose data produced the current table.
                        faroFile = loaded;
                        }
                    else
                        {
                        throw new IOException("No measurement features in Faro file");
                        }
                    }
                catch (Exception e)
                    {
                    // Any failure discards the spheres gathered so far, so a partly fitted set is
                    // never shown.
                    spheres = null;
                    JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "Failed to load Faro file", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        // Runs on every path, including cancel, so the table and the Update current button always
        // reflect the outcome of this attempt.
        errorDataModel.setFaroData(spheres);
        updateCurrentButton.setEnabled(spheres != null);
        }
    
    
    /**
     * The calculated target is simply the identity transform, which the labels then show in
     * position form.
     */
    private void calculateTargetButtonClick()
        {
        setTargetPosition(Transform3.IDENTITY);
        }
    
    
    /**
     * Loads a target transform from a chosen file; cancelling or any error leaves the previous
     * target unchanged, because setTargetPosition runs only after a successful load.
     */
    private void loadTargetButtonClick()
        {
        JFileChooser chooser = new JFileChooser(faroExportDirectory());
        chooser.setDialogTitle("Open Split Prism Target File");
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Split prism target files", "txt");
        chooser.setFileFilter(filter);
        int returnVal = chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION)
            {
            // Get the name of the file.
            String fileName = null;
            try
                {
                fileName = chooser.getSelectedFile().getCanonicalPath();
                }
            catch (IOException e)
                {
                JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "Failed to load split prism target file", JOptionPane.ERROR_MESSAGE);
                // Returns early because there is no file name to load.
                return;
                }
            try
                {
                SplitPrismTargetFile tf = SplitPrismTargetFile.load(fileName);
                // Updates the target labels and the button states through setTargetPosition.
                setTargetPosition(tf.transform());
                }
            catch (Exception e)
                {
                JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "Failed to load split prism target file", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    
    
    /**
     * Writes the current fitted pose as a target file in the transform directory, followed by the
     * state of each transform file and of the Faro file as lines prefixed with "! ".
     */
    private void saveTargetButtonClick()
        {
        if (currentTransform == null)
            {
            JOptionPane.showMessageDialog(this, "Current transform is not valid", "Failed to save split prism target file", JOptionPane.ERROR_MESSAGE);
            return;
            }
        
        // The base name comes from outputFileName and is resolved against the absolute, normalised
        // transform directory.
        String outputFileName = outputFileName("SplitPrismTarget");
        try
            {
            // The header and footer lines carry the file name and a local timestamp, and use CRLF
            // line endings.
            Path path = Paths.get(transformDirectory()).toAbsolutePath().normalize();
            String fullName = path.resolve(outputFileName).toString();
            FileWriter fw = new FileWriter(fullName);
            fw.write("! == " + outputFileName + " start \r\n");
            Date now = Calendar.getInstance().getTime();
            DateFormat df = DateFormat.getDateTimeInstance();
            fw.write("! Split prism target produced at " + df.format(now) + "\r\n");
            
            // The pose itself goes between the header and the state lines, so a load can find the
            // transform in the text.
            Transform3DIO.writeTo(currentTransform, fw);
            
            // The three transforms and the Faro file must all be present; any exception here,
            // including a missing one, is caught and shown as a save failure.
            hexapodToImagerTransform.writeStateTo(fw, "! ");
            referenceToImagerTransform.writeStateTo(fw, "! ");
            faroToReferenceTransform.writeStateTo(fw, "! ");
            faroFile.writeStateTo(fw, "! ");
            
            fw.write("! == " + outputFileName + " end \r\n");
            fw.close();
            }
        catch (Exception e)
            {
            JOptionPane.showMessageDialog(null, e.getMessage(), "Failed to save transform file", JOptionPane.ERROR_MESSAGE);
            return;
            }
        // The success dialog is reached only after the writer is closed without error.
        JOptionPane.showMessageDialog(null, "File " + outputFileName + " saved", "Save transform file", JOptionPane.INFORMATION_MESSAGE);
        }

    
    /**
     * Common handler for every hexapod callback: it clears the busy flag, stores the state and
     * updates the connect label, the Home button, the status text and the Move button.
     */
    public void setStateAndInform(HexapodState state)
        {
        hexapodBusy = false;
        hexapodState = state;
        boolean connected = state.isConnected();
        homeButton.setEnabled(connected);
        connectButton.setText(connected ? "Disconnect" : "Connect");
        // This first choice for Move is replaced by updateUserInterface below, whose rule also
        // needs a valid current pose and the hexapod transform.
        moveButton.setEnabled(connected && targetTransform != null);
        
        if (state.error() != null)
            {
            statusLabel.setText("Error: " + state.error());
            }
        else
            {
            statusLabel.setText(connected ? "Connected" : "Not connected");
            }
        
        // Runs before the error dialog, so the labels already show the new state while the modal
        // dialog is open.
        updateUserInterface();
        
        // Errors are shown twice, in the status label and in a modal dialog, and the busy flag is
        // already cleared so the operator can retry.
        if (state.error() != null)
            {
            JOptionPane.showMessageDialog(this, "Error: " + state.error(), "Hexapod error", JOptionPane.ERROR_MESSAGE);
            }
        }


    /**
     * Guards against overlapping hexapod commands: a click while a command is outstanding throws
     * IllegalStateException out of the listener instead of sending a second command.
     */
    private void setHexapodBusy()
        {
        if (hexapodBusy) throw new IllegalStateException("Heapod is busy");
        hexapodBusy = true;
        updateUserInterface();
        }

    
    // -----------------------------------------------

    
    @Override
    public void hexapodOpenComplete(HexapodState state)
        {
        // Each of the seven IHexapod callbacks forwards to setStateAndInform, so every command
        // completion releases the busy flag the same way.
        setStateAndInform(state);
        }


    @Override
    public void hexapodCloseComplete(HexapodState state)
        {
        setStateAndInform(state);
        }

    
    @Override
    public void hexapodInitialiseComplete(HexapodState state)
        {
        setStateAndInform(state);
        }


    @Override
    public void hexapodSetSpeedComplete(HexapodState state)
        {
        setStateAndInform(state);
        }


    @Override
    public void hexapodGetStateComplete(HexapodState state)
        {
        setStateAndInform(state);
        }

    
    @Override
    public void hexapodCheckMoveComplete(HexapodState state)
        {
        setStateAndInform(state);
        }


    @Override
    public void hexapodMoveComplete(HexapodState state)
        {
        setStateAndInform(state);
        }

    
    // ------------------------------------------------------------

    
    private double getTextFieldValue(JTextField field)
        {
        // Any parse failure, including empty text, returns NaN; for example "  1.5 " trims to 1.5,
        // while "" or "abc" give NaN.
        try
            {
            String s = field.getText().trim();
            return Double.parseDouble(s);
            }
        catch (Exception e)
            {
            return Double.NaN;
            }
        }

    
    private void setTextFieldValue(JTextField field, double value)
        {
        // NaN gives null text, which leaves the field empty; other values are written with three
        // decimals.
        String s = Double.isNaN(value) ? null : String.format("%.3f", value);
        field.setText(s);
        }
    
    
    /**
     * Builds the destination pose axis by axis: an enabled axis takes its text field, a disabled
     * one keeps the current measured value. For example, with only z enabled and "0.5" typed, x,
     * y, u, v and w come from the current pose and z is 0.5.
     */
    private Transform3 getDestination()
        {
        // Needs currentTransform to be non-null; Move is enabled only when it is.
        HexapodPosition current = HexapodPosition.of(currentTransform);
        double x = xEnableCheckBox.isSelected() ? getTextFieldValue(xTextField) : current.x();
        double y = yEnableCheckBox.isSelected() ? getTextFieldValue(yTextField) : current.y();
        double z = zEnableCheckBox.isSelected() ? getTextFieldValue(zTextField) : current.z();
        double u = uEnableCheckBox.isSelected() ? getTextFieldValue(uTextField) : current.u();
        double v = vEnableCheckBox.isSelected() ? getTextFieldValue(vTextField) : current.v();
        double w = wEnableCheckBox.isSelected() ? getTextFieldValue(wTextField) : current.w();
        HexapodPosition hp = HexapodPosition.of(x, y, z, u, v, w);
        // A position that reports isBad becomes null, which moveButtonClick shows as "Destination
        // is bad".
        return hp.isBad() ? null : hp.asTransform();
        }
    
    
    // ------------------------------------------------------------

    
    private String positionLabelText(double x)
        {
        // NaN is shown as "Unknown", the same text the labels start with.
        return Double.isNaN(x) ? "Unknown" : String.format("%.3f", x);
        }

    
    /**
     * Stores the fitted pose, derives the valid flag from it and refreshes the current-value
     * labels and buttons; null resets every label to "Unknown".
     */
    private void setCurrentPosition(Transform3 position)
        {
        currentTransform = position;
        currentTransformValid = (position != null);
        if (currentTransformValid)
            {
            HexapodPosition hp = HexapodPosition.of(position);
            xCurrentLabel.setText(positionLabelText(hp.x()));
            yCurrentLabel.setText(positionLabelText(hp.y()));
            zCurrentLabel.setText(positionLabelText(hp.z()));
            uCurrentLabel.setText(positionLabelText(hp.u()));
            vCurrentLabel.setText(positionLabelText(hp.v()));
            wCurrentLabel.setText(positionLabelText(hp.w()));
            }
        else
            {
            xCurrentLabel.setText("Unknown");
            yCurrentLabel.setText("Unknown");
            zCurrentLabel.setText("Unknown");
            uCurrentLabel.setText("Unknown");
            vCurrentLabel.setText("Unknown");
            wCurrentLabel.setText("Unknown");
            }
        updateUserInterface();
        }

    
    /**
     * Stores the target and refreshes the target labels and buttons; null resets every label to
     * "Unknown".
     */
    private void setTargetPosition(Transform3 target)
        {
        targetTransform = target;
        if (target != null)
            {
            HexapodPosition hp = HexapodPosition.of(target);
            xTargetLabel.setText(positionLabelText(hp.x()));
            yTargetLabel.setText(positionLabelText(hp.y()));
            zTargetLabel.setText(positionLabelText(hp.z()));
            uTargetLabel.setText(positionLabelText(hp.u()));
            vTargetLabel.setText(positionLabelText(hp.v()));
            wTargetLabel.setText(positionLabelText(hp.w()));
            }
        else
            {
            xTargetLabel.setText("Unknown");
            yTargetLabel.setText("Unknown");
            zTargetLabel.setText("Unknown");
            uTargetLabel.setText("Unknown");
            vTargetLabel.setText("Unknown");
            wTargetLabel.setText("Unknown");
            }
        updateUserInterface();
        }
        

    // ============================================================
    
    
    private class ErrorDataModel extends AbstractTableModel
        {
        /**
         * Null means no measurement and zero rows; the non-null list is this model's own copy.
         */
        private List<MeasuredSphere> spheres = null;
        
        
        public ErrorDataModel()
            {
            }


        /**
         * Copies the list so that later changes by the caller do not alter the table; null empties
         * it.
         */
        public void setFaroData(List<MeasuredSphere> spheres)
            {
            if (spheres == null)
                {
                this.spheres = null;
                }
            else
                {
                this.spheres = new ArrayList<>(spheres);
                }
            signalDataChanged();
            }
        
        
        /**
         * Returns a fresh copy of the stored spheres, so the caller may modify it freely.
         */
        public List<MeasuredSphere> SplitPrismToolingBalls()
            {
            return new ArrayList<>(spheres);
            }
        
        
        @Override
        public String getColumnName(int columnIndex)
            {
            // Three columns are supported; any other index throws IllegalArgumentException.
            switch (columnIndex)
                {
                case 0: return "Name";
                case 1: return "Centre position";
                case 2: return "Sphere Fit Error";
                default:
                    throw new IllegalArgumentException("Task14.ErrorDataModel.getColumnName");
                }
            }


        @Override
        public int getColumnCount()
            {
            return 3;
            }


        @Override
        public int getRowCount()
            {
            // Null data gives zero rows instead of an exception.
            return spheres == null ? 0 : spheres.size();
            }


        @Override
        public Object getValueAt(int row, int col)
            {
            // Row -1 returns the column title; any row at or past the end returns null.
            if (row == -1) return getColumnName(col);
            int rowCount = getRowCount();
            if (rowCount < 1 || row >= rowCount) return null;
            MeasuredSphere ms = spheres.get(row);
            switch (col)
                {
                case 0:
                    return ms.name();
                case 1:
                    // Centre and fit error are formatted to three decimals in a width of seven
                    // characters.
                    return ms.sphere().centre().toString("%7.3f");
                case 2:
                    return ms.fitError().toString("%7.3f");
                default:
                    return null;
                }
            }


        public void signalDataChanged()
            {
            // The change notice is posted to the Swing event thread with invokeLater, so the table
            // repaints after the current event handling has finished.
            SwingUtilities.invokeLater(new Runnable()
                {
                @Override
                public void run()
                    {
                    fireTableDataChanged();
                    }
                });
            }
        }
    }
