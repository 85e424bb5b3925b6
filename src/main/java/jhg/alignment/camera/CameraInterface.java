package jhg.alignment.camera;

////////////////////////////////////////////////////////////////////////////////
/// Interface used to access camera
////////////////////////////////////////////////////////////////////////////////
public interface CameraInterface
{
    /** Open camera with the given serial number. Set flipVertical if you want y flipped */
    public boolean open(String serialNumber, boolean flipVertical);

    /** Close camera.*/
    public boolean close();

    /** Latest error message.Clears error */
    public String lastError();

    /** Image width (pixels) */
    public int width();

    /** Image height (pixels) */
    public int height();

    /** Camera gain.Varies from minGain() to maxGain() */
    public double gain();
    /**
     * No range is enforced here; DummyCamera clamps the gain to the minGain() to maxGain() range.
     */
    public void setGain(double gain);
    public double minGain();
    public double maxGain();

    /** Camera exposure */
    public double exposure();
    /**
     * DummyCamera clamps this to minExposure() to maxExposure(); the units are not fixed by this
     * interface.
     */
    public void setExposure(double exposure);
    public double minExposure();
    public double maxExposure();

    /** Start image acquisition */
    public boolean startAcquisition(ICameraImageReceiver receiver);
    /**
     * Returns false if not acquiring; the reason can then be read from lastError().
     */
    public boolean stopAcquisition();
}
