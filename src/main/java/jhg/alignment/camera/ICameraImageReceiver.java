/*
 * Callback that receives each image delivered during camera acquisition.
 */
package jhg.alignment.camera;

public interface ICameraImageReceiver {
	
	void imageReceived(CameraImage image);

}
