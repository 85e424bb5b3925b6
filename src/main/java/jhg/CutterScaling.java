/*
 * Draws flat outline patterns with tabs, edges broken by small gaps, and short tick marks, at
 * sizes scaled by small factors, and writes each set to an A4 SVG file. main calls part1 and then
 * part2. Each of these builds Shape objects point by point, collects them in a ShapeGroup and
 * saves that group. run builds an octagon and a strip layout in the same way. The helpers addtab,
 * addtabWithScore and addEdge append strokes to whatever Shape they are given, and each draws an
 * edge from both ends toward its midpoint, leaving a 1-unit gap there.
 */
package jhg;

import java.util.ArrayList;
import java.util.List;

import jhg.curve.Curve;
import jhg.curve.Shape;
import jhg.curve.ShapeGroup;
import jhg.curve.SvgDocumentFormat;
import jhg.math.Point2;
import jhg.math.Vector2;

public class CutterScaling
{

  /**
   * part1 and part2 write separate files and share no state, so their order only decides which
   * file is written first.
   */
  public static void main(final String[] args)
  {
    final CutterScaling cs = new CutterScaling();
    cs.part1();
    cs.part2();
  }

  /**
   * Builds one stadium outline, two semicircles joined by straight sides, with radius 30 × 1.01,
   * adds ticks to it, and saves it with three shifted copies.
   */
  private void part2()
  {
    final double scale = 1.01;
    final double radius = 30 * scale;
    final Point2 centre1 = Point2.of(40, 40);
    // Each straight side is half the circumference of the scaled circle plus 0.3: π × 30.3 ≈
    // 95.19, so the two centres sit about 95.49 apart.
    final Point2 centre2 = centre1.plus(Math.PI * radius + 0.3, 0);
    final Shape curve = new Shape();
    // The outline runs from centre1+(0,r) round the left semicircle to centre1+(0,−r), straight to
    // centre2+(0,−r), round the right semicircle to centre2+(0,r), and closeCurve joins it back to
    // the start; the arc offsets add up to exactly these points.
    curve.moveTo(centre1.plus(0, radius));
    curve.ellipticArcBy(-radius, 0, -radius, -radius);
    curve.ellipticArcBy(0, -radius, radius, -radius);
    curve.lineTo(centre2.plus(0, -radius));
    curve.ellipticArcBy(radius, 0, radius, radius);
    curve.ellipticArcBy(0, radius, -radius, radius);
    curve.closeCurve();
    // Each tick is 3 long, lies along a radius, and starts 3 inside the outline at the top, bottom
    // and outer extreme of each semicircle.
    curve.moveTo(centre1.plus(0, radius - 3));
    curve.lineTo(centre1.plus(0, radius - 6));
    curve.moveTo(centre1.plus(0, -radius + 3));
    curve.lineTo(centre1.plus(0, -radius + 6));
    curve.moveTo(centre1.plus(-radius + 3, 0));
    curve.lineTo(centre1.plus(-radius + 6, 0));
    curve.moveTo(centre2.plus(0, radius - 3));
    curve.lineTo(centre2.plus(0, radius - 6));
    curve.moveTo(centre2.plus(0, -radius + 3));
    curve.lineTo(centre2.plus(0, -radius + 6));
    curve.moveTo(centre2.plus(radius - 3, 0));
    curve.lineTo(centre2.plus(radius - 6, 0));
    // The copies step by 70 in y, which clears the outline's height of 2 × 30.3 = 60.6 with about
    // 9.4 to spare.
    final Shape copy1 = curve.translateBy(0, 70);
    final Shape copy2 = curve.translateBy(0, 140);
    final Shape copy3 = curve.translateBy(0, 210);
    final ShapeGroup sg = new ShapeGroup();
    sg.add(curve);
    sg.add(copy1);
    sg.add(copy2);
    sg.add(copy3);
    sg.saveAs("part2.svg", SvgDocumentFormat.portraitA4());
  }

