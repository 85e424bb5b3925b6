/*
 * Loads two transforms from fixed files and composes them, stores eight reference ball centres and
 * their centroid in static fields, then opens a window with one button. The button lets the user
 * pick an export file. For each of eight spheres it fits a sphere, maps the centre through the
 * composed transform, and passes the list to process. process compares each point's offset from
 * its own centroid with the matching reference ball's offset from the reference centroid, turns
 * the z parts of those differences into two tilt angles in degrees, and prints where a best-fit
 * alignment puts the origin. main fills the static state before the window exists, and the click
 * handler depends on it.
 */
package jhg;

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
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;
import jhg.metrology.ToolingBall;

public class SplitPrism3TiltReferenceCoordinateSystem extends JFrame {
	
	private JMenuBar mainMenu = new JMenuBar();
	/**
	 * Package-private so the startup Runnable in main can add the Exit item through t.fileMenu.
	 */
	JMenu fileMenu = new JMenu("File");
	
	/**
	 * These three statics are written once in main before the UI is scheduled and only read
	 * afterwards by the click handler and process.
	 */
	private static List<Point3> referenceCentres;
	private static Point3 referenceCentroid;
	private static Transform3 faroToImagerTransform;

	public SplitPrism3TiltReferenceCoordinateSystem() {
		mainMenu.add(fileMenu);					
		setJMenuBar(mainMenu);
	}

