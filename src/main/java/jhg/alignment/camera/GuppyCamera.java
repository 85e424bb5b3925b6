/*
 * Drives one camera through the native camera library bound as NorviToLibrary. open starts the
 * library if needed, opens a camera by id or takes the first one listed, reads the gain and
 * exposure ranges, sets the image to its maximum width and height, and records the frame byte
 * size. startAcquisition then announces three frame buffers, queues them with this object as the
 * callback and starts the camera. apply runs for each filled frame, passes a copy to the receiver
 * and queues the buffer again. The library instance and the open-camera count are static and
 * shared by all instances, so the library is shut down only when no camera is left open.
 */
package jhg.alignment.camera;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.DoubleBuffer;
import java.nio.LongBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import norvito.NorviToLibrary;
import norvito.VmbCameraInfo_t;
import norvito.VmbFrame_t;

public class GuppyCamera implements CameraInterface, NorviToLibrary.VmbFrameCallback {
		
	/**
	 * Library instance shared by all instances; null means the library is not started. The first
	 * successful start sets it, and it is cleared again when the last open camera closes or when
	 * an open fails while no other camera is open.
	 */
	private static NorviToLibrary vimba = null;
	/**
	 * Number of instances whose open succeeded and that are not yet closed. It is raised only at
	 * the end of a successful open and lowered in close, and every shutdown decision tests it for
	 * less than 1.
	 */
	private static int cameraCount = 0;
	
	private boolean isOpen = false;
	private boolean isAcquiring = false;
	
	/**
	 * Native address of the opened camera; each library call rebuilds a Pointer from it with
	 * Pointer.createConstant.
	 */
	private long handle;
	private Pointer pHandle;
	
	private boolean flipVertical;
	
	private ICameraImageReceiver receiver = null;
	
	private String lastError = null;
		
	/**
	 * Buffers announced and queued by startAcquisition; the same objects come back through apply
	 * and are queued again.
	 */
	private VmbFrame_t[] frame;
	
	private int width = 0;
	private int height = 0;
	/**
	 * Bytes per frame as reported by the camera after open sets width and height; each announced
	 * buffer is this size.
	 */
	private long payloadSize = 0;
	
	/**
	 * Range and current values stay NaN until open succeeds; the setters test isOpen before
	 * comparing against them.
	 */
	private double minGain = Double.NaN;
	private double maxGain = Double.NaN;
	private double gain = Double.NaN;
	
	private double minExposure = Double.NaN;
	private double maxExposure = Double.NaN;
	private double exposure = Double.NaN;
	
	/**
	 * Counts apply calls in progress, so that only one of them at a time passes an image to the
	 * receiver.
	 */
	private AtomicInteger cameraLock = new AtomicInteger();
		
	/**
	 * Converts a native result code to a message for the acquisition errors; codes 0 to -19 have
	 * text, and any other code comes back as its number, e.g. -42 gives "-42".
	 */
	private String errorText(int e) {
		switch (e) {
		case  0: return "No error";
		case -1: return "Unexpected fault in Vimba or driver"; 
		case -2: return "Startup was not called before the current comand";
		case -3: return "The designated instance (camera, feature etc.) cannot be"
				        + "found";
		case -4: return "The given handle is not valid";
		case -5: return "Device was not opened for usage";
		case -6: return "Operation is invalid with the current access mode";
		case -7: return "One of the parameters is invalid (usually an illegal pointer)";
		case -8: return "The given struct size is not valid for this version of the API";
		case -9: return "More data available in a string/list than space is provided";
		case -10:return "Wrong feature type for this access function";
		case -11:return "The value is not valid; either out of bounds or not an increment of the minimum";
		case -12:return "Timeout during wait";
		case -13:return "Other error";
		case -14:return "Resources not available (e.g. memory)";
		case -15:return "Call is invalid in the current context (e.g. callback)"; 
		case -16:return "No transport layers are found";
		case -17:return "API feature is not implemented";
		case -18:return "API feature is not supported";
		case -19:return "A multiple registers read or write is partially completed";   
		default: return Integer.toString(e);
		}
	}
	
