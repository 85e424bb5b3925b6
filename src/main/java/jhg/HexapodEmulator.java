/*
 * Runs a Swing window that emulates a six-axis hexapod controller over a TCP text protocol, and
 * can write a synthetic Cam2 export of split-prism tooling balls at the current pose. main builds
 * the frame and starts a Server worker on port 50000. The worker accepts one client at a time,
 * reads newline-terminated commands, updates its own connection, initialisation, error, position
 * and speed fields, and publishes snapshots of them. Those snapshots reach updateState on the
 * event thread, which refreshes the labels and stores the position. The save button is enabled
 * only when both transform files are loaded and that position is not BAD; saving combines the
 * loaded transforms with the pose to place each reference sphere.
 */
package jhg;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import jhg.alignment.hexapod.HexapodState;
import jhg.alignment.task.FaroTransformFile;
import jhg.alignment.task.ImagerTransformFile;
import jhg.alignment.task.SplitPrismReference;
import jhg.math.Matrix33;
import jhg.math.Sphere;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.ToolingBall;
import jhg.pi.HexapodPosition;

/**
 * Top level UI for hexapod emulation
 */
public class HexapodEmulator extends JFrame 
{
	/**
	 * Background worker: doInBackground runs the socket loop off the event thread, each published
	 * HexapodState is delivered in batches to process on the event thread, and done runs there
	 * once the loop returns.
	 */
	static class Server extends SwingWorker<HexapodState, HexapodState>  
	{
		private int port;
		
		HexapodEmulator	emulator = null;
		/**
		 * Writer and reader for the current client, replaced on each accepted connection and used
		 * by processCommand and sendReply while that client is served.
		 */
		private PrintWriter out;
		private BufferedReader in;
		/**
		 * State mirrored to the UI, written only on the worker thread and copied into a new
		 * HexapodState by getHexapodState before each publish, so the event thread does not read
		 * these fields directly.
		 */
		private boolean connected;
		private boolean initialised;
		private String error;
		private HexapodPosition position;
		private double speed;

		public Server(HexapodEmulator parent, int port)
		{
			this.port = port;
			this.emulator = parent;
		}

		/**
		 * Get the current state
		 */
		private HexapodState getHexapodState()
		{
			return new HexapodState(connected, initialised, error, position, speed);
		}
		
