/*
 * Steps the stage through the same centred y scan as the focus search, but writes each full camera
 * frame to a numbered PNG instead of fitting a spot, and prints its path and position. Each move
 * completion saves one frame and issues the next move. After the last frame the stage returns to
 * the position read at the start, and that final completion finishes the machine. A failed save
 * stops the scan with an error.
 */
package jhg.alignment.task.rla;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import jhg.alignment.camera.CameraImage;
import jhg.alignment.camera.CameraPanel;
import jhg.alignment.ensemble.EnsembleInterface;
import jhg.alignment.ensemble.EnsemblePosition;
import jhg.alignment.ensemble.EnsembleState;
import jhg.alignment.ensemble.IEnsemble;
import jhg.math.Point2;

public class FocusStateMachine2 extends StateMachine implements IEnsemble
{
	private static final int size = 300;
	
	private EnsembleInterface ensemble;
	private CameraPanel cameraPanel;

	private int stepCount;
	private double stepSize;
	private String nameBase;
	
	private int stepIndex;
	private boolean finished;
	
	private EnsemblePosition startPosition;
	
	public FocusStateMachine2(IStateMachineReceiver task,EnsembleInterface ensemble,CameraPanel cameraPanel)
	{
		super(task);
		this.ensemble = ensemble;
		this.cameraPanel = cameraPanel;
	}
	
	public void begin(int stepCount,double stepSize,boolean saveImages,String nameBase)
	{
		this.stepCount = stepCount;
		this.stepSize = stepSize;
		this.nameBase = nameBase;
		
		finished = false;
		
		ensemble.getState(this);
	}
	
	public void ensembleGetStateComplete(EnsembleState state)
	{
		if (!state.isInitialised())
		{
			stateMachineFailed("Ensemble not initialised");
		}
		else if (!cameraPanel.isAcquiring())
		{
			stateMachineFailed("Camera not acquiring images");
		}
		else
		{
			// Kept so the stage can be sent back here once the last frame is saved.
			this.startPosition = state.position();
			double x = startPosition.x();
			double y = startPosition.y();
			double z = startPosition.z();

			stepIndex = 0;
			
			// Centres the scan on the current y: 3 steps of 0.05 from y 1.0 take frames at 1.05,
			// 1.00 and 0.95.
			double yStart = y+0.5*(stepCount-1)*stepSize;
			EnsemblePosition position = EnsemblePosition.of(x,yStart,z);
			ensemble.moveAndWait(this,0.2,position,1000);
		}
	}
	
	public void ensembleMoveComplete(EnsembleState state)
	{
		if (state.error() != null)
		{
			stateMachineFailed("Ensemble error: "+state.error());
		}
		else
		{
			if (finished)
			{
				stateMachineFinished();
				return;
			}
			
			EnsemblePosition position = state.position();
			double x = position.x();
			double y = position.y();
			double z = position.z();
			
			CameraImage image = cameraPanel.cameraImage();
			
			int h = image.height();
			int w = image.width();
			Point2 centre = image.centre();
			
			int cx = (int)Math.round(centre.x());
			int cy = (int)Math.round(centre.y());
			
			// A 300-pixel crop around the image centre, pre-filled with 128; pixels falling
			// outside the frame keep that value.
			CameraImage si = new CameraImage(size,size,128);
			
			for (int iy=0; iy<size; iy++)
			{
				int yy = cy-size/2+iy;
				if (yy >= 0 && yy < h)
				{
					for (int ix=0; ix<size; ix++)
					{
						int xx = cx-size/2+ix;
						if (xx >= 0 && xx < w)
							si.setValue(ix,iy,image.value(xx,yy));
					}
				}
			}
			
			BufferedImage bi = image.image();
			// Uses the same zero-padded three-digit numbering as the focus scan, so step 12 gives
			// 012.
			String path = "./testdata/focus/"+nameBase+Integer.toString(1000+stepIndex).substring(1)+".png";
			System.out.println(path);
			
			try (FileOutputStream fos = new FileOutputStream(path))
			{
				ImageIO.write(bi,"PNG",fos);
			}
			catch (IOException e)
			{
				stateMachineFailed("Failed to save image "+path+": "+e.getMessage());
				return;
			}
			
			System.out.println(position.toString("%.3f"));
			
			if (stepIndex >= stepCount-1)
			{
				// This flag makes the next completion, the return move, finish the machine rather
				// than take another frame.
				finished = true;
				position = startPosition;
			}
			else
			{
				y -= stepSize;
				stepIndex++;
				position = EnsemblePosition.of(x,y,z);
			}
			
			ensemble.move(this,0.2,position);
		}
	}
}