	/**
	 * Open camera with the given serial number.
	 * 
	 * @param serialNumber, or null to open first camera found
	 */
	@Override
	public boolean open(String serialNumber, boolean flipVertical) {
		// A second open on the same instance fails without touching the library or the shared
		// count.
		if (isOpen) {
			lastError = "Camera already open";
			return false;
		}
		
		// The library is started only once for all instances; later opens reuse the running one.
		if (vimba == null) {
			vimba = NorviToLibrary.INSTANCE;
			
			if (vimba == null) {
				lastError = "Vimba library not found";
				vimba = null;
				return false;
			}
			
		    // Startup must succeed before any other library call; on failure the field is left
		    // null so the next open tries again.
		    int result = vimba.VmbStartup();
	        if (result != 0) {
	        	lastError = "Vimba library failed to start";
	        	vimba = null;
	        	return false;
	        }
		}
		
		// Full access mode
		final int accessModeFull = 1;
		
		// Receives the handle of the opened camera; after a failed direct open it is replaced by a
		// fresh reference.
		PointerByReference p = new PointerByReference();
		
		
        boolean cameraFound = false;
        // With a serial number, the camera is first opened directly by that id, and full discovery
        // runs only if this fails.
        if (serialNumber != null) {
        	// Attempt to open the camera directly
	        int result = vimba.VmbCameraOpen(serialNumber, accessModeFull, p);
	        
	        cameraFound = (result == 0);
        }
        
        // Discovery also runs when serialNumber is null, and then the first listed camera is
        // opened.
        if (!cameraFound) {
			// If the camera is not found, do a full camera discovery
        	
        	// Get the size of struct VmbCameraInfo_t
    		final int sizeof_camera_info = 48;
    		
    		IntByReference nCount = new IntByReference();
    		
    		VmbCameraInfo_t[] pCameras = null;
    		
    		// Calling with a null array and length 0 asks only for the number of cameras, which
    		// comes back in nCount.
    		int result = vimba.VmbCamerasList(pCameras, 0, nCount, sizeof_camera_info);
    		if (result != 0) {
    			// Failed to get cameras list size
    			lastError = "Failed to get camera list size";
    			// The library is shut down only if no other instance has a camera open; the same
    			// test appears on every later failure path.
    			if (cameraCount < 1) {
    				vimba.VmbShutdown();
    				vimba = null;
    			}
    			return false;
    		}
    		
    		int camerasPresent = nCount.getValue();
    		if (camerasPresent < 1) {
    			lastError = "No cameras detected";
    			if (cameraCount < 1) {
    				vimba.VmbShutdown();
    				vimba = null;
    			}
    			return false;
    		}
    		
    		// Allocate camera list and populate it with the available cameras
    		pCameras = new VmbCameraInfo_t[camerasPresent];
    		
    		// The second call fills the array, and nCount now holds how many entries were actually
    		// written.
    		result = vimba.VmbCamerasList(pCameras, camerasPresent, nCount, sizeof_camera_info);
    		if (result != 0) {
    			lastError = "Failed to get camera list";
    			if (cameraCount < 1) {
    				vimba.VmbShutdown();
    				vimba = null;
    			}
    			return false;
    		}
    		
    		// Handle the event that the number of available cameras has changed
    		int listed = nCount.getValue();
    		// The number of cameras can change between the two calls, so the smaller count is
    		// used; e.g. 3 allocated and 2 listed means only entries 0 and 1 are read.
    		camerasPresent = Math.min(camerasPresent, listed);
    		
    		if (camerasPresent < 1) {
    			lastError = "No cameras now detected";
    			if (cameraCount < 1) {
    				vimba.VmbShutdown();
    				vimba = null;
    			}
    			return false;
    		}
    		
        	VmbCameraInfo_t c = null;
    		
    		// Run identity discovery if a serial number is specified
    		if (serialNumber != null) {
	    		// The id string must equal serialNumber exactly, and the first match is taken.
	    		for (int i = 0; i < camerasPresent; ++i) {
	    			VmbCameraInfo_t t = pCameras[i];
	    			String s = t.cameraIdString.getString(0);
	    			if (s.equals(serialNumber)) {
	    				c = t;
	    				break;
	    			}
	    		}
	    		
	    		if (c == null) {
    				lastError = "No camera found with id: " + serialNumber;
	    			if (cameraCount < 1) {
	    				vimba.VmbShutdown();
	    				vimba = null;
	    			}
	    			return false;
	    		}
	    		
	    		
	    		
    		} else {
    			// Without a serial number the first listed camera is used, and the count check
    			// above guarantees it exists.
    			c = pCameras[0];
    		}
    		
    		String idString = c.cameraIdString.getString(0);
    		
    		p = new PointerByReference();
    				
			// Open the selected camera
			result = vimba.VmbCameraOpen(idString, accessModeFull, p);
			if (result != 0) {
				lastError = "Failed to open camera";
				if (cameraCount < 1) {
					vimba.VmbShutdown();
					vimba = null;
				}
				return false;
			}
        }
        		
        // The opened camera handle is read at its full native width from the returned pointer and
        // rebuilt with Pointer.createConstant for every later call.
        pHandle = p.getPointer();
        handle = Pointer.nativeValue(pHandle.getPointer(0));
        
                
        DoubleBuffer pDoubleValueMin = DoubleBuffer.allocate(1);
        DoubleBuffer pDoubleValueMax = DoubleBuffer.allocate(1);
        
        // From here the camera is already open, so each failure closes it before the library may
        // be shut down; otherwise the camera would stay open with no handle kept.
        int result = vimba.VmbFeatureFloatRangeQuery(Pointer.createConstant(handle), "Gain", pDoubleValueMin, pDoubleValueMax);
        if (result != 0) {
	    	lastError = "Failed to get gain range";
			vimba.VmbCameraClose(Pointer.createConstant(handle)); 
			if (cameraCount < 1) { vimba.VmbShutdown(); vimba = null; }
			return false; 
        }
        
        // Each buffer holds one value, written by the native call and read at position 0.
        minGain = pDoubleValueMin.get();
        maxGain = pDoubleValueMax.get();
        
        
        pDoubleValueMin = DoubleBuffer.allocate(1);
        pDoubleValueMax = DoubleBuffer.allocate(1);
        
        result = vimba.VmbFeatureFloatRangeQuery(Pointer.createConstant(handle), "ExposureTime", pDoubleValueMin, pDoubleValueMax);
        if (result != 0) {
        	lastError = "Failed to get exposure time";
			vimba.VmbCameraClose(Pointer.createConstant(handle)); 
			if (cameraCount < 1) { vimba.VmbShutdown(); vimba = null; }
			return false; 
        }
              
        minExposure = pDoubleValueMin.get();
        maxExposure = pDoubleValueMax.get();
        
       
        
        DoubleBuffer pDoubleValue = DoubleBuffer.allocate(1);
        
        result = vimba.VmbFeatureFloatGet(Pointer.createConstant(handle), "Gain", pDoubleValue);
        if (result != 0) {
	    	lastError = "Failed to get gain";
			vimba.VmbCameraClose(Pointer.createConstant(handle)); 
			if (cameraCount < 1) { vimba.VmbShutdown(); vimba = null; }
			return false; 
        }
        
        gain = pDoubleValue.get();
       
        
        pDoubleValue = DoubleBuffer.allocate(1);
        
        result = vimba.VmbFeatureFloatGet(Pointer.createConstant(handle), "ExposureTime", pDoubleValue);
        if (result != 0) {
        	lastError = "Failed to get exposure time";
			vimba.VmbCameraClose(Pointer.createConstant(handle)); 
			if (cameraCount < 1) { vimba.VmbShutdown(); vimba = null; }
			return false; 
        }
        
        exposure = pDoubleValue.get();
        
        
        LongBuffer pValue = LongBuffer.allocate(1);
        
        // The maximum width and height are read and then written back as Width and Height, so
        // frames use the largest size the camera reports.
        result = vimba.VmbFeatureIntGet(Pointer.createConstant(handle), "WidthMax", pValue);
        if (result != 0) {
        	lastError = "Failed to get maximum image width";
			vimba.VmbCameraClose(Pointer.createConstant(handle)); 
			if (cameraCount < 1) { vimba.VmbShutdown(); vimba = null; }
			return false; 
        }
        
        long maxWidth = pValue.get();
        
        
        pValue = LongBuffer.allocate(1);
        
        result = vimba.VmbFeatureIntGet(Pointer.createConstant(handle), "HeightMax", pValue);
        if (result != 0) {
        	lastError = "Failed to get maximum image height";
			vimba.VmbCameraClose(Pointer.createConstant(handle)); 
			if (cameraCount < 1) { vimba.VmbShutdown(); vimba = null; }
			return false; 
        }
        
        long maxHeight = pValue.get();
        
        
        result = vimba.VmbFeatureIntSet(Pointer.createConstant(handle), "Width", maxWidth);
        if (result != 0) {
        	lastError = "Failed to set image width to maximum";
			vimba.VmbCameraClose(Pointer.createConstant(handle)); 
			if (cameraCount < 1) { vimba.VmbShutdown(); vimba = null; }
			return false; 
        }
        
        // The int width and height are what apply uses to build each CameraImage.
        width = (int)maxWidth;
        
        result = vimba.VmbFeatureIntSet(Pointer.createConstant(handle), "Height", maxHeight);
        if (result != 0) {
        	lastError = "Failed to set image height to maximum";
			vimba.VmbCameraClose(Pointer.createConstant(handle)); 
			if (cameraCount < 1) { vimba.VmbShutdown(); vimba = null; }
			return false; 
        }
        
        height = (int)maxHeight;
        
        pValue = LongBuffer.allocate(1);
        
        // PayloadSize is read after Width and Height are set, so it matches the frame size now
        // configured and sizes the acquisition buffers.
        result = vimba.VmbFeatureIntGet(Pointer.createConstant(handle), "PayloadSize", pValue);
        if (result != 0) {
        	lastError = "Failed to get image buffer size";
			vimba.VmbCameraClose(Pointer.createConstant(handle)); 
			if (cameraCount < 1) { vimba.VmbShutdown(); vimba = null; }
			return false; 
        }
        
        payloadSize = pValue.get();
                
        
		// Only here, after every step has succeeded, is the instance marked open and counted, so a
		// failed open never changes cameraCount.
		this.flipVertical = flipVertical;
			
		lastError = "No error";
		isOpen = true;
		++cameraCount;
		return true;
	}
		
	
	
