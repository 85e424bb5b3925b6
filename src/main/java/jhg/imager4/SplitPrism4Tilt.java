package jhg.imager4;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import jhg.alignment.task.ToolingBallReference;
import jhg.alignment.task.Transform3DIO;
import jhg.math.GeometricFit;
import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;
import jhg.metrology.ToolingBall;

/**
 * A utility to assist with working out the hexapod movements required to
 * center and square the split prism tool plate in the 4-axis imager.<br>
 * <br>
 * Sequence of use:<br>
 * <ol>
 * <li>Use the Load Faro file button to load the Faro Camera 2 export file of
 * 8 best-fit spheres of the split prism tooling balls. This will fit the
 * spheres and transform their centres into the reference coordinate system.
 * It will also report the fitting error for each sphere.
 * <li>A transformation is then fitted between the reference data and the
 * measured sphere centres.
 * <li>Review the hexapod movements required to centre and square the split
 * prism tool plate.
 * </ol>
 */
public class SplitPrism4Tilt extends JFrame {
	private JMenuBar mainMenu = new JMenuBar();
	JMenu fileMenu = new JMenu("File");
	private static List<Point3> referenceCentres;

	/**
	 * Construct a new split prism 4-axis tool.
	 */
	public SplitPrism4Tilt() {
		mainMenu.add(fileMenu);
		setJMenuBar(mainMenu);
	}

	private static Transform3 faroToReference = null;