	public static void main(String[] args) {
		List<ToolingBall> balls = null;
		
		try {
			FileReader rd = new FileReader("./testdata/transform/20151019_142324_FaroToReference.txt");
			Transform3 faroToReferenceTransform = Transform3DIO.readFrom(rd);
			rd.close();
			
			rd = new FileReader("./testdata/transform/00000000_000000_ReferenceToImager.txt");
			Transform3 referenceToImagerTransform = Transform3DIO.readFrom(rd);
			rd.close();
			
			ToolingBallReference ref = ToolingBallReference.load("./testdata/reference/SplitPrismReference.txt");
			balls = ref.toolingBalls();
			// The product joins the two file transforms so one transform carries measured points
			// all the way to imager coordinates; the operand order matters because transforms do
			// not commute.
			faroToImagerTransform = referenceToImagerTransform.multipliedBy(faroToReferenceTransform);
		}
		catch (IOException e) {
			System.out.println(e.getMessage());
			return;
		}
		
		referenceCentres = new ArrayList<>(8);
		System.out.println("Split prism reference:");
		// Exactly the first eight balls are used, and index i here pairs with "Sphere i+1" in the
		// export and with index i in process.
		for (int i = 0; i < 8; i++) {
			ToolingBall ball = balls.get(i);
			String name = ball.name();
			Point3 centre = ball.centre();
			System.out.printf("%s\t%s%n", name, centre.toString("%8.3f"));
			referenceCentres.add(centre);
		}
		System.out.println();
		// Offsets in process are taken from this centroid, so the comparison ignores any overall
		// shift between the two sets.
		referenceCentroid = Point3.centroid(referenceCentres);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					SplitPrism3TiltReferenceCoordinateSystem t = new SplitPrism3TiltReferenceCoordinateSystem();
					if (!t.createContent()) {
						System.out.println("Failed to create task UI");
						System.exit(0);
					}
					t.addWindowListener(
							new WindowAdapter() {
								public void windowClosing(WindowEvent e) {
									System.exit(0);
								}
							}
							);

					JMenuItem menuItem = new JMenuItem("Exit");
					menuItem.addActionListener(new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent arg0) {
							System.exit(0);
						}
					});
					t.fileMenu.add(menuItem);

					t.setVisible(true);
					t.pack();
				}
				catch (Exception e) {
					System.out.println("Couldn't start task: " + e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Adds a single button whose listener runs loadFaroButtonClick on the event thread; the return
	 * value lets main exit if building the UI fails.
	 */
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
		JFileChooser chooser = new JFileChooser("Z:/543-S1/Technical/Design/Transfer");
		chooser.setDialogTitle("Open Faro export");
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Faro export files", "txt");
		chooser.setFileFilter(filter);

		int returnVal = chooser.showOpenDialog(SplitPrism3TiltReferenceCoordinateSystem.this);
		// Cancelling the dialog does nothing; a path error is shown in a message box and ends the
		// handler.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String fileName;
			try {
				fileName = chooser.getSelectedFile().getCanonicalPath();
			}
			catch (IOException e) {
				JOptionPane.showMessageDialog(SplitPrism3TiltReferenceCoordinateSystem.this, "Couldn't load file: " + e.getMessage(), "Failed to load faro export file", JOptionPane.ERROR_MESSAGE);
				return;
			}

			MeasurementSet ms = Cam2ExportFile.load(fileName);
			System.out.println("Faro sphere fit");
			List<Point3> p = new ArrayList<>(8);
			for (int i = 0; i < 8; i++) {
				String name = String.format("Sphere %d", i + 1);
				Point3 centre = null;
				MeasuredFeature mf = ms.get(name);
				if (mf != null) {
					// The fit can return null, in which case no error is printed and centre stays
					// null.
					MeasuredSphere s = MeasuredSphere.from(mf, 6.0, 0.1);
					if (s != null) {
						System.out.printf("%s\t%s%n", name, s.fitError().toString("%7.3f"));
						centre = s.sphere().centre();
					}
				}
				// Each centre goes through the composed transform before it reaches process.
				p.add(centre.transformedBy(faroToImagerTransform));
			}
			System.out.println("");
			process(p);
		}
	}

	/**
	 * Works only on index-paired lists of eight points; a null point gets a null difference entry.
	 */
	private void process(List<Point3> p) {
		Point3 centroid = Point3.centroid(p);
		List<Vector3> difference = new ArrayList<>(8);
		System.out.println("Faro points");
		for (int i = 0; i < 8; i++) {
			Point3 c = p.get(i);
			if (c == null) {
				difference.add(null);
			}
			else {
				System.out.printf("Sphere %d\t%s%n", i + 1, c.toString("%8.3f"));
				Vector3 rDiff = referenceCentres.get(i).minus(referenceCentroid);
				Vector3 fDiff = c.minus(centroid);
				// Example: reference offset (10, 0, 0) and measured offset (10, 0, 0.2) give a
				// difference of (0, 0, 0.2).
				difference.add(fDiff.minus(rDiff));
			}
		}
		System.out.println("");
		for (int i = 0; i < 8; i++) {
			Vector3 v = difference.get(i);
			System.out.printf("Sphere %d\t%s%n", i + 1, v.toString("%8.3f"));
		}
		// Only the z component of each difference feeds the tilt sums below.
		double y1 = difference.get(0).z();
		double y2 = difference.get(1).z();
		double y3 = difference.get(2).z();
		double y4 = difference.get(3).z();
		double y5 = difference.get(4).z();
		double y6 = difference.get(5).z();
		double y7 = difference.get(6).z();
		double y8 = difference.get(7).z();
		
		double s1234 = (y1 + y2 + y3 + y4) / 4;
		System.out.printf("\t%.3f%n", s1234);
		double s5678 = (y5 + y6 + y7 + y8) / 4;
		System.out.printf("\t%.3f%n", s5678);
		// U compares the mean of balls 1–4 with balls 5–8. Example: 0.265 − 0.000 = 0.265, 0.265 /
		// 530 = 0.0005, atan ≈ 0.0005 rad, × 180/π ≈ 0.0286 degrees.
		double u = (180 / Math.PI) * Math.atan((s1234 - s5678) / 530);
		System.out.printf("U: %8.4f%n", u);
		
		double s3456 = (y3 + y4 + y5 + y6) / 4;
		System.out.printf("\t%.3f%n", s3456);
		double s1278 = (y1 + y2 + y7 + y8) / 4;
		System.out.printf("\t%.3f%n", s1278);
		// V compares balls 3–6 with balls 1, 2, 7 and 8. Example: a difference of 0.32 gives 0.32
		// / 320 = 0.001 rad ≈ 0.0573 degrees.
		double v = (180 / Math.PI) * Math.atan((s3456 - s1278) / 320);
		System.out.printf("V: %8.4f%n", v);
		
		// As checkFit shows, align(p, q) yields a transform that takes p onto q. Mapping the
		// origin through it shows where the measured frame's origin lands among the reference
		// centres.
		Transform3 t = GeometricFit.align(p, referenceCentres);
		Point3 origin = Point3.ORIGIN.transformedBy(t);
		System.out.println("Tramslation to centre assembly on origin " + origin.toString("%.3f"));
		System.out.println();
	}
}
