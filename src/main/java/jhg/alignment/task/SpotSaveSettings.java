/*
 * Holds the settings for saving spot images: a file-name base, a running image index, a sample
 * count, a repeat count and a repeat delay. imageName builds the next file name from the base and
 * the index, and incrementGrabIndex advances the index between grabs. showModalDialog lets the
 * user edit all five values. OK copies the edited values back and clamps them; Cancel leaves the
 * fields as they were.
 */
package jhg.alignment.task;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.text.NumberFormat;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import jhg.alignment.ensemble.EnsemblePosition;
import jhg.pi.HexapodPosition;

public class SpotSaveSettings
{
  private String nameBase;
  private int imageIndex;
  private int samples;
  /**
   * The constructor does not set repeats or repeatDelay, so both stay 0 until the dialog is
   * accepted.
   */
  private int repeats;
  private int repeatDelay;

  public int samples() { return samples; }
  public int repeats() { return repeats; }
  public int repeatDelay() { return repeatDelay; }

  // -------- Constructors

  private boolean dialogResult = false;

  /**
   * Values are stored as given; the index is clamped to zero or more, and samples to at least one,
   * only in closeDialog.
   */
  public SpotSaveSettings(String nameBase, int imageIndex, int samples)
  {
    this.imageIndex = imageIndex;
    this.nameBase = nameBase;
    this.samples = samples;
  }

  public String imageName()
  {
    // Zero-pads the index to five digits, so base "spot" with index 42 gives "spot00042.png"; an
    // index above 99999 simply prints wider.
    return nameBase + String.format("%05d", imageIndex) + ".png";
  }

  public String imageName(HexapodPosition hp, EnsemblePosition ep)
  {
    double hx = hp.x();
    double hy = hp.y();
    double hz = hp.z();
    double hu = hp.u();
    double hv = hp.v();
    double hw = hp.w();

    // Prefixes the hexapod pose, each value right-aligned in a fixed width, so x = 1.5 prints as
    // "x  1.500". String.format uses the default locale, so the decimal separator may be a comma;
    // hp must not be null.
    return String.format("x%7.3f y%7.3f z%7.3f u%8.4f v%8.4f w%8.4f %s", hx, hy, hz, hu, hv, hw,
                          imageName());
  }

  public void incrementGrabIndex()
  {
    // Call this after each saved image so that the next imageName uses the following number.
    ++imageIndex;
  }

  private JTextField nameTextField;
  private JFormattedTextField indexTextField;
  private JFormattedTextField samplesTextField;
  private JFormattedTextField repeatsTextField;
  private JFormattedTextField repeatDelayTextField;
  private JDialog settingsDialog;

  /**
   * Blocks until OK or Cancel, since the dialog is modal; true only for OK. Closing with the
   * window button returns false.
   */
  public boolean showModalDialog(Frame owner)
  {
    settingsDialog = new JDialog(owner, "Spot save settings");
    settingsDialog.setModal(true);
    Container contentPane = settingsDialog.getContentPane();
    JLabel nameBaseLabel = new JLabel("File name base");
    JLabel fileIndexLabel = new JLabel("Start index");
    JLabel samplesLabel = new JLabel("Samples");
    JLabel repeatsLabel = new JLabel("Repeats");
    JLabel repeatDelayLabel = new JLabel("repeat delay (ms)");
    JButton okButton = new JButton("OK");
    JButton cancelButton = new JButton("Cancel");

    nameTextField = new JTextField();
    nameTextField.setText(nameBase);
    nameTextField.setColumns(8);

    // Integer-only formatter; each field starts from the current setting.
    indexTextField = new JFormattedTextField(NumberFormat.getIntegerInstance());
    indexTextField.setValue(imageIndex);
    indexTextField.setColumns(8);

    samplesTextField = new JFormattedTextField(NumberFormat.getIntegerInstance());
    samplesTextField.setValue(samples);
    samplesTextField.setColumns(8);

    repeatsTextField = new JFormattedTextField(NumberFormat.getIntegerInstance());
    repeatsTextField.setValue(repeats);
    repeatsTextField.setColumns(8);

    repeatDelayTextField = new JFormattedTextField(NumberFormat.getIntegerInstance());
    repeatDelayTextField.setValue(repeatDelay);
    repeatDelayTextField.setColumns(8);

    GroupLayout layout = new GroupLayout(contentPane);
    layout.setAutoCreateGaps(true);
    layout.setAutoCreateContainerGaps(true);

    // Gives OK and Cancel the same size.
    layout.linkSize(new Component[] {okButton, cancelButton});

    // Horizontally, a label column sits beside a field column, with the button row below; fields
    // are held at their preferred width so they do not stretch.
    layout.setHorizontalGroup(layout.createParallelGroup()
      .addGroup(layout.createSequentialGroup()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(nameBaseLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
          .addComponent(fileIndexLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
          .addComponent(samplesLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
          .addComponent(repeatsLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
          .addComponent(repeatDelayLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE))
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(nameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(indexTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(samplesTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(repeatsTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(repeatDelayTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
      .addGroup(layout.createSequentialGroup()
        .addComponent(okButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
        .addComponent(cancelButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE))
    );

    // Vertically, there is one row per label and its field, with the buttons last.
    layout.setVerticalGroup(layout.createSequentialGroup()
      .addGroup(layout.createParallelGroup()
        .addComponent(nameBaseLabel)
        .addComponent(nameTextField))
      .addGroup(layout.createParallelGroup()
        .addComponent(fileIndexLabel)
        .addComponent(indexTextField))
      .addGroup(layout.createParallelGroup()
        .addComponent(samplesLabel)
        .addComponent(samplesTextField))
      .addGroup(layout.createParallelGroup()
        .addComponent(repeatsLabel)
        .addComponent(repeatsTextField))
      .addGroup(layout.createParallelGroup()
        .addComponent(repeatDelayLabel)
        .addComponent(repeatDelayTextField))
      .addGroup(layout.createParallelGroup()
        .addComponent(okButton)
        .addComponent(cancelButton))
    );
    contentPane.setLayout(layout);

    cancelButton.addActionListener((ActionEvent e) -> { closeDialog(false); });
    okButton.addActionListener((ActionEvent e) -> { closeDialog(true); });

    // Reset before showing: setVisible blocks on a modal dialog until closeDialog has set the
    // result and hidden it.
    dialogResult = false;
    settingsDialog.pack();
    settingsDialog.setLocationRelativeTo(owner);

    settingsDialog.setVisible(true);
    return dialogResult;
  }

  private void closeDialog(boolean okClicked)
  {
    dialogResult = okClicked;
    if (okClicked)
    {
      nameBase = nameTextField.getText();
      // getValue may be the Integer passed to setValue or a Long after parsing, hence the cast to
      // Number. Clamping turns a samples entry of −3 into 1, and a Long of 3000000000 wraps to
      // −1294967296 in intValue, so the index becomes 0.
      imageIndex = Math.max(0, ((Number)indexTextField.getValue()).intValue());
      samples = Math.max(1, ((Number)samplesTextField.getValue()).intValue());
      repeats = Math.max(0, ((Number)repeatsTextField.getValue()).intValue());
      repeatDelay = Math.max(0, ((Number)repeatDelayTextField.getValue()).intValue());
    }
    // Hiding the dialog releases the blocked setVisible call in showModalDialog, which then
    // returns dialogResult.
    settingsDialog.setVisible(false);

    indexTextField = null;
    samplesTextField = null;
    nameTextField = null;

    settingsDialog.dispose();
    settingsDialog = null;
  }
}