	/**
	 * Close open camera
	 */
	@Override
	public boolean close() {
		// Closing an instance that is not open does nothing and returns true. The count is lowered
		// before the native close, so the library is shut down when the last camera closes even if
		// that close fails.
		if (isOpen) {
			isOpen = false;
			--cameraCount;
			
			int result = vimba.VmbCameraClose(Pointer.createConstant(handle));
			
			if (cameraCount < 1) {
				vimba.VmbShutdown();
				vimba = null;
			}
			
			if (result != 0) {
				lastError = "Failed to close camera";
				return false;
			}
		}
        return true;
	}

	
	/**
	 * Get error text for last failed operation
	 * 
	 * @return error text, or "No error" if the last operation was successful
	 */
	@Override
	public String lastError() {
		return lastError;
	}

	
	/**
	 *  Get frame width in pixels
	 *  
	 * @return frame width in pixels
	 */
	@Override
	public int width() {
		// Width and height are 0 until open succeeds.
		return width;
	}


	/**
	 * Get frame height in pixels
	 * 
	 * @return frame height in pixels
	 */
	@Override
	public int height() {
		return height;
	}
	
	
	
	/**
	 * Get current gain setting.
	 * 
	 * @return gain.
	 */
	@Override
	public double gain() {
		return gain;
	}
	
	
	/**
	 * Set gain.
	 * 
	 * @param gain
	 */
	@Override
	public void setGain(double gain) {
		// On any failure the camera and the cached gain are left unchanged and only lastError is
		// set; e.g. with a range of 0 to 24, a request of 30 sends nothing to the camera.
		if (!isOpen) {
			lastError = "Camera not open";
		} else if (gain < minGain || gain > maxGain) {
			lastError = "Attempt to set gain out of range";
		} else {
	        int result = NorviToLibrary.INSTANCE.VmbFeatureFloatSet (Pointer.createConstant(handle), "Gain", gain);
	        if (result != 0) {
	        	lastError = "Failed to set gain";
				return; 
	        }
	        
	        // lastError is reset and the cached value updated only after the camera accepts the
	        // new gain.
	        lastError = "No error";
	        this.gain = gain;
		}
	}
	
	
	/**
	 * Get minimum gain setting.
	 * 
	 * @return minimum gain supported.
	 */
	@Override
	public double minGain() {
		return minGain;
	}
	