  /**
   * Builds three layouts from one scale of 1.005: a 16-vertex loop drawn as tabs at radius 30, the
   * same loop drawn as gapped edges at radius 30 × 1.005, and a stadium outline at that radius.
   */
  private void part1()
  {
    final double scale = 1.005;
    final Point2 centre1 = Point2.of(50, 50);
    final double radius = 30;
    // The vertices run in order round a closed loop: 0–4 are half a regular octagon on the left of
    // centre1, 5–7 a straight run, 8–12 the right half of an octagon round centre2, and 13–15 the
    // straight run back to vertex 0.
    final List<Point2> vertex = new ArrayList<Point2>(16);
    for (int i = 0; i < 5; i++)
    {
      // The angles are 90°, 135°, 180°, 225° and 270°, so vertex 0 is (50, 80) and vertex 4 is
      // (50, 20).
      final double angle = Math.PI * (0.5 + i * 0.25);
      vertex.add(centre1.plus(Vector2.of(radius * Math.cos(angle), radius * Math.sin(angle))));
    }
    // e is the octagon side scaled by 1.005: 2 × 30 × sin(π/8) ≈ 22.96, so e ≈ 23.08. The straight
    // edges use e, while the octagon edges in this first layout keep the unscaled 22.96.
    final double e = scale * vertex.get(0).minus(vertex.get(1)).length();
    final Point2 vertex5 = vertex.get(4);
    for (int i = 0; i < 3; i++)
    {
      vertex.add(vertex5.plus((i + 1) * e, 0));
    }
    // Placing centre2 4e along x makes vertex 8 equal vertex 7 plus e, so the straight run meets
    // the second half-octagon exactly. In the same way, vertex 12 minus 4e lands back on vertex 0.
    final Point2 centre2 = centre1.plus(4 * e, 0);
    for (int i = 0; i < 5; i++)
    {
      // The angles run from −90° to 90°, giving the right-hand half, with vertex 8 level with
      // vertex 4 and vertex 12 level with vertex 0.
      final double angle = Math.PI * (-0.5 + i * 0.25);
      vertex.add(centre2.plus(Vector2.of(radius * Math.cos(angle), radius * Math.sin(angle))));
    }
    final Point2 vertex12 = vertex.get(12);
    for (int i = 0; i < 3; i++)
    {
      vertex.add(vertex12.minus((i + 1) * e, 0));
    }

    final Shape tabs = new Shape();

    tabs.moveTo(vertex.get(0));
    // Octagon edges get scored tabs. The end vertex shared with a straight run takes offset 30
    // instead of 17, so its score mark sits further out.
    addtabWithScore(tabs, vertex.get(0), vertex.get(1), 30, 17);
    tabs.moveTo(vertex.get(1));
    for (int i = 1; i < 3; i++)
    {
      addtabWithScore(tabs, vertex.get(i), vertex.get(i + 1), 17, 17);
    }
    tabs.moveTo(vertex.get(3));
    addtabWithScore(tabs, vertex.get(3), vertex.get(4), 17, 30);
    // The straight edges 4→5 to 7→8 get plain tabs with no score marks.
    for (int i = 4; i < 8; i++)
    {
      addtab(tabs, vertex.get(i), vertex.get(i + 1));
    }
    // These are five ticks running from 5 to 10 in −y from each vertex of the run, on the side
    // away from centre1.
    for (int i = 4; i <= 8; i++)
    {
      tabs.moveTo(vertex.get(i).minus(0, 5));
      tabs.lineBy(0, -5);
    }
    tabs.moveTo(vertex.get(8));
    addtabWithScore(tabs, vertex.get(8), vertex.get(9), 30, 17);
    tabs.moveTo(vertex.get(9));
    for (int i = 9; i < 11; i++)
    {
      addtabWithScore(tabs, vertex.get(i), vertex.get(i + 1), 17, 17);
    }
    tabs.moveTo(vertex.get(11));
    addtabWithScore(tabs, vertex.get(11), vertex.get(12), 17, 30);
    // The modulo makes edge 15 close the loop onto vertex 0.
    for (int i = 12; i < 16; i++)
    {
      addtab(tabs, vertex.get(i), vertex.get((i + 1) % 16));
    }
    // i = 16 wraps to vertex 0, so the ticks cover both ends of this run; they point in +y, away
    // from the centres.
    for (int i = 12; i <= 16; i++)
    {
      tabs.moveTo(vertex.get(i % 16).plus(0, 5));
      tabs.lineBy(0, 5);
    }

    // These marks lie 25 to 30 beside vertices 0, 4, 8 and 12, outward along x, and reach the line
    // centre ± 30 that bounds each half-octagon.
    tabs.moveTo(vertex.get(0).minus(25, 0));
    tabs.lineTo(vertex.get(0).minus(30, 0));
    tabs.moveTo(vertex.get(4).minus(25, 0));
    tabs.lineTo(vertex.get(4).minus(30, 0));
    tabs.moveTo(vertex.get(8).plus(25, 0));
    tabs.lineTo(vertex.get(8).plus(30, 0));
    tabs.moveTo(vertex.get(12).plus(25, 0));
    tabs.lineTo(vertex.get(12).plus(30, 0));

    // At radius 30.15 each octagon side is 2 × 30.15 × sin(π/8) ≈ 23.08, equal to e, so all 16
    // edges of this second loop have the same length; the loop sits 90 further along y.
    final double radius2 = scale * 30;
    final Point2 centre3 = centre1.plus(0, 90);
    final List<Point2> vb = new ArrayList<Point2>(16);
    for (int i = 0; i < 5; i++)
    {
      final double angle = Math.PI * (0.5 + i * 0.25);
      vb.add(centre3.plus(Vector2.of(radius2 * Math.cos(angle), radius2 * Math.sin(angle))));
    }
    final Point2 vb5 = vb.get(4);
    for (int i = 0; i < 3; i++)
    {
      vb.add(vb5.plus((i + 1) * e, 0));
    }
    final Point2 centre4 = centre3.plus(4 * e, 0);
    for (int i = 0; i < 5; i++)
    {
      final double angle = Math.PI * (-0.5 + i * 0.25);
      vb.add(centre4.plus(Vector2.of(radius2 * Math.cos(angle), radius2 * Math.sin(angle))));
    }
    final Point2 vb12 = vb.get(12);
    for (int i = 0; i < 3; i++)
    {
      vb.add(vb12.minus((i + 1) * e, 0));
    }

    final Shape edges = new Shape();

    tabs.moveTo(vb.get(0));
    // Every edge, including 15→0 through the modulo, is drawn as two strokes that stop 0.5 short
    // of its midpoint.
    for (int i = 0; i < 16; i++)
    {
      addEdge(edges, vb.get(i), vb.get((i + 1) % 16));
    }
    for (int i = 4; i <= 8; i++)
    {
      edges.moveTo(vb.get(i).minus(0, 5));
      edges.lineBy(0, -5);
    }
    for (int i = 12; i <= 16; i++)
    {
      edges.moveTo(vb.get(i % 16).plus(0, 5));
      edges.lineBy(0, 5);
    }

    final Shape curve = new Shape();
    // This stadium uses radius 30.15, so its straight sides are π × 30.15 + 0.3 ≈ 95.02 long; it
    // sits 75 further along y than the second loop.
    final Point2 centre5 = centre3.plus(0, 75);
    final Point2 centre6 = centre5.plus(Math.PI * radius2 + 0.3, 0);
    curve.moveTo(centre5.plus(0, radius2));
    curve.ellipticArcBy(-radius2, 0, -radius2, -radius2);
    curve.ellipticArcBy(0, -radius2, radius2, -radius2);
    curve.lineTo(centre6.plus(0, -radius2));
    curve.ellipticArcBy(radius2, 0, radius2, radius2);
    curve.ellipticArcBy(0, radius2, -radius2, radius2);
    curve.closeCurve();
    curve.moveTo(centre5.plus(0, radius2 - 3));
    curve.lineTo(centre5.plus(0, radius2 - 6));
    curve.moveTo(centre5.plus(0, -radius2 + 3));
    curve.lineTo(centre5.plus(0, -radius2 + 6));
    curve.moveTo(centre5.plus(-radius2 + 3, 0));
    curve.lineTo(centre5.plus(-radius2 + 6, 0));
    curve.moveTo(centre6.plus(0, radius2 - 3));
    curve.lineTo(centre6.plus(0, radius2 - 6));
    curve.moveTo(centre6.plus(0, -radius2 + 3));
    curve.lineTo(centre6.plus(0, -radius2 + 6));
    curve.moveTo(centre6.plus(radius2 - 3, 0));
    curve.lineTo(centre6.plus(radius2 - 6, 0));

    // All three shapes go into one group and therefore into one file.
    final ShapeGroup sg = new ShapeGroup();
    sg.add(tabs);
    sg.add(edges);
    sg.add(curve);
    sg.saveAs("part1.svg", SvgDocumentFormat.portraitA4());
  }

