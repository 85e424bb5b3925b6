/*
 * Simulates a 1032 × 778 camera with gain and exposure clamped to fixed ranges. A state machine
 * moves from DISCONNECTED through CONNECTED to ACQUIRING, so open() must precede
 * startAcquisition(). While acquiring, a Swing Timer fires every 50 ms. Each tick draws a fresh
 * image with a Gaussian spot that circles the centre and rises and falls in height, then passes it
 * to the receiver. Failed calls record a message in lastError, which lastError() returns and
 * clears.
 */
package jhg.alignment.camera;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

////////////////////////////////////////////////////////////////////////////////
/// A simulated camera.
////////////////////////////////////////////////////////////////////////////////
public class DummyCamera implements CameraInterface, ActionListener
{
    private boolean flipVertical;

    private enum CameraState {DISCONNECTED, CONNECTED, ACQUIRING}

    private final int width = 1032;
    @Override
    public final int width() {return width;}
    private final int height = 778;
    @Override
    public final int height() {return height;}

    private String lastError = null;

    private double gain = 0;
    @Override
    public double gain() {return gain;}
    @Override
    public void setGain(double gain) {this.gain = Math.min(maxGain(), Math.max(minGain(), gain));}
    @Override
    public final double minGain() {return 0.;}
    @Override
    public final double maxGain() {return 23.8;}

    private double exposure = 40000;
    @Override
    public double exposure() {return exposure;}
    @Override
    public void setExposure(double exposure) {this.exposure = Math.min(maxExposure(), Math.max(minExposure(), exposure));}
    @Override
    public final double minExposure() {return 1;}
    @Override
    public final double maxExposure() {return 6.7109E07;}

    private CameraState state = CameraState.DISCONNECTED;

    @Override
    public boolean open(String serialNumber, boolean flipVertical)
    {
        if (state != CameraState.DISCONNECTED)
        {
            lastError = "Camera already open";
            return false;
        }
        this.flipVertical = flipVertical;
        state = CameraState.CONNECTED;
        return true;
    }

    @Override
    public boolean close()
    {
        if (state == CameraState.DISCONNECTED)
        {
            lastError = "Camera not open";
            return false;
        }
        if (state == CameraState.ACQUIRING)
            stopAcquisition();
        state = CameraState.DISCONNECTED;
        return true;
    }

    @Override
    public String lastError()
    {
        // Read-and-clear: a second call returns null until another error occurs.
        String e = lastError;
        lastError = null;
        return e;
    }

    private ICameraImageReceiver receiver;
    private Timer timer;

    @Override
    public boolean startAcquisition(ICameraImageReceiver receiver)
    {
        if (state == CameraState.DISCONNECTED)
        {
            lastError = "Camera not open";
            return false;
        }
        else
        if (state == CameraState.ACQUIRING)
        {
            lastError = "Camera already acquiring";
            return false;
        }
        if (receiver == null)
        {
            lastError = "No reeiver for images";
            return false;
        }
        this.receiver = receiver;
        state = CameraState.ACQUIRING;
        // A Swing Timer fires on the event dispatch thread, so the receiver's imageReceived runs
        // there too.
        timer = new Timer(50, this);
        timer.start();
        return true;
    }

    @Override
    public boolean stopAcquisition()
    {
        if (state != CameraState.ACQUIRING)
        {
            lastError = "Not acquiring";
            return false;
        }
        timer.stop();
        // With the timer nulled, any action event still queued is ignored by the check in
        // actionPerformed.
        timer = null;
        state = CameraState.CONNECTED;
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (timer != null)
        {
            ICameraImageReceiver r = receiver;
            if (r != null)
            {
                // A new image per frame, so the receiver is never handed an array that the next
                // frame overwrites.
                CameraImage image = new CameraImage(width(), height(), 0);
                fillImage(image);
                r.imageReceived(image);
            }
        }
    }

    private int imageCount = 0;

    /** Draw a gaussian spot moving around the image with varying height */
    private void fillImage(CameraImage image)
    {
        int n = 200;
        double h0 = 10;
        double h1 = 250;
        double v = 48000.;
        // imageCount cycles through 200 values, one per frame: a 10 s period at 50 ms per frame,
        // matching n.
        imageCount = (imageCount + 1) % 200;
        double theta = Math.PI * 2 * imageCount / (double)n;
        // Height runs from 250 at theta 0 down to 10 at theta π. At imageCount 50, theta is π/2,
        // cos is 0 and h is 130.
        double h = h0 + (h1 - h0) / 2. * (1.0 + Math.cos(theta)); 
        // ss = v / h, so a lower spot is wider: h 250 gives ss 192 and h 10 gives 4800. At r² = ss
        // the value falls to h/e.
        double ss = v / h;
        // Using 2θ moves the centre twice round a 300-pixel circle about (516, 389) per height
        // cycle. At θ = 0 the centre is (216, 389).
        int cx = (int)(width / 2 - 300 * Math.cos(2.0 * theta));
        int cy = (int)(height / 2 - 300 * Math.sin(2.0 * theta));
        for (int y = 0; y < height; ++y)
        {
            int yy = y - cy;
            for (int x = 0; x < width; ++x)
            {
                int xx = x - cx;
                // Values never exceed 250, so truncation to int always fits the 0–255 range.
                image.setValue(x, y, (int)(h * Math.exp(-(xx * xx + yy * yy) / ss)));
            }
        }
    }
}
