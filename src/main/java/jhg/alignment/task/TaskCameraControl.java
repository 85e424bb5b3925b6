/*
 * Builds a camera window task. createContent opens a DummyCamera and wires Swing actions for
 * saving, zooming, camera settings and start/stop acquisition into the menus, a toolbar and a
 * Ctrl+G key binding. It then places a CameraPanel for that camera below the toolbar. Where a menu
 * item and a toolbar button share one action object, changing its name or icon updates both.
 * Saving writes the panel's current image as a PNG into cameraDirectory(), under the name from
 * ImageSaveSettings, then advances that name. The actions read the panel, labels and settings that
 * createContent assigns, and taskClosing closes the camera.
 */
package jhg.alignment.task;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import jhg.alignment.camera.CameraInterface;
import jhg.alignment.camera.CameraPanel;
import jhg.alignment.camera.DummyCamera;

public class TaskCameraControl extends Task
{
	// TODO: make this the preferences
	private final boolean useDummyCamera = true;

	/**
	 * Assigned before open is tried, so it stays non-null even when opening fails.
	 */
	private CameraInterface camera = null;
	private CameraPanel cameraPanel;
	/**
	 * Flipped by AcquireAction; createContent reads it only to pick the initial label and icon.
	 */
	private boolean acquiring = false;
	private CameraSettings cameraSettings;
	/**
	 * Supplies the file name for the next save and the text of saveLabel; its grab index advances
	 * after a save.
	 */
	private ImageSaveSettings imageGrabSettings;
	/**
	 * One instance shared by the Camera menu item and the toolbar button; AcquireAction changes
	 * its values to switch between Start and Stop.
	 */
	private Action acquireAction;
	private JButton acquireButton;
	/**
	 * Kept so AcquireAction can swap icons on each toggle; null if the file could not be read.
	 */
	private ImageIcon playIcon;
	private ImageIcon pauseIcon;
	private JLabel saveLabel;
	private JLabel zoomLabel;

	public static void main(String[] args)
	{
		createTask(TaskCameraControl.class);
	}

	public TaskCameraControl()
	{
		super("Camera Control");
	}

	/**
	 * Reads lib/images/<name>.gif relative to the working directory, e.g. "Save16" becomes
	 * lib/images/Save16.gif. An IOException yields null, leaving the action without an icon.
	 */
	private ImageIcon loadIcon(String name)
	{
		try
		{
			String location = new StringBuilder().append("lib/images/").append(name).append(".gif").toString();
			BufferedImage img = ImageIO.read(new File(location));
			return new ImageIcon(img);
		}
		catch (IOException e) { return null; }
	}

	/**
	 * Maps the panel's zoom level to a percentage label, e.g. TWO gives "200%". Returns "?" while
	 * cameraPanel is still null.
	 */
	private String zoomString()
	{
		if (cameraPanel != null)
		{
			switch (cameraPanel.zoom())
			{
			case ONE:
				return "100%";
			case TWO:
				return "200%";
			case FOUR:
				return "400%";
			case EIGHT:
				return "800%";
			}
		}
		return "?";
	}

	@Override
	public boolean createContent()
	{
		// Created first because the toolbar's save label below reads its initial image name.
		imageGrabSettings = new ImageSaveSettings(cameraNameBase(this), 0);

		camera = new DummyCamera();

		// On failure the camera's last error goes to standard output and false is returned before
		// any GUI is built.
		if (!camera.open("DEV_0xA47010F0AAA89", true))
		{
			String error = camera.lastError();
			if (error == null) error = "Unknown error";
			System.out.println(new StringBuilder("Failed to find camera: ").append(error).toString());
			return false;
		}

		// Created only once the camera has opened, since the settings dialog works on that camera.
		cameraSettings = new CameraSettings(camera);

		// Save to disk
		ImageIcon saveIcon = loadIcon("Save16");

		Action saveAction = new SaveAction("Save", saveIcon, "Save image");
		String grabImage = "grab image";
		JRootPane rootPane = getRootPane();
		// Binds Ctrl+G on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the shortcut
		// works whichever child has focus.
		rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("control G"), grabImage);
		rootPane.getActionMap().put(grabImage, saveAction);

		// Zoom in and out
		ImageIcon zoomInIcon = loadIcon("ZoomIn16");
		ImageIcon zoomOutIcon = loadIcon("ZoomOut16");

		Action zoomInAction = new ZoomInAction("Zoom in", zoomInIcon, "Zoom in");
		Action zoomOutAction = new ZoomOutAction("Zoom out", zoomOutIcon, "Zoom out");

