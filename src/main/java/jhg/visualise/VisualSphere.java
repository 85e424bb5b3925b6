/*
 * Draws a printable net of eight sphere octants, each placed on an A4 layout by its own 2D
 * transform. Callers fill it through clearPoints, addPoint and setTitle before printing. print
 * then scales the layout into the imageable area. For each octant it draws the edges, folding tabs
 * with corner labels, an inner triangle, circles for the x, y and z axes and any added points the
 * octant contains. All layout values are in millimetres, converted to printer points through mm.
 */
package jhg.visualise;

import static java.lang.Math.PI;
import static java.lang.Math.sqrt;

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

import jhg.math.Point2;
import jhg.math.Point3;
import jhg.math.Transform2;
import jhg.math.Vector2;

/** Printable net of the sphere's octants with points drawn on it. */
public class VisualSphere implements Printable {
  /** Thing to render on top. */
  private class OctantPoint {
    /**
     * The 3D point is relative to CENTRE. colour0 fills the outer disc and colour1 the smaller
     * inner dot drawn on top.
     */
    final Point3 point;
    final Color colour0;
    final Color colour1;

    OctantPoint(Point3 point, Color colour0, Color colour1) {
      this.point = point;
      this.colour0 = colour0;
      this.colour1 = colour1;
    }
  }

  /**
   * Callers translate points so the reference sphere's centre is here before adding them.
   */
  public static final Point3 CENTRE = Point3.of(0,0,0);

  /**
   * Points per millimetre, about 2.835; every millimetre layout value is multiplied by this before
   * drawing.
   */
  public static double mm = (1 / 25.4) * 72;

  /**
   * Octant i is drawn with octantTransform[i]; both arrays have length 8.
   */
  private Octant[] octants;
  private String title;
  private String subTitle;
  private Transform2[] octantTransform;

  private List<OctantPoint> points = new ArrayList<>();

  public String title() {
    return this.title;
  }

  public String subTitle() {
    return this.subTitle;
  }

  public void setTitle(String title, String subTitle) {
    this.title = title;
    this.subTitle = subTitle;
  }

  /**
   * Create sphere fit visualisation.
   */
  public VisualSphere() {
    // Each octant is built from its index 0 to 7.
    octants = new Octant[8];
    octantTransform = new Transform2[8];
    for (int i = 0; i < 8; i++) {
      octants[i] = new Octant(i);
    }

    // Octants 0 and 1, 4 and 5 share a +PI/2 angle and octants 2 and 3, 6 and 7 share -PI/2. The
    // vectors are millimetre offsets, 100 mm apart across and 65 mm down, converted with mm when
    // drawn.
    octantTransform[0] = Transform2.of(PI / 2, Vector2.of(70, 55));
    octantTransform[1] = Transform2.of(PI / 2, Vector2.of(170, 55));
    octantTransform[2] = Transform2.of(-PI / 2, Vector2.of(40, 120));
    octantTransform[3] = Transform2.of(-PI / 2, Vector2.of(140, 120));

    octantTransform[4] = Transform2.of(PI / 2, Vector2.of(70, 185));
    octantTransform[5] = Transform2.of(PI / 2, Vector2.of(170, 185));
    octantTransform[6] = Transform2.of(-PI / 2, Vector2.of(40, 250));
    octantTransform[7] = Transform2.of(-PI / 2, Vector2.of(140, 250));
  }

  public void addPoint(Point3 point, Color c0, Color c1) {
    points.add(new OctantPoint(point, c0, c1));
  }

  public void clearPoints() {
    points.clear();
  }

  private Vector2 boundaryPoint(int octantIndex, int pointIndex) {
    return octants[octantIndex].netBoundary(pointIndex);
  }

  private void drawPoint(Graphics2D g, double x, double y, Color c0, Color c1) {
    // Outer disc radius 1.5 mm (about 4.25 points) and inner dot 0.8 mm, so colour1 shows as a dot
    // inside a ring of colour0.
    final double r0 = 1.5 * mm, r1 = 0.8 * mm;
    g.setColor(c0);
    g.fill(new Ellipse2D.Double(x - r0, y - r0, 2 * r0, 2 * r0));
    g.setColor(c1);
    g.fill(new Ellipse2D.Double(x - r1, y - r1, 2 * r1, 2 * r1));
  }

