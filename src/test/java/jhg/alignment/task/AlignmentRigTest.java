/*
 * Drives the alignment rig's Swing programs end to end, clicking their buttons, menus and dialogs
 * the way an operator would and checking labels, tables, messages and the files they save. The rig
 * is set up once per class: the hexapod emulator runs in this JVM on port 50000, and a second Java
 * process is started and polled on port 8000. Every test opens a program through its main method,
 * finds its frame, and works only through the helpers at the end, which run each Swing access on
 * the event thread through edt and poll with waitFor. closeWindows runs around every test, so no
 * connection or window carries into the next one.
 */
package jhg.alignment.task;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.datatransfer.DataFlavor;
import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.*;
import javax.swing.border.TitledBorder;

import org.junit.*;

import jhg.HexapodEmulator;
import jhg.TestRun;
import jhg.alignment.camera.CameraPanel;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasurementSet;
import jhg.metrology.ToolingBall;

/**
 * The alignment rig's programs, run from the run folder (ini/alignment.ini) and driven through their own
 * buttons, menus and dialogs, against HexapodEmulator (in this JVM) and the Ensemble stand-in (stubs/).
 */
public class AlignmentRigTest
{
	/**
	 * The child Java process from startRig; it stays null if startRig fails before launching it,
	 * which stopRig allows for.
	 */
	private static Process ensemble;
	/**
	 * The emulator's frame, shared by the tests that press its buttons or read its position
	 * labels.
	 */
	private static Frame emulator;

