package jhg.alignment.task;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jhg.alignment.camera.CameraInterface;

/**
 * Represents settings dialog for some given camera. Usage is as follows:
 * 1) Call constructor, specifying which camera to work with;
 * 2) Call showModalDialog() and wait for user to do the thing;
 * 3) Clicking Apply in the dialog sets gain and exposure on the camera;
 * 4) Repeat steps 2 and 3. You may specify different camera to the constructor each time if you want, but it is not checked.
 *
 */
public class CameraSettings
{
	/**
	 * Gain and exposure are held as doubles; sliders show them scaled by 10, so one slider step is
	 * 0.1.
	 */
	private double gain;
	private double minGain;
	private double maxGain;
	private double exposure;
	private double minExposure;
	private double maxExposure;

	/**
	 * Simple ActionListener bound to a text field and slider, setting the slider's position to the value from the text field.
	 * Working principle: on construct, text field and slider are specified. On actionPerformed,
	 * the sender is irrelevant, actual text field value is read and slider is updated.
	 *
	 */
	private static class TextFieldToSlider implements ActionListener
	{
		private final JTextField textField;
		private final JSlider slider;

		/**
		 * Create instance with slider and text field specified.
		 *
		 * @param textField text field according to which slider will be updated
		 * @param slider slider which will be updated
		 */
		public TextFieldToSlider(JTextField textField, JSlider slider)
		{
			this.textField = textField;
			this.slider = slider;
		}

		/**
		 * Uses the text field value to set the slider position, clamped to the slider range. Note, that event sender is irrelevant!
		 */
		@Override public void actionPerformed(ActionEvent ae)
		{
			// MIN_VALUE marks a failed parse; a text that really rounds to MIN_VALUE is treated
			// the same and leaves the slider unchanged.
			int v = Integer.MIN_VALUE;
			String s = textField.getText();
			try
			{
				// Scales to slider units, e.g. text "12.34" gives 123; values beyond the int range
				// saturate before the clamp below.
				v = (int)Math.round(10.0 * Double.parseDouble(s));
			}
			catch (Exception e)
			{
				// ignored
			}

			if (v > Integer.MIN_VALUE)
			{
				v = Math.max(Math.min(v, slider.getMaximum()), slider.getMinimum());
				slider.setValue(v);
				textField.setText(Double.toString(slider.getValue() / 10.0));
			}
		}
	}

	/**
	 * Simple listener bound to a slider and text field, setting the text field's content to the value from the slider.
	 * Working principle: on construct, slider and text field are specified. On an event,
	 * the actual slider position is read and recorded into the text field. Programmatic slider state change (e.g. from TextFieldToSlider) also triggers this action.
	 */
	private static class SliderToTextField implements ChangeListener
	{
		private final JSlider slider;
		private final JTextField textField;

		/**
		 * Create instance with slider and text field specified.
		 *
		 * @param slider slider which will update textfield
		 * @param textField text field which will be updated
		 */
		public SliderToTextField(JSlider slider, JTextField textField)
		{
			this.slider = slider;
			this.textField = textField;
		}

		/**
		 * Sets the Text Field entrance to slider value.
		 */
		@Override public void stateChanged(ChangeEvent ce)
		{
			// Skips updates while the slider is dragged, so the text field only changes when the
			// drag ends.
			if(!slider.getValueIsAdjusting())
			{
				// Converts slider units back, e.g. 123 shows as "12.3", so text typed with more
				// decimals is rounded to one.
				double v = slider.getValue() / 10.0;
				textField.setText(Double.toString(v));
			}
		}
	}

	private CameraInterface camera;

	private TextFieldToSlider gainTextFieldToSlider;
	private TextFieldToSlider exposureTextFieldToSlider;
	private JTextField gainTextField;
	private JTextField exposureTextField;

	/**
	 * Create settings for the given camera, reading its current values and ranges.
	 *
	 */
	public CameraSettings(CameraInterface camera)
	{
		// Values and ranges are read once here; camera changes made elsewhere after construction
		// are not seen by the dialog.
		this.camera = camera;
		gain = camera.gain();
		minGain = camera.minGain();
		maxGain = camera.maxGain();
		exposure = camera.exposure();
		minExposure = camera.minExposure();
		maxExposure = camera.maxExposure();
	}