	/**
	 * Get maximum gain setting.
	 * 
	 * @return maximum gain supported.
	 */
	@Override
	public double maxGain() {
		return maxGain;
	}
	
	
	/**
	 * Get current exposure time.
	 * 
	 * @return exposure time.
	 */
	@Override
	public double exposure() {
		return exposure;
	}

	/**
	 * Set camera exposure time.
	 * 
	 * @param exposure
	 */
	@Override
	public void setExposure(double exposure) {
		// Same rules as setGain: nothing is sent when closed or out of range, and the cached value
		// changes only on success.
		if (!isOpen) {
			lastError = "Camera not open";
		} else if (exposure < minExposure || exposure > maxExposure) {
			lastError = "Attempt to set exposure time out of range";
		} else {
	        int result = NorviToLibrary.INSTANCE.VmbFeatureFloatSet (Pointer.createConstant(handle), "ExposureTime", exposure);
	        if (result != 0) {
	        	lastError = "Failed to set exposure time";
				return; 
	        }
	        
	        lastError = "No error";
	        this.exposure = exposure;
		}
	}
	
	
	/**
	 * Get minimum exposure setting.
	 * 
	 * @return minimum exposure supported.
	 */
	@Override
	public double minExposure() {
		return minExposure;
	}
	

	/**
	 * Get maximum exposure setting.
	 * 
	 * @return maximum exposure supported.
	 */
	@Override
	public double maxExposure() {
		return maxExposure;
	}
	

