/*
 * Builds a Swing window for relay lens alignment that joins a camera view with hexapod, ensemble
 * and flat mirror motion panels, and runs automated routines as state machines. createContent must
 * succeed first. It opens the camera, loads three spatial transforms from text files, and then
 * builds the menus, toolbar and panels that the action handlers use. Each automated routine calls
 * setAutomaticControl(true) to lock the non-motion controls before starting its machine. The
 * machine reports back through stateMachineFinished or stateMachineFailed, and these unlock the
 * controls again. Spot saves chain new machines until the configured repeat count is reached,
 * keeping the last two actuator positions so Repeat step can compute a next move from them.
 */
package jhg.alignment.task;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import jhg.alignment.Newport.FlatMirrorInterface;
import jhg.alignment.Newport.FlatMirrorPanel;
import jhg.alignment.camera.CameraInterface;
import jhg.alignment.camera.CameraPanel;
import jhg.alignment.camera.DummyCamera;
import jhg.alignment.ensemble.EnsembleImagerPanel;
import jhg.alignment.ensemble.EnsembleInterface;
import jhg.alignment.ensemble.EnsemblePosition;
import jhg.alignment.ensemble.EnsembleState;
import jhg.alignment.hexapod.HexapodImagerPanel;
import jhg.alignment.hexapod.HexapodInterface;
import jhg.alignment.hexapod.HexapodState;
import jhg.alignment.task.rla.CentreSpotStateMachine;
import jhg.alignment.task.rla.FindSpotDialog;
import jhg.alignment.task.rla.FindSpotStateMachine;
import jhg.alignment.task.rla.FocusDialog;
import jhg.alignment.task.rla.FocusStateMachine2;
import jhg.alignment.task.rla.IStateMachineReceiver;
import jhg.alignment.task.rla.MoveActuatorsStateMachine;
import jhg.alignment.task.rla.SpotStateMachine;
import jhg.alignment.task.rla.StateMachine;
import jhg.math.Matrix33;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.pi.HexapodPosition;

/**
 * Acts as the receiver for every state machine it starts, so the callbacks below decide when the
 * GUI is unlocked.
 */
public class TaskRelayLensAlignment extends Task implements IStateMachineReceiver
{
	private final boolean useDummyCamera=true;
	/**
	 * The two most recent actuator positions recorded after successful spot saves, the older in 0
	 * and the newer in 1; doRepeatStep computes its move from them and a failed spot run clears
	 * both.
	 */
	private ActuatorsPosition actuatorsPosition0=null;
	private ActuatorsPosition actuatorsPosition1=null;

    // Top level components
	private CameraInterface camera=null;
	private CameraPanel cameraPanel;
	/**
	 * Tracks the acquisition toggle; only AcquireAction flips it, and its initial value sets that
	 * action's first icon and name.
	 */
	private boolean acquiring=false;
	private CameraSettings cameraSettings;
	private ImageSaveSettings imageSaveSettings;
	private SpotSaveSettings spotSaveSettings;
	/**
	 * Counts successful spot saves in the current run; doSpotAction resets it and
	 * stateMachineFinished compares it with spotSaveSettings.repeats().
	 */
	private int spotRepeatIndex=0;
	/**
	 * Absolute path of the summary file that each successful spot save appends to, set once in
	 * createContent.
	 */
	private String summaryFileName;

    // Toolbar actions
	private Action acquireAction;
	private Action copyAction;
	private Action saveAction;
	private Action spotAction;
	private Action zoomInAction;
	private Action zoomOutAction;
	private Action settingsAction;

    // Toolbar components
	private JButton acquireButton;
	private JLabel saveLabel;
	private JLabel spotLabel;
	private JLabel zoomLabel;

	// Menu items
	private JMenuItem findSpotMenuItem;
	private JMenuItem centreSpotMenuItem;
	private JMenuItem focusMenuItem;
	private JMenuItem repeatStepMenuItem;