		// Camera Settings
		ImageIcon preferencesIcon = loadIcon("Preferences16");

		Action settingsAction = new SettingsAction("Settings", preferencesIcon, "Camera settings");

		// Acquire
		playIcon = loadIcon("Play16");
		pauseIcon = loadIcon("Pause16");
		// acquiring is false on a fresh task, so this normally starts in the Start state.
		if (acquiring)
		{
			acquireAction = new AcquireAction("Stop", pauseIcon, "Stop acquisition");
		}
		else
		{
			acquireAction = new AcquireAction("Start", playIcon, "Start acquisition");
		}

		// GUI set-up
		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		// Menu Bar
		JMenu cameraMenu = new JMenu("Camera");
		// mainMenu and fileMenu come from Task. The file menu gains a Settings item for save
		// naming, plus the Save action.
		mainMenu.add(cameraMenu);

		// Has no action of its own; its listener is attached at the end of this method.
		JMenuItem fileSettingsMenuItem = new JMenuItem("Settings");
		fileMenu.add(fileSettingsMenuItem);
		JMenuItem saveMenuItem = new JMenuItem(saveAction);
		fileMenu.add(saveMenuItem);

		JMenuItem cameraSettingsMenuItem = new JMenuItem(settingsAction);
		cameraMenu.add(cameraSettingsMenuItem);

		JMenuItem acquireMenuItem = new JMenuItem(acquireAction);
		cameraMenu.add(acquireMenuItem);

		// Toolbar
		JToolBar toolBar = new JToolBar("Camera Control");
		toolBar.setFloatable(false);
		toolBar.setRollover(true);
		JButton saveButton = new JButton(saveAction);
		saveButton.setMargin(new Insets(1, 1, 1, 1));
		// Clearing the text makes the toolbar button icon-only, while the shared action still
		// gives its menu item text.
		saveButton.setText(null); // TODO: how to reapply icon gap properly?
		toolBar.add(saveButton);
		toolBar.addSeparator();
		saveLabel = new JLabel(imageGrabSettings.imageName());
		toolBar.add(saveLabel);
		toolBar.addSeparator();
		JButton zoomInButton = new JButton(zoomInAction);
		zoomInButton.setMargin(new Insets(1, 1, 1, 1));
		zoomInButton.setText(null);
		toolBar.add(zoomInButton);
		JButton zoomOutButton = new JButton(zoomOutAction);
		zoomOutButton.setMargin(new Insets(1, 1, 1, 1));
		zoomOutButton.setText(null);
		toolBar.add(zoomOutButton);
		toolBar.addSeparator();
		// Hard-coded because cameraPanel does not exist yet, so zoomString() would return "?"
		// here.
		zoomLabel = new JLabel("100%");
		toolBar.add(zoomLabel);
		toolBar.addSeparator();
		JButton settingsButton = new JButton(settingsAction);
		settingsButton.setMargin(new Insets(1, 1, 1, 1));
		settingsButton.setText(null);
		toolBar.add(settingsButton);
		toolBar.addSeparator();
		acquireButton = new JButton(acquireAction);
		acquireButton.setMargin(new Insets(0, 0, 0, 0));
		acquireButton.setText(null);
		toolBar.add(acquireButton);
		add(toolBar, BorderLayout.PAGE_START);

		// Camera panel
		cameraPanel = new CameraPanel(camera);
		// Sizes the panel to the camera's frame width and height.
		cameraPanel.setSize(camera.width(), camera.height());
		add(cameraPanel, BorderLayout.CENTER);

		// Listeners for settings menu items that are not handled by actions
		fileSettingsMenuItem.addActionListener((e) -> doFileSettings());

