/*
 * Renders MTF curves into an in-memory ARGB image laid out in millimetres at 20 pixels per
 * millimetre, with a white plot area of 125 by 100 mm. A caller creates a plot, optionally sets
 * two title lines, adds curves, then calls save, which draws the title, axes and legend over the
 * curves and writes a PNG. Each added curve is cut at 50 cycles per mm, and its MTF at that point
 * feeds running minimum, maximum and mean values shown in the legend. The frequency axis spans 0
 * to 50 per mm, and the MTF axis spans 0 to 1, labelled as 0 to 100 percent.
 */
package jhg.mtf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/**
 * This class is intended to aid plotting of MTF curves.
 */
public class MtfPlot {
    /**
     * Pixel scale for all layout constants below, so a 20 mm margin is 400 pixels.
     */
    public final static double mm = 20; // per mm
    public final static double xLeft = 20 * mm;
    public final static double yTop = 20 * mm;
    public final static double xSize = 125 * mm;
    public final static double ySize = 100 * mm;
    public final static double xRight = xLeft + xSize;
    public final static double yBottom = yTop + ySize;
    private BufferedImage graph;
    private String title0 = null;
    private String title1 = null;
    private double minMtf;
    private double meanMtf;
    private double maxMtf;
    private int lineCount;

    public MtfPlot() {
        // Width is 400 + 2500 + 300 = 3200 pixels and height is 400 + 2000 + 400 = 2800 pixels.
        int imageWidth = ((int) Math.round(xRight + 15 * mm));
        int imageHeight = (int) Math.round(yBottom + 20 * mm);
        graph = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graph.createGraphics();

        // Only the plot area is filled white; the margins stay transparent in the ARGB image.
        g.setPaint(Color.white);
        Rectangle2D r = new Rectangle2D.Double(xLeft, yTop, xSize, ySize);
        g.fill(r);
        g.dispose();
        // minMtf starts at 100 so the first recorded value, normally between 0 and 1, replaces it.
        minMtf = 100;
        meanMtf = 0;
        maxMtf = 0;
        lineCount = 0;
    }

    /**
     * Only stores the titles; they are drawn when save is called.
     */
    public void title(String title0, String title1) {
        this.title0 = title0;
        this.title1 = title1;
    }

    private void drawTitle() {
        Graphics2D g = graph.createGraphics();
        Font font = new Font("SansSerif", Font.PLAIN, 70);
        g.setFont(font);
        g.setPaint(Color.black);
        if (title0 != null) {
            // The first line's baseline is 240 pixels (12 mm) above the plot area, and the second
            // is 140 pixels below it, two 70-point steps.
            g.drawString(title0, (float) xLeft, (float) (yTop - 240));
        }
        if (title1 != null) {
            g.drawString(title1, (float) xLeft, (float) (yTop - 240 + 70 + 70));
        }
        g.dispose();
    }

    private void drawAxes() {
        Graphics2D g = graph.createGraphics();

        // ---- Outer rectangle ----
        g.setStroke(new BasicStroke(5 * 2));
        g.setColor(Color.black);
        Rectangle2D r = new Rectangle2D.Double(xLeft, yTop, xSize, ySize);
        g.draw(r);

        // ---- Ticks on sides ----
        double minorTickSize = 1 * mm;
        double majorTickSize = 2 * mm;
        g.setStroke(new BasicStroke(2 * 2));
        // The 49 ticks per side split each axis into 50 steps, and every tenth is major, so major
        // ticks fall at 10, 20, 30 and 40 per mm and at each 20 percent.
        for (int i = 1; i < 50; i++) {
            double ts = (i % 10 == 0) ? majorTickSize : minorTickSize;
            double y = yTop + i * ySize / 50;
            g.draw(new Line2D.Double(xLeft, y, xLeft + ts, y));
            g.draw(new Line2D.Double(xRight, y, xRight - ts, y));
        }
        for (int i = 1; i < 50; i++) {
            double ts = (i % 10 == 0) ? majorTickSize : minorTickSize;
            double x = xLeft + i * xSize / 50;
            g.draw(new Line2D.Double(x, yTop, x, yTop + ts));
            g.draw(new Line2D.Double(x, yBottom, x, yBottom - ts));
        }

        // ---- Tick labels ----
        Font font = new Font("SansSerif", Font.PLAIN, 70);
        g.setFont(font);
        for (int i = 0; i <= 100; i += 20) {
            // Percent labels run from 0 to 100 in steps of 20, with each baseline moved 20 pixels
            // below its tick.
            double y = yBottom - i * ySize / 100 + 10 * 2;
            g.drawString(String.format("%3d%%", i), (float) (xLeft - 95 * 2), (float) y);
        }
        for (int i = 0; i <= 50; i += 10) {
            double x = xLeft + i * xSize / 50 - 30 * 2;
            g.drawString(String.format("%3d", i), (float) x, (float) (yBottom + 80));
        }

        // The spaces in the label leave room for the smaller "-1" exponent, whose baseline is
        // drawn 30 pixels higher.
        g.drawString("Frequency [mm  ]", (float) (xLeft + 4 * xSize / 10), (float) (yBottom + 160));
        Font font2 = new Font("SansSerif", Font.PLAIN, 40);
        g.setFont(font2);
        g.drawString("-1", (float) (xLeft + (6 * xSize / 10 - 10)), (float) (yBottom + 130));
        g.dispose();
    }