	/**
	 * Create a modal dialog with given parent, showing all camera settings on current position.
	 *
	 * @param owner owner for the dialog
	 */
	public void showModalDialog(Frame owner)
	{
		JDialog settingsDialog = new JDialog(owner, "Camera settings");
		settingsDialog.setModal(true);

		Container c = settingsDialog.getContentPane();

		JLabel gainLabel = new JLabel("Gain");
		JLabel exposureLabel = new JLabel("Exposure");

		// Bounds are truncated, not rounded, after scaling, e.g. maxGain 7.99 gives 79; JSlider
		// throws if the initial value falls outside min and max.
		JSlider gainSlider = new JSlider(0, (int)(10.0 * minGain), (int)(10.0 * maxGain), (int)(10.0 * gain));
		JSlider exposureSlider = new JSlider(0, (int)(10.0 * minExposure), (int)(10.0 * maxExposure), (int)(10.0 * exposure));

		gainTextField = new JTextField();
		gainTextField.setColumns(6);
		gainTextField.setText(Double.toString(gain));

		exposureTextField = new JTextField();
		exposureTextField.setColumns(6);
		exposureTextField.setText(Double.toString(exposure));

		JButton applyButton = new JButton("Apply");

		GroupLayout gl = new GroupLayout(c);
		gl.setAutoCreateGaps(true);
		gl.setAutoCreateContainerGaps(true);
		gl.setHorizontalGroup(gl.createParallelGroup()
				.addGroup(gl.createSequentialGroup()
						.addGroup(gl.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(gainLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
								.addComponent(exposureLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(gl.createParallelGroup()
								.addComponent(gainSlider, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(exposureSlider, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(gl.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(gainTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(exposureTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
				.addGroup(gl.createSequentialGroup()
						.addComponent(applyButton)));
		gl.setVerticalGroup(gl.createSequentialGroup()
				.addGroup(gl.createParallelGroup()
						.addComponent(gainLabel)
						.addComponent(gainSlider)
						.addComponent(gainTextField))
				.addGroup(gl.createParallelGroup()
						.addComponent(exposureLabel)
						.addComponent(exposureSlider)
						.addComponent(exposureTextField))
				.addComponent(applyButton));
		c.setLayout(gl);

		// Kept in fields so applyButtonClick can invoke them directly; these fields are replaced
		// each time the dialog is shown.
		gainTextFieldToSlider = new TextFieldToSlider(gainTextField, gainSlider);
		gainTextField.addActionListener(gainTextFieldToSlider);
		exposureTextFieldToSlider = new TextFieldToSlider(exposureTextField, exposureSlider);
		exposureTextField.addActionListener(exposureTextFieldToSlider);
		gainSlider.addChangeListener(new SliderToTextField(gainSlider, gainTextField));
		exposureSlider.addChangeListener(new SliderToTextField(exposureSlider, exposureTextField));
		applyButton.addActionListener(e -> applyButtonClick());


		settingsDialog.pack();
		settingsDialog.setLocationRelativeTo(owner);
		settingsDialog.setVisible(true);
	}

	private void applyButtonClick()
	{
		// Runs the text-to-slider sync first; it rewrites the text field with the
		// clamped, one-decimal value, so the parse below reads that value.
		gainTextFieldToSlider.actionPerformed(null);
		exposureTextFieldToSlider.actionPerformed(null);

		try
		{
			// A parse or camera failure leaves the other setting still applied; the field is
			// updated before setGain, so it may hold a value the camera refused.
			gain = Double.parseDouble(gainTextField.getText());
			camera.setGain(gain);
		}
		catch (Exception e)
		{
			// ignored
		}

		try
		{
			exposure = Double.parseDouble(exposureTextField.getText());
			camera.setExposure(exposure);
		}
		catch (Exception e)
		{
			// ignored
		}
	}
}
