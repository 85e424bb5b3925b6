/*
 * Computes the hexapod rotation and translation changes that would bring eight measured split
 * prism tooling balls onto a stored reference. main first reads a coordinate transform and the
 * reference ball list into static fields. It then builds the Swing window on the event thread, so
 * those fields are already set when a button click reads them. A click loads a measurement export,
 * fits the spheres named "Sphere 1" to "Sphere 8", maps their centres through the stored transform
 * and passes them to process2. process2 fits a rigid alignment and prints the angle and
 * translation corrections.
 */
package jhg.imager2;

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
 * A little UI to find split prism split in offsets
 */
public class SplitPrism2Tilt extends JFrame
{
  private JMenuBar mainMenu = new JMenuBar();
  JMenu fileMenu = new JMenu("File");
  
  public SplitPrism2Tilt()
  {
		mainMenu.add(fileMenu);
  	setJMenuBar(mainMenu);
  }

	/**
	 * The first eight reference ball centres, in file order; index i pairs with the measured
	 * "Sphere i+1".
	 */
	private static List<Point3> referenceCentres;
  /**
   * Centroid of referenceCentres, read only by process to split off the overall shift from each
   * ball's displacement.
   */
  private static Point3 referenceCentroid;
  
  /**
   * Maps fitted centres from the measurement frame into the reference frame; if reading it fails,
   * main returns before any window exists.
   */
  private static Transform3 faroToReference = null;
  
  public static void main(String[] args)
  {
  	List<ToolingBall> balls = null;
    try
    {
      FileReader rd = new FileReader("./testdata/Imager1_FaroToReference.txt");
      faroToReference = Transform3DIO.readFrom(rd);
      rd.close();

      ToolingBallReference ref = ToolingBallReference.load("./testdata/reference/SplitPrismReferenceImager1FM02.txt");
      balls = ref.toolingBalls();
    }
    catch (IOException e) 
    {
      System.out.println(e.getMessage());
      return;
    }
    
    referenceCentres = new ArrayList<>(8);
		System.out.println("Split prism reference:");
		// Only the first eight balls are read, matching the eight spheres fitted from each
		// measurement.
		for (int i = 0; i < 8; i++)
		{
			ToolingBall ball = balls.get(i);
			String name = ball.name();
  		Point3 centre = ball.centre();
			System.out.printf("%s\t%s%n", name, centre.toString("%8.3f"));
			referenceCentres.add(centre);
		}
		System.out.println();
    referenceCentroid = Point3.centroid(referenceCentres);
    
    SwingUtilities.invokeLater(
      new Runnable() 
      {
        public void run() 
        {
        	try
        	{
	          // Create top-level JFrame.
	          SplitPrism2Tilt t = new SplitPrism2Tilt();
	          // createContent returns true here; a false result would end the program before the
	          // window is shown.
	          if (!t.createContent())
	          {
	          	System.out.println("Failed to create task UI");
	          	System.exit(0);
	          }
	          
	          t.addWindowListener(
	            new WindowAdapter()
	            {
	              public void windowClosing(WindowEvent e) 
	              {
	                System.exit(0);
	              }
	            }
	          );
	          
	          JMenuItem menuItem = new JMenuItem("Exit");
	          menuItem.addActionListener(
		          new ActionListener()
		          {
		            public void actionPerformed(ActionEvent event)
		            {
		            	System.exit(0);
		            }
		          }
		        );
	          t.fileMenu.add(menuItem);
	
	          // Show the content.
    	      t.setVisible(true);
    	      t.pack();
        	}
        	catch (Exception e)
        	{
        		System.out.println("Couldn't start task: " + e.getMessage());
        		e.printStackTrace();
        	}
        }
      }
    );
  }

  protected boolean createContent()
  {
    JButton loadFaroButton = new JButton("Load Faro file");
    add(loadFaroButton);
	  loadFaroButton.addActionListener(
	    new ActionListener()
	    {
		    public void actionPerformed(ActionEvent event)
		    {
		    	loadFaroButtonClick();
		    }
		  }
		);
	  
	  return true;
  }

