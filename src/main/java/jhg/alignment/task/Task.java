/*
 * Serves as a Swing frame base class for single-instance alignment applications, guarded by a lock
 * file that the constructor takes. createTask runs on the event thread: it loads the shared static
 * settings from the ini file, builds the subclass reflectively, asks it to build its content, then
 * routes both window closing and the File > Exit item through taskClosing, releaseLock and process
 * exit. The protected helpers reread the ini file on each call. They build device interfaces, load
 * reference and transform files, and make timestamped output names, and they report failures by
 * dialog or console message and return null.
 */
package jhg.alignment.task;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.FontUIResource;

import jhg.alignment.ensemble.EnsembleInterface;
import jhg.alignment.hexapod.HexapodInterface;
import jhg.math.Matrix33;
import jhg.math.Transform3;
import jhg.math.Vector3;

import org.ini4j.Wini;

public abstract class Task extends JFrame
{
  /**
   * The lock file is relative to the working directory, and its existence alone marks a running
   * instance; releaseLock removes it.
   */
  private static final String lockFileName = "./ini/lock.lock";
  
  /**
   * Read by loadGlobaSetting at startup and read again by every helper that needs an ini section,
   * so ini edits reach those helpers without a restart.
   */
  static String iniFileName = "./ini/alignment.ini";
  public String iniFileName()
  {
    return iniFileName;
  }
  
  /**
   * Zero means no font override; a positive value comes from the [GUI] font_size entry.
   */
  private static int fontSize = 0;
  /**
   * These directory fields default to "./" and are replaced from the [paths] section by
   * loadGlobaSetting; being static, they are shared by every Task instance.
   */
  private static String referenceFileDirectory = "./";
  public String referenceFileDirectory()
  {
    return referenceFileDirectory;
  }
  private static String faroExportDirectory = "./";
  public String faroExportDirectory()
  {
    return faroExportDirectory;
  }
  private static String transformDirectory = "./";
  public String transformDirectory()
  {
    return transformDirectory;
  }
  private static String summaryDirectory = "./";
  public String summaryDirectory()
  {
    return summaryDirectory;
  }
  
  private static String cameraDirectory = "./";
  public String cameraDirectory()
  {
    return cameraDirectory;
  }
  
  /**
   * Filled lazily by cameraNameBase(Container); null means the ini file has not been consulted
   * yet.
   */
  private String cameraNameBase = null;
  
  /**
   * Subclasses add their own menus; createTask appends Exit to fileMenu only after createContent
   * returns, so Exit follows any items a subclass puts in File.
   */
  protected JMenuBar mainMenu;
  protected JMenu fileMenu;
  
  /**
   * The lock is checked before any menu is built, so a second instance shows the dialog and exits
   * without creating its UI.
   */
  public Task(String title)
  {
    super(title);
    
    if (!grabLock())
    {
      String[] message = new String[4];
      message[0] = "The lock has already been taken by another Task application.";
      message[1] = "Only one application is allowed to run, close the other Task application and try again.";
      message[2] = " ";
      message[3] = "If this message appears and no other Task application is running, try deleting the file '" +
        "lock.lock" + "' .";
      
      JOptionPane.showMessageDialog(null, message, "Lock already taken.", JOptionPane.ERROR_MESSAGE);
      
      // Exits without calling releaseLock because the existing lock file belongs to the other
      // running instance.
      System.exit(0);
    }
    
    mainMenu = new JMenuBar();
    
    fileMenu = new JMenu("File");
    mainMenu.add(fileMenu);

    setJMenuBar(mainMenu);
  }
  
  /**
   * Returns true only when this call created the file; createNewFile also returns false if another
   * process creates it between the exists check and the call, and synchronized only orders callers
   * inside this JVM.
   */
  private synchronized static boolean grabLock()
  {
    File lockfile = new File(lockFileName);
    
    if (!lockfile.exists())
    {
      try
      {
        if (lockfile.createNewFile())
          return true;
        else
          return false;
      } catch (IOException e)
      {
        // An I/O failure is shown to the user and then treated the same as a lock already held.
        showAlertError("Couldn't create lock file", "Couldn't create lock file: " + e.getMessage());
        
        return false;
      }
    }
    else
      return false;
  }
  
