/*
 * Builds sets of eight 3D points each, from hard-coded CMM coordinates and from FARO measurement
 * exports, and prints one page per (change, reference) pair in the pairs table. loadData fills
 * every set, and the constructor calls it before picking sets. On each page, print refits the
 * change set onto the reference set with GeometricFit.align and draws the reference points in plan
 * view. Each point gets its xy residual in blue and its z residual in red, magnified, along with
 * both titles and the largest residual. The refSet and changeSet fields are shared state,
 * reassigned by print before each page is drawn.
 */
package jhg.visualise;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;

import jhg.math.GeometricFit;
import jhg.math.Matrix33;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.math.Vector3;
import jhg.metrology.Cam2ExportFile;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;

/**
 * Visualise split prism reconstruction, aligned with reference set.
 */
public class VisualSplitPrism implements Printable
{
	/** Number of points in a mm. */
	public static double mm = 72.0/25.4; 

	/** Construct for initial data sets. */
	public VisualSplitPrism(int base, int change)
	{
		// Sets start empty, so loading must come before any set is fetched or used.
		loadData();
		
		// These picks only last until the first print call, which replaces both fields from the
		// pairs table.
		refSet = getDataSet(base);
		changeSet = getDataSet(change);	
	}
		
	/** Points from one data set. */
	private class DataSet
	{
		/** Title of data set. */
		public String title() { return title; }
		private String title;
		
		/** Points. */
		public List<Point3> points() { return points; }
		private List<Point3> points;
		
		/** Access point i. */
		public Point3 get(int i) { return points.get(i); }

		/** Construct empty. */
		public DataSet(String title) 
		{ 
			this.title = title; 
			// Capacity 8 matches the eight points loadData adds to each set; the list still grows
			// if more are added.
			points = new ArrayList<Point3>(8);
		}
		
		/** Add a point. */
		public void add(Point3 p) { points.add(p); }
	}
		
	/** CMM data. */
	private DataSet cmm1 = new DataSet("CMM 2014-07-28 Split prism in characterisation orientation");
	private DataSet cmm2 = new DataSet("CMM 2014-07-28 Split prism in tower orientation");
	private DataSet cmm3 = new DataSet("CMM Tamsin Split prism in characterisation orientation with cross attached");
	private DataSet cmm4 = new DataSet("CMM 2014-07-29 Split prism in tower orientation");
	private DataSet cmm5 = new DataSet("CMM 2014-07-29 Split prism in characterisation orientation");
	private DataSet cmm6 = new DataSet("CMM 2014-07-29 Split prism in tower orientation");

	/** FARO data. */
	private DataSet faro1 = new DataSet("FARO 2014-07-28 - split prism1 - post cal.txt");
	private DataSet faro2 = new DataSet("FARO 2014-07-28 - split prism1 - post cal.txt");
	private DataSet faro3 = new DataSet("FARO 2014-08-04 - Repeat 1");
	private DataSet faro4 = new DataSet("FARO 2014-08-04 - Repeat 2");
	private DataSet faro5 = new DataSet("FARO 2014-08-04 - Repeat 3");
	private DataSet faro6 = new DataSet("FARO 2014-08-04 - x0 y0 z0 u0 v0 w0");
	private DataSet faro7 = new DataSet("FARO 2014-08-04 - x0 y0 z0 u0 v-5 w5");
	private DataSet faro8 = new DataSet("FARO 2014-08-04 - x0 y0 z0 u5 v-5 w5");
	private DataSet faro9 = new DataSet("FARO 2014-08-04 - x0 y0 z15 u0 v5 w0");
	private DataSet faro10 = new DataSet("FARO 2014-08-04 - x0 y0 z15 u0 v5 w5.txt");
	
	/** Set to use for aligning and showing the error. */
	private DataSet changeSet, refSet; 
	
	/** Fetch data set. */
	private DataSet getDataSet(int i)
	{
		// Ids 0 to 5 give the CMM sets, and 6 and 8 to 16 give the FARO sets. Any other id, 7
		// included, returns null.
		switch (i) {
		
		case 0: return cmm1;
		case 1: return cmm2;
		case 2: return cmm3;
		case 3: return cmm4;
		case 4: return cmm5;
		case 5: return cmm6;
		
		case 6: return faro1;
		case 8: return faro2;
		case 9: return faro3;
		case 10: return faro4;
		case 11: return faro5;
		case 12: return faro6;
		case 13: return faro7;
		case 14: return faro8;
		case 15: return faro9;
		case 16: return faro10;
		
		default: return null;
		}
	}

	/** Pairs of data set ids (change, reference) to print, one pair per page. */
	private int[][] pairs =
		{
			{9, 10},
			{9, 11},
			{10, 11},
			{2, 9},
			{2, 10},
			{2, 11},
			{2, 12},
			{2, 13},
			{2, 14},
			{2, 15},
			{2, 16},
		};
		