    /**
     * Draw an MTF curve up to 50/mm. The point beyond 50/mm is replaced in the arrays by the value interpolated at 50/mm, which is
     * also recorded for the legend.
     */
    public void addLine(double[] frequency, double[] mtf, Color colour) {
        Graphics2D g = graph.createGraphics();
        g.setStroke(new BasicStroke(5));
        g.setColor(colour);
        // Only the shorter array's length is used, and both arrays need at least one element
        // because index 0 is read unconditionally.
        int n = Math.min(frequency.length, mtf.length);
        double fs = frequency[0];
        double ms = mtf[0];
        // Frequency 0 maps to xLeft and 50 to xRight; MTF 0 maps to the bottom edge and 1 to the
        // top edge.
        double xs = xLeft + fs / 50 * xSize;
        double ys = yBottom - ms * ySize;
        double fe, me, xe, ye;
        boolean stop = false;
        for (int i = 1; i < n && !stop; i++) {
            fe = frequency[i];
            me = mtf[i];
            // The loop ends after the first point beyond 50, and that segment is cut at 50 by
            // linear interpolation from the previous point.
            stop = (fe > 50);
            if (stop) {
                // For example, a previous point (40, 0.5) and current point (60, 0.3) give 0.3 +
                // 0.2 × (−10)/(−20) = 0.4 at 50.
                me += (ms - me) * (50 - fe) / (fs - fe);
                fe = 50;
                // The caller's arrays are overwritten at this index with the cut point.
                frequency[i] = fe;
                mtf[i] = me;
                // Statistics change only for curves that pass 50; a curve ending at or below 50 is
                // drawn in full but adds nothing to the legend.
                minMtf = Math.min(minMtf, me);
                maxMtf = Math.max(maxMtf, me);
                meanMtf += me;
                lineCount++;
            }
            xe = xLeft + fe / 50 * xSize;
            ye = yBottom - me * ySize;
            g.draw(new Line2D.Double(xs, ys, xe, ye));
            // Each segment starts where the previous one ended.
            xs = xe;
            ys = ye;
            ms = me;
            fs = fe;
        }
        g.dispose();
    }

    private void drawLegend() {
        Graphics2D g = graph.createGraphics();
        Font font = new Font("SansSerif", Font.PLAIN, 70);
        g.setFont(font);
        g.setColor(Color.black);
        g.drawString("MTF at 50/mm", (float) (xLeft + 98 * mm), (float) (yTop + 7 * mm));
        g.drawString("Max:", (float) (xLeft + 98 * mm), (float) (yTop + 12 * mm));
        g.drawString("Mean:", (float) (xLeft + 98 * mm), (float) (yTop + 17 * mm));
        g.drawString("Min:", (float) (xLeft + 98 * mm), (float) (yTop + 22 * mm));
        g.drawString(String.format("%4.1f%%", 100 * maxMtf), (float) (xLeft + 110 * mm), (float) (yTop + 12 * mm));
        // The mean is the sum of recorded values over their count; with none recorded this is
        // 0.0/0, which prints as NaN.
        g.drawString(String.format("%4.1f%%", 100 * meanMtf / lineCount), (float) (xLeft + 110 * mm), (float) (yTop + 17 * mm));
        g.drawString(String.format("%4.1f%%", 100 * minMtf), (float) (xLeft + 110 * mm), (float) (yTop + 22 * mm));
        g.dispose();
    }

    /**
     * Title, axes and legend are drawn only here, on top of the curves, so calling save twice
     * draws them over the image again.
     */
    public boolean save(String fileName) {
        // ---- Write image file ----
        drawTitle();
        drawAxes();
        drawLegend();
        // Any failure while opening or writing the file is reported only through the false return
        // value.
        try (FileOutputStream fos = new FileOutputStream(fileName)) {
            ImageIO.write(graph, "png", fos);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
}
