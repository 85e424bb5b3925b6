/*
 * Samples camera frames one after another and keeps a 300-pixel crop, centred on the image centre,
 * of the frame whose brightest pixel is highest so far. Each sample runs in a SwingWorker. Its
 * done handler, on the Swing event thread, either reports an error, reports completion after
 * sampleCount samples, or starts the next sample, with a 500 ms pause between samples. saveImage
 * writes the kept crop as a PNG.
 */
package jhg.alignment.task.rla;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import jhg.alignment.camera.CameraImage;
import jhg.alignment.camera.CameraImageProperties;
import jhg.alignment.camera.CameraPanel;
import jhg.math.Point2;

public class SpotStateMachine extends StateMachine
{
	private static final int size = 300;
	
	private CameraPanel cameraPanel;
	
	private int sampleCount;
	private int sample;
	
	private CameraImage si;
	
	private double maxPixelValue;
			
	public SpotStateMachine(IStateMachineReceiver receiver,CameraPanel cameraPanel)
	{
		super(receiver);
		
		this.cameraPanel = cameraPanel;
	}
	
	public void begin(int samples,int initialDelay)
	{
		this.sampleCount = samples;

		this.sample = 0;
		
		si = new CameraImage(size,size,128);
		// Reset so the brightness comparison in nextImage starts fresh for each run.
		maxPixelValue = -1;
		
		if (initialDelay > 0)
		{
			// A one-shot Swing timer waits initialDelay ms before the first sample without
			// blocking the event thread.
			Timer timer = new Timer(initialDelay,new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					nextImage(0);
				}
			});
			timer.setRepeats(false);
			timer.start();
		}
		else
			nextImage(initialDelay);
	}
	
	private void nextImage(int initialDelay)
	{
		// The frame is taken on the calling thread before the worker starts, so each sample uses
		// the frame that is current at that moment.
		final CameraImage cameraImage = cameraPanel.cameraImage();
		final int startDelay = initialDelay;
		
		SwingWorker<Boolean,Void> worker = new SwingWorker<Boolean,Void>()
		{
			protected Boolean doInBackground()
			{
				if (startDelay > 0)
					delay(startDelay);
				
				CameraImageProperties cip = cameraImage.pixelProperties();
				if (cip.max() > maxPixelValue)
				{
					maxPixelValue = cip.max();
					// Clears the previous crop so that parts of the new window falling outside the
					// frame show 128 rather than old pixels.
					si.clear(128);
					
					int h = cameraImage.height();
					int w = cameraImage.width();
					Point2 centre = cameraImage.centre();
					
					int cx = (int)Math.round(centre.x());
					int cy = (int)Math.round(centre.y());
					
					for (int y=0; y<size; y++)
					{
						int yy = cy-size/2+y;
						if (yy >= 0 && yy < h)
						{
							for (int x=0; x<size; x++)
							{
								int xx = cx-size/2+x;
								if (xx >= 0 && xx < w)
									si.setValue(x,y,cameraImage.value(xx,yy));
							}
						}
					}
				}
				
				sample++;
				
				// With sampleCount 3, the worker returns true on the third sample; with
				// sampleCount 0 or 1, it finishes after the first.
				boolean finished = sample >= sampleCount;
				if (!finished)
					delay(500);
				
				return finished;
			}
			
			@Override
			public void done()
			{
				boolean finished = false;
				String error = null;
				
				try
				{
					Boolean b = get();
					finished = b.booleanValue();
				}
				catch (InterruptedException e)
				{
					error = e.getMessage();
				}
				catch (ExecutionException e)
				{
					error = e.getMessage();
				}
				
				// If the run is not finished, nextImage is called again from the event thread,
				// which forms the sampling loop.
				if (error != null)
					stateMachineFailed(error);
				else if (finished)
					stateMachineFinished();
				else
					nextImage(0);
			}
		};
		
		worker.execute();
	}
	
	public boolean saveImage(String path)
	{
		try (FileOutputStream fos = new FileOutputStream(path))
		{
			ImageIO.write(si.image(),"PNG",fos);
			
			return true;
		}
		catch (IOException e)
		{
			// Returns false when the write fails; the kept crop itself is unchanged.
			return false;
		}
	}
}