	/**
	 * Fills each set with eight points in a fixed order, so point i of one set pairs with point i
	 * of another in align. Calling this again appends eight more points, while the rest of the
	 * code reads only the first eight.
	 */
	public void loadData()
	{
		// data from first set:
		double cmm_data1[][] = {
				{ 63.789487,   563.609245,   239.197291 },
				{ 183.805836,  562.372478,   239.127472 },
				{ 383.755045,  560.290948,   239.059800 },
				{ 503.777089,  559.049030,   238.969694 },
				{ 498.152381,  28.195112,    239.775853 },
				{ 378.140364,  29.610129,    239.713645 },
				{ 178.179664,  31.981321,    239.652555 },
				{ 58.170292,   33.404704,    239.541644 },
				};		
				
		double cmm_data2[][] = {
				{ 496.755158,  28.284882, 	239.418193 },
				{ 376.735827,  29.569007, 	239.371992 },
				{ 176.790389,  31.737954, 	239.356617 },
				{ 56.770381,   33.041589, 	239.304809 },
				{ 62.581977,   563.895210,  239.475840 },
				{ 182.588367,  562.426581,  239.432837 },
				{ 382.547025,  559.965737,  239.423190 },
				{ 502.558500,  558.487166,  239.327004 },
				};
				
		// These coordinates use a different origin and axes from the other CMM sets; only the fit
		// in align brings sets into a common frame.
		double cmm_data3[][] = {
				{ -0.000000,   0.000000,    -0.000000 },
				{ -0.011824,   -120.020884, 0.024366  },
				{ -0.005426,   -319.969094, 0.034878  },
				{ -0.000000,   -439.990992, 0.099768  },
				{ 530.871182,  -439.923255, 0.005724  },
				{ 530.691163,  -319.914535, 0.022521  },
				{ 530.376119,  -119.948327, 0.019061  },
				{ 530.184602,  0.067381,    0.111841  },
				};
				
		double cmm_data4[][] = {
				{ 50.3340,     572.7716,    239.1836 },
				{ 170.3583,    573.0404,    239.1019 },
				{ 370.3123,    573.4622,    239.0185 },
				{ 490.3462,    573.7164,    238.9258 },
				{ 491.3744,    42.8358,     239.7284 },
				{ 371.3553,    42.7458,     239.6742 },
				{ 171.3810,    42.6009,     239.6355 },
				{ 51.3632,     42.5193,     239.5421 },
				};
				
		double cmm_data5[][] = {
				{489.9375, 	42.9213, 		239.3489 },
				{369.9100, 	42.6962, 		239.3376 },
				{169.9512, 	42.3444, 		239.3500 },
				{49.9258, 	42.1267, 		239.2957 },
				{48.9772, 	573.0126, 		239.4433 },
				{168.9922, 	573.0678, 		239.3952 },
				{368.9706, 	573.1547, 		239.3774 },
				{488.9869, 	573.2104, 		239.2857 },
				};
				
		double cmm_data6[][] = {
				{ 50.2887,     572.7737,    239.1609 },
				{ 170.3127,    573.0415,    239.0887 },
				{ 370.2701,    573.4610,    239.0101 },
				{ 490.2988,    573.7196,    238.9110 },
				{ 491.3455,    42.8393,     239.7280 },
				{ 371.3279,    42.7481,     239.6794 },
				{ 171.3531,    42.6012,     239.6385 },
				{ 51.3357,     42.5182,     239.5330 },
				};
				
		// put those inta data points:			  
		for (int i = 0; i < 8; ++ i)
		{
			// Each row is one point, so the same index i keeps the eight points in matching order
			// across all six sets.
			cmm1.add(Point3.of(cmm_data1[i]));
			cmm2.add(Point3.of(cmm_data2[i]));
			cmm3.add(Point3.of(cmm_data3[i]));
			cmm4.add(Point3.of(cmm_data4[i]));
			cmm5.add(Point3.of(cmm_data5[i]));
			cmm6.add(Point3.of(cmm_data6[i]));
		}
					
		// transform faro to suit z-up convention
		Matrix33 faro_rotation = Matrix33.of(
				1, 0, 0,
				0, 0, -1,
				0, 1, 0);
		// With the entries read row by row, a point (1, 2, 3) becomes (1, -3, 2), so the input y
		// axis becomes z. The translation is zero, so only the axes change.
		Transform3 faro_transform = Transform3.of(faro_rotation, Vector3.ZERO);

		// load up faro data
		MeasurementSet ms1 = Cam2ExportFile.load("./testData/2014-07-28 - split prism1 - pre cal.txt");
		for (int i = 0; i < 8; ++ i)
		{
			// The name must match the export's element name exactly, or ms1.get finds a different
			// entry or none.
			String name = String.format("Sphere %d", i + 1);
			MeasuredSphere s1 = MeasuredSphere.from(ms1.get(name), 6.0, 0.1);
			faro1.add(faro_transform.transform(s1.sphere().centre()));
		}
		
		MeasurementSet ms2 = Cam2ExportFile.load("./testData/2014-07-28 - split prism1 - post cal.txt");
		for (int i = 0; i < 8; ++ i)
		{
			String name = String.format("Sphere %d", i + 1);
			MeasuredSphere s2 = MeasuredSphere.from(ms2.get(name), 6.0, 0.1);
			faro2.add(faro_transform.transform(s2.sphere().centre()));
		}
		
		// Same pattern as above for each remaining export: fit spheres 1 to 8 in order, rotate
		// each centre, append.
		MeasurementSet ms3 = Cam2ExportFile.load("./testData/Faro/20140804/20140804 - Reapeat 1.txt");
		for (int i = 0; i < 8; ++ i)
		{
			String name = String.format("Sphere %d", i + 1);
			MeasuredSphere s2 = MeasuredSphere.from(ms3.get(name), 6.0, 0.1);
			faro3.add(faro_transform.transform(s2.sphere().centre()));
		}

		MeasurementSet ms4 = Cam2ExportFile.load("./testData/Faro/20140804/20140804 - Reapeat 2.txt");
		for (int i = 0; i < 8; ++ i)
		{
			String name = String.format("Sphere %d", i + 1);
			MeasuredSphere s2 = MeasuredSphere.from(ms4.get(name), 6.0, 0.1);
			faro4.add(faro_transform.transform(s2.sphere().centre()));
		}

		MeasurementSet ms5 = Cam2ExportFile.load("./testData/Faro/20140804/20140804 - Reapeat 3.txt");
		for (int i = 0; i < 8; ++ i)
		{
			String name = String.format("Sphere %d", i + 1);
			MeasuredSphere s2 = MeasuredSphere.from(ms5.get(name), 6.0, 0.1);
			faro5.add(faro_transform.transform(s2.sphere().centre()));
		}

		MeasurementSet ms6 = Cam2ExportFile.load("./testData/Faro/20140804/x0 y0 z0 u0 v0 w0.txt");
		for (int i = 0; i < 8; ++ i)
		{
			String name = String.format("Sphere %d", i + 1);
			MeasuredSphere s2 = MeasuredSphere.from(ms6.get(name), 6.0, 0.1);
			faro6.add(faro_transform.transform(s2.sphere().centre()));
		}

		MeasurementSet ms7 = Cam2ExportFile.load("./testData/Faro/20140804/x0 y0 z0 u0 v-5 w5.txt");
		for (int i = 0; i < 8; ++ i)
		{
			String name = String.format("Sphere %d", i + 1);
			MeasuredSphere s2 = MeasuredSphere.from(ms7.get(name), 6.0, 0.1);
			faro7.add(faro_transform.transform(s2.sphere().centre()));
		}

		MeasurementSet ms8 = Cam2ExportFile.load("./testData/Faro/20140804/x0 y0 z0 u5 v-5 w5.txt");
		for (int i = 0; i < 8; ++ i)
		{
			String name = String.format("Sphere %d", i + 1);
			MeasuredSphere s2 = MeasuredSphere.from(ms8.get(name), 6.0, 0.1);
			faro8.add(faro_transform.transform(s2.sphere().centre()));
		}

		MeasurementSet ms9 = Cam2ExportFile.load("./testData/Faro/20140804/x0 y0 z15 u0 v5 w0.txt");
		for (int i = 0; i < 8; ++ i)
		{
			String name = String.format("Sphere %d", i + 1);
			MeasuredSphere s2 = MeasuredSphere.from(ms9.get(name), 6.0, 0.1);
			faro9.add(faro_transform.transform(s2.sphere().centre()));
		}

		MeasurementSet ms10 = Cam2ExportFile.load("./testData/Faro/20140804/x0 y0 z15 u0 v5 w5.txt");
		for (int i = 0; i < 8; ++ i)
		{
			String name = String.format("Sphere %d", i + 1);
			MeasuredSphere s2 = MeasuredSphere.from(ms10.get(name), 6.0, 0.1);
			faro10.add(faro_transform.transform(s2.sphere().centre()));
		}
	}
	
