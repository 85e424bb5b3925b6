/*
 * Pairs hexapod positions with Faro measurements of tooling balls and estimates a split prism to
 * hexapod transform from them. createContent loads the reference file and builds the window, and
 * the buttons gate the order of work. The Faro button opens only after a Faro-to-reference
 * transform is loaded. Adding a measurement opens only after a Faro file loads. Each add pairs the
 * hexapod panel's last known position with the current Faro file. Saving fits one transform per
 * pair through calculateTransform, feeds all pairs to HexapodTransformEstimator, inverts the
 * estimate and writes it with every input's state as "! " comment lines.
 */
package jhg.alignment.task;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import jhg.alignment.hexapod.HexapodInterface;
import jhg.alignment.hexapod.HexapodPanel;
import jhg.math.GeometricFit;
import jhg.math.Point3;
import jhg.math.Transform3;
import jhg.metrology.MeasuredFeature;
import jhg.metrology.MeasuredSphere;
import jhg.metrology.MeasurementSet;
import jhg.metrology.ToolingBall;
import jhg.pi.HexapodPosition;
import jhg.pi.HexapodTransformEstimator;

public class TaskCalculateHexapodTransform extends Task
{
   /**
    * Couples one hexapod pose with the Faro file that was current when it was added; the file
    * object itself is kept, so saving recomputes the fit from its measurement set.
    */
   private class HexapodFaroPair
   {
      private HexapodPosition position;
      private FaroFile faroFile;

      public HexapodPosition position() { return position; }

      public FaroFile faroFile() { return faroFile; }

      public HexapodFaroPair(HexapodPosition position, FaroFile faroFile)
      {
         this.position = position;
         this.faroFile = faroFile;
      }
   }

   /**
    * Pairs in insertion order; removal takes the last one, and saving walks them in this order
    * both for estimation and for the written record.
    */
   private List<HexapodFaroPair> measurements = new ArrayList<>();
   /**
    * Fit tolerance handed to MeasuredSphere.from for every sphere, both for the error table and in
    * calculateTransform, so both see the same fits.
    */
   private static final double tolerance = 0.1;
   /**
    * Tooling balls by name, giving each radius and nominal centre; loaded once in createContent,
    * and only Faro features whose names appear here are used.
    */
   private ToolingBallReference assemblyReferenceFile;
   private HexapodPanel hexapodPanel;
   private FaroTransformFile faroToReferenceTransform;
   private ImagerTransformFile referenceToImagerTransform;
   /**
    * Last Faro file that loaded without error; a failed load leaves it unchanged because the
    * assignment comes after every check.
    */
   private FaroFile faroFile;
   private ErrorDataModel errorDataModel;
   private JButton removeButton;
   private JButton loadFaroButton;
   private JButton addHexapodMeasurementButton;
   private JButton saveButton;
   private JLabel positionsLabel;

   public static void main(String[] args)
      { createTask(TaskCalculateHexapodTransform.class); }

   public TaskCalculateHexapodTransform() throws Exception { super("Calculate Hexapod Transforms"); }