	@BeforeClass public static void startRig() throws Exception
	{
		// Binding and closing a socket here throws if the port is already in use, so the class
		// fails with an exception before the emulator is started.
		new ServerSocket(50000).close();	// HexapodEmulator exits the JVM when its port is taken
		HexapodEmulator.main(new String[0]);
		emulator = waitFrame(HexapodEmulator.class);
		// Runs the java launcher of the running JVM on a single source file, whose path is
		// relative to the run folder; inheritIO puts its output in the test log.
		ensemble = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"../../stubs/EnsembleStandIn.java").inheritIO().start();
		// Polls port 8000 every 100 ms until a connection succeeds, then closes that probe socket;
		// the last IOException is rethrown once i passes 300, after about half a minute.
		for (int i = 0; ; i++)
			try (Socket s = new Socket("127.0.0.1", 8000)) {break;}
			catch (IOException e) {if (i > 300) throw e; Thread.sleep(100);}
		// Transform files are three comma-separated rows of a 3x4 matrix, the rotation followed by
		// the translation, with an optional line starting with "!".
		TestRun.write("testData/I.txt", "! identity\n1,0,0,0\n0,1,0,0\n0,0,1,0\n");
		TestRun.write("testData/F.txt", "1,0,0,0\n0,1,0,0\n0,0,1,100\n");	// Faro to reference: z + 100
	}

	@AfterClass public static void stopRig()
	{
		if (ensemble != null) ensemble.destroy();
	}

	/**
	 * Runs both before and after each test, so a test that failed halfway still leaves no window,
	 * connection or camera running for the next one.
	 */
	@Before @After public void closeWindows() throws Exception
	{
		// Open dialogs are disposed first, before any frame's buttons are pressed.
		for (Window w : Window.getWindows())
			if (w instanceof Dialog && w.isShowing()) edt(() -> {w.dispose(); return null;});
		for (Frame f : Frame.getFrames())
			if (f instanceof Task && f.isShowing())
			{
				for (AbstractButton b : all(f, AbstractButton.class))
					if ("Disconnect".equals(b.getText()) || "Stop".equals(b.getText()))
					{
						click(b);	// frees the emulator for the next client; stops the camera's frames
						// Waits until the button's text changes, which shows the disconnect or
						// stop has been handled.
						waitFor("done", () -> !"Disconnect".equals(b.getText()) && !"Stop".equals(b.getText()));
					}
				edt(() -> {f.dispose(); return null;});
			}
		// Called even when no Task frame was showing.
		Task.releaseLock();
	}

	/**
	 * The standard is written as eight lines in ball order, with the diameter and coordinates
	 * right-aligned to three decimals.
	 */
	@Test public void splitPrismReferenceWritesTheStandard() throws Exception
	{
		SplitPrismReference.main(new String[0]);
		List<String> lines = Files.readAllLines(Paths.get("testData/sp4.txt"));
		assertEquals(8, lines.size());
		assertEquals("Sphere 1,    6.000,  264.157, -220.230, -173.915", lines.get(0));
		assertEquals("Sphere 5,    6.000, -264.405,  219.998, -173.649", lines.get(4));
	}

	/**
	 * Moves the emulator through a plain socket client, saves its Faro file, and checks every ball
	 * has 20 points lying 6.0 from its expected centre.
	 */
	@Test public void hexapodEmulatorWritesTheSplitPrismAtItsPose() throws Exception
	{
		loadEmulatorTransforms();
		try (Socket s = client("MOV X1 Y2 Z3 U0 V0 W0"))
		{
			waitText(emulator, "X:    1.000 mm");
			click(emulator, "Save Faro export file");
			waitFor("Faro file", () -> Files.exists(Paths.get("testdata/FakeSplitPrismFaro.txt")));
		}
		// The label changes only after the try block has closed the client socket.
		waitText(emulator, "Not connected");
		// hexapod base Rz(90°): the move (1, 2, 3) is (-2, 1, 3) in the imager; Faro = imager - (0, 0, 100)
		MeasurementSet ms = Cam2ExportFile.load("testdata/FakeSplitPrismFaro.txt");
		assertEquals(8, ms.size());
		for (ToolingBall b : new SplitPrismReference().toolingBalls())
		{
			// The z offset is 3 - 100 = -97: F.txt adds 100 to z from Faro to reference and I.txt
			// is the identity.
			Point3 c = b.centre().plus(-2, 1, -97);
			assertEquals(20, ms.get(b.name()).points().size());
			for (Point3 p : ms.get(b.name()).points()) assertEquals(6.0, p.distanceFrom(c), 2e-3);
		}
	}

	@Test public void hexapodControl() throws Exception
	{
		TaskHexapodControl.main(new String[0]);
		Frame f = waitFrame(TaskHexapodControl.class);
		click(f, "Connect");
		// run, not click, so the next step waits until the Home request is done.
		run(f, "Home");
		waitText(f, "X: 0.000");
		Container position = titled(f, "Position");
		setFields(position, 1, 2, 3, 0.5, 0.25, 1);
		run(f, "Move");
		waitText(f, "X: 1.000");
		waitText(f, "Z: 3.000");
		waitText(f, "U: 0.5000");
		waitText(f, "W: 1.0000");
		waitText(emulator, "  V:    0.250 \u00b0");
		// Only the first field, X, is changed; the others keep the last move's values, and X = 60
		// makes Check report an invalid move.
		setFields(position, 60);
		click(f, "Check");
		// message also answers the dialog with OK, which closes it.
		assertEquals("Error: Move not valid", message());
		setFields(titled(f, "Speed"), 0.25);
		click(f, "Set");
		waitText(f, "0.250");
		click(f, "Disconnect");
		waitText(f, "X: Unknown");
		waitText(emulator, "Not connected");
	}

	@Test public void ensembleControl() throws Exception
	{
		TaskEnsembleControl.main(new String[0]);
		Frame f = waitFrame(TaskEnsembleControl.class);
		click(f, "Connect");
		click(f, "Home");
		waitText(f, "X: 0.000");
		setFields(titled(f, "Position"), 10, 5, 2);
		click(f, "Move");
		waitText(f, "X: 10.000");
		waitText(f, "Y: 5.000");
		waitText(f, "Z: 2.000");
		click(f, "Disconnect");
		waitText(f, "X: Unknown");
	}

	@Test public void flatMirrorControl() throws Exception
	{
		TaskFlatMirrorControl.main(new String[0]);
		Frame f = waitFrame(TaskFlatMirrorControl.class);
		click(f, "Connect");
		waitFor("Disconnect", () -> button(f, "Disconnect").isEnabled());
		setFields(titled(f, "Position"), 2.5);
		click(f, "Move");
		waitText(f, "2.500");
	}

	/**
	 * Covers the same Ensemble and mirror steps with German number formatting.
	 */
	@Test public void ensembleAndFlatMirrorUnderADecimalComma() throws Exception
	{
		// The windows show 10,500 and 2,500; the commands they send must still carry a decimal point
		Locale saved = Locale.getDefault();
		// Set before the windows are created and restored in the finally block even when a wait
		// fails.
		Locale.setDefault(Locale.GERMANY);
		try
		{
			TaskEnsembleControl.main(new String[0]);
			Frame f = waitFrame(TaskEnsembleControl.class);
			click(f, "Connect");
			click(f, "Home");
			waitText(f, "X: 0,000");
			setFields(titled(f, "Position"), 10.5, 5, 2);
			click(f, "Move");
			waitText(f, "X: 10,500");
			// Disconnects and disposes the Ensemble window before the mirror window opens.
			closeWindows();
			TaskFlatMirrorControl.main(new String[0]);
			Frame m = waitFrame(TaskFlatMirrorControl.class);
			click(m, "Connect");
			waitFor("Disconnect", () -> button(m, "Disconnect").isEnabled());
			setFields(titled(m, "Position"), 2.5);
			click(m, "Move");
			waitText(m, "2,500");
		}
		finally {Locale.setDefault(saved);}
	}

	/**
	 * Save writes Image00000.png and the label then shows the next name; the Grab settings change
	 * the prefix to Grab and the index to 7, and the gain field reads back as 5.0 after Apply.
	 */
	@Test public void cameraControl() throws Exception
	{
		TaskCameraControl.main(new String[0]);
		Frame f = waitFrame(TaskCameraControl.class);
		click(menu(f, "Camera"), "Start");
		CameraPanel panel = all(f, CameraPanel.class).get(0);
		waitFor("a frame", () -> panel.image() != null);
		click(menu(f, "File"), "Save");
		waitText(f, "Image00001.png");
		assertEquals(778, ImageIO.read(new File("camera/Image00000.png")).getHeight());
		click(menu(f, "File"), "Settings");
		Window d = dialog("Grab settings");
		edt(() -> {all(d, JTextField.class).get(0).setText("Grab"); return null;});
		setFields(d, 7);
		click(d, "OK");
		waitText(f, "Grab00007.png");
		click(menu(f, "Camera"), "Settings");
		Window s = dialog("Camera settings");
		edt(() -> {all(s, JTextField.class).get(0).setText("5"); return null;});
		click(s, "Apply");
		waitFor("gain 5.0", () -> "5.0".equals(all(s, JTextField.class).get(0).getText()));
		click(f, "Zoom in");
		waitText(f, "200%");
		click(f, "Zoom out");
		waitText(f, "100%");
		click(menu(f, "Camera"), "Stop");
		waitFor("stopped", () -> !panel.isAcquiring());
	}

	/**
	 * Worked through the stated relation, Rz(90°) maps (x, y, z) to (-y, x, z). Sphere 1 at (-20,
	 * 10, -30) becomes (-10, -20, -30), and adding (10, 20, 30) gives (0, 0, 0). Sphere 2 at (-20,
	 * -90, -30) gives (100, 0, 0). The saved transform must therefore be that rotation and
	 * translation.
	 */
	@Test public void referenceFaroArm() throws Exception
	{
		// reference/tower.txt: Sphere 1-4 at 0, 100 x, 100 y, 100 z; measured in a Faro frame where
		// reference = Rz(90°) faro + (10, 20, 30)
		Cam2ExportFile.Create("faro/tower.txt", List.of(ToolingBall.of("Sphere 1", 7.5, -20, 10, -30),
			ToolingBall.of("Sphere 2", 7.5, -20, -90, -30), ToolingBall.of("Sphere 3", 7.5, 80, 10, -30),
			ToolingBall.of("Sphere 4", 7.5, -20, 10, 70)), 0, 20);
		TaskReferenceFaroArm.main(new String[0]);
		Frame f = waitFrame(TaskReferenceFaroArm.class);
		click(f, "Load Faro export file");
		choose("faro/tower.txt");
		JTable table = all(f, JTable.class).get(0);
		// Waits until the fourth row's third cell reads 0.000, as the exact fit leaves no error.
		waitFor("errors", () -> "  0.000".equals(table.getValueAt(3, 2)));
		click(f, "Save transform file");
		assertTransform(saved(), 0, -1, 0, 10, 1, 0, 0, 20, 0, 0, 1, 30);
	}

	/**
	 * With R, the caliball at (1, 2, 3) maps to (-2, 1, 3) + (10, 20, 30) = (8, 21, 33). With the
	 * identity it stays at (1, 2, 3). The table has one row for each of the two balls plus an
	 * "All" row.
	 */
	@Test public void setCaliballPosition() throws Exception
	{
		TestRun.write("transform/R.txt", "0,-1,0,10\n1,0,0,20\n0,0,1,30\n");
		Cam2ExportFile.Create("faro/caliball.txt", List.of(ToolingBall.of("Caliball 1", 12.7, 1, 2, 3),
			ToolingBall.of("Caliball 2", 12.7, 1, 2, 3)), 0, 20);
		TaskSetCaliballPosition.main(new String[0]);
		Frame f = waitFrame(TaskSetCaliballPosition.class);
		click(f, "Load Faro to reference transform");
		choose("transform/R.txt");
		click(f, "Load Faro export file");
		choose("faro/caliball.txt");
		JTable table = all(f, JTable.class).get(0);
		waitFor("3 fits", () -> table.getRowCount() == 3);
		assertEquals("All", table.getValueAt(2, 0));
		click(f, "Save Caliball position file");
		assertTrue(Files.readString(savedPath()).contains("\r\n8.000, 21.000, 33.000\r\n"));
		// the centre held was mapped through R: a new transform waits for the export again
		click(f, "Load Faro to reference transform");
		choose("testData/I.txt");
		waitFor("save disabled", () -> !button(f, "Save Caliball position file").isEnabled());
		click(f, "Load Faro export file");
		choose("faro/caliball.txt");
		click(f, "Save Caliball position file");
		assertTrue(Files.readString(savedPath()).contains("\r\n1.000, 2.000, 3.000\r\n"));
	}

	/**
	 * Each plane's points are (5 cos 30° - k sin 30°, 5 sin 30° + k cos 30°, z), with k = i % 3
	 * and z = i / 3 in whole numbers. They span the direction (-sin 30°, cos 30°, 0) and z, so the
	 * normal is (cos 30°, sin 30°, 0). Plane 1 takes i from 0 to 8 and Plane 2 from 9 to 17.
	 */
	@Test public void setBarrelOrientation() throws Exception
	{
		// planes with Faro normal (cos 30°, sin 30°, 0): in the reference frame (-sin 30°, cos 30°, 0),
		// a barrel rotation of 30° (or -150°, as a plane's normal has no sign)
		TestRun.write("transform/R.txt", "0,-1,0,10\n1,0,0,20\n0,0,1,30\n");
		StringBuilder sb = new StringBuilder("Feature,x,y,z\n");
		double c = Math.cos(Math.PI / 6), s = Math.sin(Math.PI / 6);
		for (int i = 0; i < 18; i++)
			sb.append(String.format("Plane %d,%f,%f,%f%n", 1 + i / 9, 5 * c - s * (i % 3), 5 * s + c * (i % 3), i / 3 * 1.0));
		TestRun.write("faro/planes.txt", sb.toString());
		TaskSetBarrelOrientation.main(new String[0]);
		Frame f = waitFrame(TaskSetBarrelOrientation.class);
		click(f, "Load Faro to reference transform");
		choose("transform/R.txt");
		click(f, "Load Faro export file");
		choose("faro/planes.txt");
		waitFor("rotation", () -> all(f, JLabel.class).stream().anyMatch(l -> l.getText().startsWith("Barrel rotation: ")));
		click(f, "Save barrel rotation file");
		// The rotation is read from the saved file's third line.
		double rotation = Double.parseDouble(Files.readAllLines(savedPath()).get(2));
		// Comparing the sine of the difference accepts both 30° and -150°.
		assertEquals(0, Math.sin(rotation - Math.PI / 6), 1e-6);
	}

	/**
	 * The expected transform is Rz(90°) with translation (0, -10, 0): it maps the caliball at (10,
	 * 0, 0) to (0, 10, 0) - (0, 10, 0), the imager origin.
	 */
	@Test public void referenceToImager() throws Exception
	{
		TestRun.write("faro/caliballPosition.txt", "! caliball\n10, 0, 0\n");
		TestRun.write("faro/barrelRotation.txt", "! barrel\n" + Math.PI / 2 + "\n");
		TaskReferenceToImager.main(new String[0]);
		Frame f = waitFrame(TaskReferenceToImager.class);
		click(f, "Load Caliball position");
		choose("faro/caliballPosition.txt");
		click(f, "Load barrel rotation");
		choose("faro/barrelRotation.txt");
		click(f, "Save reference to imager transform");
		assertTransform(saved(), 0, -1, 0, 0, 1, 0, 0, -10, 0, 0, 1, 0);
	}

	/**
	 * Loads identity and z + 100 transforms, measures the split prism at three hexapod poses, then
	 * removes and re-adds one measurement before saving.
	 */
	@Test public void calculateHexapodTransform() throws Exception
	{
		loadEmulatorTransforms();
		TaskCalculateHexapodTransform.main(new String[0]);
		Frame f = waitFrame(TaskCalculateHexapodTransform.class);
		click(f, "Load reference to imager transform");
		choose("testData/I.txt");
		click(f, "Load Faro to reference transform");
		choose("testData/F.txt");
		connectAndHome(f);
		double[][] poses = {{0, 0, 0, -3, -2, 0}, {1, 2, 3, 2, 0, 0}, {-1, 1, 0, 0, 3, 1}};	// the first turned about x and y
		for (int i = 0; i < 3; i++)
		{
			setFields(titled(f, "Position"), poses[i]);
			run(f, "Move");
			// The V label is formatted to four decimals.
			waitText(f, String.format("V: %.4f", poses[i][4]));
			measure(f);
			click(f, "Add hexapod measurement");
			waitText(f, "Hexapod positions: " + (i + 1));
		}
		// The count drops to 2, and Add takes the Faro measurement still loaded, bringing it back
		// to 3.
		click(f, "Remove measurement");
		waitText(f, "Hexapod positions: 2");
		click(f, "Add hexapod measurement");
		waitText(f, "Hexapod positions: 3");
		click(f, "Save transform");
		// the emulator's hexapod base: Rz(90°), (0, -500, -200); its inverse, split prism to hexapod
		assertTransform(saved(), 0, 1, 0, 500, -1, 0, 0, 0, 0, 0, 1, 200);
	}

	/**
	 * H.txt holds the hexapod transform that calculateHexapodTransform saves, and target.txt a
	 * pure translation of (-2, 1, 3). The test loads a Faro file with a ball missing, then moves
	 * the split prism to a turned pose and on to the target.
	 */
	@Test public void positionSplitPrism() throws Exception
	{
		loadEmulatorTransforms();
		TestRun.write("transform/H.txt", "0,1,0,500\n-1,0,0,0\n0,0,1,200\n");
		TestRun.write("faro/target.txt", "1,0,0,-2\n0,1,0,1\n0,0,1,3\n");
		Cam2ExportFile.Create("faro/seven.txt", new SplitPrismReference().toolingBalls().subList(0, 7), 0, 20);
		// Moving away from zero first gives the window's Home a real move; the socket is closed as
		// soon as the status reply arrives, so the emulator is free for the window.
		client("MOV X1 Y1 Z1 U0 V0 W0").close();
		TaskPositionSplitPrism.main(new String[0]);
		Frame f = waitFrame(TaskPositionSplitPrism.class);
		click(f, "Load reference to imager transform");
		choose("testData/I.txt");
		click(f, "Load hexapod to imager transform");
		choose("transform/H.txt");
		click(f, "Load Faro to reference transform");
		choose("testData/F.txt");
		click(f, "Connect");
		waitText(f, "Connected");
		click(f, "Home");
		waitText(emulator, "X:    0.000 mm");
		click(f, "Load Faro export file");
		choose("faro/seven.txt");
		// seven.txt holds only the first seven standard balls, so the load is refused with this
		// message.
		assertEquals("Couldn't load file: Sphere 8 not in Faro file", message());
		measure(f);
		click(f, "Update current");
		Container p = titled(f, "Split Prism Position");
		waitPose(p, "Current", 0, 0, 0, 0, 0, 0);
		click(f, "Load target");
		choose("faro/target.txt");
		waitPose(p, "Target", -2, 1, 3, 0, 0, 0);
		for (JCheckBox b : all(p, JCheckBox.class)) click(b);
		// first a Move from home to a turned pose typed as the destination (the hexapod at Y 14.701 under its base),
		// then the Move to the target from that turned pose
		double[] turned = {1, -1, 0.5, 1, 2, -1};
		// The panel's first six text fields are the destination pose.
		edt(() -> {for (int i = 0; i < 6; i++) all(p, JTextField.class).get(i).setText("" + turned[i]); return null;});
		click(f, "Move");
		waitNumber(emulator, "Y:", 14.701);
		// Gives the window's move time to finish before the new pose is measured.
		Thread.sleep(2500);
		measure(f);
		click(f, "Update current");
		click(f, "Set destination to target");
		click(f, "Move");
		// the split prism at (-2, 1, 3) in the imager is the hexapod at (1, 2, 3) under its base Rz(90°)
		waitNumber(emulator, "X:", 1);
		waitNumber(emulator, "Y:", 2);
		waitNumber(emulator, "Z:", 3);
		Thread.sleep(2500);	// the window's move ends after the emulator's 2 s MOV? wait
		// The seventh text field holds the limit, which reads back as 5.000 once Set limit is
		// handled.
		edt(() -> {all(p, JTextField.class).get(6).setText("5"); return null;});
		click(f, "Set limit");
		waitFor("limit", () -> "5.000".equals(all(p, JTextField.class).get(6).getText()));
		measure(f);
		click(f, "Update current");
		waitPose(p, "Current", -2, 1, 3, 0, 0, 0);
		click(f, "Save current as target");
		// Saving the current pose as target writes the pure translation (-2, 1, 3).
		assertTransform(saved(), 1, 0, 0, -2, 0, 1, 0, 1, 0, 0, 1, 3);
		click(f, "Calculate target");
		waitPose(p, "Target", 0, 0, 0, 0, 0, 0);
	}

	/**
	 * Exercises the relay lens window's three motion panels: frame switching and jogging for the
	 * hexapod, frame switching, Centre and the LED circle for the Ensemble, and a mirror move.
	 */
	@Test public void relayLensMotionPanels() throws Exception
	{
		Frame f = relayLens();
		Container h = titled(f, "Hexapod"), e = titled(f, "Aerotech Ensemble"), m = titled(f, "Flat Mirror");
		assertTrue(moveHexapod(h, 1, 2, 4, 0, 0, 0));
		// imager to hexapod Rz(90°): the hexapod's (1, 2, 4) is (2, -1, 4) in the imager
		JComboBox<?> hc = all(h, JComboBox.class).get(0);
		edt(() -> {hc.setSelectedIndex(1); return null;});
		waitText(h, "X: 2.000");
		waitText(h, "Y: -1.000");
		edt(() -> {hc.setSelectedIndex(2); return null;});
		waitText(h, "Y: 374.046");	// about the RLA mount, tilted by 1.7608°
		waitText(h, "Rx: -1.7608");
		edt(() -> {hc.setSelectedIndex(0); return null;});
		waitText(h, "X: 1.000");
		waitText(h, "Y: 2.000");
		click(h, "+");
		waitFor("x + 0.1", () -> fieldValues(titled(h, "Position"), 1.1));
		run(h, "Check");
		waitText(h, "Ready");
		setFields(titled(h, "Speed"), 0.3);
		run(h, "Set");
		waitText(h, "0.300");

		moveEnsemble(e, 10, 5, 2);
		// Aerotech to imager: x + 100
		JComboBox<?> ec = all(e, JComboBox.class).get(0);
		edt(() -> {ec.setSelectedIndex(1); return null;});
		// With x + 100, the Ensemble's X of 10 shows as 110 in the imager.
		waitText(e, "X: 110.000");
		edt(() -> {ec.setSelectedIndex(0); return null;});
		waitText(e, "X: 10.000");
		click(e, "+");
		waitFor("x + 0.1", () -> fieldValues(e, 10.1));
		click(e, "Centre");
		waitFor("centre", () -> fieldValues(e, -100, -25, 25));
		click(e, "LED");
		click(dialog("Confirm move"), "Cancel");
		moveEnsemble(e, 12, 5, 4);
		click(e, "LED");
		click(dialog("Confirm move"), "Cancel");
		moveEnsemble(e, 14, 5, 2);
		click(e, "LED");
		click(dialog("Confirm move"), "OK");
		// The three Ensemble positions at the LED clicks, (10, 5, 2), (12, 5, 4) and (14, 5, 2),
		// lie on a circle of radius 2 about (12, 5, 2), which is the value the fields must then
		// hold.
		waitFor("circle centre", () -> fieldValues(e, 12, 5, 2));

		click(m, "Connect");
		waitFor("mirror", () -> button(m, "Disconnect").isEnabled());
		setFields(titled(m, "Position"), 2.5);
		click(m, "Move");
		waitText(m, "2.500");
	}

	/**
	 * Saving a spot without a camera is refused. Then images and spots are saved, the settings
	 * summary is copied, and Repeat step repeats the last hexapod and Ensemble step.
	 */
	@Test public void relayLensCameraSpotsAndRepeatStep() throws Exception
	{
		Frame f = relayLens();
		Container h = titled(f, "Hexapod"), e = titled(f, "Aerotech Ensemble");
		click(menu(f, "File"), "Save spot");
		assertEquals("Camera not acquiring images", message());
		startCamera(f);
		click(menu(f, "File"), "Save image");
		waitText(f, "Image00001.png");
		assertEquals(1032, ImageIO.read(new File("camera/Image00000.png")).getWidth());
		click(menu(f, "File"), "Image save settings");
		Window d = dialog("Grab settings");
		edt(() -> {all(d, JTextField.class).get(0).setText("G"); return null;});
		setFields(d, 5);
		click(d, "OK");
		waitText(f, "G00005.png");
		click(menu(f, "Camera"), "Settings");
		Window s = dialog("Camera settings");
		edt(() -> {all(s, JTextField.class).get(0).setText("5"); return null;});
		click(s, "Apply");
		waitFor("gain 5.0", () -> "5.0".equals(all(s, JTextField.class).get(0).getText()));
		edt(() -> {s.dispose(); return null;});
		click(menu(f, "File"), "Spot save settings");
		Window o = dialog("Spot save settings");
		// Index 0 with two repeats saves Spot00000 and Spot00001, so the next name shown is
		// Spot00002.
		setFields(o, 0, 1, 2, 0);	// index, samples, repeats, delay
		click(o, "OK");
		moveHexapod(h, 1, 2, 3, 0, 0, 0);
		moveEnsemble(e, 10, 5, 2);
		click(menu(f, "Edit"), "Copy");
		waitFor("summary", () -> String.valueOf(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor))
			.matches("(?s).*Gain: 5.0 .*Hexapod connected.*X:   1.000 .*Ensemble connected.*X:  10.000 Y:   5.000 .*"));
		click(menu(f, "File"), "Save spot");
		waitText(f, "Spot00002.png");
		moveHexapod(h, 1.5, 2, 3, 0, 0, 0);
		moveEnsemble(e, 12, 5, 2);
		click(menu(f, "File"), "Spot save settings");
		Window o1 = dialog("Spot save settings");
		setFields(o1, 2, 1, 1, 0);
		click(o1, "OK");
		click(menu(f, "File"), "Save spot");
		waitText(f, "Spot00003.png");
		// The second spot save put the hexapod pose in front of the file name.
		assertTrue(Files.exists(Paths.get("camera/x  1.500 y  2.000 z  3.000 u  0.0000 v  0.0000 w  0.0000 Spot00002.png")));
		click(menu(f, "Action"), "Repeat step");
		// Repeat step adds the last step again: the hexapod's X from 1.5 to 2.0, the Ensemble's X
		// from 12 to 14.
		waitText(h, "X: 2.000");
		waitText(e, "X: 14.000");
		waitText(h, "Ready");
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get("summary"), "*_Summary.txt"))
		{
			String summary = Files.readString(ds.iterator().next());
			assertTrue(summary, summary.contains("Spot00001.png") && summary.contains("Spot00002.png"));
		}
		click(f, "Zoom in");
		waitText(f, "200%");
		click(f, "Zoom out");
		waitText(f, "100%");
	}

	@Test public void relayLensActions() throws Exception
	{
		Frame f = relayLens();
		Container e = titled(f, "Aerotech Ensemble");
		click(menu(f, "Action"), "Centre spot");
		assertEquals("Camera not acquiring images", message());
		startCamera(f);
		moveEnsemble(e, 10, 20, 10);
		click(menu(f, "Action"), "Find spot");
		Window d = dialog("Find spot");
		setFields(d, 0.2);
		click(d, "OK");
		waitText(e, "Ready");
		click(menu(f, "Action"), "Centre spot");
		waitText(e, "Ready");
		waitText(e, "Y: 20.000");
		// Centre spot must have moved X or Z away from 10, while Y stays at 20.
		assertFalse(all(e, JLabel.class).stream().anyMatch(l -> l.getText().equals("X: 10.000"))
			&& all(e, JLabel.class).stream().anyMatch(l -> l.getText().equals("Z: 10.000")));
		click(menu(f, "Action"), "Focus");
		Window g = dialog("Focus settings");
		// Three images with a step of 0.1 and the prefix F give F000 to F002.
		setFields(g, 3, 0.1);
		edt(() -> {all(g, JTextField.class).get(2).setText("F"); return null;});
		click(g, "OK");
		waitText(e, "Ready");
		waitText(e, "Y: 20.000");
		for (String n : new String[] {"F000", "F001", "F002"})
			assertEquals(778, ImageIO.read(new File("testdata/focus/" + n + ".png")).getHeight());
		click(menu(f, "Camera"), "Stop");
		waitFor("stopped", () -> !all(f, CameraPanel.class).get(0).isAcquiring());
	}

	/** The relay lens window with imager to hexapod Rz(90°) and Aerotech to imager x + 100; both stages homed */
	private static Frame relayLens() throws Exception
	{
		// Written before main, under the names the window reads.
		TestRun.write("testData/transform/Imager4_RLA_ImagerToHexapod.txt", "0,-1,0,0\n1,0,0,0\n0,0,1,0\n");
		TestRun.write("testData/transform/imager4_AreotechToImager.txt", "1,0,0,100\n0,1,0,0\n0,0,1,0\n");
		TaskRelayLensAlignment.main(new String[0]);
		Frame f = waitFrame(TaskRelayLensAlignment.class);
		connectAndHome(titled(f, "Hexapod"));
		connectAndHome(titled(f, "Aerotech Ensemble"));
		return f;
	}

	private static void startCamera(Frame f) throws Exception
	{
		click(menu(f, "Camera"), "Start");
		CameraPanel panel = all(f, CameraPanel.class).get(0);
		waitFor("a frame", () -> panel.image() != null);
	}

	/** Moves the relay lens window's hexapod, confirming a move of any length; true if confirmed */
	private static boolean moveHexapod(Container h, double... pose) throws Exception
	{
		setFields(titled(h, "Position"), pose);
		click(h, "Move");
		waitFor("moving", () -> !button(h, "Move").isEnabled() || !all(null, Dialog.class).isEmpty());
		boolean confirmed = button(h, "Move").isEnabled();
		if (confirmed) click(dialog("Confirm move"), "OK");
		waitFor("moved", () -> button(h, "Move").isEnabled());
		waitText(h, String.format("X: %.3f", pose[0]));
		return confirmed;
	}

	private static void moveEnsemble(Container e, double... p) throws Exception
	{
		// Positions are given in the imager-frame panel, while the label check reads the X label.
		setFields(titled(e, "Position in imager"), p);
		run(e, "Move");
		waitText(e, String.format("X: %.3f", p[0]));
	}

	/**
	 * Compares the first v.length formatted fields within 1e-6. A field with no numeric value
	 * throws, which waitFor treats as false.
	 */
	private static boolean fieldValues(Container root, double... v)
	{
		List<JFormattedTextField> fields = all(root, JFormattedTextField.class);
		for (int i = 0; i < v.length; i++)
			if (Math.abs(((Number)fields.get(i).getValue()).doubleValue() - v[i]) > 1e-6) return false;
		return true;
	}

	// ---- helpers

	/** Loads testData/F.txt (Faro to reference) and I.txt (reference to imager) into the emulator */
	private static void loadEmulatorTransforms() throws Exception
	{
		click(emulator, "Load Faro to reference transform");
		choose("testData/F.txt");
		click(emulator, "Load reference to imager transform");
		choose("testData/I.txt");
	}

	/** A plain client of the emulator: sends the commands and returns once they are done */
	private static Socket client(String... commands) throws Exception
	{
		Socket s = new Socket("127.0.0.1", 50000);
		PrintWriter out = new PrintWriter(s.getOutputStream(), true);
		for (String c : commands) out.println(c);
		// Reading one reply line to STA? blocks until the emulator has answered, after the earlier
		// commands.
		out.println("STA?");
		new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		return s;
	}

	/** The emulator writes the split prism's Faro file at the current pose; the window loads it */
	private static void measure(Frame f) throws Exception
	{
		// Deleting the old file first keeps the existence wait from passing on a previous
		// measurement.
		Files.deleteIfExists(Paths.get("testdata/FakeSplitPrismFaro.txt"));
		click(emulator, "Save Faro export file");
		waitFor("Faro file", () -> Files.exists(Paths.get("testdata/FakeSplitPrismFaro.txt")));
		JTable table = all(f, JTable.class).get(0);
		click(f, "Load Faro export file");
		choose("testdata/FakeSplitPrismFaro.txt");
		waitFor("8 spheres", () -> table.getRowCount() == 8);
	}

	/** Clicks and waits until the button is enabled again: the request it sent is done */
	private static void run(Container root, String text) throws Exception
	{
		click(root, text);
		waitFor(text + " done", () -> button(root, text).isEnabled());
	}

	private static void connectAndHome(Container f) throws Exception
	{
		click(f, "Connect");
		waitFor("connected", () -> button(f, "Disconnect").isEnabled());
		// Home is clicked only when Move is disabled, so a stage already homed is left as it is.
		if (!button(f, "Move").isEnabled()) click(f, "Home");
		waitFor("homed", () -> button(f, "Move").isEnabled());
	}

	/**
	 * Runs the call on the event thread and returns its result, rethrowing its exception on the
	 * calling thread. It must not be called from the event thread, where invokeAndWait throws.
	 */
	private static <T> T edt(Callable<T> c) throws Exception
	{
		List<T> r = new ArrayList<>();
		Exception[] e = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {try {r.add(c.call());} catch (Exception x) {e[0] = x;}});
		if (e[0] != null) throw e[0];
		return r.get(0);
	}

	private static void waitFor(String what, Callable<Boolean> c) throws Exception
	{
		// Checks the condition every 50 ms on the event thread for up to 30 s. A RuntimeException,
		// such as a component not found yet, counts as false.
		for (long end = System.currentTimeMillis() + 30000; !edt(() -> {try {return c.call();} catch (RuntimeException e) {return false;}}); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
			{
				StringBuilder sb = new StringBuilder();
				// On timeout the failure lists the text of any open message, often the reason a
				// wait never ended.
				for (JOptionPane p : all(null, JOptionPane.class)) sb.append(text(p)).append("; ");
				fail("Timed out waiting for " + what + ". Open messages: " + sb);
			}
	}

	/** The components of a type under root (all showing windows for null), menus included, in layout order */
	private static <T> List<T> all(Component root, Class<T> type)
	{
		List<T> list = new ArrayList<>();
		if (root == null)
		{
			for (Window w : Window.getWindows()) if (w.isShowing()) list.addAll(all(w, type));
			return list;
		}
		if (type.isInstance(root)) list.add(type.cast(root));
		// A JMenu's items sit in its popup menu, not among its children, so the popup is searched
		// as well.
		if (root instanceof JMenu) list.addAll(all(((JMenu)root).getPopupMenu(), type));
		// The search is depth-first, so the list follows component order, root before children.
		if (root instanceof Container) for (Component c : ((Container)root).getComponents()) list.addAll(all(c, type));
		return list;
	}

	private static <T extends Frame> T waitFrame(Class<T> type) throws Exception
	{
		waitFor(type.getSimpleName(), () -> Arrays.stream(Frame.getFrames()).anyMatch(f -> type.isInstance(f) && f.isShowing()));
		// Returns the first showing frame of the type; the wait above guarantees there is one.
		return Arrays.stream(Frame.getFrames()).filter(f -> type.isInstance(f) && f.isShowing()).map(type::cast).findFirst().get();
	}

	/** The panel with this titled border */
	private static Container titled(Container root, String title)
	{
		// Throws NoSuchElementException when no panel carries the title, which counts as not yet
		// found inside waitFor.
		return all(root, JComponent.class).stream().filter(c -> c.getBorder() instanceof TitledBorder
			&& title.equals(((TitledBorder)c.getBorder()).getTitle())).findFirst().get();
	}

	private static JMenu menu(Frame f, String name)
	{
		return all(f, JMenu.class).stream().filter(m -> name.equals(m.getText())).findFirst().get();
	}

	/** The button or menu item with this text or tool tip */
	private static AbstractButton button(Container root, String text)
	{
		// The tool tip is also matched, for buttons found by tool tip rather than by text; the
		// first match in component order wins.
		return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())
			|| text.equals(b.getToolTipText())).findFirst().get();
	}

	private static void click(Container root, String text) throws Exception
	{
		click(button(root, text));
	}

	/** Clicks once the button is enabled, without waiting for the handler (which may open a modal dialog) */
	private static void click(AbstractButton b) throws Exception
	{
		waitFor(b.getText() + " enabled", b::isEnabled);
		// invokeLater keeps the test thread free when the handler opens a modal dialog.
		SwingUtilities.invokeLater(b::doClick);
	}

	private static void waitText(Container root, String text) throws Exception
	{
		// The label text must match exactly, including spaces and decimals.
		waitFor("\"" + text + "\"", () -> all(root, JLabel.class).stream().anyMatch(l -> text.equals(l.getText())));
	}

	/** Waits for a label of the prefix and a number within 2e-3 of v */
	private static void waitNumber(Container root, String prefix, double v) throws Exception
	{
		// For "X:    1.000 mm" and the prefix "X:", the rest becomes "1.000" once "mm" is removed
		// and it is trimmed. A label that doesn't parse throws, which counts as false.
		waitFor(prefix + " " + v, () -> all(root, JLabel.class).stream().anyMatch(l -> l.getText().startsWith(prefix)
			&& Math.abs(Double.parseDouble(l.getText().substring(prefix.length()).replace("mm", "").trim()) - v) < 2e-3));
	}

	/** Waits for the six labels that follow the column's heading to show the pose */
	private static void waitPose(Container root, String column, double... e) throws Exception
	{
		waitFor(column + " " + Arrays.toString(e), () -> {
			List<String> t = new ArrayList<>();
			for (JLabel l : all(root, JLabel.class)) t.add(l.getText());
			// Labels are taken in component order: the six after the one whose text is the column
			// heading, and "Unknown" means the pose isn't known yet.
			for (int i = 0, k = t.indexOf(column) + 1; i < 6; i++)
				if (t.get(k + i).equals("Unknown") || Math.abs(Double.parseDouble(t.get(k + i)) - e[i]) > 2e-3) return false;
			return true;
		});
	}

	/** Sets the first number fields under root */
	private static void setFields(Container root, double... values) throws Exception
	{
		edt(() -> {
			List<JFormattedTextField> fields = all(root, JFormattedTextField.class);
			// setValue fills fields in component order; fields beyond the given values keep their
			// contents.
			for (int i = 0; i < values.length; i++) fields.get(i).setValue(values[i]);
			return null;
		});
	}

	private static Window dialog(String title) throws Exception
	{
		// Searches every showing window for a dialog with exactly this title.
		waitFor(title, () -> all(null, Dialog.class).stream().anyMatch(d -> title.equals(d.getTitle())));
		return all(null, Dialog.class).stream().filter(d -> title.equals(d.getTitle())).findFirst().get();
	}

	private static <T> T inDialog(Class<T> type) throws Exception
	{
		waitFor(type.getSimpleName(), () -> all(null, Dialog.class).stream().anyMatch(d -> !all(d, type).isEmpty()));
		// Returns the first component of the type inside any showing dialog.
		return all(null, Dialog.class).stream().flatMap(d -> all(d, type).stream()).findFirst().get();
	}

	/** Picks the file in the open file chooser */
	private static void choose(String name) throws Exception
	{
		JFileChooser chooser = inDialog(JFileChooser.class);
		// The name is resolved against the working folder, the run folder.
		edt(() -> {chooser.setSelectedFile(new File(name).getAbsoluteFile()); chooser.approveSelection(); return null;});
	}

	/** The text of the open message (or confirmation), answered with OK (Yes) */
	private static String message() throws Exception
	{
		JOptionPane pane = inDialog(JOptionPane.class);
		// Setting the pane's value closes the dialog JOptionPane made for it, the same as pressing
		// OK.
		return edt(() -> {String t = text(pane); pane.setValue(JOptionPane.OK_OPTION); return t;});
	}

	private static String text(JOptionPane pane)
	{
		Object m = pane.getMessage();
		// An array message is joined with spaces; each element must be a String.
		return m instanceof Object[] ? String.join(" ", Arrays.copyOf((Object[])m, ((Object[])m).length, String[].class)) : m.toString();
	}

	/** The file named in the "File ... saved" message */
	private static Path savedPath() throws Exception
	{
		String m = message();
		assertTrue(m, m.endsWith(" saved"));
		// For a message "File <name> saved", the second word is the name, read from the transform
		// folder.
		return Paths.get("transform", m.split(" ")[1]);
	}

	private static Transform3 saved() throws Exception
	{
		try (Reader r = Files.newBufferedReader(savedPath())) {return Transform3DIO.readFrom(r);}
	}

	private static void assertTransform(Transform3 t, double... e)
	{
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 3; j++) assertEquals(e[4 * i + j], t.matrix().element(i, j), 1e-3);
			assertEquals(e[4 * i + 3], t.translation().element(i), 1e-2);
		}
	}
}