  /**
   * Deletes the lock file if present; createTask calls this on each of its exit paths.
   */
  static synchronized void releaseLock()
  {
    File lockfile = new File(lockFileName);
    
    if (lockfile.exists())
      lockfile.delete();
  }
  
  /**
   * An interrupt ends the sleep early and the caller gets no indication of it.
   */
  protected static void delay(int duration)
  {
    try
    {
      Thread.sleep(duration);
    }catch (InterruptedException e)
    {
      // do nothing
    }
  }
  
  /**
   * Intended as the start-up entry for a subclass; the order is settings, construction (which
   * takes the lock), createContent, close handlers, Exit item, then showing the frame.
   */
  protected static void createTask(Class<? extends Task> taskClass)
  {
    SwingUtilities.invokeLater(new Runnable() {
      public void run()
      {
        try
        {
          if (!loadGlobaSetting())
          {
            System.out.println("Failed to load configuration settings from " + iniFileName);
            releaseLock();
            System.exit(0);
          }
          
          // Needs an accessible no-argument constructor; exceptions thrown here land in the outer
          // catch below.
          final Task t = taskClass.newInstance();
         
          if (!t.createContent())
          {
            System.out.println("Failed to create task UI");
            releaseLock();
            System.exit(0);
          }
          
          // Closing the window and choosing Exit share one path: the subclass hook runs first,
          // then the lock file is deleted and the JVM stops.
          t.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e)
            {
              t.taskClosing();
              releaseLock();
              System.exit(0);
            }
          });
                    
          JMenuItem menuItem = new JMenuItem("Exit");
          menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0)
            {
              t.taskClosing();
              releaseLock();
              System.exit(0);
            }
          });
          t.fileMenu.add(menuItem);
          
          // When construction fails with an exception, it is printed, the lock is released and
          // the process exits.
          t.setVisible(true);
          t.pack();
          
        } catch (Exception e)
        {
          System.out.println("Couldn't start task: " + e.getMessage());
          e.printStackTrace();
          releaseLock();
          System.exit(0);
        }
      }
    });
  }
  
  /**
   * Called before the lock is released on either close path; subclasses override it to shut down
   * devices or save state.
   */
  protected void taskClosing()
  {
    // do nothing.
    // override this if required
  }
 
  /**
   * Builds the subclass UI and returns false to abort start-up, which releases the lock and exits.
   */
  abstract public boolean createContent();
  
  /**
   * Returns false on any failure to open or parse the file or to fetch a path key; the keys are
   * assigned in order, so a failure partway leaves the earlier directories updated.
   */
  static boolean loadGlobaSetting()
  {
    try
    {
      Wini config = new Wini(new FileReader(iniFileName));
      
      try
      {
        // Any exception from this fetch, or from applying the size, is tolerated and leaves the
        // default fonts in place.
        fontSize = config.fetch("GUI", "font_size", Integer.class);
        
        if (fontSize > 0)
          setFontSize(fontSize);
      } catch (Exception e)
      {
        // font size not set in the ini file
        // ignore this failure, but don't try to set a font size
        fontSize = 0;
      }
      
      referenceFileDirectory = config.fetch("paths", "reference_dir", String.class);
      faroExportDirectory = config.fetch("paths", "faro_export_dir", String.class);
      transformDirectory = config.fetch("paths", "transform_dir", String.class);
      cameraDirectory = config.fetch("paths", "camera_dir", String.class);
      summaryDirectory = config.fetch("paths", "summary_dir", String.class);
      
      return true;
    } catch (Exception e)
    {
      return false;
    }
  }
  
  /**
   * Replaces each UI default whose key contains "font", in any case, with the same font derived at
   * the given point size (e.g. 14 becomes 14.0f); it runs before the subclass is constructed, so
   * new components pick the size up.
   */
  private static void setFontSize(int points)
  {
    float fontSize = (float)points;
    
    UIDefaults  uiDefaults = UIManager.getDefaults();

    for (Enumeration<?> en = uiDefaults.keys (); en.hasMoreElements (); )
    {
      Object key = en.nextElement ();
      Object val = uiDefaults.get (key);
      String name = key.toString ();

      if (name.toLowerCase ().contains ("font"))
      {
        FontUIResource f = (FontUIResource) val;
        uiDefaults.put (key, f.deriveFont (fontSize));
      }
    }
  }
  
  /**
   * Each message string is shown as its own line. The call blocks until the dialog is dismissed,
   * and any interruption or invocation failure is silently ignored.
   */
  protected static void showAlertError(String title, final String... message)
  {
    try
    {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run()
        {
          JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
        }
      });
    }catch(InterruptedException | InvocationTargetException e2)
    {}
  }
  
  /**
   * Reads hostname and port from [hexapod] on every call; on any failure it shows a dialog over
   * parent and returns null, so callers must check for null.
   */
  protected HexapodInterface createHexapod(Container parent)
  {
    try
    {
      Wini config = new Wini(new FileReader(iniFileName()));
      
      String host = config.fetch("hexapod", "hostname", String.class);
      int port = config.fetch("hexapod", "port", Integer.class);
      return new HexapodInterface(host, port);
    } catch (Exception e1)
    {
      JOptionPane.showMessageDialog(parent,
          "Error: " + e1.getMessage(),
          "Failed to initialise the hexapod",
          JOptionPane.ERROR_MESSAGE);
      
      return null;
    }
  }
  
  /**
   * Same pattern as createHexapod, using the [ensemble] section.
   */
  protected EnsembleInterface createEnsemble(Container parent)
  {
    try
    {
      Wini config = new Wini(new FileReader(iniFileName()));
      
      String host = config.fetch("ensemble", "hostname", String.class);
      int port = config.fetch("ensemble", "port", Integer.class);
      return new EnsembleInterface(host, port);
    } catch (Exception e1)
    {
      JOptionPane.showMessageDialog(parent,
          "Error: " + e1.getMessage(),
          "Failed to initialise the Aerotech Ensemble",
          JOptionPane.ERROR_MESSAGE);
      
      return null;
    }
  }
  
  /**
   * The [tower] reference_file name is resolved against the absolute, normalized reference
   * directory; with working directory /work, directory "./ref" and name "t.txt" this gives
   * /work/ref/t.txt, while an absolute name is used unchanged.
   */
  protected ToolingBallReference loadTowerReferenceFile(Container parent)
  {
    try
    {
      Wini config = new Wini(new FileReader(iniFileName()));
      String referenceFileName = config.fetch("tower", "reference_file", String.class);
      
      Path path  = Paths.get(referenceFileDirectory()).toAbsolutePath().normalize();
      String fullName = path.resolve(referenceFileName).toString();
      
      return ToolingBallReference.load(fullName);
    }catch(Exception e)
    {
      JOptionPane.showMessageDialog(parent,
          "Error: " + e.getMessage(),
          "Failed to read the Tower reference file",
          JOptionPane.ERROR_MESSAGE);
      
      return null;
    }
  }
  
  /**
   * Same resolution as the tower file, using the [prism] section.
   */
  protected ToolingBallReference loadSplitPrismReferenceFile(Container parent)
  {
    try
    {
      Wini config = new Wini(new FileReader(iniFileName()));
      String referenceFileName = config.fetch("prism", "reference_file", String.class);
      
      Path path  = Paths.get(referenceFileDirectory()).toAbsolutePath().normalize();
      String fullName = path.resolve(referenceFileName).toString();
      
      return ToolingBallReference.load(fullName);
    }catch(Exception e)
    {
      JOptionPane.showMessageDialog(parent,
          "Error: " + e.getMessage(),
          "Failed to read the split prism reference file",
          JOptionPane.ERROR_MESSAGE);
      
      return null;
    }
  }
  
  /**
   * Same resolution as the tower file, using the [lens] section.
   */
  protected ToolingBallReference loadRelayLensReferenceFile(Container parent)
  {
    try
    {
      Wini config = new Wini(new FileReader(iniFileName()));
      String referenceFileName = config.fetch("lens", "reference_file", String.class);
      
      Path path  = Paths.get(referenceFileDirectory()).toAbsolutePath().normalize();
      String fullName = path.resolve(referenceFileName).toString();
      
      return ToolingBallReference.load(fullName);
    }catch(Exception e)
    {
      JOptionPane.showMessageDialog(parent,
          "Error: " + e.getMessage(),
          "Failed to read the realy lens reference file",
          JOptionPane.ERROR_MESSAGE);
      
      return null;
    }
  }
  
  /**
   * Reads three data lines of the form "a,b,c,t"; each line gives one matrix row and one
   * translation component, so "1,0,0,5" sets row 0 to (1,0,0) and v[0] to 5. Any lines after the
   * third are not read.
   */
  protected Transform3 loadTransform(String path)
  {
    try(FileReader fr = new FileReader(path))
    {
      try(BufferedReader br = new BufferedReader(fr))
      {
        double[][] m = new double[3][3];
        double[] v = new double[3];
        
        String line;
        int row = 0;
        while(row < 3)
        {
          line = br.readLine();
          
          if (line == null)
          {
            System.out.println("Bad transform: end of input");
            return null;
          }
          
          // lines starting with '!' are comments
          if (!line.startsWith("!"))
          {
            // split line on comma
            String[] s = line.split(",");
            // String.split drops trailing empty fields, so "1,0,0," yields three parts and is
            // rejected.
            if (s.length != 4)
            {
              System.out.println("Bad transform: " + line);
              return null;
            }
            
            try
            {
              m[row][0] = Double.parseDouble(s[0].trim());
              m[row][1] = Double.parseDouble(s[1].trim());
              m[row][2] = Double.parseDouble(s[2].trim());
              v[row] = Double.parseDouble(s[3].trim());
            }catch(NumberFormatException e)
            {
              System.out.println("Bad transform: " + line);
              return null;
            }

            // Only accepted data lines advance the row, so comment lines do not count toward the
            // three.
            row++;
          }
        }
        
        if (row != 3)
        {
          System.out.println("Bad transform: end of input");
          return null;
        }
    
        return Transform3.of(Matrix33.of(m), Vector3.of(v));
      }
    }catch (IOException e)
    {
      System.out.println("Bad imager3_AreotechToImager.txt: " + e.getMessage());
      return null;
    }
  }
  
  /**
   * The suffix sits inside quotes in the pattern, so it is copied literally; suffix "scan"
   * produces a name shaped like YYYYMMDD_HHMMSS_scan.txt in the default time zone.
   */
  protected String outputFileName(String suffix)
  {
    String format = "yyyyMMdd_HHmmss_'" + suffix + ".txt'";
    
    SimpleDateFormat df = new SimpleDateFormat(format);
    Calendar now = Calendar.getInstance();
    
    return df.format(now.getTime());
  }
  
  /**
   * The instance is created first so its transformName can title the chooser, which opens in the
   * transform directory and filters for .txt files. It returns null when instantiation fails, the
   * dialog is cancelled, the path can't be resolved, or loading throws IOException.
   */
  protected TransformFile getTransformFile(Class<? extends TransformFile> transformFileClass)
  {
    TransformFile tf;
    
    try
    {
      tf = transformFileClass.newInstance();
    } catch (Exception e1)
    {
      return null;
    }
    
    JFileChooser chooser = new JFileChooser(transformDirectory());
    chooser.setDialogTitle("Open " + tf.transformName());
    FileNameExtensionFilter filter = new FileNameExtensionFilter(
        "Transform files", "txt");
    chooser.setFileFilter(filter);
    
    int returnVal = chooser.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION)
    {
      String fileName;
      try
      {
        fileName = chooser.getSelectedFile().getCanonicalPath();
      } catch (IOException e)
      {
        JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(),
            "Failed to load transform file", JOptionPane.ERROR_MESSAGE);
        return null;
      }
        
    try
    {
      tf.load(fileName);
      
    } catch (IOException e)
    {
      JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(),
          "Failed to load Faro to reference transform", JOptionPane.ERROR_MESSAGE);
      return null;
    }

    return tf;
  }
  
  // Reached when the chooser is cancelled or closed without approval.
  return null;
  }
  
  /**
   * The first call reads [camera] cameraNameBase and caches it; if the read fails or the value is
   * absent, "Image" is cached instead, so the ini file is consulted at most once per instance.
   */
  protected String cameraNameBase(Container parent)
  {
    if (cameraNameBase == null)
    {
      try
      {
        Wini config = new Wini(new FileReader(iniFileName()));
        
        cameraNameBase = config.fetch("camera", "cameraNameBase", String.class);
      } catch (Exception e1)
      {
        JOptionPane.showMessageDialog(parent,
            "Error: " + e1.getMessage(),
            "Failed to get camera name from ini file",
            JOptionPane.ERROR_MESSAGE);
      }
      
      if (cameraNameBase == null)
        cameraNameBase = "Image";
    }
    
    return cameraNameBase;
  }
}