        /**
         * Serve emulated hexapod commands from connecting clients
         */
        @Override
        protected HexapodState doInBackground() throws Exception 
        {
			// Reset on every run, so a worker starts disconnected, with no error, a BAD position
			// and a speed of 0.5.
			connected = false;
			initialised = false;
			error = null;
			position = HexapodPosition.BAD;
			speed = 0.5;
			
			ServerSocket serverSocket = null;

			try 
			{
				// Only this constructor can raise an IOException that reaches the outer handler,
				// for example when the port is already bound; per-client failures are caught
				// inside the loop.
				serverSocket = new ServerSocket(port);

				// Clients are served one at a time, because the next accept happens only after the
				// previous client's inner loop ends; isCancelled is checked only before each
				// accept and each readLine.
				while (!isCancelled()) 
				{
					Socket socket = null;

					try 
					{
						socket = serverSocket.accept();

						// Got a connection
						InetAddress remote = socket.getInetAddress();
						System.out.println("Connected to: " + remote.getHostAddress());
						connected = true;
						// Published before the streams are created, so the UI shows the connection
						// at once.
						publish(new HexapodState[] {getHexapodState()});

						// Get reader and writer
						out = new PrintWriter(socket.getOutputStream(), true);
						in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

						// Read and process commands from the client
						while (!isCancelled()) 
						{
							// readLine returns null once the client closes its side, which ends
							// this client's session and falls through to the finally block.
							String command = in.readLine();

							if (command == null)
							{
								 break;
							}
							processCommand(command);
							// A snapshot follows every command, including queries that change
							// nothing, so the display tracks each step.
							publish(new HexapodState[] {getHexapodState()});
						}
					} 
					catch (IOException e) 
					{
						// error is cleared only at the start of doInBackground, so this text stays
						// in every later snapshot and updateState shows it instead of the
						// connection status.
						error = "IOException: " + e.getMessage();
						publish(new HexapodState[] {getHexapodState()});
					} 
					finally 
					{
						// Tidy up
						connected = false;

						if (socket != null) 
						{
							try 
							{
								socket.close();
							} 
							catch (IOException e) 
							{
								error = "IOException: " + e.getMessage();
							}
						}
						// Runs after both a clean end of stream and an I/O failure, so the UI
						// learns of the disconnect before the next accept.
						publish(new HexapodState[] {getHexapodState()});
					}
				}
			} 
			catch (IOException e) 
			{
				error = "Failed to create server socket: " + e.getMessage();
			}
			catch (Exception e)
			{
				// Any unchecked exception from the client loop lands here and ends the whole
				// server, not just the current client, after its stack trace is printed.
				e.printStackTrace();

				error = "Error!   " + e.getMessage();
			}
			finally 
			{
				if (serverSocket != null) 
				{
					try
					{
						serverSocket.close();
					} 
					catch (IOException e) 
					{
						error = "IOException: " + e.getMessage();
					}
				}
			}

			// The final snapshot becomes the worker's result, which done reads back with get.
			return getHexapodState();
        }
		
		
		/**
		 * Hexapod state is available
		 */
		@Override
		protected void process(List<HexapodState> states)
		{
			// publish may merge several snapshots into one call; applying them in order leaves the
			// display at the latest.
			for (HexapodState hs : states)
			{
				emulator.updateState(hs);
			}
		}

		
		/**
		 * Report the final state and stop the emulator
		 */
		@Override
		protected void done() 
		{
			HexapodState result;

			try 
			{
                // get does not block here, because done runs only after doInBackground has
                // finished.
                result = get();
			} 
			catch (InterruptedException e) 
			{
                result = HexapodState.makeBad("InterruptedException: " + e.getMessage());
			} 
			catch (ExecutionException e) 
			{
                result = HexapodState.makeBad("ExecutionException: " + e.getMessage());
			}
			// The final state is shown and then serverStopped ends the process, so the emulator
			// closes whenever the server loop exits.
			emulator.updateState(result);
			emulator.serverStopped();
		}

		
		/**
		 * Process a command from the controller application
		 */
		protected void processCommand(String command)
		{
			// Delay 5sec then set initialised
			if (command.equals("INI"))
			{
				// INI blocks the worker thread, so no further commands from this client are read
				// during the wait; if interrupted, initialised stays false.
				try
				{
					Thread.sleep(5000);
				} 
				catch (InterruptedException e)
				{
					error = "InterruptedException";
					return;
				}
				initialised = true;
				// Initialisation also sets the pose to all zeros, which makes the position valid
				// for the save button.
				position = HexapodPosition.of(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
			}
			else if (command.equals("STA?"))
			{
				// The status word is 65536, bit 16 set, when initialised and 0 otherwise, written
				// in decimal.
				sendReply(String.format("%d", initialised ? 0x00010000 : 0));
			}
			else if (command.equals("ERR?"))
			{
				// Reports 0 whatever the error field holds.
				sendReply("0");
			}
			else if (command.equals("POS?"))
			{
				// Each sendReply appends its own line feed, so the pose goes out as six lines,
				// e.g. "X=1.500 " then "Y=0.000 " and so on; Locale.ROOT keeps a dot as the
				// decimal separator on any host.
				sendReply(String.format(Locale.ROOT, "X=%.3f ", position.x()));
				sendReply(String.format(Locale.ROOT, "Y=%.3f ", position.y()));
				sendReply(String.format(Locale.ROOT, "Z=%.3f ", position.z()));

				sendReply(String.format(Locale.ROOT, "U=%.3f ", position.u()));
				sendReply(String.format(Locale.ROOT, "V=%.3f ", position.v()));
				sendReply(String.format(Locale.ROOT, "W=%.3f", position.w()));
			}
			else if (command.equals("MOV?"))
			{
				try
				{
					// Replies 1 after a fixed two-second delay, whatever the position or speed.
					Thread.sleep(2000);
				} 
				catch (InterruptedException e)
				{
					error = "InterruptedException";
					return;
				}
				sendReply("1");
			}
			else if (command.equals("VEL?"))
			{
				sendReply(String.format(Locale.ROOT, "%.3f", speed));
			}
			else if (command.startsWith("VEL"))
			{
				// Reached only for VEL without the question mark, because the VEL? test above runs
				// first; e.g. "VEL 1.25" sets speed to 1.25, while a non-number keeps the old
				// speed and sets the error.
				String s = command.substring(3).trim();
				try
				{
					speed = Double.parseDouble(s);
				} 
				catch (NumberFormatException e) 
				{
					error = "NumberFormatException";
				}
			}
			else if (command.startsWith("VMO"))
			{
				// VMO checks a target against per-axis limits without moving: e.g. X=60 exceeds
				// the 50 limit, so the reply is 1; a pose within all six limits replies 0.
				HexapodPosition hp = parsePosition(command.substring(3).trim());
				boolean valid = Math.abs(hp.x()) <= 50.0 &&  Math.abs(hp.y()) <= 50.0 && Math.abs(hp.z()) <= 25.0
						&& Math.abs(hp.u()) <= 15.0 &&  Math.abs(hp.v()) <= 15.0 && Math.abs(hp.w()) <= 30.0;
				sendReply(valid ? "0" : "1");
			}
			else if (command.startsWith("MOV"))
			{
				// MOV replaces the pose without the VMO limit check; a string that does not yield
				// six numbers makes the position BAD, which disables saving.
				position = parsePosition(command.substring(3).trim());
			}
			else
			{
				// Every other command, an empty line included, lands here and sets this error
				// text.
				error = "Bad position format";
			}
		}
		
		
		/**
		 * Convert a hexapod position from string to values
		 */
		private HexapodPosition parsePosition(String s)
		{
			// Splitting on the axis letters discards them, so values are taken in order of
			// appearance, not by letter: "X1 Y2 Z3 U0 V0 W0" gives an empty leading token, then 1,
			// 2, 3, 0, 0, 0.
			String[] t = s.split("[XYZUVW]");
			double[] c = new double[6];
			int index = 0;
			for (int i = 0; (i < t.length) && (index < 6); i++)
			{
				String r = t[i].trim();
				if ((r != null) && (r.length() > 0))
				{
					try
					{
						// Tokens that are not numbers are skipped silently, and values past the
						// sixth are ignored by the loop bound.
						c[index++] = Double.parseDouble(r);
					}
					catch (NumberFormatException e)
					{
					}
				}
			}
			// Fewer than six numbers, e.g. "X1 Y2", leaves index at 2 and returns BAD.
			if (index != 6)
			{
				return HexapodPosition.BAD;
			}
			return HexapodPosition.of(c[0], c[1], c[2], c[3], c[4], c[5]);
		}
		
		
		/**
		 * Construct a response and send it to the client
		 */
		private void sendReply(String reply)
		{
			// 0xa is a line feed, the same line end that the server's own readLine accepts on
			// input.
			final char TERMINATOR = 0xa;
			out.write(reply + TERMINATOR);
			// The writer's auto-flush acts only on println, printf and format, not on write, so
			// this flush is what sends the reply.
			out.flush();
		}
	}		

