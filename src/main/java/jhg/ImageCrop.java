/*
 * A Swing window loads an image through IntImage and shows its full width and height. The user
 * types a crop rectangle (X, Y, width, height), and the tool writes that region of every band to a
 * new image file. doOpen fills the shared image and size fields and seeds the rectangle the first
 * time. doCrop then reads the text fields, checks the rectangle against the stored size, copies
 * the pixels and writes the result. The crop button and menu item stay disabled until a load
 * succeeds, so doCrop only runs after an image is held.
 */
package jhg;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import jhg.tiff.IntImage;

@SuppressWarnings("serial")
public class ImageCrop extends JFrame {

    public static void main(String[] args) {
        // Building the frame is queued on the event dispatch thread, where Swing components must
        // be created and touched.
        SwingUtilities.invokeLater(ImageCrop::createTask);
    }

    private ImageCrop(String title) {
        super(title);
    }

    private static void createTask() {
        ImageCrop imageCrop = new ImageCrop("Image Crop");
        imageCrop.createUI();
    }

    /**
     * One integer-only formatter is shared by all four text fields and is used again to parse them
     * in doCrop.
     */
    private NumberFormat nf;

    private JLabel fileNameLabel;

    private JLabel xLabel;

    private JLabel yLabel;

    private JLabel widthLabel;

    private JLabel heightLabel;

    private JLabel fullWidthLabel;

    private JLabel fullHeightLabel;

    private JFormattedTextField xTextField;

    private JFormattedTextField yTextField;

    private JFormattedTextField widthTextField;

    private JFormattedTextField heightTextField;

    private JMenuItem cropMenuItem;

    private JButton cropButton;

    /**
     * These hold the size of the loaded image and bound every crop in doCrop. They stay 0 until
     * the first successful open.
     */
    private int fullImageWidth = 0;;
    private int fullImageHeight = 0;
    /**
     * The last crop rectangle read from the fields. Width and height both 0 means no rectangle has
     * been set yet, and doOpen then seeds it from the image size.
     */
    private int cropWidth = 0;
    private int cropHeight = 0;
    private int cropX = 0;
    private int cropY = 0;
    private IntImage image = null;
    /**
     * Starting folder for both file choosers. After each successful open it becomes the folder of
     * the loaded file.
     */
    private String directory = "U:\\";