  private void drawCircle(Graphics2D g, double x, double y, Color c) {
    // Axis markers are 5 mm radius outlines with a 0.3 mm stroke, larger than a data point so both
    // stay visible.
    final double r = 5 * mm;
    BasicStroke stroke = new BasicStroke((float) (0.3 * mm));
    g.setStroke(stroke);
    g.setColor(c);
    g.draw(new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r));
  }

  @Override
  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
    // margin is 15 % of 50 mm, i.e. 7.5 mm, the depth of each tab drawn outside an edge.
    final double side = 50 * mm;
    final double margin = side * 0.15;
    // Only one page exists; any later index ends the job.
    if (pageIndex > 0) return Printable.NO_SUCH_PAGE;
    Graphics2D g = (Graphics2D) graphics;
    // The nets and titles are laid out on an A4 page (210 x 297 mm); that page is drawn scaled into the imageable area.
    g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
    // The smaller ratio keeps the whole A4 layout inside the page; for example, 538 x 785 points
    // of imageable area against 595.3 x 841.9 gives min(0.904, 0.932) = 0.904.
    double scale = Math.min(pageFormat.getImageableWidth() / (210 * mm), pageFormat.getImageableHeight() / (297 * mm));
    g.scale(scale, scale);

    Point3 xAxis = Point3.of(1, 0,0), yAxis = Point3.of(0, 1,0), zAxis = Point3.of(0, 0,1);
    for (int octantIndex = 0; octantIndex < 8; octantIndex++) {
      Octant octant = octants[octantIndex];
      Transform2 transform = octantTransform[octantIndex];
      // Boundary points of this octant in page points, after the octant's transform and the mm
      // conversion.
      List<Point2D.Double> b2 = new ArrayList<Point2D.Double>(8);
      for (int i = 0; i < 8; i++) {
        Vector2 v = boundaryPoint(octantIndex, i);
        Point2 p = transform.transform(Point2.ORIGIN.plus(v));
        b2.add(new Point2D.Double(p.x() * mm, p.y() * mm));
      }
      // Draw the octant edges and labels
      BasicStroke stroke = new BasicStroke((float) (0.1 * mm));
      g.setStroke(stroke);
      g.setColor(Color.gray);
      Font font = new Font("SansSerif", Font.PLAIN, 8);
      g.setFont(font);
      // title and subTitle must have been set, since drawString rejects null; they sit 10 mm and
      // 15 mm down at a 5 mm left inset.
      g.drawString(title, (float) (5 * mm), (float) (10 * mm));
      g.drawString(subTitle, (float) (5 * mm), (float) (15 * mm));
      // Six edges join boundary points 0 to 6 in order.
      for (int i = 0; i < 6; i++) {
        Point2D.Double se = b2.get(i);
        double x0 = se.x, y0 = se.y;
        Point2D.Double ee = b2.get(i + 1);
        double x1 = ee.x, y1 = ee.y;
        g.draw(new Line2D.Double(se, ee));
        double dx, dy, s;
        dx = x0 - x1;
        dy = y0 - y1;
        // Scales the edge vector, which runs from end to start, down to the tab depth so each tab
        // is margin deep whatever the edge length.
        s = margin / sqrt(dx * dx + dy * dy);
        dx *= s;
        dy *= s;
        // Tab outside the edge, offset by the margin.
        Point2D.Double so = new Point2D.Double(x0 - dx + dy, y0 - dx - dy);
        Point2D.Double eo = new Point2D.Double(x1 + dx + dy, y1 - dx + dy);
        g.draw(new Line2D.Double(se, so));
        g.draw(new Line2D.Double(so, eo));
        g.draw(new Line2D.Double(eo, ee));
        // The label sits at the edge midpoint, moved half the tab depth toward the tab and back
        // half a millimetre.
        float px = (float) (0.5 * (x0 + x1) + 0.5 * dy - 0.5 * mm);
        float py = (float) (0.5 * (y0 + y1) - 0.5 * dx - 0.5 * mm);
        // (i + 1) / 2 maps edges 0 to 5 to labels 0, 1, 1, 2, 2, 3, so adjacent edge pairs share a
        // label.
        String an = octant.cornerLabel(((i + 1) / 2));
        g.drawString(an, px, py);
      }
      // Draws the triangle through boundary points 1, 3 and 5 inside the octant.
      g.draw(new Line2D.Double(b2.get(1), b2.get(3)));
      g.draw(new Line2D.Double(b2.get(3), b2.get(5)));
      g.draw(new Line2D.Double(b2.get(5), b2.get(1)));
      // Each axis direction gets a circle on any octant that contains it within tolerance 0.05:
      // red for x, green for y, blue for z.
      if (octant.contains(xAxis, 0.05)) {
        Vector2 v = octant.map2D(xAxis);
        Point2 p = transform.transform(Point2.ORIGIN.plus(v));
        drawCircle(g, p.x() * mm, p.y() * mm, Color.red);
      }
      if (octant.contains(yAxis, 0.05)) {
        Vector2 v = octant.map2D(yAxis);
        Point2 p = transform.transform(Point2.ORIGIN.plus(v));
        drawCircle(g, p.x() * mm, p.y() * mm, Color.green);
      }
      if (octant.contains(zAxis, 0.05)) {
        Vector2 v = octant.map2D(zAxis);
        Point2 p = transform.transform(Point2.ORIGIN.plus(v));
        drawCircle(g, p.x() * mm, p.y() * mm, Color.blue);
      }
      // Every added point is tested against every octant and drawn through that octant's mapping
      // when it is contained.
      for (OctantPoint op : points) {
        if (octant.contains(op.point, 0.05)) {
          Vector2 v = octant.map2D(op.point);
          Point2 p = transform.transform(Point2.ORIGIN.plus(v));
          drawPoint(g, p.x() * mm, p.y() * mm, op.colour0, op.colour1);
        }
      }
    }
    return Printable.PAGE_EXISTS;
  }
}