		return true;
	}

	@Override
	protected void taskClosing()
	{
		cameraSettings = null;

		// Also reached after a failed open, since camera was assigned before open was tried.
		if (camera != null) camera.close();
	}

	/**
	 * Returns silently when the panel has no image yet. The target path is cameraDirectory() made
	 * absolute and normalized, then joined with the current image name.
	 */
	private void doSaveAction()
	{
		BufferedImage image = cameraPanel.image();
		if (image == null) return;

		final String grabName = imageGrabSettings.imageName();

		String savePath = cameraDirectory();
		Path dir = Paths.get(savePath);
		dir = dir.toAbsolutePath().normalize();
		final String fullName = dir.resolve(grabName).toString();

		boolean opened = false;
		// opened becomes true only once the stream exists, so the catch deletes a file only if
		// this call created or truncated it. The delete runs after try-with-resources has closed
		// the stream.
		try (FileOutputStream fos = new FileOutputStream(fullName))
		{
			opened = true;
			ImageIO.write(image, "PNG", fos);

			// Update name
			imageGrabSettings.incrementGrabIndex();
			saveLabel.setText(imageGrabSettings.imageName());

			// Beep when saved
			Toolkit.getDefaultToolkit().beep();
		}
		catch (IOException e)
		{
			if (opened) new File(fullName).delete();
			JOptionPane.showMessageDialog(this, new StringBuilder("Failed to save image ").append(fullName).append(": ").append(e.getMessage()).toString(), "Save", JOptionPane.ERROR_MESSAGE);
		}
	}

	protected void doFileSettings()
	{
		// The label is refreshed only when showModalDialog returns true.
		if (imageGrabSettings.showModalDialog(this))
		{
			String newName = imageGrabSettings.imageName();
			saveLabel.setText(newName);
		}
	}

	public void doCameraSettings()
	{
		cameraSettings.showModalDialog(this);
	}

	public class SaveAction extends AbstractAction
	{
		public SaveAction(String text, ImageIcon icon, String shortDescription)
		{
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, shortDescription);
		}

		@Override
		public void actionPerformed(ActionEvent event)
		{
			doSaveAction();
		}
	}

	public class ZoomInAction extends AbstractAction
	{
		public ZoomInAction(String text, ImageIcon icon, String shortDescription)
		{
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, shortDescription);
		}

		@Override
		public void actionPerformed(ActionEvent event)
		{
			// Steps ONE to TWO to FOUR to EIGHT. At EIGHT the default branch leaves the zoom
			// unchanged, and the label is refreshed either way.
			switch (cameraPanel.zoom())
			{
			case ONE:
				cameraPanel.setZoom(CameraPanel.Zoom.TWO);
				break;
			case TWO:
				cameraPanel.setZoom(CameraPanel.Zoom.FOUR);
				break;
			case FOUR:
				cameraPanel.setZoom(CameraPanel.Zoom.EIGHT);
				break;
			default:
				break;
			}
			zoomLabel.setText(zoomString());
		}
	}

	public class ZoomOutAction extends AbstractAction
	{
		public ZoomOutAction(String text, ImageIcon icon, String shortDescription)
		{
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, shortDescription);
		}

		@Override
		public void actionPerformed(ActionEvent event)
		{
			// Steps down EIGHT to FOUR to TWO to ONE. At ONE the zoom stays put.
			switch (cameraPanel.zoom())
			{
			case TWO:
				cameraPanel.setZoom(CameraPanel.Zoom.ONE);
				break;
			case FOUR:
				cameraPanel.setZoom(CameraPanel.Zoom.TWO);
				break;
			case EIGHT:
				cameraPanel.setZoom(CameraPanel.Zoom.FOUR);
				break;
			default:
				break;
			}
			zoomLabel.setText(zoomString());
		}
	}

	public class SettingsAction extends AbstractAction
	{
		public SettingsAction(String text, ImageIcon icon, String shortDescription)
		{
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, shortDescription);
		}

		@Override
		public void actionPerformed(ActionEvent event)
		{
			doCameraSettings();
		}
	}

	public class AcquireAction extends AbstractAction
	{
		public AcquireAction(String text, ImageIcon icon, String shortDescription)
		{
			super(text, icon);
			putValue(Action.SHORT_DESCRIPTION, shortDescription);
		}

		@Override
		public void actionPerformed(ActionEvent event)
		{
			// The flag is flipped first, so the shared action then shows the next command. For
			// example, going from stopped to acquiring shows the pause icon and "Stop".
			acquiring = !acquiring;

			if (acquiring)
			{
				acquireAction.putValue(Action.SMALL_ICON, pauseIcon);
				acquireAction.putValue(Action.NAME, "Stop");
				acquireAction.putValue(Action.SHORT_DESCRIPTION, "Stop acquisition");
			}
			else
			{
				acquireAction.putValue(Action.SMALL_ICON, playIcon);
				acquireAction.putValue(Action.NAME, "Start");
				acquireAction.putValue(Action.SHORT_DESCRIPTION, "Start acquisition");
			}

			// Keep the toolbar button icon-only
			acquireButton.setText(null);
			acquireAction.putValue(Action.SMALL_ICON, acquiring ? pauseIcon : playIcon);

			// The panel's acquisition follows the new flag.
			if (acquiring)
			{
				cameraPanel.startAcquisition();
			}
			else
			{
				cameraPanel.stopAcqusition();
			}
		}
	}
}
