/*
 * Runs a focus scan. It reads the ensemble state, moves to one end of a y range centred on the
 * current position, then at each of stepCount positions grabs a camera frame and fits a spot at
 * the image centre. Each ensembleMoveComplete callback handles one frame and issues the next move,
 * so control passes through ensemble callbacks rather than a loop. After the last frame, a
 * quadratic fit of spot radius against y gives the best-focus y. The stage moves there, and the
 * machine finishes when that move completes.
 */
package jhg.alignment.task.rla;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import jhg.alignment.camera.CameraImage;
import jhg.alignment.camera.CameraImageProperties;
import jhg.alignment.camera.CameraPanel;
import jhg.alignment.camera.SpotModel1;
import jhg.alignment.ensemble.EnsembleInterface;
import jhg.alignment.ensemble.EnsemblePosition;
import jhg.alignment.ensemble.EnsembleState;
import jhg.alignment.ensemble.IEnsemble;
import jhg.math.Point2;
import jhg.math.PolynomialLineFit;

public class FocusStateMachine extends StateMachine implements IEnsemble
{
	private EnsembleInterface ensemble;
	private CameraPanel cameraPanel;

	private int stepCount;
	private double stepSize;
	private boolean saveImages;
	private String nameBase;
	
	private int stepIndex;
	private boolean focusFound;
	
	/**
	 * Holds one fitted spot parameter array per step, indexed by stepIndex; calculateBestFocusY
	 * returns NaN unless every entry is filled.
	 */
	private double[][] focusData;
	
	private EnsemblePosition[] positions;
	
	public FocusStateMachine(IStateMachineReceiver task,EnsembleInterface ensemble,CameraPanel cameraPanel)
	{
		super(task);
		this.ensemble = ensemble;
		this.cameraPanel = cameraPanel;
	}
	
	public void begin(int stepCount,double stepSize,boolean saveImages,String nameBase)
	{
		this.stepCount = stepCount;
		this.stepSize = stepSize;
		this.saveImages = saveImages;
		this.nameBase = nameBase;
		
		focusFound = false;
		
		// The arrays are allocated afresh on each begin, so results from an earlier scan are
		// dropped.
		focusData = new double[stepCount][];
		positions = new EnsemblePosition[stepCount];
		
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
			EnsemblePosition position = state.position();
			double x = position.x();
			double y = position.y();
			double z = position.z();

			stepIndex = 0;
			
			// The scan starts half its span above the current y so that it is centred there. For
			// example, y 10 with 5 steps of 0.01 gives yStart 10.02, then 10.01, 10.00, 9.99 and
			// 9.98.
			double yStart = y+0.5*(stepCount-1)*stepSize;
			position = EnsemblePosition.of(x,yStart,z);
			ensemble.moveAndWait(this,0.5,position,1000);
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
			EnsemblePosition position = state.position();
			
			// focusFound is set only after the last step, so this completion is the arrival at
			// best focus.
			if (focusFound)
			{
				stateMachineFinished();
				return;
			}
			
			double x = position.x();
			double y = position.y();
			double z = position.z();
			
			CameraImage image = cameraPanel.cameraImage();
			if (saveImages)
				saveImage(image);
			
			CameraImageProperties properties = image.pixelProperties();
			Point2 centre = image.centre();
			SpotModel1 spotModel = new SpotModel1();
			int extractSize = 64;
			
			positions[stepIndex] = position;
			focusData[stepIndex] = image.fitSpot(spotModel,centre,properties,extractSize);
			
			// On the final step the stage moves to the fitted y instead of stepping on; a NaN
			// result fails the scan.
			if (stepIndex >= stepCount-1)
			{
				double bestY = calculateBestFocusY();
				focusFound = !Double.isNaN(bestY);
				
				if (!focusFound)
				{
					stateMachineFailed("Failed to find focus position");
					return;
				}
				
				position = EnsemblePosition.of(x,bestY,z);
			}
			else
			{
				y -= stepSize;
				stepIndex++;
				position = EnsemblePosition.of(x,y,z);
			}
			
			ensemble.move(this,1.0,position);
		}
	}
	
	private double calculateBestFocusY()
	{
		double[] spotRadius = new double[stepCount];
		double[] y = new double[stepCount];
		
		for (int i=0; i<stepCount; i++)
		{
			double[] fd = focusData[i];
			if (fd == null)
				return Double.NaN;
			
			spotRadius[i] = SpotModel1.halfHeightRadius(fd);
			y[i] = positions[i].y();
			System.out.printf("%g, %g%n",y[i],spotRadius[i]);
		}
		
		// Fits spot radius as a quadratic in y, and the minimum of that curve is taken as best
		// focus.
		PolynomialLineFit plf = PolynomialLineFit.of(2,y,spotRadius);
		if (plf == null)
			return Double.NaN;
		
		double bestY = plf.minimise(0.000001);
		
		double yEnd0 = y[0];
		double yEnd1 = y[stepCount-1];
		
		// A minimum beyond both ends of the scanned range would be an extrapolation, so it is
		// rejected as NaN.
		if ((bestY < yEnd0 && bestY < yEnd1) || (bestY > yEnd0 && bestY > yEnd1))
			return Double.NaN;
		
		return bestY;
	}
	
	private void saveImage(CameraImage cameraImage)
	{
		try
		{
			BufferedImage image = cameraImage.image();
			// Appends a three-digit index: step 7 gives 1007, and substring(1) leaves 007.
			String path = "./testdata/focus/"+nameBase+Integer.toString(1000+stepIndex).substring(1)+".png";
			
			try (FileOutputStream fos = new FileOutputStream(path))
			{
				ImageIO.write(image,"PNG",fos);
			}
		}
		catch (IOException e)
		{
		}
	}
}