	/** Get aligned error for the two sets. */
	private List<Vector3> align(DataSet data1, DataSet data2)
	{
		// p is the set being moved and q is the target it is fitted onto.
		List<Point3> p = data1.points();
		List<Point3> q = data2.points();
		
		List<Vector3> d = new ArrayList<Vector3>(8);
		// The transform from the fit is applied to p, so each residual is the fitted change point
		// minus the matching reference point. The loop reads exactly eight entries from both
		// lists.
		Transform3 t = GeometricFit.align(p, q);
		for (int i = 0; i < 8; ++ i)
		{
			d.add(t.transform(p.get(i)).minus(q.get(i)));
		}
		
		return d;
	}
	
	/** Get worst alignment error. */
	private double maxError(List<Vector3> v)
	{
		// The starting value is a tiny positive number, so the result is the largest of the eight
		// lengths unless all are smaller than that.
		double e = Double.MIN_VALUE;
		for (int i = 0; i < 8; ++ i)
		{
			e = Math.max(e, v.get(i).length());
		}
		return e;
	}
	
	/**
	 * Convert from a data x,y in mm
	 * to a print position in points.
	 */
	private Point2D toPrinter(double x, double y)
	{
		// relative to (105, 150) mm on the page with 1:5 scale
		double px = 105.0 + x/5.0;
		// Page y grows downward, so data y is subtracted. For example, x = 100 and y = 50 give
		// (125, 140) mm, which is about (354.3, 396.9) points.
		double py = 150.0 - y/5.0;
		return new Point2D.Double(px*mm, py*mm);
	}
	