	// Hexapod related components
	private HexapodInterface hexapod;
	private HexapodImagerPanel hexapodPanel;

    // Ensemble related components
	private EnsembleInterface ensemble;
	private EnsembleImagerPanel ensemblePanel;

    // Spatial transformations
	private Transform3 areotechToImager;
	private Transform3 imagerToHexapod;
	private Transform3 rlaTransform;
	
	/** Application entry point */
	public static void main(String[] args)
	{
		createTask(TaskRelayLensAlignment.class);
	}
	
	/** Loads a resource as an ImageIcon or returns null if not found */
	private static ImageIcon loadIcon(String name)
	{
		try
		{
			// The path is relative to the working directory, so icons load only when the program
			// runs where lib/images exists; an IOException makes the method return null.
			String location="lib/images/"+name+".gif";
			BufferedImage img=ImageIO.read(new File(location));
			return new ImageIcon(img);
		}
		catch(IOException ex)
		{
			return null;
		}
	}

	/** Constructor */
	public TaskRelayLensAlignment()
	{
		super("Relay Lens Alignment");
	}

	/** Returns a display string for the current zoom factor */
	private String zoomString()
	{
		// Returns "?" before the camera panel exists, or for any zoom value other than the four
		// listed.
		if(cameraPanel!=null)
			switch(cameraPanel.zoom())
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
		return "?";
	}
	
