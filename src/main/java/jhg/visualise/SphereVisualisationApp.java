/*
 * Loads a fixed measurement file and picks a reference sphere from the "Fit" check boxes. It then
 * colours each measured caliball point on the "Display" check boxes by its signed distance from
 * that sphere and prints the result as a net of a sphere through a VisualSphere. The constructor
 * builds the File menu, the check boxes and a page format with 10 mm margins. actionPerformed
 * handles the menu items. On Print, fillSphere must succeed before the print dialog appears. The
 * frame's single VisualSphere is shared state that fillSphere clears and refills before every
 * print.
 */
package jhg.visualise;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import jhg.math.GeometricFit;
import jhg.math.Point3;
import jhg.math.Sphere;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

/** Application that visualises points on sphere... */
public class SphereVisualisationApp extends JFrame implements ActionListener {
  /**
   * One instance is reused for every print; fillSphere clears its points and sets its captions
   * each time, so it never carries data from an earlier print.
   */
  private VisualSphere visualSphere = new VisualSphere();
  private JMenuItem pageSetupMenuItem;
  private JMenuItem printMenuItem;
  private JMenuItem exitMenuItem;
  /**
   * Starts as the default page with 10 mm margins; the page setup dialog replaces it and later
   * prints use it.
   */
  private PageFormat pageFormat;
  private JLabel lableFit;
  private JCheckBox checkBoxFit1;
  private JCheckBox checkBoxFit2;
  private JLabel lableDisplay;
  private JCheckBox checkBoxDisplay1;
  private JCheckBox checkBoxDisplay2;

