/*
 * Shows a modal Swing dialog asking for a maximum search distance in millimetres and keeps the
 * accepted value for the caller. showModalDialog builds the form each time, pre-fills it with the
 * last accepted distance and blocks until the dialog is hidden. The OK button stores the field's
 * value and returns true; Cancel, or closing the window, leaves the stored value alone and returns
 * false. The caller reads the result through maxDisplacement after the call returns.
 */
package jhg.alignment.task.rla;

import java.awt.Container;
import java.awt.Frame;
import java.text.NumberFormat;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;

public class FindSpotDialog
{
    /**
     * 0.0 until OK is first pressed, then the last accepted value, which also pre-fills the next
     * showing.
     */
    public double maxDisplacement()
    {
        return maxDisplacement;
    }
    
    /**
     * Reset to false on each showing, so only an OK press during this showing yields true.
     */
    private boolean dialogResult = false;
    
    private double maxDisplacement;
    
    private JFormattedTextField maxDisplacementTextField;
    
    public boolean showModalDialog(Frame owner)
    {
        dialogResult = false;
        final JDialog focusDialog = new JDialog(owner, "Find spot");
        focusDialog.setModal(true);
        
        Container contentPane = focusDialog.getContentPane();
        
        // Width of the text field in columns.
        int tfc = 8;
        
        JLabel maxDisplacementLabel = new JLabel("Maximum search distance");
        JLabel maxDisplacementUnitsLabel = new JLabel("mm");
        
        // Exactly three decimals are shown, so 1.5 displays as "1.500" in the locale's number
        // style.
        NumberFormat nf3 = NumberFormat.getInstance();
        nf3.setMinimumFractionDigits(3);
        nf3.setMaximumFractionDigits(3);
        maxDisplacementTextField = new JFormattedTextField(nf3);
        maxDisplacementTextField.setValue(new Double(maxDisplacement));
        maxDisplacementTextField.setColumns(tfc);
        
        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        
        GroupLayout layout = new GroupLayout(contentPane);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.linkSize(okButton, cancelButton);
        // One row holds label, field and units, and a second row the two buttons, which linkSize
        // keeps the same size.
        layout.setHorizontalGroup(layout
            .createParallelGroup()
            .addGroup(
                layout.createSequentialGroup().addComponent(maxDisplacementLabel)
                    .addComponent(maxDisplacementTextField).addComponent(maxDisplacementUnitsLabel))
            .addGroup(layout.createSequentialGroup().addComponent(okButton).addComponent(cancelButton)));
        layout.setVerticalGroup(layout
            .createSequentialGroup()
            .addGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(maxDisplacementLabel)
                    .addComponent(maxDisplacementTextField).addComponent(maxDisplacementUnitsLabel))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(okButton)
                .addComponent(cancelButton)));
        contentPane.setLayout(layout);
        
        cancelButton.addActionListener(evt -> closeDialog(focusDialog, false));
        okButton.addActionListener(evt -> closeDialog(focusDialog, true));
        
        focusDialog.pack();
        focusDialog.setLocationRelativeTo(owner);
        // Because the dialog is modal, this call blocks until closeDialog hides it, and only then
        // is dialogResult returned.
        focusDialog.setVisible(true);
        
        return dialogResult;
    }
    
    private void closeDialog(JDialog focusDialog, boolean okClicked)
    {
        dialogResult = okClicked;
        
        if (okClicked) {
            // getValue gives the field's last committed value, a Number parsed with nf3.
            maxDisplacement = ((Number) maxDisplacementTextField.getValue()).doubleValue();
        }
        
        focusDialog.setVisible(false);
        focusDialog.dispose();
        focusDialog = null;
    }
}