	/** Draw a circle for printing. */
	private void drawCircle(Graphics2D g, Point2D p)
	{
		double x = p.getX();
		double y = p.getY();
		// A 1.5 mm radius gives a circle 3 mm across, about 8.5 points.
		double r = 1.5*mm;
		
		g.draw(new Ellipse2D.Double(x - r, y - r, 2.0*r, 2.0*r));
	}
	
	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException 
  {
		// With eleven pairs, pages 0 to 10 exist and any later index ends the job.
		if (pageIndex >= pairs.length)
			return Printable.NO_SUCH_PAGE;

		// set up print environment:
		refSet = getDataSet(pairs[pageIndex][1]);
		// Both sets are derived only from pageIndex, so repeated calls for the same page draw the
		// same thing.
		changeSet = getDataSet(pairs[pageIndex][0]);
		
		// get aligned error:
		List<Vector3> e = align(changeSet, refSet);
		
		// set up graphics context:
		Graphics2D g = (Graphics2D) graphics;
		BasicStroke stroke = new BasicStroke((float) (0.1 * mm));
		g.setStroke(stroke);
		g.setColor(Color.black);
		
		// previous point, for joining the points up:
		Point2D ps = null;
		
		// centroid shift:
		Point3 centre = Point3.centroid(refSet.points); 
		// Subtracting the reference centroid centres the layout on the page point (105, 150) mm.
		// At 1:5, a span of about 530 mm becomes about 106 mm.
		double cx = centre.x();
		double cy = centre.y();

		// plot all the points and errors:
		for (int i = 0; i < 8; ++ i)
		{
			// Errors are multiplied by 1000 and then by the 1:5 page scale, so 0.01 mm of error
			// draws as 2 mm on paper.
			double scale = 1000.0;
			double rx = refSet.get(i).x() - cx;
			double ry = refSet.get(i).y() - cy;
			double dx = e.get(i).x();
			double dy = e.get(i).y();
			double dz = e.get(i).z();
			
			// plot point:
			Point2D pe = toPrinter(rx, ry);
			
			// a small circle at the point:
			g.setStroke(new BasicStroke((float) (0.1 * mm)));
			g.setColor(Color.black);
			drawCircle(g, pe);

			// if we have a previous point, then join them:
			if (ps != null)
			{
				// This joins consecutive points in index order, tracing the layout; the last point
				// is not joined back to the first.
				g.draw(new Line2D.Double(ps, pe));
			}
			
			// now plot x,y error:
			g.setStroke(new BasicStroke((float) (0.5*mm)));
			g.setColor(Color.blue);
			// The blue segment runs from the point to where the magnified xy residual would move
			// it.
			Point2D pxy = toPrinter(rx + dx*scale, ry + dy*scale);
			g.draw(new Line2D.Double(pe, pxy));

			// plot z error:
			Point2D pz = toPrinter(rx, ry + dz*scale);
			g.setColor(Color.red);
			g.draw(new Line2D.Double(pe, pz));
			
			// remember previous point for later
			ps = pe;
		}

		Font font = new Font("SansSerif", Font.PLAIN, 12);
		g.setFont(font);
		g.setColor(Color.black);
		// The text lines start 20 mm in and sit 7 mm apart. The maximum error is reported in the
		// units of the input coordinates, before magnification.
		g.drawString("Reference: " + refSet.title(), (float) (20.0 * mm), (float) (20.0 * mm));
		g.drawString("Change: " + changeSet.title(), (float) (20.0 * mm), (float) (27.0 * mm));
		g.drawString(String.format("Max error: %.3f", maxError(e)), (float) (20.0 * mm), (float) (34.0 * mm));
		
		// tell that we printed the page:
		return Printable.PAGE_EXISTS;
  }

}