  /**
   * Draws scored tabs round a regular octagon and a strip of eight cells, each e wide, and saves
   * them to octagon.svg and strip.svg.
   */
  @SuppressWarnings("unused")
  private void run()
  {
    final Point2 centre = Point2.of(50, 50);
    final double radius = 30;
    final List<Point2> corners = new ArrayList<Point2>(8);
    for (int i = 0; i < 8; i++)
    {
      // Corners at 22.5° + i × 45° put each side either along an axis or on a diagonal.
      final double angle = Math.PI * (i + 0.5) * 0.25;
      corners.add(centre.plus(Vector2.of(radius * Math.cos(angle), radius * Math.sin(angle))));
    }

    final Shape octagon = new Shape();
    octagon.moveTo(corners.get(7));

    final Shape tabs = new Shape();
    tabs.moveTo(corners.get(7));
    for (int i = 0; i < 8; i++)
    {
      octagon.lineTo(corners.get(i));
      // j is the previous corner, so i = 0 gives edge 7→0 and the eight calls go round the octagon
      // once.
      final int j = (i + 7) % 8;
      addtabWithScore(tabs, corners.get(j), corners.get(i), 17, 17);
    }
    final ShapeGroup sg = new ShapeGroup();
    sg.add(tabs);
    sg.saveAs("octagon.svg", SvgDocumentFormat.landscapeA4());

    final Shape strip = new Shape();
    // e ≈ 1.003 × 22.96 ≈ 23.03.
    final double e = 1.003 * corners.get(0).minus(corners.get(1)).length();
    final double h = 20;
    final Point2 tl = Point2.of(10, 110);
    // The outline is 8e long and h high. Its top and bottom break in 2-unit gaps centred on e, 2e
    // … 7e, because each inner piece spans from ke+1 to (k+1)e−1.
    strip.moveTo(tl.plus(e - 1, 0)).lineTo(tl).lineBy(0, h).lineBy(e - 1, 0);
    for (int i = 0; i < 6; i++)
    {
      strip.moveTo(tl.plus((i + 1) * e + 1, 0)).lineBy(e - 2, 0);
      strip.moveTo(tl.plus((i + 1) * e + 1, h)).lineBy(e - 2, 0);
    }
    strip.moveTo(tl.plus(7 * e + 1, 0)).lineBy(e - 1, 0).lineBy(0, h).lineBy(-(e - 1), 0);
    for (int i = 0; i < 8; i++)
    {
      // The ticks sit at each cell centre, (0.5 + i) × e, and run from 3 to 8 outside the top and
      // bottom.
      strip.moveTo(tl.plus((0.5 + i) * e, -3)).lineBy(0, -5);
      strip.moveTo(tl.plus((0.5 + i) * e, h + 3)).lineBy(0, 5);
    }
    final ShapeGroup sg2 = new ShapeGroup();
    sg2.add(strip);
    sg2.add(tabs);
    // Adds an e by h rectangle from Curve.rectangle at (120, 50).
    sg2.add(new Shape().add(Curve.rectangle(Point2.of(120, 50), e, h)));
    sg2.saveAs("strip.svg", SvgDocumentFormat.landscapeA4());
  }