    private void createUI() {
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JMenuBar mainMenu = new JMenuBar();

        JMenu fileMenu = new JMenu("File");
        mainMenu.add(fileMenu);

        JMenuItem openMenuItem = new JMenuItem("Open...");
        openMenuItem.addActionListener((ActionEvent event) -> { doOpen(); });
        fileMenu.add(openMenuItem);

        cropMenuItem = new JMenuItem("Crop...");
        cropMenuItem.addActionListener((ActionEvent event) -> { doCrop(); });
        // Crop actions start disabled because no image is held yet.
        cropMenuItem.setEnabled(false);
        fileMenu.add(cropMenuItem);

        JMenuItem exitMenuItem = new JMenuItem("Exit");
        exitMenuItem.addActionListener((ActionEvent event) -> { System.exit(0); });
        fileMenu.add(exitMenuItem);

        setJMenuBar(mainMenu);

        final int textFieldColumns = 6;
        nf = NumberFormat.getInstance();
        // With integer-only parsing, parse stops at a decimal point, so "12.7" reads as 12 in
        // doCrop.
        nf.setParseIntegerOnly(true);

        xLabel = new JLabel("X:");
        xTextField = new JFormattedTextField(nf);
        xTextField.setColumns(textFieldColumns);
        yLabel = new JLabel("Y:");
        yTextField = new JFormattedTextField(nf);
        yTextField.setColumns(textFieldColumns);
        widthLabel = new JLabel("Width:");
        widthTextField = new JFormattedTextField(nf);
        widthTextField.setColumns(textFieldColumns);
        heightLabel = new JLabel("Height:");
        heightTextField = new JFormattedTextField(nf);
        heightTextField.setColumns(textFieldColumns);

        fullWidthLabel = new JLabel("Unknown");
        fullHeightLabel = new JLabel("Unknown");

        fileNameLabel = new JLabel("No file loaded");

        cropButton = new JButton("Crop image");
        cropButton.setEnabled(false);
        cropButton.addActionListener((ActionEvent event) -> { doCrop(); });

        final Container c = getContentPane();
        final GroupLayout gl_positionPanel = new GroupLayout(c);
        gl_positionPanel.setAutoCreateGaps(true);
        gl_positionPanel.setAutoCreateContainerGaps(true);

        // Horizontally, the file name spans the top, then five columns: X/Y labels, X/Y fields,
        // Width/Height labels, their fields, and the full-size labels. The button spans the
        // bottom.
        gl_positionPanel.setHorizontalGroup(gl_positionPanel.createParallelGroup().addComponent(fileNameLabel)
                .addGroup(gl_positionPanel.createSequentialGroup()
                        .addGroup(gl_positionPanel.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(xLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(yLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGroup(gl_positionPanel.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(xTextField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(yTextField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGroup(gl_positionPanel.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(widthLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(heightLabel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGroup(gl_positionPanel.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(widthTextField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(heightTextField, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGroup(gl_positionPanel.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(fullWidthLabel)
                                .addComponent(fullHeightLabel)))
                .addComponent(cropButton));
        // Vertically, two baseline-aligned rows pair X with width and the full width, and Y with
        // height and the full height. The file name sits above them and the button below.
        gl_positionPanel.setVerticalGroup(gl_positionPanel.createSequentialGroup().addComponent(fileNameLabel)
                .addGroup(gl_positionPanel.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(fileNameLabel)
                        .addGroup(gl_positionPanel.createSequentialGroup()
                                .addGroup(gl_positionPanel.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(xLabel)
                                        .addComponent(xTextField)
                                        .addComponent(widthLabel)
                                        .addComponent(widthTextField)
                                        .addComponent(fullWidthLabel))
                                .addGroup(gl_positionPanel.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(yLabel)
                                        .addComponent(yTextField)
                                        .addComponent(heightLabel)
                                        .addComponent(heightTextField)
                                        .addComponent(fullHeightLabel))))
                .addComponent(cropButton));
        c.setLayout(gl_positionPanel);

        // pack sizes the frame from the layout's preferred sizes before it is shown.
        pack();
        setVisible(true);
    }

    private void doOpen() {
        // The chooser opens in the remembered folder. JPG is the default filter and PNG is offered
        // as a second choice.
        JFileChooser chooser = new JFileChooser(directory);
        chooser.setDialogTitle("Open Image File");

        FileNameExtensionFilter pngFilter = new FileNameExtensionFilter("PNG files", "png");
        FileNameExtensionFilter jpgFilter = new FileNameExtensionFilter("JPG files", "jpg");
        chooser.setFileFilter(jpgFilter);
        chooser.addChoosableFileFilter(pngFilter);

        int returnVal;

        returnVal = chooser.showOpenDialog(this);

        try {
            // A cancelled or failed dialog leaves all state unchanged.
            if (returnVal != JFileChooser.APPROVE_OPTION) {
                return;
            }

            // Canonical path resolution can throw IOException, which the catch at the end reports.
            String fileName = chooser.getSelectedFile().getCanonicalPath();

            // A null result is taken as a failed load. It also replaces any previously held image,
            // which is why the failure branch disables cropping.
            image = IntImage.read(fileName);

            if (image != null) {
                directory = Paths.get(fileName).getParent().toAbsolutePath().toString();

                fileNameLabel.setText(fileName);

                fullImageWidth  = image.width();
                fullImageHeight = image.height();
                // The rectangle is seeded only while no crop size exists. Later opens keep the
                // current fields so one rectangle can be reused. For example, opening a 640x480
                // image first fills 0, 0, 640, 480, and opening an 800x600 image next leaves those
                // values in place.
                if ((cropWidth == 0) && (cropHeight == 0)) {
                    cropWidth  = fullImageWidth;
                    cropHeight = fullImageHeight;
                    cropY = 0;
                    cropX = 0;

                    xTextField.setText(String.format("%d", cropX));
                    yTextField.setText(String.format("%d", cropY));
                    widthTextField.setText(String.format("%d", cropWidth));
                    heightTextField.setText(String.format("%d", cropHeight));
                }
                // The full-size labels are refreshed on every successful load, even when the crop
                // fields are kept.
                fullWidthLabel.setText(String.format("%d", fullImageWidth));
                fullHeightLabel.setText(String.format("%d", fullImageHeight));

                cropButton.setEnabled(true);
                cropMenuItem.setEnabled(true);

                // Returning here skips the failure handling below.
                return;
            }

            // image wasn't loaded
            fullWidthLabel.setText("Unknown");
            fullHeightLabel.setText("Unknown");

            // Disabling both crop controls keeps doCrop from running while image is null.
            cropButton.setEnabled(false);
            cropMenuItem.setEnabled(false);

            JOptionPane.showMessageDialog(this, "Couldn't load file: " + fileName, "Error Loading File", JOptionPane.ERROR_MESSAGE);

        } catch (IOException e) {
            // Any IOException from the try block ends here, and the held image and controls are
            // left as they were.
            JOptionPane.showMessageDialog(this, "Couldn't load file: " + e.getMessage(), "File path wrong", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Steps run in order: parse the fields, check the bounds, ask for an output file, copy the
     * pixels, then write. Any step that fails shows a dialog and returns before the later ones.
     */
    private void doCrop() {
        try {
            // parse reads the leading integer part, so "12px" gives 12, while text with no leading
            // number throws ParseException. Fields assigned before a failing one keep their new
            // values.
            cropX      = (int) ((Long) nf.parse( xTextField.getText())).longValue();
            cropY      = (int) ((Long) nf.parse( yTextField.getText())).longValue();
            cropWidth  = (int) ((Long) nf.parse( widthTextField.getText())).longValue();
            cropHeight = (int) ((Long) nf.parse(heightTextField.getText())).longValue();

        } catch (ParseException pe) {
            JOptionPane.showMessageDialog(this, "Text boxes do not all contain integers", "Bad Crop", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The rectangle must lie inside the image, and zero width or height passes. For a 640-wide
        // image, x=590 with width 50 ends at 640 and is accepted, while x=600 with width 50 ends
        // at 650 and is rejected.
        boolean badCrop = ((cropX < 0) || (cropWidth < 0) || ((cropX + cropWidth  ) > fullImageWidth));
                badCrop = badCrop || ((cropY < 0) || (cropHeight < 0) || ((cropY + cropHeight) > fullImageHeight));
        if (badCrop) {
            JOptionPane.showMessageDialog(this, "Crop area outside of image", "Bad Crop", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The save chooser offers only a PNG filter. The chosen name is used as it stands, with no
        // extension added.
        JFileChooser chooser = new JFileChooser(directory);
        chooser.setDialogTitle("Save Crop File");

        final FileNameExtensionFilter pngFilter = new FileNameExtensionFilter("PNG files", "png");
        chooser.setFileFilter(pngFilter);

        int returnVal;
        returnVal = chooser.showSaveDialog(this);

        if (returnVal != JFileChooser.APPROVE_OPTION) {
            return;
        }

        String cropFileName;

        try {
            cropFileName = chooser.getSelectedFile().getCanonicalPath();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Bad crop file name", "Bad Crop", JOptionPane.ERROR_MESSAGE);
            return;
        }
        final int bitsPerSample = image.bitsPerSample();
        final int samplesPerPixel = image.samplesPerPixel();
        // Bands are indexed row then column, so crop[b][r][c] takes pixels[cropY + r][cropX + c].
        // With cropX=10 and cropY=20, crop[b][0][0] comes from pixels[20][10].
        final int[][][] crop = new int[samplesPerPixel][cropHeight][cropWidth];
        for (int band = 0; band < samplesPerPixel; band++) {
            final int[][] pixels = image.band(band);
            for (int r = 0; r < cropHeight; r++) {
                for (int c = 0; c < cropWidth; c++) {
                    crop[band][r][c] = pixels[cropY + r][cropX + c];
                }
            }
        }
        IntImage croppedImage = null;
        // Only 1-band and 3-band images are rebuilt, and any other count writes nothing. The
        // source bit depth is carried over to the new image.
        switch (samplesPerPixel) {
        case 1 : croppedImage = new IntImage(crop[0], bitsPerSample); break;
        case 3 : croppedImage = new IntImage(crop[0], crop[1], crop[2], bitsPerSample); break;
        default :
            final String errorMessage = "Image has wrong number of bands!";
            JOptionPane.showMessageDialog(this, errorMessage, "Bad Crop", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // write reports failure by returning false, which is shown as an error dialog.
        if (!croppedImage.write(cropFileName)) {
            final String errorMessage = "Image has wrong number of bands!";
            JOptionPane.showMessageDialog(this, errorMessage, "Bad Crop", JOptionPane.ERROR_MESSAGE);
            return;
        }
    }
}