	/**
	 * Run this program.
	 * @param args unused
	 */
	public static void main(String[] args) {
		List<ToolingBall> balls = null;
		try {
			FileReader rd = new FileReader(
					"./testdata/transform/20151019_142324_FaroToReference.txt");
			// Must be read before any Faro file is loaded, since every fitted sphere centre is
			// mapped into the reference frame with this transform.
			faroToReference = Transform3DIO.readFrom(rd);
			rd.close();
			ToolingBallReference ref = ToolingBallReference
					.load("./testdata/reference/SplitPrismReference.txt");
			balls = ref.toolingBalls();
		} catch (IOException exception) {
			System.out.println(exception.getMessage());
			return;
		}
		// Reference centres are kept in file order; the Faro list built on a load is matched to
		// them by index, so both must stay at 8 entries in the same sphere order.
		referenceCentres = new ArrayList<Point3>(8);
		System.out
				.println("Split prism reference:");
		// Takes exactly the first 8 tooling balls; fewer in the reference file throws
		// IndexOutOfBoundsException here, outside the IOException handler.
		for (int i = 0; i < 8; i++) {
			ToolingBall ball = balls.get(i);
			String name = ball.name();
			Point3 centre = ball.centre();
			System.out.printf("%s\t%s%n", name, centre.toString("%8.3f"));
			referenceCentres.add(centre);
		}
		System.out.println();

		// The frame is built on the event dispatch thread only after the reference data has
		// loaded, so button clicks never see null reference centres.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				try {
					SplitPrism4Tilt t = new SplitPrism4Tilt();
					if (!t.createContent()) {
						System.out.println("Failed to create task UI");
						System.exit(0);
					}
					t.addWindowListener(new WindowAdapter() {
						@Override
						public void windowClosing(WindowEvent e) {
							System.exit(0);
						}
					});

					JMenuItem menuItem = new JMenuItem("Exit");
					menuItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent arg0) {
							System.exit(0);
						}
					});
					t.fileMenu.add(menuItem);

					t.setVisible(true);
					// Packing after showing the frame still sizes it to the button; swapping the
					// two calls does not change what the user ends up seeing.
					t.pack();
				} catch (Exception e) {
					System.out.println("Couldn't start task: " + e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	protected boolean createContent() {
		JButton loadFaroButton = new JButton("Load Faro file");
		add(loadFaroButton);
		loadFaroButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				loadFaroButtonClick();
			}
		});
		return true;
	}

	protected void loadFaroButtonClick() {
		JFileChooser chooser = new JFileChooser(
				"Z:/543-S1/Technical/Design/Transfer");
		chooser.setDialogTitle("Open Faro export");
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
				"Faro export files", "txt");
		chooser.setFileFilter(filter);
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String fileName;
			try {
				fileName = chooser.getSelectedFile().getCanonicalPath();
			} catch (IOException exception) {
				JOptionPane.showMessageDialog(SplitPrism4Tilt.this,
						"Couldn't load file: " + exception.getMessage(),
						"Failed to load faro export file",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Spheres are looked up by the names "Sphere 1" to "Sphere 8", so the export must use
			// exactly that naming.
			MeasurementSet ms = Cam2ExportFile.load(fileName);

			System.out.println("Faro sphere fit");
			List<Point3> p = new ArrayList<Point3>(8);
			for (int i = 0; i < 8; i++) {
				String name = String.format("Sphere %d", (i + 1));
				Point3 centre = null;
				MeasuredFeature mf = ms.get(name);
				if (mf != null) {
					// A missing feature or a failed sphere fit leaves a null centre in the list,
					// keeping the index aligned with the reference centre of the same ball.
					MeasuredSphere s = MeasuredSphere.from(mf, 6.0, 0.1);
					if(s!=null) {
						System.out.printf("%s\t%s%n", name, s.fitError().toString("%7.3f"));
						centre = s.sphere().centre().transformedBy(faroToReference);
					}
				}
				// Always appends, even null, so the list has exactly 8 entries in reference order.
				p.add(centre);
			}
			System.out.println("");
			process2(p);
		}	
	}


	private void process2(List<Point3> p) {
		// The fit maps reference centres onto measured centres; any null entries from failed fits
		// are passed straight through to the fit.
		Transform3 t = GeometricFit.align(referenceCentres, p);
		Matrix33 m = t.matrix();

		// Angle definitions:
		//
		// U = rotation about X axis
		// V = rotation about Y axis
		// W = rotation about Z axis
		//
		// From the matrix elements,
		//		U = -arctan2(m.zy, m.yy);
		//
		// where -arctan2 reverses the rotation and converts to degrees. However,
		// angles calculated this way are affected by errors in other angles. For
		// example, if there is a Z axis error, calculating the X axis angle using
		// the Y axis would be sub-optimal.
		//
		// Each calculated rotation angle value is therefore calculated in two
		// different ways and the two values averaged to minimise the effect of
		// any errors in the other axes.
		//
		// U is the rotation about the X axis of the sensor, and so in the 4-axis
		// it is the rotation about the Y axis of the sensor and the Y axis of
		// the hexapod and hence 'V'
		//
		// V is the rotation about the Y axis of the sensor, and so in the 4-axis
		// it is the rotation about the X axis of the sensor and the X axis of the
		// hexapod and hence 'U'
		//
		// W is not affected by the 4-axis so remains 'W'

		Vector3 xAxis = m.multipliedBy(Vector3.X);
		Vector3 yAxis = m.multipliedBy(Vector3.Y);
		Vector3 zAxis = m.multipliedBy(Vector3.Z);

		// The constant is 180/pi, converting radians to degrees, and the minus sign reverses the
		// rotation so the result is the correction to apply. For a pure 1 degree rotation about X,
		// yAxis is (0, cos1, sin1), so u1 = -1.
		double u1 = -57.29577951308232 * Math.atan2(yAxis.z(), yAxis.y());
		double u2 = -57.29577951308232 * Math.atan2(-zAxis.y(), zAxis.z());
		// Each pair measures the same angle from two different rotated axes; averaging reduces the
		// effect of errors in the other axes, as described above.
		double u = (u1 + u2) / 2.0;

		double v1 = -57.29577951308232 * Math.atan2(zAxis.x(), zAxis.z());
		double v2 = -57.29577951308232 * Math.atan2(-xAxis.z(), xAxis.x());
		double v = (v1 + v2) / 2.0;

		double w1 = -57.29577951308232 * Math.atan2(xAxis.y(), xAxis.x());
		double w2 = -57.29577951308232 * Math.atan2(-yAxis.x(), yAxis.y());
		double w = (w1 + w2) / 2.0;

		System.out.println("Hexapod angle changes to orientate split prism");
		// Sensor V becomes hexapod U and sensor U becomes hexapod V with its sign reversed, per
		// the 4-axis mapping above.
		System.out.printf("U %8.3f%n", v);
		System.out.printf("V %8.3f%n", -u);
		System.out.printf("W %8.3f%n", w);
		System.out.println();

		Vector3 offset = t.translation();
		// The translation is remapped in the same way: hexapod X is minus sensor Y, hexapod Y is
		// sensor X, and Z is negated.
		System.out.printf("Translation: %8.3f, %8.3f, %8.3f%n",
				-offset.y(), offset.x(), -offset.z());
	}
}