  /** Main program entry point. */
  public static void main(String[] args) {
    // Builds and shows the frame on the Swing event dispatch thread.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        createAndShowGUI();
      }
    });
  }

  /** Creates and presents the GUI. */
  private static void createAndShowGUI() {
    //Create and set up the window.
    SphereVisualisationApp window = new SphereVisualisationApp();
    //Display the window.
    window.setSize(300, 200);
    window.setTitle("Printer Test");
    window.setVisible(true);
  }

  /** Create sphere fit visualisation. */
  public SphereVisualisationApp() {
    // Closing the window ends the whole JVM rather than just disposing of the frame.
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent we) {
        System.exit(0);
      }
    });

    // Get the default page attributes
    PrinterJob pj = PrinterJob.getPrinterJob();
    pageFormat = pj.defaultPage();

    Paper paper = pageFormat.getPaper();
    double paperWidth = paper.getWidth();
    double paperHeight = paper.getHeight();
    // 72 points per inch over 25.4 mm per inch; the int 720 divided by the double 25.4 gives about
    // 28.35 points.
    double margin = 72 * 10 / 25.4; // 10 mm margin
    // Shrinks the printable area by the margin on all four sides; for example, a 595 x 842 point
    // page leaves about 538 x 785 points starting at (28.35, 28.35).
    paper.setImageableArea(margin, margin, paperWidth - 2 * margin, paperHeight - 2 * margin);
    pageFormat.setPaper(paper);

    JMenuBar menuBar = new JMenuBar();
    setJMenuBar(menuBar);
    JMenu menuFile = new JMenu("File");
    menuBar.add(menuFile);
    pageSetupMenuItem = new JMenuItem("Page Setup...");
    pageSetupMenuItem.addActionListener(this);
    menuFile.add(pageSetupMenuItem);
    printMenuItem = new JMenuItem("Print...");
    printMenuItem.setEnabled(true);
    printMenuItem.addActionListener(this);
    menuFile.add(printMenuItem);
    menuFile.addSeparator();
    exitMenuItem = new JMenuItem("Exit");
    exitMenuItem.addActionListener(this);
    menuFile.add(exitMenuItem);
    // Columns 2 and 4 hold the Fit and Display check boxes, with gap columns before each; rows 2,
    // 4 and 6 hold the headings, Caliball 1 and Caliball 2, with gap rows between.
    getContentPane().setLayout(new FormLayout(
        new ColumnSpec[] {
            FormFactory.RELATED_GAP_COLSPEC,
            ColumnSpec.decode("100px"),
            FormFactory.RELATED_GAP_COLSPEC,
            ColumnSpec.decode("50dlu"),},
        new RowSpec[] {
            FormFactory.RELATED_GAP_ROWSPEC,
            RowSpec.decode("16px"),
            FormFactory.RELATED_GAP_ROWSPEC,
            FormFactory.DEFAULT_ROWSPEC,
            FormFactory.RELATED_GAP_ROWSPEC,
            FormFactory.DEFAULT_ROWSPEC,}));
    lableFit = new JLabel("Fit");
    getContentPane().add(lableFit, "2, 2, left, top");
    lableDisplay = new JLabel("Display");
    getContentPane().add(lableDisplay, "4, 2");
    checkBoxFit1 = new JCheckBox("Caliball 1");
    getContentPane().add(checkBoxFit1, "2, 4");
    checkBoxDisplay1 = new JCheckBox("Caliball 1");
    getContentPane().add(checkBoxDisplay1, "4, 4");
    checkBoxFit2 = new JCheckBox("Caliball 2");
    getContentPane().add(checkBoxFit2, "2, 6");
    checkBoxDisplay2 = new JCheckBox("Caliball 2");
    getContentPane().add(checkBoxDisplay2, "4, 6");
  }

  /** Action. */
  @Override
  public void actionPerformed(ActionEvent ae) {
    Object source = ae.getSource();
    // Compares the event source with the stored menu items to decide which command ran.
    if (source.equals(exitMenuItem)) {
      System.exit(0);
    } else if (source.equals(pageSetupMenuItem)) {
      PrinterJob pj = PrinterJob.getPrinterJob();
      // pageDialog returns the format passed in when the user cancels, so the stored format only
      // changes on acceptance.
      pageFormat = pj.pageDialog(pageFormat);
    } else if (source.equals(printMenuItem)) {
      PrinterJob pj = PrinterJob.getPrinterJob();
      // The && short-circuits, so fillSphere runs first and the print dialog appears only when
      // data loaded and at least one Fit and one Display box is ticked.
      if (fillSphere() && pj.printDialog()) {
        pj.setPrintable(visualSphere, pageFormat);
        try {
          pj.print();
        } catch (PrinterException e) {
          // A user-cancelled print is only logged; other printer errors print a stack trace and
          // are not rethrown.
          if (e instanceof PrinterAbortException) {
            System.out.println("Print aborted");
          } else {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Loads the measured data, fits a sphere and maps the points onto it.
   *
   * @return True if we have data to map to sphere and/or fit a sphere to.
   */
  private boolean fillSphere() {
    // Cleared first so points from a previous print do not pile up when Print is chosen again.
    visualSphere.clearPoints();
    // Fixed diameter passed both to each MeasuredSphere and to the combined fit, so every
    // candidate sphere has this size.
    final double caliballDiameter = 12.7;
    final Point3 centre = VisualSphere.CENTRE;
    // Load the data file.
    final String path = "./testData/faro/";
    final String name2 = "2014-01-27\\2014-01-27-A.csv";
    MeasurementSet features2 = Cam2ExportFile.load(path + name2);
    // An empty set is treated as a failed load and aborts the print.
    if (features2.size() == 0) {
      System.out.println("Failed to load " + name2);
      return false;
    }

    // Each ball's points are looked up by feature name in the loaded set.
    MeasuredSphere c1 = MeasuredSphere.from(features2.get("Caliball 1"), caliballDiameter);
    MeasuredSphere c2 = MeasuredSphere.from(features2.get("Caliball 2"), caliballDiameter);

    // Select fit data.
    boolean fit1 = checkBoxFit1.isSelected();
    boolean fit2 = checkBoxFit2.isSelected();
    boolean display1 = checkBoxDisplay1.isSelected();
    boolean display2 = checkBoxDisplay2.isSelected();

    final Sphere sphere;
    // Reference sphere choice: both boxes fit one sphere to the pooled points of both balls; one
    // box uses that ball's own sphere; neither aborts with false.
    if (fit1) {
      if (fit2) {
        List<Point3> points12 = new ArrayList<Point3>(c1.points().size() + c2.points().size());
        points12.addAll(c1.points());
        points12.addAll(c2.points());
        sphere = GeometricFit.fitSphere(points12, caliballDiameter);
      } else {
        sphere = c1.sphere();
      }
    } else {
      if (fit2) {
        sphere = c2.sphere();
      } else {
        System.out.println("No points on sphere");
        return false;
      }
    }
    // The fitted centre is later subtracted from every point so the sphere sits at
    // VisualSphere.CENTRE.
    final Point3 sc = sphere.centre();

    double min = Double.MAX_VALUE;
    double max = Double.MIN_VALUE;

    // Calculate the range of sphere errors.
    if (!display1 && !display2) {
      System.out.println("No points to display on sphere");
      return false;
    } else {
      if (display1) {
        for (Point3 p : c1.points()) {
          double d = sphere.distanceTo(p);
          max = Math.max(max, d);
          min = Math.min(min, d);
        }
      }
      if (display2) {
        for (Point3 p : c2.points()) {
          double d = sphere.distanceTo(p);
          max = Math.max(max, d);
          min = Math.min(min, d);
        }
      }
    }
    // Largest error magnitude over the displayed points, used to scale each distance into the
    // range -1 to 1; for example, min -0.004 and max 0.010 give 0.010.
    double maxError = Math.max(Math.abs(min), Math.abs(max));

    // Plot point on sphere.
    // Outer colour denotes the scaled error (green=largest positive, red=largest negative, yellow=none).
    // Inner dot is black for Caliball 1, white for Caliball 2.
    if (display1) {
      Color colour;
      for (Point3 p : c1.points()) {
        // Colour from the scaled error: d = 0.5 gives (0.5, 1, 0), a yellow-green; d = -0.5 gives
        // (1, 0.5, 0), an orange; d = 0 gives pure yellow; d = ±1 gives pure green or red.
        float d = (float) (sphere.distanceTo(p) / maxError);
        if (d > 0) {
          colour = new Color(1 - d, 1, 0);
        } else {
          colour = new Color(1, 1 + d, 0);
        }
        // Shifts the point so the fitted centre lands on CENTRE, the origin, which the octants of
        // VisualSphere test points against.
        Point3 q = centre.plus(p.minus(sc));
        visualSphere.addPoint(q, colour, Color.black);
      }
    }
    if (display2) {
      Color colour;
      for (Point3 p : c2.points()) {
        // Same scaling and colour rule as for Caliball 1; only the inner dot colour differs.
        float d = (float) (sphere.distanceTo(p) / maxError);
        if (d > 0) {
          colour = new Color(1 - d, 1, 0);
        } else {
          colour = new Color(1, 1 + d, 0);
        }
        Point3 q = centre.plus(p.minus(sc));
        visualSphere.addPoint(q, colour, Color.white);
      }
    }
    // Add captions.
    String title;
    // The case where neither Fit box is ticked already returned false, so the final else always
    // means only Caliball 2 was fitted.
    if (fit1) {
      if (fit2) {
        title = "Fit to caliball 1 and 2";
      } else {
        title = "Fit to caliball 1";
      }
    } else {
      title = "Fit to caliball 2";
    }
    // The subtitle is the scaling error as a plain decimal string, which lets a reader relate full
    // red or green to a distance.
    visualSphere.setTitle(title, Double.toString(maxError));
    return true;
  }
}