    /**
     * TCP port that main hands to the Server.
     */
    static int port = 50000;
    Server worker; 

	/**
	 * Starts as BAD so the save button stays disabled until a valid pose arrives from the server.
	 */
	private HexapodPosition hexapodPosition = HexapodPosition.BAD;
	
    private FaroTransformFile faroToReferenceTransform;
    private ImagerTransformFile referenceToImagerTransform;
    /**
     * Fixed in the constructor; saving uses both this transform and its inverse around the hexapod
     * pose.
     */
    private Transform3 hexapodBaseToImager;
	/**
	 * Source of the tooling balls that saving writes out.
	 */
	private SplitPrismReference splitPrismReference = new SplitPrismReference();

    private JMenuBar mainMenu;
    JMenu fileMenu;
	private JLabel statusLabel;
    private JButton saveFaroFileButton;
    
	private JLabel xLabel;
	private JLabel yLabel;
	private JLabel zLabel;
	private JLabel uLabel;
	private JLabel vLabel;
	private JLabel wLabel;


    
    /**
     * Constructor
     */
    public HexapodEmulator() 
    {
    	// Base transform (motor frame axes relative to imager frame)
		Matrix33 hexapodBaseRotation = Matrix33.axisRotation(Vector3.of(0.0, 0.0, 1.0), Math.PI / 2.0);
		Vector3 hexapodBaseTranslation = Vector3.of(0.0, -500.0, -200.0);
		// A quarter turn about z plus an offset of (0, -500, -200) gives the motor frame axes in
		// imager coordinates.
		hexapodBaseToImager = Transform3.of(hexapodBaseRotation, hexapodBaseTranslation);
    	
        mainMenu = new JMenuBar();

        
        // File menu
        fileMenu = new JMenu("File");
        mainMenu.add(fileMenu);

        setJMenuBar(mainMenu);
    
    }

    
	public static void main(String[] args) 
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
            @Override
			public void run() 
			{
                try
				{
                    HexapodEmulator frame = new HexapodEmulator();
                    // The content is built before the window is shown; a false result ends the
                    // process.
                    if (!frame.createContent())
                    {
                    	System.out.println("Failed to create task UI");
                    	System.exit(0);
                    }

                    // Handle window close
                    frame.addWindowListener(
                            new WindowAdapter()
                            {
                                @Override
                                public void windowClosing(WindowEvent e)
                                {
                                    // Closing the window ends the JVM directly, without cancelling
                                    // the server worker first.
                                    System.exit(0);
                                }
                            });

                    // Add a file / exit menu entry
                    JMenuItem menuItem = new JMenuItem("Exit");
                    menuItem.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e) 
                        {
                            System.exit(0);
                        }
                    });
                    frame.fileMenu.add(menuItem);
                    frame.setVisible(true);
                    frame.pack();
                    // The worker starts last, after createContent has made the labels, because
                    // every snapshot it publishes calls updateState on them.
                    frame.worker = new Server(frame, port);
                    frame.worker.execute();
                } 
                catch (Exception e) 
				{
					System.out.println("Couldn't start task: " + e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	
    /**
     * Configure UI
     */
    protected boolean createContent()
    {
        setTitle("Hexapod Emulator");

		JButton loadFaroToReferenceButton = new JButton("Load Faro to reference transform");
		JButton loadReferenceToImagerButton = new JButton("Load reference to imager transform");
	
		JPanel statusPanel = new JPanel();
		FlowLayout statusPanelFlowLayout = (FlowLayout) statusPanel.getLayout();
		statusPanelFlowLayout.setAlignment(FlowLayout.LEFT);
		statusPanel.setBorder(new TitledBorder(null, "Status", TitledBorder.LEADING, TitledBorder.TOP, null, null));

		statusLabel = new JLabel("Not connected");
		statusPanel.add(statusLabel);
		
		saveFaroFileButton = new JButton("Save Faro export file");
		// Stays disabled until both transforms are loaded and the pose is not BAD; the load
		// handlers and updateState re-evaluate this.
		saveFaroFileButton.setEnabled(false);
		
		xLabel = new JLabel("X: Unknown");
		yLabel = new JLabel("Y: Unknown");
		zLabel = new JLabel("Z: Unknown");
		uLabel = new JLabel("U: Unknown");
		vLabel = new JLabel("V: Unknown");
		wLabel = new JLabel("W: Unknown");
		

		// Define the layout
		Container contentPane = getContentPane();
		GroupLayout groupLayout = new GroupLayout(contentPane);
		groupLayout.setAutoCreateGaps(true);
		groupLayout.setAutoCreateContainerGaps(true);
		// Horizontally, X/Y/Z and U/V/W form two side-by-side columns; vertically they pair up by
		// baseline as X with U, Y with V and Z with W, giving a three-row grid.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addComponent(loadReferenceToImagerButton)
				.addComponent(loadFaroToReferenceButton)
				.addGroup(
							groupLayout.createSequentialGroup()
							.addGroup(
									groupLayout.createParallelGroup(Alignment.LEADING)
									.addComponent(xLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
									.addComponent(yLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
									.addComponent(zLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
										)
							.addGroup(
									groupLayout.createParallelGroup(Alignment.LEADING)
									.addComponent(uLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
									.addComponent(vLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
									.addComponent(wLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
										)
							)
				.addComponent(statusPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(saveFaroFileButton)
						);
		groupLayout.setVerticalGroup(
			groupLayout.createSequentialGroup()
				.addComponent(loadReferenceToImagerButton)
				.addComponent(loadFaroToReferenceButton)
				.addGroup(
						groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(xLabel)
						.addComponent(uLabel)
						)
				.addGroup(
						groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(yLabel)
						.addComponent(vLabel)
						)
				.addGroup(
						groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(zLabel)
						.addComponent(wLabel)
						)
				.addComponent(statusPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addComponent(saveFaroFileButton)
						);
		contentPane.setLayout(groupLayout);

		// Handle click on the load Faro to reference transform button
		loadFaroToReferenceButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
			   loadFaroToReferenceButtonClick();
			}
		});

		
		// Handle click on the load reference to imager transform button
		loadReferenceToImagerButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
			   loadReferenceToImagerButtonClick();
			}
		});

		
		// Save Faro file
		saveFaroFileButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
			   saveFaroFileButtonClick();
			}
		});

		return true;
	}

	
    /**
     * Handle selection of Faro to reference transform file
     */
	protected void loadFaroToReferenceButtonClick()
	{
		// Let the user choose the file
		JFileChooser chooser = new JFileChooser("./testData");
		chooser.setDialogTitle("Open Faro to Reference Transform");
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Transform files", "txt");
		chooser.setFileFilter(filter);

		int returnVal = chooser.showOpenDialog(this);

		// Cancelling the dialog skips loading but still re-evaluates the save button below.
		if (returnVal == JFileChooser.APPROVE_OPTION) 
		{
			String fileName;

			// Get the selected file name
	        try
			{
				fileName = chooser.getSelectedFile().getCanonicalPath();
			} 
	        catch (IOException e)
			{
	    		JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "Failed to load transform file", JOptionPane.ERROR_MESSAGE);
	    		return;
			}
	        try
			{
		        FaroTransformFile tf = new FaroTransformFile();
		        tf.load(fileName);
		        // The field is assigned only after load succeeds, so a failed load keeps any
		        // transform loaded earlier.
		        faroToReferenceTransform = tf;
			}
	        catch (IOException e)
			{
	    		JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "Failed to load Faro to reference transform", JOptionPane.ERROR_MESSAGE);
	    		return;
			}
		}
		// Same enabling rule as in updateState, re-evaluated because this transform may now be
		// present.
		saveFaroFileButton.setEnabled((faroToReferenceTransform != null) && (referenceToImagerTransform != null) && !hexapodPosition.isBad());
	}


	/**
	 * Select reference to imager transform file
	 */
	protected void loadReferenceToImagerButtonClick()
	{
    	// Let the user choose the file
		JFileChooser chooser = new JFileChooser("./testData");
		chooser.setDialogTitle("Open reference to imager Transform");
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Transform files", "txt");
		chooser.setFileFilter(filter);

		int returnVal = chooser.showOpenDialog(this);

		if (returnVal == JFileChooser.APPROVE_OPTION) 
		{
			String fileName;

			// Get the selected file name
	        try
			{
				fileName = chooser.getSelectedFile().getCanonicalPath();
			} 
	        catch (IOException e)
			{
	    		JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "Failed to load transform file", JOptionPane.ERROR_MESSAGE);
	    		return;
			}
	        try
			{
		        ImagerTransformFile tf = new ImagerTransformFile();
		        tf.load(fileName);
		        // As with the Faro file, the field changes only on a successful load.
		        referenceToImagerTransform = tf;
			}
	        catch (IOException e)
			{
	    		JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "Failed to load Faro to reference transform", JOptionPane.ERROR_MESSAGE);
			}
		}
		saveFaroFileButton.setEnabled((faroToReferenceTransform != null) && (referenceToImagerTransform != null) && !hexapodPosition.isBad());

    }

    
    /**
     * Create a Faro file at the current hexapod position
     */
    protected void saveFaroFileButtonClick()
    {
    	// Both transform fields must be non-null here, which the button's enabled state ensures;
    	// each sphere is written with this measurement count.
    	final int measurementCount = 20;
    	final double standardDeviation = 0.0;
    	
		// Transform the spheres to Faro frame
		Transform3 faroToImager = faroToReferenceTransform.transform().inverse().
				multipliedBy(referenceToImagerTransform.transform().inverse());
		// At this point faroToImager is the product of the two inverted loaded transforms; the
		// diagnostics print it and then its inverse, matrix first and translation second.
		System.out.println("Faro to Imager inverse");
		System.out.print(faroToImager.matrix().toString("%.6f"));
		System.out.println(faroToImager.translation().toString("%.6f"));

		System.out.println("Faro to Imager");
		System.out.print(faroToImager.inverse().matrix().toString("%.6f"));
		System.out.println(faroToImager.inverse().translation().toString("%.6f"));

		// Hexapod motor frame axes to split prism frame axes
		Transform3 spTransform = hexapodBaseToImager.multipliedBy(hexapodPosition.asTransform()).multipliedBy(hexapodBaseToImager.inverse());
		System.out.println("Current");
		System.out.print(spTransform.matrix().toString("%.6f"));
		System.out.println(spTransform.translation().toString("%.6f"));

		// Transform Faro file to split prism
		faroToImager = faroToImager.multipliedBy(spTransform);
		List<ToolingBall> spheres = new ArrayList<ToolingBall>();
		for (ToolingBall tb : splitPrismReference.toolingBalls())
		{
			// The console line shows each ball centre after the hexapod move alone, before the
			// Faro mapping.
			System.out.println(tb.name() + "\t" + spTransform.transform(tb.sphere().centre()).toString("%.3f"));
			Sphere s = faroToImager.transform(tb.sphere());
			spheres.add(ToolingBall.of(tb.name(), s));
		}
		System.out.println();

		// Save the Faro file
		Cam2ExportFile.Create("./testdata/FakeSplitPrismFaro.txt", spheres, 0.0, measurementCount);
    }

   
	/**
     * Update the hexapod state display
     */
    public void updateState(HexapodState hs)
    {
		// Status
		if (hs.error() != null)
		{
			// Checks run in priority order, so a stored error hides the connection status: a
			// connected state carrying an error shows only the error text.
			statusLabel.setText(hs.error());
		}
		else if (!hs.isConnected())
		{
			statusLabel.setText("Not connected");
		}
		else if (!hs.isInitialised())
		{
			statusLabel.setText("Not initialised");
		}
		else
		{
			statusLabel.setText("Connected");
		}

		// The stored pose is what saving uses, so a saved file reflects the most recent snapshot.
		hexapodPosition = hs.position();
		saveFaroFileButton.setEnabled((faroToReferenceTransform != null) && (referenceToImagerTransform != null) && !hexapodPosition.isBad());


		// Position
		double x = hexapodPosition.x();
		// NaN marks an unknown axis; this format uses the default locale, unlike the server
		// replies.
		xLabel.setText(Double.isNaN(x) ? "X: Unknown" : String.format("X: %8.3f mm", x));

		double y = hexapodPosition.y();
		yLabel.setText(Double.isNaN(y) ? "Y: Unknown" : String.format("Y: %8.3f mm", y));

		double z = hexapodPosition.z();
		zLabel.setText(Double.isNaN(z) ? "Z: Unknown" : String.format("Z: %8.3f mm", z));

		double u = hexapodPosition.u();
		// Rotations get a leading indent and a degree sign; the indent spaces the second column
		// from the first.
		uLabel.setText(Double.isNaN(u) ? "  U: Unknown" : String.format("  U: %8.3f \u00b0", u));

		double v = hexapodPosition.v();
		vLabel.setText(Double.isNaN(v) ? "  V: Unknown" : String.format("  V: %8.3f \u00b0", v));

		double w = hexapodPosition.w();
		wLabel.setText(Double.isNaN(w) ? "  W: Unknown" : String.format("  W: %8.3f \u00b0", w));
	}

    
    /**
     * Handle server closure
     */
    public void serverStopped()
    {
        // Called from done on the event thread; exiting here closes the window along with the
        // server.
        System.out.println("Server stopped");
        System.exit(0);
    }
}