  /**
   * Draws a tab on start→end: from each end a slanted side 10 along y and 4 along x, then a stroke
   * toward the midpoint that stops 0.5 short of it. For example, on a 22.96 edge each top stroke
   * is 6.98 long and ends 10.98 from its vertex, leaving a 1-unit gap.
   */
  private void addtab(final Shape tabs,
                      final Point2 start,
                      final Point2 end)
  {
    final Vector2 edge = end.minus(start);
    final double edgeLength = edge.length();
    final Vector2 x = edge.normalised();
    // Because y is derived from the edge direction, swapping start and end puts the tab on the
    // other side.
    final Vector2 y = x.rotate(start, -Math.PI / 2);
    tabs.moveTo(start).lineBy(y.multipliedBy(10).plus(x.multipliedBy(4)));
    tabs.lineBy(x.multipliedBy(edgeLength / 2 - 4.5));
    tabs.moveTo(end).lineBy(y.multipliedBy(10).minus(x.multipliedBy(4)));
    tabs.lineBy(x.multipliedBy(-(edgeLength / 2 - 4.5)));
  }

  /**
   * Draws start→end as two strokes from the ends, each stopping 0.5 short of the midpoint; this is
   * the same 1-unit gap the tabs leave. In part1 it receives the edges shape.
   */
  private void addEdge(final Shape tabs,
                       final Point2 start,
                       final Point2 end)
  {
    final Vector2 edge = end.minus(start);
    final double edgeLength = edge.length();
    final Vector2 x = edge.normalised();
    tabs.moveTo(start).lineBy(x.multipliedBy(edgeLength / 2 - 0.5));
    tabs.moveTo(end).lineBy(x.multipliedBy(-(edgeLength / 2 - 0.5)));
  }

  /**
   * Draws the same tab as addtab, then two 5-long score strokes on the edge's line extended: one
   * from cutoffset1 to cutoffset1 + 5 behind start, and one from cutoffset2 to cutoffset2 + 5
   * beyond end.
   */
  private void addtabWithScore(final Shape tabs,
                               final Point2 start,
                               final Point2 end,
                               final double cutoffset1,
                               final double cutoffset2)
  {

    final Vector2 edge = end.minus(start);
    final double edgeLength = edge.length();
    final Vector2 x = edge.normalised();
    final Vector2 y = x.rotate(start, -Math.PI / 2);
    tabs.moveTo(start).lineBy(y.multipliedBy(10).plus(x.multipliedBy(4)));
    tabs.lineBy(x.multipliedBy(edgeLength / 2 - 4.5));
    tabs.moveTo(end).lineBy(y.multipliedBy(10).minus(x.multipliedBy(4)));
    tabs.lineBy(x.multipliedBy(-(edgeLength / 2 - 4.5)));
    tabs.moveTo(start.minus(x.multipliedBy(cutoffset1))).lineBy(x.multipliedBy(-5));
    tabs.moveTo(end.plus(x.multipliedBy(cutoffset2))).lineBy(x.multipliedBy(5));
  }

}
