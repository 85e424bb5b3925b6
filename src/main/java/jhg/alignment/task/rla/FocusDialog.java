/*
 * Shows a modal Swing dialog collecting focus-scan settings: a step count, a step size in
 * millimetres, whether to save images, and an image name base. The numeric fields are pre-filled
 * with the last accepted values, while the checkbox and name field start unchecked and empty on
 * each showing. showModalDialog blocks until OK or Cancel hides the dialog; only OK copies the
 * inputs into the fields the accessors return. It returns true only when OK was pressed during
 * that showing.
 */
package jhg.alignment.task.rla;

import java.awt.Container;
import java.awt.Frame;
import java.text.NumberFormat;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class FocusDialog
{
    /**
     * Null until OK is first pressed; it may then be empty, since the text is not checked.
     */
    public String nameBase()
    {
        return nameBase;
    }
    
    /**
     * 0 until OK is first pressed.
     */
    public int stepCount()
    {
        return stepCount;
    }
    
    public double stepSize()
    {
        return stepSize;
    }
    
    /**
     * True only if the box was ticked at the last OK.
     */
    public boolean saveImages()
    {
        return saveImages;
    }
    
    private String nameBase;
    
    private int stepCount;
    
    private double stepSize;
    
    private boolean saveImages;
    
    /**
     * Reset to false on each showing, so Cancel or closing the window returns false.
     */
    private boolean dialogResult = false;
    
    private JFormattedTextField stepCountTextField;
    
    private JFormattedTextField stepSizeTextField;
    
    private JCheckBox saveImagesCheckBox;
    
    private JTextField nameTextField;
    
    public boolean showModalDialog(Frame owner)
    {
        dialogResult = false;
        final JDialog focusDialog = new JDialog(owner, "Focus settings");
        focusDialog.setModal(true);
        
        Container contentPane = focusDialog.getContentPane();
        JLabel stepCountLabel = new JLabel("Number of focus steps");
        JLabel stepSizeLabel = new JLabel("Step size");
        JLabel stepUnitsLabel = new JLabel("mm");
        
        int tfc = 8;
        // No formatter is given, so the field's value type comes from the Integer set next.
        stepCountTextField = new JFormattedTextField();
        stepCountTextField.setValue(new Integer(stepCount));
        stepCountTextField.setColumns(tfc);
        
        // Step size is shown with exactly three decimals, so 0.05 displays as "0.050".
        NumberFormat nf3 = NumberFormat.getInstance();
        nf3.setMinimumFractionDigits(3);
        nf3.setMaximumFractionDigits(3);
        stepSizeTextField = new JFormattedTextField(nf3);
        stepSizeTextField.setValue(new Double(stepSize));
        stepSizeTextField.setColumns(tfc);
        
        saveImagesCheckBox = new JCheckBox("Save images");
        JLabel nameLabel = new JLabel("Image name base");
        nameTextField = new JTextField();
        nameTextField.setColumns(tfc);
        
        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        
        GroupLayout layout = new GroupLayout(contentPane);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.linkSize(okButton, cancelButton);
        // Horizontally, the two labels share a column, the two fields a second column, and the
        // units label sits beside them; the checkbox, name row and button row each stretch
        // beneath.
        layout.setHorizontalGroup(layout
            .createParallelGroup()
            .addGroup(
                layout.createSequentialGroup()
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(stepCountLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.DEFAULT_SIZE).addComponent(stepSizeLabel, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(
                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(stepCountTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE)
                            .addComponent(stepSizeTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(stepUnitsLabel))
            .addComponent(saveImagesCheckBox)
            .addGroup(layout.createSequentialGroup().addComponent(nameLabel).addComponent(nameTextField))
            .addGroup(layout.createSequentialGroup().addComponent(okButton).addComponent(cancelButton)));
        // Vertically, five rows in order: step count, step size with its units, checkbox, name
        // base, and buttons.
        layout
            .setVerticalGroup(layout
                .createSequentialGroup()
                .addGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(stepCountLabel)
                        .addComponent(stepCountTextField))
                .addGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(stepSizeLabel)
                        .addComponent(stepSizeTextField).addComponent(stepUnitsLabel)).addComponent(saveImagesCheckBox)
                .addGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(nameLabel)
                        .addComponent(nameTextField))
                .addGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(okButton)
                        .addComponent(cancelButton)));
        contentPane.setLayout(layout);
        
        cancelButton.addActionListener(evt -> closeDialog(focusDialog, false));
        okButton.addActionListener(evt -> closeDialog(focusDialog, true));
        
        focusDialog.pack();
        focusDialog.setLocationRelativeTo(owner);
        // Because the dialog is modal, this call blocks until closeDialog hides it.
        focusDialog.setVisible(true);
        
        return dialogResult;
    }
    
    private void closeDialog(JDialog focusDialog, boolean okClicked)
    {
        dialogResult = okClicked;
        
        if (okClicked) {
            // The numeric fields give their last committed values, cast to Number; the step count
            // keeps only the integer part.
            stepCount = ((Number) stepCountTextField.getValue()).intValue();
            stepSize = ((Number) stepSizeTextField.getValue()).doubleValue();
            saveImages = saveImagesCheckBox.isSelected();
            // The name base is taken as typed, without trimming.
            nameBase = nameTextField.getText();
        }
        
        focusDialog.setVisible(false);
        focusDialog.dispose();
        focusDialog = null;
    }
}
