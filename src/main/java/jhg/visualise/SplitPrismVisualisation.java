/*
 * Shows a small frame whose File menu offers Page Setup, Print and Exit. It keeps a page format
 * that starts as the default page with 10 mm margins and is updated by the page setup dialog. Each
 * confirmed Print sends a newly built VisualSplitPrism with arguments 0 and 1 to the printer using
 * that format. createUI must run before the frame is shown, since it installs the menus and the
 * page format that actionPerformed relies on.
 */
package jhg.visualise;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/** Application that prints a split prism visualisation. */
public class SplitPrismVisualisation extends JFrame implements ActionListener {
  private JMenuItem pageSetupMenuItem;
  private JMenuItem printMenuItem;
  private JMenuItem exitMenuItem;
  /**
   * Null until createUI runs; afterwards it holds the format used by every print.
   */
  private PageFormat pageFormat;

  /** Program entry point. */
  public static void main(String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        SplitPrismVisualisation spv = new SplitPrismVisualisation();
        // Called before setVisible so the menus and page format exist when the user can first
        // click.
        spv.createUI();
        spv.setTitle("Split Prism Viualisation");
        spv.setVisible(true);
      }
    });
  }

  /** Creates the window contents and menus. */
  private void createUI() {
    setSize(300, 200);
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
    // About 28.35 points, the same 10 mm margin on each side of the page.
    double margin = 72 * 10 / 25.4; // 10 mm margin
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
  }

  /** Action. */
  @Override
  public void actionPerformed(ActionEvent ae) {
    Object source = ae.getSource();
    if (source.equals(exitMenuItem)) {
      System.exit(0);
    } else if (source.equals(pageSetupMenuItem)) {
      PrinterJob pj = PrinterJob.getPrinterJob();
      // A cancelled dialog returns the format passed in, leaving the stored one unchanged.
      pageFormat = pj.pageDialog(pageFormat);
    } else if (source.equals(printMenuItem)) {
      PrinterJob pj = PrinterJob.getPrinterJob();
      if (pj.printDialog()) {
        // A fresh printable is built for each print, so no state carries over between jobs.
        pj.setPrintable(new VisualSplitPrism(0, 1), pageFormat);
        try {
          pj.print();
        } catch (PrinterException e) {
          // A user abort is only logged; other errors print a stack trace.
          if (e instanceof PrinterAbortException) {
            System.out.println("Print aborted");
          } else {
            e.printStackTrace();
          }
        }
      }
    }
  }
}