	/**
	 * Start acquisition
	 * @return true if acquisition started, or false if an error occurred
	 */
	@Override
	public boolean startAcquisition(ICameraImageReceiver receiver) {
		// The order is: start the capture engine, announce the buffers, queue them, then run
		// AcquisitionStart. Each failure after the capture start ends capture again before
		// returning false.
		if (!isOpen) {
			lastError = "Camera not open";
	        return false;
		}		
			
       int result = vimba.VmbCaptureStart(Pointer.createConstant(handle));
       if (result != 0) {
     	  lastError = "Failed to start capture " + errorText(result);
     	  return false;
       }
    
       
       // Three buffers take turns, because apply queues each one again after its image has been
       // copied.
       final int buffSize = 3;
       
       frame = new VmbFrame_t[buffSize];
       for (int i = 0; i < frame.length; ++i) {
		    VmbFrame_t f = new VmbFrame_t();			    
			// Each buffer is allocated at the payload size read during open, cast to int for the
			// frame struct.
			f.bufferSize = (int)payloadSize;
			f.buffer = new Memory(payloadSize);
		    
		    // 104 is the size of struct VmbFrame_t
		    result = vimba.VmbFrameAnnounce(Pointer.createConstant(handle), f, 104);
		    if (result != 0) {
		    	vimba.VmbCaptureEnd(Pointer.createConstant(handle));
		    	lastError = "Failed to announce frame " + errorText(result);
		    	return false;
		    }
		    
		    frame[i] = f;
       }
       

       
       
 		// The receiver is stored before any buffer is queued, so a callback that fires at once
 		// already finds it.
 		this.receiver = receiver;
 		
        for (int i = 0; i < frame.length; ++i) {
     	   result = vimba.VmbCaptureFrameQueue(Pointer.createConstant(handle), frame[i], this);
     	   if (result != 0) {
     		  vimba.VmbCaptureEnd(Pointer.createConstant(handle));
     		  lastError = "Failed to queue frame " + errorText(result);
     		  return false;
     	   }
        }
 
        
        // Running this command makes the camera start sending frames into the queued buffers.
        result = vimba.VmbFeatureCommandRun(Pointer.createConstant(handle), "AcquisitionStart");
        if (result != 0) {
     	   vimba.VmbCaptureEnd(Pointer.createConstant(handle));
     	   lastError = "Failed to start acquisition " + errorText(result);
     	   return false;
        }
                
        // isAcquiring becomes true only after every step succeeds, and stopAcquisition does
        // nothing until it is set.
        isAcquiring = true;
        
        System.out.println("Acquisition started");
        return true;
	}

	

