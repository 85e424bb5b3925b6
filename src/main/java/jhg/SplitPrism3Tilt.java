/*
 * Reads two stored transforms and a tooling-ball reference, maps the first eight reference ball
 * centres through the inverse of the combined transform, and keeps them and their centroid in
 * static fields. A small Swing window then lets the user pick a Faro export, and spheres 1 to 8 in
 * it are fitted with radius 6.0. process compares each fitted centre's offset from the fitted
 * centroid with the matching reference offset, and from the y components of those differences it
 * prints two tilt angles in degrees, U and V. main must fill the static reference before any
 * button click, because process reads it.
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
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;
import jhg.metrology.ToolingBall;

public class SplitPrism3Tilt extends JFrame {

	private JMenuBar mainMenu = new JMenuBar();
	/**
	 * Package-visible so that main can add the Exit item after the frame is built.
	 */
	JMenu fileMenu = new JMenu("File");

	/**
	 * Set once by main before the window starts and read by every later process call; entry i
	 * matches Sphere i+1.
	 */
	private static List<Point3> referenceCentres;
	private static Point3 referenceCentroid;

	public SplitPrism3Tilt() {
		mainMenu.add(fileMenu);
		setJMenuBar(mainMenu);
	}

	public static void main(String[] args) {
		Transform3 transform = null;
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

			// Combines the two read transforms; the result is inverted after the try block and
			// applied to each reference centre.
			transform = referenceToImagerTransform.multipliedBy(faroToReferenceTransform);
		} catch(IOException e) {
			System.out.println(e.getMessage());
			return;
		}
		transform = transform.inverse();

		referenceCentres = new ArrayList<>(8);
		System.out.println("Split prism reference:");
		// Only the first eight balls are used, and their list order decides which reference centre
		// is paired with Sphere 1 to Sphere 8.
		for(int i = 0; i < 8; i++) {
			ToolingBall ball = balls.get(i);
			String name = ball.name();
			Point3 centre = ball.centre();
			centre = centre.transformedBy(transform);
			System.out.printf("%s\t%s%n", name, centre.toString("%8.3f"));
			referenceCentres.add(centre);
		}

		System.out.println();
		referenceCentroid = Point3.centroid(referenceCentres);

		// The frame is built on the Swing event thread; closing it or choosing Exit ends the
		// process.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				try {
					SplitPrism3Tilt t = new SplitPrism3Tilt();
					if(!t.createContent()) {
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
					t.pack();
				} catch(Exception e) {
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
		JFileChooser chooser = new JFileChooser("Z:/543-S1/Technical/Design/Transfer");
		chooser.setDialogTitle("Open Faro export");
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Faro export files", "txt");
		chooser.setFileFilter(filter);
		// Nothing happens unless the user approves a file.
		int returnVal = chooser.showOpenDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			String fileName;
			try {
				fileName = chooser.getSelectedFile().getCanonicalPath();
			} catch(IOException e) {
				JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "Failed to load faro export file", JOptionPane.ERROR_MESSAGE);
				return;
			}
			MeasurementSet ms = Cam2ExportFile.load(fileName);
			System.out.println("Faro sphere fit");
			// A missing feature or a failed fit still adds a null entry, which keeps index i
			// aligned with Sphere i+1 and with referenceCentres.
			List<Point3> p = new ArrayList<>(8);
			for(int i = 0; i < 8; i++) {
				String name = String.format("Sphere %d", i+1);
				Point3 centre = null;
				MeasuredFeature mf = ms.get(name);
				if(mf != null) {
					// Fits a sphere of radius 6.0 with tolerance 0.1 and prints its fit error.
					MeasuredSphere s = MeasuredSphere.from(mf, 6.0, 0.1);
					if(s != null) {
						System.out.printf("%s\t%s%n", name, s.fitError().toString("%7.3f"));
						centre = s.sphere().centre();
					}
				}
				p.add(centre);
			}
			System.out.println("");
			process(p);
		}
	}

	private void process(List<Point3> p) {
		Point3 centroid = Point3.centroid(p);
		List<Vector3> difference = new ArrayList<>(8);

		System.out.println("Faro points");
		for(int i = 0; i < 8; i++) {
			Point3 c = p.get(i);
			if(c == null)
				difference.add(null);
			else {
				System.out.printf("Sphere %d\t%s%n", i+1, c.toString("%8.3f"));
				// Subtracting each set's own centroid cancels any common offset between the sets;
				// what remains is the change in each sphere's position relative to its set's
				// centre.
				Vector3 rDiff = referenceCentres.get(i).minus(referenceCentroid);
				Vector3 fDiff = c.minus(centroid);
				difference.add(fDiff.minus(rDiff));
			}
		}
		System.out.println("");
		for(int i = 0; i < 8; i++) {
			Vector3 v = difference.get(i);
			System.out.printf("Sphere %d\t%s%n", i+1, v.toString("%8.3f"));
		}
		// Only the y components feed the angles, and this step needs all eight differences to be
		// present.
		double y1 = difference.get(0).y();
		double y2 = difference.get(1).y();
		double y3 = difference.get(2).y();
		double y4 = difference.get(3).y();
		double y5 = difference.get(4).y();
		double y6 = difference.get(5).y();
		double y7 = difference.get(6).y();
		double y8 = difference.get(7).y();

		// U compares spheres 1-4 with spheres 5-8: a mean y difference of 0.53 gives
		// atan(0.53/530) = atan(0.001), about 0.0573 degrees.
		double s1234 = (y1 + y2 + y3 + y4)/4.0;
		System.out.printf("\t%.3f%n", s1234);
		double s5678 = (y5 + y6 + y7 + y8)/4.0;
		System.out.printf("\t%.3f%n", s5678);
		double u = 180/Math.PI*Math.atan((s1234 - s5678)/530.0);
		System.out.printf( "U: %8.4f%n", u);

		// V compares spheres 3-6 with spheres 1, 2, 7 and 8 over 320; a difference of 0.32
		// likewise gives about 0.0573 degrees.
		double s3456 = (y3 + y4 + y5 + y6)/4.0;
		System.out.printf("\t%.3f%n", s3456);
		double s1278 = (y1 + y2 + y7 + y8)/4.0;
		System.out.printf("\t%.3f%n", s1278);

		double v = 180/Math.PI*Math.atan((s3456 - s1278)/320.0);
		System.out.printf( "V: %8.4f%n", v);
	}
}