	/**
	 * Returns false before any GUI is built if the camera cannot be opened or any transform file
	 * fails to load, because the panels created later need the camera and all three transforms.
	 */
	@Override
	public boolean createContent()
	{
		// The directory stored in the summary file name should be absolute
		Path path=Paths.get(summaryDirectory()).toAbsolutePath().normalize();
		// Resolving against the absolute, normalized summary directory means later appends do not
		// depend on the current directory.
		summaryFileName=path.resolve(outputFileName("Summary")).toString();
		
		imageSaveSettings=new ImageSaveSettings(cameraNameBase(this),0);
		spotSaveSettings=new SpotSaveSettings("Spot",0,10);
		
		// Create the camera interface
		camera=new DummyCamera();
		
		// Open the camera
		String starGeneratorCamera="DEV_0xA47010F0AC1B3";
		// Opens the camera by a fixed device identifier; a null lastError is reported as "Unknown
		// error".
		if(!camera.open(starGeneratorCamera,true))
		{
			String error=camera.lastError();
			if(error==null)
				error="Unknown error";
			System.out.println("Failed to find camera: "+error);
			return false;
		}
		cameraSettings=new CameraSettings(camera);
		
		// Load the matrices
		areotechToImager=loadTransform("./testData/transform/imager4_AreotechToImager.txt");
		if(areotechToImager==null)
		{
			System.out.println("imager4_AreotechToImager.txt");
			return false;
		}
		
		imagerToHexapod=loadTransform("./testData/transform/Imager4_RLA_ImagerToHexapod.txt");
		if(imagerToHexapod==null)
		{
			System.out.println("Imager1_RLA_ImagerToHexapod.txt");
			return false;
		}
		
		// Each non-comment line must hold four comma-separated numbers: three rotation entries for
		// that matrix row and one translation component. For example "1, 0, 0, 5.0" fills row 0
		// with 1, 0, 0 and sets the first translation component to 5.0. Running out of lines or a
		// line without exactly four fields throws IOException, which is printed, and the method
		// returns false.
		try(FileReader rd=new FileReader("./testdata/transform/20151110_RLA_transform.txt");BufferedReader br=new BufferedReader(rd);)
		{
			double re[][]=new double[3][3];
			double te[]=new double[3];
			
			// Lines starting with '!' are comments and do not count as rows
			for(int row=0;row<3;)
			{
				String s=br.readLine();
				if(s==null)
					throw new IOException("Unexpected end of file");
				if(s.startsWith("!"))
					continue;
				String[] st=s.split(",");
				if(st.length!=4)
					throw new IOException("Bad format");
				re[row][0]=Double.parseDouble(st[0].trim());
				re[row][1]=Double.parseDouble(st[1].trim());
				re[row][2]=Double.parseDouble(st[2].trim());
				te[row]=Double.parseDouble(st[3].trim());
				++row;
			}
			
			Matrix33 rr=Matrix33.ofRotation(re);
			Vector3 tt=Vector3.of(te);
			rlaTransform=Transform3.of(rr,tt);
		}
		catch(IOException iex)
		{
			System.out.println(iex.getMessage());
			return false;
		}

		// Key binding for grabbing an image
		JRootPane rootPane=getRootPane();
		final String grabImage="grab image";
		InputMap inputMap=rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Ctrl+G is bound by name to saveAction below, so it saves the current image while focus
		// is anywhere in the window; it stops working while saveAction is disabled during
		// automatic control.
		inputMap.put(KeyStroke.getKeyStroke("control G"),grabImage);		
		
		// Create the actions
		copyAction=new CopyAction();
		saveAction=new SaveAction();
		spotAction=new SpotAction();
		zoomInAction=new ZoomInAction();
		zoomOutAction=new ZoomOutAction();
		settingsAction=new SettingsAction();
		// acquiring is still false here, so the action starts out showing Start.
		acquireAction=new AcquireAction(acquiring);
		rootPane.getActionMap().put(grabImage,saveAction);
		
		// Create the menu
		Container c=this.getContentPane();
		c.setLayout(new BorderLayout());

		JMenu editMenu=new JMenu("Edit");
		mainMenu.add(editMenu);
		JMenuItem copyMenuItem=new JMenuItem(copyAction);
		editMenu.add(copyMenuItem);
		
		// Camera menu
		JMenu cameraMenu=new JMenu("Camera");
		mainMenu.add(cameraMenu);
		JMenuItem imageSaveSettingsMenuItem=new JMenuItem("Image save settings");
		// The image and spot save items go into the inherited fileMenu, not the Camera menu.
		fileMenu.add(imageSaveSettingsMenuItem);
		JMenuItem saveMenuItem=new JMenuItem(saveAction);
		fileMenu.add(saveMenuItem);
		JMenuItem spotSaveSettingsMenuItem=new JMenuItem("Spot save settings");
		fileMenu.add(spotSaveSettingsMenuItem);
		JMenuItem spotMenuItem=new JMenuItem(spotAction);
		fileMenu.add(spotMenuItem);
		JMenuItem cameraSettingsMenuItem=new JMenuItem(settingsAction);
		cameraMenu.add(cameraSettingsMenuItem);
		JMenuItem acquireMenuItem=new JMenuItem(acquireAction);
		cameraMenu.add(acquireMenuItem);
		
		// Action menu
		JMenu actionMenu=new JMenu("Action");
		mainMenu.add(actionMenu);
		findSpotMenuItem=new JMenuItem("Find spot");
		actionMenu.add(findSpotMenuItem);
		centreSpotMenuItem=new JMenuItem("Centre spot");
		actionMenu.add(centreSpotMenuItem);
		focusMenuItem=new JMenuItem("Focus");
		actionMenu.add(focusMenuItem);
		repeatStepMenuItem=new JMenuItem("Repeat step");
		actionMenu.add(repeatStepMenuItem);

		// Create the toolbar
		JToolBar toolBar=new JToolBar("Camera Control");
		toolBar.setFloatable(false);
		toolBar.setRollover(true);

		// Save button, label and separator
		JButton saveButton=new JButton(saveAction);
		saveButton.setMargin(new Insets(0,0,0,0));
		// Clearing the text keeps each toolbar button icon-only, while menu items built from the
		// same action keep its name.
		saveButton.setText(null);
		toolBar.add(saveButton);
		toolBar.addSeparator();
		saveLabel=new JLabel(imageSaveSettings.imageName());
		toolBar.add(saveLabel);
		toolBar.addSeparator();

		// Spot button, label and separator
		JButton spotButton=new JButton(spotAction);
		spotButton.setMargin(new Insets(0,0,0,0));
		spotButton.setText(null);
		toolBar.add(spotButton);
		toolBar.addSeparator();
		spotLabel=new JLabel(spotSaveSettings.imageName());
		toolBar.add(spotLabel);
		toolBar.addSeparator();

		// Copy button and separator
		JButton copyButton=new JButton(copyAction);
		copyButton.setMargin(new Insets(0,0,0,0));
		copyButton.setText(null);
		toolBar.add(copyButton);
		toolBar.addSeparator();

		// Zoom in button
		JButton zoomInButton=new JButton(zoomInAction);
		zoomInButton.setMargin(new Insets(0,0,0,0));
		zoomInButton.setText(null);
		toolBar.add(zoomInButton);

		// Zoom out button
		JButton zoomOutButton=new JButton(zoomOutAction);
		zoomOutButton.setMargin(new Insets(0,0,0,0));
		zoomOutButton.setText(null);
		toolBar.add(zoomOutButton);
		toolBar.addSeparator();
		
		// Zoom label
		zoomLabel=new JLabel("100%");
		toolBar.add(zoomLabel);
		toolBar.addSeparator();

		// Settings button and separator
		JButton settingsButton=new JButton(settingsAction);
		settingsButton.setMargin(new Insets(0,0,0,0));
		settingsButton.setText(null);
		toolBar.add(settingsButton);
		toolBar.addSeparator();

		// Start/stop button
		acquireButton=new JButton(acquireAction);
		acquireButton.setMargin(new Insets(0,0,0,0));
		acquireButton.setText(null);
		toolBar.add(acquireButton);
		
		add(toolBar,BorderLayout.PAGE_START);
		
		// Get the motion control interfaces
		ensemble=createEnsemble(c);
		ensemblePanel=new EnsembleImagerPanel(this,areotechToImager,ensemble);
		
		hexapod=createHexapod(c);
		hexapodPanel=new HexapodImagerPanel(this,imagerToHexapod,rlaTransform,hexapod);
		
		// Create the flat mirror panel
		FlatMirrorInterface flatMirror=new FlatMirrorInterface();
		FlatMirrorPanel flatMirrorPanel=new FlatMirrorPanel(flatMirror);
		
		// Motion control panel
		JPanel motionControlPanel=new JPanel();
		GroupLayout gl_motionControlPanel=new GroupLayout(motionControlPanel);
		gl_motionControlPanel.setAutoCreateGaps(true);
		gl_motionControlPanel.setAutoCreateContainerGaps(true);
		// GroupLayout needs each component in both groups; this pair stacks the three panels
		// vertically, aligned to the leading edge.
		gl_motionControlPanel.setHorizontalGroup(gl_motionControlPanel.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(hexapodPanel)
				.addComponent(ensemblePanel)
				.addComponent(flatMirrorPanel));
		gl_motionControlPanel.setVerticalGroup(gl_motionControlPanel.createSequentialGroup()
				.addComponent(hexapodPanel)
				.addComponent(ensemblePanel)
				.addComponent(flatMirrorPanel));
		motionControlPanel.setLayout(gl_motionControlPanel);

		add(motionControlPanel,BorderLayout.LINE_START);
		
		// Create the camera panel
		cameraPanel=new CameraPanel(camera);
		// Sizes the panel to the camera's pixel dimensions.
		cameraPanel.setSize(camera.width(),camera.height());
		add(cameraPanel,BorderLayout.CENTER);

		// Connect the menu actions
		imageSaveSettingsMenuItem.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					doImageSaveSettings();
				}
			}
		);

		spotSaveSettingsMenuItem.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						doSpotSaveSettings();
					}
				}
			);
		
		findSpotMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				doFindSpot();
			}
		});

		centreSpotMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				doCentreSpot();
			}
		});

		focusMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				doFocus();
			}
		});

		repeatStepMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				doRepeatStep();
			}
		});
		
		return true;
	}
	
	/**
	 * Drops the settings and closes the camera if one was created.
	 */
	@Override protected void taskClosing()
	{
		cameraSettings=null;
		
		if(camera!=null)
			camera.close();
	}
	
	/**
	 * Does nothing when the panel has no image. Otherwise it writes a PNG under the absolute
	 * camera directory. Only a successful write advances the grab index, updates the toolbar label
	 * and beeps.
	 */
	private void doSaveAction()
	{
		// Save the current image
		BufferedImage image=cameraPanel.image();
		if(image!=null)
		{
			String grabName=imageSaveSettings.imageName();
			// Construct the full name
			Path path=Paths.get(cameraDirectory()).toAbsolutePath().normalize();
			String fullName=path.resolve(grabName).toString();
			boolean opened=false;
			try(FileOutputStream fos=new FileOutputStream(fullName);)
			{
				// Set only after the stream exists, so a failure to create the file never deletes
				// a file of the same name; a failure during the write deletes the partial file
				// before the error dialog.
				opened=true;
				ImageIO.write(image,"PNG",fos);
				imageSaveSettings.incrementGrabIndex();
				saveLabel.setText(imageSaveSettings.imageName());
				Toolkit.getDefaultToolkit().beep();
			}
			catch(IOException iex)
			{
				if(opened)
					new File(fullName).delete();
				JOptionPane.showMessageDialog(this,"Failed to save image "+fullName+": "+iex.getMessage(),"Save image",JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	// Starts a new spot save state machine and disables all controls except motion control
	private void doSpotAction()
	{
		// Spot saves need live frames, so they refuse to start unless the camera panel is
		// acquiring.
		if(!cameraPanel.isAcquiring())
			JOptionPane.showMessageDialog(this,"Camera not acquiring images","Spot save",JOptionPane.ERROR_MESSAGE);
		else
		{
			SpotStateMachine sm=new SpotStateMachine(this,cameraPanel);
			setAutomaticControl(true);
			spotRepeatIndex=0;
			// The first run starts with a delay of 0; later runs chained in stateMachineFinished
			// use repeatDelay().
			sm.begin(spotSaveSettings.samples(),0);
		}
	}
	
	/** Creates a summary string of the current state */
	private String summaryString()
	{
		// Writes a time line, then a camera line, then one connected/not connected line each for
		// the hexapod and the ensemble, with positions only when connected.
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar now=Calendar.getInstance();

		String eol=System.getProperty("line.separator");
		StringBuilder sb=new StringBuilder();

		// Output basic information about the camera
		sb.append(String.format("Time: %s%n",df.format(now.getTime())));
		sb.append("  Camera").append(eol);
		// Gain and exposure are shown to one decimal place.
		sb.append(String.format("    Gain: %.1f Exposure: %.1f%n",camera.gain(),camera.exposure()));

		// Output basic information about the hexapod
		HexapodState hs=hexapod.currentState();
		sb.append("  Hexapod ");
		if(!hs.isConnected())
			sb.append("not connected").append(eol);
		else
		{
			// Output hexapod position information
			sb.append("connected").append(eol);
			HexapodPosition hp=hs.position();
			// Translations use 3 decimals and rotations 4, so X of 1.5 and U of 0.01 print as "
			// X:   1.500 U:   0.0100".
			sb.append(String.format("    X:%8.3f U:%9.4f%n",hp.x(),hp.u()));
			sb.append(String.format("    Y:%8.3f V:%9.4f%n",hp.y(),hp.v()));
			sb.append(String.format("    Z:%8.3f W:%9.4f%n",hp.z(),hp.w()));
		}

		// Output basic information about the ensemble
		EnsembleState es=ensemble.currentState();
		sb.append("  Ensemble ");
		if(!es.isConnected())
			sb.append("not connected").append(eol);
		else
		{
			// Output ensemble position information
			sb.append("connected").append(eol);
			EnsemblePosition ep=es.position();
			sb.append(String.format("    X:%8.3f Y:%8.3f Z:%8.3f%n",ep.x(),ep.y(),ep.z()));
		}
		return sb.toString();
	}
	
	/** Copies the current state to the clipboard */
	private void doCopyAction()
	{
		StringSelection selection=new StringSelection(summaryString());
		Clipboard clipboard=Toolkit.getDefaultToolkit().getSystemClipboard();
		// The selection is passed as its own clipboard owner.
		clipboard.setContents(selection,selection);
	}
	
	private void doImageSaveSettings()
	{
		// Show the settings dialog
		if(imageSaveSettings.showModalDialog(this))
			// Change the label displayed on the toolbar
			saveLabel.setText(imageSaveSettings.imageName());
	}
	
	private void doSpotSaveSettings()
	{
		// Show the settings dialog
		if(spotSaveSettings.showModalDialog(this))
			// Change the label displayed on the toolbar
			spotLabel.setText(spotSaveSettings.imageName());
	}
	
	private void doCameraSettings()
	{
		// Show the settings dialog
		cameraSettings.showModalDialog(this);
	}

	private void doFindSpot()
	{
		FindSpotDialog dialog=new FindSpotDialog();
		boolean result=dialog.showModalDialog(this);
		System.out.println(result);
		if(result)
		{
			double maxDisplacement=dialog.maxDisplacement();
			// Make sure MaxDisplacement is sensible
			if(maxDisplacement>0.0)
			{
				FindSpotStateMachine sm=new FindSpotStateMachine(this,ensemble,cameraPanel);
				setAutomaticControl(true);
				sm.begin(maxDisplacement);
			}
		}
	}

	private void doCentreSpot()
	{
		// Starts at once, with no dialog and no check that the camera is acquiring.
		CentreSpotStateMachine sm=new CentreSpotStateMachine(this,ensemble,cameraPanel); 
		setAutomaticControl(true);
		sm.begin();
	}

	private void doFocus()
	{
		FocusDialog dialog=new FocusDialog();
		boolean result=dialog.showModalDialog(this);
		System.out.println(result);
		if(result)
		{
			int stepCount=dialog.stepCount();
			double stepSize=dialog.stepSize();
			boolean saveImages=dialog.saveImages();
			String nameBase=dialog.nameBase();
			
            // The dialog's step count, step size, save flag and name base go unchanged to the
            // machine's begin call.
            FocusStateMachine2 sm=new FocusStateMachine2(this,ensemble,cameraPanel);
            setAutomaticControl(true);
            sm.begin(stepCount,stepSize,saveImages,nameBase);
		}
	}

	private void doRepeatStep()
	{
		if(actuatorsPosition0!=null&&actuatorsPosition0!=null)
		{
			// ActuatorsPosition.next takes the older and newer spot-save positions recorded in
			// stateMachineFinished and returns the target, which is printed before the move
			// starts.
			ActuatorsPosition ap=ActuatorsPosition.next(actuatorsPosition0,actuatorsPosition1);

			HexapodPosition hp=ap.hexapodPosition();
			EnsemblePosition ep=ap.ensemblePosition();
			System.out.println("Hexapod: "+hp.toString("%.4f"));
			System.out.println("Ensemble: "+ep.toString("%.3f"));

			// The machine drives both the ensemble and the hexapod to the computed target.
			MoveActuatorsStateMachine sm=new MoveActuatorsStateMachine(this,ap,ensemble,hexapod);
            setAutomaticControl(true);
            sm.begin();
		}
	}
	
	/**
	 * Disables all controls except for motion control
	 * @param automatic Allows the application to disable the rest of the GUI during autmated testing 
	 */
	private void setAutomaticControl(boolean automatic)
	{
		// Each call with true must be followed by one with false. stateMachineFinished and
		// stateMachineFailed make that call, except between chained spot repeats. copyAction is
		// never disabled, so the state can still be copied during a run.
		if(automatic)
		{
			hexapodPanel.takeControl();
			ensemblePanel.takeControl();
		}
		else
		{
			hexapodPanel.returnControl();
			ensemblePanel.returnControl();
		}
		saveAction.setEnabled(!automatic);
		spotAction.setEnabled(!automatic);
		zoomInAction.setEnabled(!automatic);
		zoomOutAction.setEnabled(!automatic);
		settingsAction.setEnabled(!automatic);
		acquireAction.setEnabled(!automatic);
		findSpotMenuItem.setEnabled(!automatic);
		centreSpotMenuItem.setEnabled(!automatic);
		focusMenuItem.setEnabled(!automatic);
		repeatStepMenuItem.setEnabled(!automatic);
	}
	
	// IStateMachineReceiver

	@Override
	public void stateMachineFinished(StateMachine stateMachine)
	{
        // Only spot machines need follow-up; every other type falls through to the unlock at the
        // end.
        if(stateMachine instanceof FocusStateMachine2)
            // So far so good
        	;
        else if(stateMachine instanceof FindSpotStateMachine)
        	;
        else if(stateMachine instanceof CentreSpotStateMachine)
        	;
        else if(stateMachine instanceof MoveActuatorsStateMachine)
        	;
        else if(stateMachine instanceof SpotStateMachine)
        {
        	SpotStateMachine sm=(SpotStateMachine)stateMachine;

        	// Positions are read after the spot capture and shift the pair, so the previous newer
        	// position becomes the older one.
        	HexapodPosition hp=hexapod.currentState().position();
        	EnsemblePosition ep=ensemble.currentState().position();
        	
        	actuatorsPosition0=actuatorsPosition1;
        	actuatorsPosition1=new ActuatorsPosition(hp,ep);
        	
        	// The spot file name is built from the current hexapod and ensemble positions.
        	String grabName=spotSaveSettings.imageName(hp,ep);
        	// Construct the full name
        	Path path=Paths.get(cameraDirectory()).toAbsolutePath().normalize();
        	String fullName=path.resolve(grabName).toString();
        	
        	// Save the image
        	if(!sm.saveImage(fullName))
        	{
        		JOptionPane.showMessageDialog(this,"Failed to save image","Spot save",JOptionPane.ERROR_MESSAGE);
        	}
        	else
        	{
        		// Save details of the image to the summary file
        		try(FileWriter fw=new FileWriter(summaryFileName,true))
        		{
        			// Each entry is the image file name followed by the full state summary.
        			fw.write(String.format("%s%n",grabName));
        			fw.write(String.format("%s%n",summaryString()));
        		}
        		catch(IOException ioe)
        		{
        			JOptionPane.showMessageDialog(this,"Failed to update summary file","Spot save",JOptionPane.ERROR_MESSAGE);
        		}

        		// The index advances even when the summary append failed, because the image itself
        		// was saved.
        		spotSaveSettings.incrementGrabIndex();
        		spotLabel.setText(spotSaveSettings.imageName());
        	
        		// Start another state machine if we haven't done enough repeats
        		++spotRepeatIndex;
        		if(spotRepeatIndex<spotSaveSettings.repeats())
        		{
        			sm=new SpotStateMachine(this,cameraPanel);
        			sm.begin(spotSaveSettings.samples(),spotSaveSettings.repeatDelay());
        			return;
        		}
        	}
        }
        setAutomaticControl(false);
	}

	@Override
	public void stateMachineFailed(StateMachine stateMachine,String errorMessage)
	{
        // A failed spot run discards both recorded positions, so repeat-step positions come only
        // from later saves.
        if(stateMachine instanceof SpotStateMachine)
        {
        	actuatorsPosition1=null;
        	actuatorsPosition0=null;
        }
		JOptionPane.showMessageDialog(this,errorMessage,"State machine failed",JOptionPane.ERROR_MESSAGE);
        setAutomaticControl(false);
	}
	
	/** Action to acquire (or stop acquiring) images from the camera */
	private class AcquireAction extends AbstractAction
	{
		/**
		 * Both icons are loaded once per action; setState swaps between them.
		 */
		private ImageIcon playIcon=loadIcon("Play16");
		private ImageIcon pauseIcon=loadIcon("Pause16");

		public AcquireAction(boolean acquiring)
		{
			setState(acquiring);
		}
		
		private void setState(boolean acquiring)
		{
			if(acquiring)
			{
				putValue(SMALL_ICON,pauseIcon);
				putValue(NAME,"Stop");
				putValue(SHORT_DESCRIPTION,"Stop acquisition");
			}
			else
			{
				putValue(SMALL_ICON,playIcon);
				putValue(NAME,"Start");
				putValue(SHORT_DESCRIPTION,"Start acquisition");
			}
		}

		@Override
		public void actionPerformed(ActionEvent arg0)
		{
			// Flips the outer field, then refreshes icon and name; the text is cleared again
			// because setting NAME would put it back on the icon-only button.
			acquiring=!acquiring;
			setState(acquiring);
			acquireButton.setText(null);
			if(acquiring)
				cameraPanel.startAcquisition();
			else
				cameraPanel.stopAcqusition();
		}
	}
	
	/** Action to copy the current state to the clipboard */
	private class CopyAction extends AbstractAction
	{
		public CopyAction()
		{
			super("Copy",loadIcon("Copy16"));
			putValue(SHORT_DESCRIPTION,"Copy state to clipboard");
		}
		public void actionPerformed(ActionEvent arg0)
		{
			doCopyAction();
		}
	}

	/** Action to take a named grab */
	private class SaveAction extends AbstractAction
	{
		public SaveAction()
		{
			super("Save image",loadIcon("Save16"));
			putValue(SHORT_DESCRIPTION,"Save image");
		}
		public void actionPerformed(ActionEvent arg0)
		{
			doSaveAction();
		}
	}

	/** Action to save a spot image */
	private class SpotAction extends AbstractAction
	{
		public SpotAction()
		{
			super("Save spot",loadIcon("Spot16"));
			putValue(SHORT_DESCRIPTION,"Save spot");
		}
		public void actionPerformed(ActionEvent arg0)
		{
			doSpotAction();
		}
	}

	/** Action to show the camera settings */
	private class SettingsAction extends AbstractAction
	{
		public SettingsAction()
		{
			super("Settings",loadIcon("Preferences16"));
			putValue(SHORT_DESCRIPTION,"Camera settings");
		}

		public void actionPerformed(ActionEvent arg0)
		{
			doCameraSettings();
		}
	}

	/** Action to decrease the zoom */
	private class ZoomOutAction extends AbstractAction
	{
		public ZoomOutAction()
		{
			super("Zoom out",loadIcon("ZoomOut16"));
			putValue(SHORT_DESCRIPTION,"Zoom out");
		}

		public void actionPerformed(ActionEvent arg0)
		{
			// At ONE no case matches and the zoom stays at 100%; the label is refreshed either
			// way.
			switch(cameraPanel.zoom())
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
			}
			zoomLabel.setText(zoomString());
		}
	}

	/** Action to increase the zoom */
	private class ZoomInAction extends AbstractAction
	{
		public ZoomInAction()
		{
			super("Zoom in",loadIcon("ZoomIn16"));
			putValue(SHORT_DESCRIPTION,"Zoom in");
		}

		public void actionPerformed(ActionEvent arg0)
		{
			// At EIGHT no case matches, so 800% is the maximum zoom.
			switch(cameraPanel.zoom())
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
			}
			zoomLabel.setText(zoomString());
		}
	}
}
