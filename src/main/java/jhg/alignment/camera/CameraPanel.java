/*
 * Shows frames from a CameraInterface in a scroll pane, drawn at 1, 2, 4 or 8 times the camera's
 * pixel size and centred horizontally. The inner panel is registered as the camera's image
 * receiver. Each received frame is stored, converted to a BufferedImage and repainted. The outer
 * class only forwards zoom, acquisition and image access to that panel. Start and stop failures
 * print the camera's lastError.
 */
package jhg.alignment.camera;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

////////////////////////////////////////////////////////////////////////////////
/// View camera image at variable resolution.
////////////////////////////////////////////////////////////////////////////////
public class CameraPanel extends JScrollPane
{
    /** Sizes of the image display */
    public enum Zoom {ONE, TWO, FOUR, EIGHT}

    private static class InnerPanel extends JPanel implements ICameraImageReceiver
    {
        /** Interface to the camera */
        private CameraInterface camera;

        /** The acquired image */
        private BufferedImage image;
        public BufferedImage image() {return image;}
        /**
         * The first frame received is kept as this object. Later frames pass their pixel array to
         * it through setPixels, so cameraImage() returns the same object every time, holding the
         * latest frame's array.
         */
        private CameraImage cameraImage = null;
        public CameraImage cameraImage() {return cameraImage;}

        /** Size of image used for display on screen */
        private int imageDisplayWidth;
        private int imageDisplayHeight;

        /** Zoom used to display image */
        private Zoom zoom = Zoom.ONE;
        public Zoom zoom() {return zoom;}
        public void setZoom(Zoom zoom)
        {
            // Sizes are recomputed only when the zoom changes, always from the camera's own size:
            // 1032 × 778 at FOUR becomes 4128 × 3112.
            if (zoom != this.zoom)
            {
                this.zoom = zoom;
                imageDisplayWidth = camera.width();
                imageDisplayHeight = camera.height();
                switch (zoom)
                {
                case ONE: break;
                case TWO:
                    imageDisplayWidth *= 2;
                    imageDisplayHeight *= 2;
                    break;
                case FOUR:
                    imageDisplayWidth *= 4;
                    imageDisplayHeight *= 4;
                    break;
                case EIGHT:
                    imageDisplayWidth *= 8;
                    imageDisplayHeight *= 8;
                    break;
                }
                // revalidate() lets the scroll pane pick up the new preferred size and adjust its
                // scroll bars.
                revalidate();
                repaint();
            }
        }

        private boolean isAcquiring = false;
        public boolean isAcquiring() {return isAcquiring;}

        public InnerPanel(CameraInterface camera)
        {
            this.camera = camera;
            // At zoom ONE the display size equals the camera size, read once here, so the camera
            // must report its size before the panel is built.
            imageDisplayWidth = camera.width();
            imageDisplayHeight = camera.height();
        }

        /** Preferred size of the image */
        @Override
        public Dimension getPreferredSize()
        {
            // The preferred and minimum sizes are both the zoomed image size, so a smaller
            // viewport shows scroll bars rather than shrinking the image.
            return new Dimension(imageDisplayWidth, imageDisplayHeight);
        }

        /** Minimum size of the image */
        @Override
        public Dimension getMinimumSize()
        {
            return new Dimension(imageDisplayWidth, imageDisplayHeight);
        }

        public boolean startAcquisition()
        {
            isAcquiring = camera.startAcquisition(this);
            if (!isAcquiring) System.out.println(camera.lastError());
            return isAcquiring;
        }

        public void stopAcqusition()
        {
            // The flag is cleared even when the camera reports a failure to stop.
            if (!camera.stopAcquisition()) System.out.println(camera.lastError());
            isAcquiring = false;
        }

        /** Paint the image, centred horizontally */
        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            
            Container c = getParent();
            // The parent is the viewport. A viewport 1200 wide with a 1032-wide image gives x =
            // 84. A narrower viewport clamps x to 0 so the image starts at the left edge.
            int x = Math.max(0, (c.getWidth() - imageDisplayWidth) / 2);
            g.drawImage(image, x, 0, imageDisplayWidth, imageDisplayHeight, null);
        }

        @Override
        public void imageReceived(CameraImage image)
        {
            if (cameraImage == null)
                cameraImage = image;
            else
                cameraImage.setPixels(image.pixels());
            // Each frame is converted to a new gray BufferedImage for drawing.
            this.image = image.image();
            this.repaint();
        }
    }

    private InnerPanel innerPanel;

    public CameraPanel(CameraInterface camera)
    {
        super(new InnerPanel(camera));
        // The panel can't be saved to a field before super() runs, so it is fetched back from the
        // viewport afterwards.
        innerPanel = (InnerPanel)getViewport().getComponent(0);
    }

    public Zoom zoom() {return innerPanel.zoom();}
    public void setZoom(Zoom zoom) {innerPanel.setZoom(zoom);}

    public BufferedImage image() {return innerPanel.image();}
    public CameraImage cameraImage() {return innerPanel.cameraImage();}

    public boolean isAcquiring() {return innerPanel.isAcquiring();}

    public boolean startAcquisition() {return innerPanel.startAcquisition();}

    public void stopAcqusition() {innerPanel.stopAcqusition();}
}