	/**
	 * Stop acquisition
	 * @return true if acquisition stopped, or false if an error occurred
	 */
	@Override
	public boolean stopAcquisition() {
		// When acquisition is not running this returns true without calling the library.
		if (!isAcquiring) {
			return true;
		}
		
        // The camera is stopped first, then capture is ended, then the announced buffers are
        // revoked. Any failure returns false with isAcquiring still true, so a later call repeats
        // all three steps.
        int result = vimba.VmbFeatureCommandRun(Pointer.createConstant(handle), "AcquisitionStop");
        if (result != 0) {
     	   lastError = "Failed to stop acquisition " + errorText(result);
     	   return false;
        }
              
 
        result = vimba.VmbCaptureEnd(Pointer.createConstant(handle));
        if (result != 0) {
     	   lastError = "Failed to end capture";
     	   return false;
        } 
        
        result = vimba.VmbFrameRevokeAll(Pointer.createConstant(handle));
        if (result != 0) {
     	   lastError = "Failed to revoke frames";
     	   return false;
        }
                
        
        isAcquiring = false;
        
        System.out.println("Acquisition stopped");
        return true; 
	}
	

	/**
	 * Receive image from JNA
	 */
	@Override
	@SuppressWarnings("unused")
	public void apply(Pointer cameraHandle, VmbFrame_t frame) {
		// The receiver is read once into a local, so the null check and the delivery use the same
		// object.
		ICameraImageReceiver r = receiver;
		if (r != null) {
			// Only the call that raises the counter from 0 to 1 builds and delivers an image. A
			// frame that arrives while another is being delivered is dropped, but the counter is
			// lowered and the buffer is queued again in both cases.
			int outstanding = cameraLock.incrementAndGet();
			if (outstanding == 1) {
				try {
					Pointer p = frame.buffer;
					
					// The bytes are copied into a Java array, so the image does not depend on the
					// native buffer once it is queued again.
					byte[] buffer = p.getByteArray(0, frame.bufferSize);
					
					// The width and height come from open, not from the frame struct.
					CameraImage image = new CameraImage(this.width, this.height, buffer, flipVertical);
					
					r.imageReceived(image);
					
				} catch (Exception e) {
				}
			}
			cameraLock.decrementAndGet();
		}
		
		
		int result; 
		// Queue this frame again to be ready to receive the next image
		result = vimba.VmbCaptureFrameQueue (Pointer.createConstant(handle), frame, this);
		if (result != 0) {
			System.out.println("VmbCaptureFrameQueue " + errorText(result));
		}
	}

}