   @Override
   public boolean createContent()
   {
      try
      {
         // If the reference file cannot be loaded, createContent shows the error and returns false
         // before any component is built.
         assemblyReferenceFile = loadSplitPrismReferenceFile(null);
         if (assemblyReferenceFile==null)
            throw new IOException("Unable to load split prism reference file");
      }
      catch (IOException e)
      {
         JOptionPane.showMessageDialog(null, "Error: "+e.getMessage(),
            "Failed read " + iniFileName(), JOptionPane.ERROR_MESSAGE);
         return false;
      }

      Container c = getContentPane();

      JButton loadImagerTransformButton = new JButton("Load reference to imager transform");


      // The hexapod handle is wrapped by the panel; later adds read the panel's last known
      // position rather than querying the device.
      HexapodInterface hexapod = createHexapod(c);
      hexapodPanel = new HexapodPanel(hexapod);

      JPanel faroPanel = new JPanel();
      FlowLayout faroPanelFlowLayout = (FlowLayout)faroPanel.getLayout();
      faroPanelFlowLayout.setAlignment(FlowLayout.LEFT);

      JButton loadTransformButton = new JButton("Load Faro to reference transform");
      faroPanel.add(loadTransformButton);

      loadFaroButton = new JButton("Load Faro export file");
      // Stays disabled until loadTransformButtonClick gets a non-null Faro-to-reference transform.
      loadFaroButton.setEnabled(false);
      faroPanel.add(loadFaroButton);

      JTable errorTable = new JTable();
      errorTable.setPreferredScrollableViewportSize(new Dimension(400,100));
      errorDataModel = new ErrorDataModel();
      errorTable.setModel(errorDataModel);
      JScrollPane scrollpane = new JScrollPane(errorTable);

      positionsLabel = new JLabel("Hexapod positions: none");

      JPanel transformPanel = new JPanel();
      FlowLayout transformPanelFlowLayout = (FlowLayout)transformPanel.getLayout();
      transformPanelFlowLayout.setAlignment(FlowLayout.RIGHT);
      // Remove and save start disabled and are re-enabled from the measurement count in the add
      // and remove handlers.
      removeButton = new JButton("Remove measurement"); removeButton.setEnabled(false);
      addHexapodMeasurementButton = new JButton("Add hexapod measurement");
      addHexapodMeasurementButton.setEnabled(false);
      saveButton = new JButton("Save transform");
      saveButton.setEnabled(false);
      transformPanel.add(removeButton);
      transformPanel.add(addHexapodMeasurementButton);
      transformPanel.add(saveButton);

      // One column of components: the horizontal group lets panels stretch to full width, while
      // the vertical group holds most rows at preferred height so only the table's scroll pane
      // grows.
      GroupLayout groupLayout = new GroupLayout(c);
      groupLayout.setAutoCreateGaps(true);
      groupLayout.setAutoCreateContainerGaps(true);

      groupLayout.setHorizontalGroup(
         groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(loadImagerTransformButton)
            .addComponent(hexapodPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(faroPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(scrollpane)
            .addComponent(positionsLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(transformPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      );
      groupLayout.setVerticalGroup(
         groupLayout.createSequentialGroup()
			   .addComponent(loadImagerTransformButton)
            .addComponent(hexapodPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(faroPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(scrollpane)
            .addComponent(positionsLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addComponent(transformPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
      );
      c.setLayout(groupLayout);

      loadImagerTransformButton.addActionListener(new ActionListener()
         { public void actionPerformed(ActionEvent event) { loadImagerTransformButtonClick(); } } );

      loadTransformButton.addActionListener(new ActionListener()
         { public void actionPerformed(ActionEvent event) { loadTransformButtonClick(); } } );

      loadFaroButton.addActionListener(new ActionListener()
         { public void actionPerformed(ActionEvent event) { loadFaroButtonClick(); } } );

      removeButton.addActionListener(new ActionListener()
         { public void actionPerformed(ActionEvent event) { removeButtonClick(); } } );

      addHexapodMeasurementButton.addActionListener(new ActionListener()
         { public void actionPerformed(ActionEvent event) { addHexapodMeasurementButtonClick(); } } );

      saveButton.addActionListener(new ActionListener()
         { public void actionPerformed(ActionEvent event) { saveButtonClick(); } } );

      return true;
   }

   protected void loadImagerTransformButtonClick()
   {
      // The result replaces any earlier transform without a null check here; the add, remove and
      // save handlers test it for null before relying on it.
      referenceToImagerTransform = (ImagerTransformFile)getTransformFile(ImagerTransformFile.class);
   }

   private void loadTransformButtonClick()
   {
      faroToReferenceTransform = (FaroTransformFile)getTransformFile(FaroTransformFile.class);
      // Enablement tracks the latest result, so a reload that yields null disables Faro loading
      // again.
      loadFaroButton.setEnabled(faroToReferenceTransform!=null);
   }

   private void loadFaroButtonClick()
   {
      List<MeasuredSphere> spheres = null;
      // The chooser opens in the Faro export directory and filters to .txt files.
      JFileChooser chooser = new JFileChooser(faroExportDirectory());
      FileNameExtensionFilter filter = new FileNameExtensionFilter("Faro output files", "txt");
      chooser.setFileFilter(filter);
      int returnVal = chooser.showOpenDialog(this);
      if (returnVal==JFileChooser.APPROVE_OPTION)
      {
         String fileName;
         try { fileName = chooser.getSelectedFile().getCanonicalPath(); }
         catch (IOException e)
         {
            JOptionPane.showMessageDialog(this, "Couldn't load file: "+e.getMessage(),
               "Failed to load Faro file", JOptionPane.ERROR_MESSAGE);
            fileName = null;
         }
         if (fileName!=null)
         {
            try
            {
               FaroFile loaded = FaroFile.load(fileName);
               MeasurementSet ms = loaded.measurementSet();
               // An empty measurement set is rejected before any name filtering.
               if (ms.size()<=0)
                  throw new IOException("No measurement features in Faro file");
               // Only features whose names start with "Sphere" count, and at least three are
               // required; with two, the exception path clears the table and disables adding.
               List<MeasuredFeature> features = ms.featuresWithPrefix("Sphere");
               int sphereCount = features.size();
               if (sphereCount<3)
                  throw new Exception("Insufficient spheres found in Faro file");
               spheres = new ArrayList<>();
               // Spheres without a matching reference ball are dropped, so the table can show
               // fewer rows than sphereCount; MeasuredSphere.from may still yield null entries,
               // which getValueAt tolerates.
               for (MeasuredFeature f : features)
               {
                  ToolingBall tb = assemblyReferenceFile.get(f.name());
                  if (tb!=null)
                     spheres.add(MeasuredSphere.from(f, tb.radius(), tolerance));
               }
               // Assigned only after every check passes, so adds never pair a position with a
               // half-read file.
               faroFile = loaded;
            }
            catch (Exception e)
            {
               // Any load failure clears the table and disables the add button, so no position is
               // paired with an earlier file.
               spheres = null;
               addHexapodMeasurementButton.setEnabled(false);
               JOptionPane.showMessageDialog(this, "Couldn't load file: "+e.getMessage(),
                  "Failed to load Faro file", JOptionPane.ERROR_MESSAGE);
            }
         }
      }
      // Also runs when the dialog is cancelled; spheres is then null, so the table empties while
      // the add button keeps its previous state.
      errorDataModel.setFaroData(spheres);
      if (spheres!=null)
         addHexapodMeasurementButton.setEnabled(true);
   }

   private void removeButtonClick()
   {
      // Drops the most recent pair; on an empty list nothing is removed, but the label and buttons
      // are still refreshed.
      int last = measurements.size()-1;
      if (last>=0)
         measurements.remove(last);
      positionsLabel.setText("Hexapod positions: "+measurements.size());
      // Saving needs at least three pairs and the imager transform; for example, removing one of
      // three pairs leaves two and disables save.
      saveButton.setEnabled(measurements.size() >= 3 && referenceToImagerTransform!=null);
      removeButton.setEnabled(measurements.size() > 0);
   }

   private void addHexapodMeasurementButtonClick()
   {
      // Uses the panel's cached position; a bad reading shows an error and adds nothing.
      HexapodPosition position = hexapodPanel.getLastKnownPosition();
      if (position.isBad())
      {
         JOptionPane.showMessageDialog(this, "Hexapod position: "+position,
            "Failed to get hexapod position", JOptionPane.ERROR_MESSAGE);
      }
      else
      {
         // Every add made after one Faro load shares that same FaroFile object.
         measurements.add(new HexapodFaroPair(position, faroFile));
         positionsLabel.setText("Hexapod positions: "+measurements.size());
         saveButton.setEnabled(measurements.size()>=3 && referenceToImagerTransform!=null);
         removeButton.setEnabled(measurements.size() > 0);
      }
   }

   private void saveButtonClick()
   {
      // Both transforms are required because calculateTransform composes them for every pair.
      if (referenceToImagerTransform==null || faroToReferenceTransform==null)
      {
         JOptionPane.showMessageDialog(null, "Both transform files must be loaded",
            "Failed to save split prism to hexapod transform file", JOptionPane.ERROR_MESSAGE);
         return;
      }
      HexapodTransformEstimator transformEstimator = new HexapodTransformEstimator();
      // For each pair, the hexapod pose as a transform goes to the estimator together with the
      // transform fitted from that pair's Faro data.
      for (HexapodFaroPair hfp : measurements)
      {
         System.out.println("Hexapod:\t"+hfp.position().toString("%9.3f"));
         Transform3 at = calculateTransform(hfp.faroFile().measurementSet());
         transformEstimator.add(hfp.position().asTransform(), at);
      }
      // A null estimate means the fit failed; nothing is written and the method returns.
      Transform3 t = transformEstimator.transformEstimate();
      if (t==null)
      {
         JOptionPane.showMessageDialog(null, "Transform estimation failed",
            "Failed to save split prism to hexapod transform file", JOptionPane.ERROR_MESSAGE);
         return;
      }

      System.out.println(t.matrix());
      System.out.println(t.translation());
      System.out.println();
      // The estimate is printed before and after inversion; only the inverse is written to the
      // file.
      t = t.inverse();
      System.out.println(t.matrix());
      System.out.println(t.translation());
      System.out.println();

      // write the transform out
      String outputFileName = outputFileName("SplitPrismToHexapod");
      try
      {
         // The file is placed under the absolute, normalized transform directory using the name
         // built from "SplitPrismToHexapod".
         Path path = Paths.get(transformDirectory()).toAbsolutePath().normalize();
         String fullName = path.resolve(outputFileName).toString();
         FileWriter fw = new FileWriter(fullName);
         // The layout is a start marker, a timestamp, the transform, each input's state prefixed
         // with "! ", one position line plus Faro state per pair, then an end marker, all with
         // CRLF line endings.
         fw.write("! == "+outputFileName+" start \r\n");
         Date now = Calendar.getInstance().getTime();
         DateFormat df = DateFormat.getDateTimeInstance();
         fw.write("! Transform split prism to hexapod produced at "+df.format(now)+"\r\n");
         Transform3DIO.writeTo(t, fw);
         faroToReferenceTransform.writeStateTo(fw, "! ");
         referenceToImagerTransform.writeStateTo(fw, "! ");
         for (HexapodFaroPair hfp : measurements)
         {
            fw.write("! Hexapod position "+hfp.position.toString()+"\r\n");
            hfp.faroFile().writeStateTo(fw, "! ");
         }
         fw.write("! == "+outputFileName+" end \r\n");
         fw.close();
      }
      catch (Exception e)
      {
         // Any write error shows its message and returns before the success dialog.
         JOptionPane.showMessageDialog(null, e.getMessage(),
            "Failed to save split prism to hexapod transform file", JOptionPane.ERROR_MESSAGE);
         return;
      }
      JOptionPane.showMessageDialog(null, "File "+outputFileName+" saved",
         "Save split prism to hexapod transform file", JOptionPane.INFORMATION_MESSAGE);
   }

   private Transform3 calculateTransform(MeasurementSet ms)
   {
      List<Point3> referencePoints = new ArrayList<Point3>();
      List<Point3> faroPoints = new ArrayList<Point3>();
      // ft is composed from the two loaded transforms and is applied to every fitted Faro sphere
      // centre before fitting.
      Transform3 ft = referenceToImagerTransform.transform().multipliedBy(faroToReferenceTransform.transform());
      // Iterating over reference names keeps both lists index-aligned: a ball missing from the
      // Faro data or failing its sphere fit is skipped in both lists at once.
      for (String name : assemblyReferenceFile.names())
      {
         MeasuredFeature f = ms.get(name);
         if (f!=null)
         {
            ToolingBall tb = assemblyReferenceFile.get(name);
            double ballRadius = tb.radius();
            MeasuredSphere s = MeasuredSphere.from(f, ballRadius, tolerance);
            if (s!=null)
            {
               referencePoints.add(tb.centre());
               Point3 centre = s.sphere().centre();
               faroPoints.add(ft.transform(centre));
            }
         }
      }
      // Fits the transform carrying the mapped Faro centres onto the nominal reference centres,
      // with point i in one list matched to point i in the other.
      Transform3 transform = GeometricFit.align(faroPoints,referencePoints);
      // Debug output shows at most the first eight matched point pairs.
      for (int i=0; i<Math.min(8, faroPoints.size()); ++i)
      {
         Point3 fp = faroPoints.get(i);
         Point3 rp = referencePoints.get(i);
         System.out.println(fp.toString("%9.3f")+"\t"+rp.toString("%9.3f"));
      }
      return transform;
   }

   /**
    * Table of the current Faro file's spheres with three columns: name, fitted centre and fit
    * error.
    */
   private class ErrorDataModel extends AbstractTableModel
   {
      private List<MeasuredSphere> spheres;

      public ErrorDataModel() { spheres = null; }

      public void setFaroData(List<MeasuredSphere> spheres)
      {
         // The copy keeps later changes to the caller's list out of the table; null empties it.
         if (spheres==null)
            this.spheres = null;
         else
            this.spheres = new ArrayList<>(spheres);
         // Every update, including clearing, notifies the table.
         signalDataChanged();
      }

      public String getColumnName(int columnIndex)
      {
         switch (columnIndex)
         {
            case 0: return "Name";
            case 1: return "Centre position";
            case 2: return "Sphere Fit Error";
         }
         // Any index outside 0 to 2 is rejected.
         throw new IllegalArgumentException("Task4.ErrorDataModel.getColumnName");
      }

      public int getColumnCount()
      {
         return 3;
      }

      @Override public int getRowCount() { return spheres==null ? 0 : spheres.size(); }

      public Object getValueAt(int row,int col)
      {
         // Row -1 is treated as a request for the header text.
         if (row==-1) return getColumnName(col);
         int rowCount = getRowCount();
         // Rows outside the current list return null instead of throwing.
         if (rowCount>=1 && row<rowCount)
         {
            MeasuredSphere ms = spheres.get(row);
            if (ms==null)
               return null;
            switch (col)
            {
               case 0:
                  return ms.name();
               case 1:
                  return ms.sphere().centre().toString("%7.3f");
               case 2:
                  // Both the centre and the fit error are formatted with %7.3f.
                  return ms.fitError().toString("%7.3f");
            }
         }
         return null;
      }

      public void signalDataChanged()
      {
         // The change event is posted through invokeLater so JTable listeners run on the Swing
         // event thread whatever thread called setFaroData.
         SwingUtilities.invokeLater( new Runnable()
         {
            public void run() { fireTableDataChanged(); }
         });
      }
   }
}