  protected void loadFaroButtonClick()
  {
  	JFileChooser chooser = new JFileChooser("Z:/543-S1/Technical/Design/Transfer");
  	chooser.setDialogTitle("Open Faro export");
    FileNameExtensionFilter filter = new FileNameExtensionFilter("Faro export files", "txt");
    chooser.setFileFilter(filter);
    int returnVal = chooser.showOpenDialog(this);
    
    if(returnVal == JFileChooser.APPROVE_OPTION)
    {
    	String fileName;
    	try
    	{
    		// Resolving the canonical path can throw IOException, which is shown in a dialog and
    		// stops the load.
    		fileName = chooser.getSelectedFile().getCanonicalPath();
    	}
    	catch (IOException e)
    	{
    		JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "Failed to load faro export file", JOptionPane.ERROR_MESSAGE);
    		return;
    	}
    	
			MeasurementSet ms = Cam2ExportFile.load(fileName);
			System.out.println("Faro sphere fit");
			List<Point3> p = new ArrayList<>(8);
			for (int i = 0; i < 8; i++)
			{
				final String name = String.format("Sphere %d", i + 1);
				// centre stays null when the feature is absent or the fit returns null, and it is
				// still added so that index i keeps pairing with reference ball i.
				Point3 centre = null;
	  		MeasuredFeature mf = ms.get(name);
	    	if (mf != null)
	    	{
	    		MeasuredSphere s = MeasuredSphere.from(mf, 6.0, 0.1);
	    		if (s != null)
	    		{
	    			System.out.printf("%s\t%s%n", name, s.fitError().toString("%7.3f"));
	    			// Centres move into the reference frame first, because referenceCentres are in
	    			// reference coordinates.
	    			centre = s.sphere().centre().transformedBy(faroToReference);
	    		}
	    	}
  			p.add(centre);
  		}
			System.out.println("");
			
			process2(p);
    }
  }
  
  private void process2(List<Point3> p)
  {
  	// The reference points go first and the measured points second; the matrix and translation of
  	// t are read below as the rotation and shift between the two sets.
  	Transform3 t = GeometricFit.align(referenceCentres, p);
  	Matrix33 m = t.matrix();
  	Vector3 xAxis = m.multipliedBy(Vector3.X);
  	Vector3 yAxis = m.multipliedBy(Vector3.Y);
  	Vector3 zAxis = m.multipliedBy(Vector3.Z);
  	
  	// Each angle is taken twice from different rotated axes and then averaged. For example, a pure
  	// 1 degree rotation about X gives yAxis (0, cos 1°, sin 1°) and zAxis (0, -sin 1°, cos 1°).
  	// Both u1 and u2 come out as -1, so u is -1.
  	double u1 =  -180.0 / Math.PI * Math.atan2(yAxis.z(), yAxis.y());
  	double u2 =  -180.0 / Math.PI * Math.atan2(-zAxis.y(), zAxis.z());
  	double u = (u1 + u2) / 2;
  	
  	double v1 =  -180.0 / Math.PI * Math.atan2(zAxis.x(), zAxis.z());
  	double v2 =  -180.0 / Math.PI * Math.atan2(-xAxis.z(), xAxis.x());
  	double v = (v1 + v2) / 2;
  	
  	double w1 =  -180.0 / Math.PI * Math.atan2(xAxis.y(), xAxis.x());
  	double w2 =  -180.0 / Math.PI * Math.atan2(-yAxis.x(), yAxis.y());
  	double w = (w1 + w2) / 2;

  	System.out.println("Hexapod angle changes to orientate split prism");
  	// Output is remapped to hexapod axes: printed U is the v estimate, V is minus u, and W is w,
  	// so a 1 degree X rotation prints V as 1.000.
  	System.out.printf("U %8.3f%n", v);
  	System.out.printf("V %8.3f%n", -u);
  	System.out.printf("W %8.3f%n", w);
  	System.out.println();
  	
  	Vector3 offset = t.translation();
  	System.out.println("Hexapod translation changes to position split prism");
  	// Translation components are reordered and signed as (-y, x, -z) to match the same hexapod
  	// mapping.
  	System.out.printf("Translation: %8.3f, %8.3f, %8.3f%n", -offset.y(), offset.x(), -offset.z());
  }
  
  /**
   * Gives an estimate from the centroid offset and averaged y residuals; all eight points must be
   * non-null because every difference entry is read below.
   */
  private void process(List<Point3> p)
  {
  	Point3 centroid = Point3.centroid(p);
  	// offset is the shared shift of all balls; subtracting it from each ball's displacement leaves
  	// only the per-ball residual.
  	Vector3 offset = centroid.minus(referenceCentroid);
  	
  	// Convert back to hexapod co-ordinates for overall offset
  	System.out.println("Offset in hexapod coordinates from current to desired position");
  	// Printed as (x, -z, y), a different axis mapping from process2's translation output.
  	System.out.printf("%8.3f, %8.3f, %8.3f", offset.x(), -offset.z(), offset.y());
  	System.out.println();

  	List<Vector3> difference = new ArrayList<>(8);
  	System.out.println("Faro points");
  	for (int i = 0; i < 8; i++)
  	{
  		Point3 c = p.get(i);
			if (c == null)
			{
				difference.add(null);
			}
			else
			{
				System.out.printf("Sphere %d\t%s%n", i + 1, c.toString("%8.3f"));
				Vector3 diff = c.minus(referenceCentres.get(i)).minus(offset);
				difference.add(diff);
			}
  	}
		System.out.println();
  	for (int i = 0; i < 8; i++)
  	{
  		Vector3 v = difference.get(i);
			System.out.printf("Sphere %d\t%s%n", i + 1, v.toString("%8.3f"));
  	}
		System.out.println();
  	
  	final double y1 = difference.get(0).y();
  	final double y2 = difference.get(1).y();
  	final double y3 = difference.get(2).y();
  	final double y4 = difference.get(3).y();
  	final double y5 = difference.get(4).y();
  	final double y6 = difference.get(5).y();
  	final double y7 = difference.get(6).y();
  	final double y8 = difference.get(7).y();
  	
  	final double s1234 = (y1 + y2 + y3 + y4) / 4.0;
  	final double s5678 = (y5 + y6 + y7 + y8) / 4.0;
  	// The mean y residual of balls 1 to 4 minus that of balls 5 to 8, divided by 530.0, gives the
  	// U tilt; a difference of 0.53 gives atan(0.001), about 0.0573 degrees.
  	final double u = 180 / Math.PI * Math.atan((s1234 - s5678) / 530.0);

  	System.out.printf("U: %8.4f%n", u);
  	
  	final double s3456 = (y3 + y4 + y5 + y6) / 4.0;
  	final double s1278 = (y1 + y2 + y7 + y8) / 4.0;
  	// Same form for V, grouping balls 3 to 6 against 1, 2, 7 and 8 and dividing by 320.0; a
  	// difference of 0.32 also gives about 0.0573 degrees.
  	final double v = 180 / Math.PI * Math.atan((s3456 - s1278) / 320.0);

  	System.out.printf("V: %8.4f%n", v);
  }
}
