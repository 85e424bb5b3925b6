/*
 * Searches for a camera spot by stepping the stage in x and z until the spot appears or a step
 * budget is spent. begin turns the maximum displacement into that budget and asks for the ensemble
 * state; the callback checks that the ensemble is initialised and the camera acquiring, then
 * nextPosition checks the image. With no spot it moves one step in the direction SearchStep gives
 * for the current step index, and each finished move calls back into nextPosition. found reports
 * whether the last image checked showed the spot.
 */
package jhg.alignment.task.rla;

import jhg.alignment.camera.CameraImage;
import jhg.alignment.camera.CameraImageProperties;
import jhg.alignment.camera.CameraPanel;
import jhg.alignment.ensemble.EnsembleInterface;
import jhg.alignment.ensemble.EnsemblePosition;
import jhg.alignment.ensemble.EnsembleState;
import jhg.alignment.ensemble.IEnsemble;

public class FindSpotStateMachine extends StateMachine implements IEnsemble
{
    /**
     * Stage distance moved per search step in x or z.
     */
    private static final double stepSize = 0.20;
    
    private EnsembleInterface ensemble;
    
    private CameraPanel cameraPanel;
    
    private int step;
    
    private int maxSteps;
    
    private boolean found;
    
    public boolean found()
    {
        return found;
    }
    
    public FindSpotStateMachine(IStateMachineReceiver task, EnsembleInterface ensemble, CameraPanel cameraPanel)
    {
        super(task);
        
        this.ensemble = ensemble;
        this.cameraPanel = cameraPanel;
    }
    
    public void begin(double maxDisplacement)
    {
        // Truncating cast: maxDisplacement 0.55 gives 1.1 / 0.2 = 5.5, so side 6 and maxSteps 35;
        // a distance of 0 gives maxSteps 0, so only the starting position is checked.
        int side = 1 + (int) (2 * maxDisplacement / stepSize);
        
        maxSteps = side * side - 1;
        found = false;
        
        ensemble.getState(this);
    }
    
    /**
     * This machine never opens, closes or initialises the ensemble, so these callbacks arriving is
     * an error.
     */
    @Override
    public void ensembleOpenComplete(EnsembleState state)
    {
        throw new IllegalStateException("FindSpotStateMachine");
    }
    
    @Override
    public void ensembleCloseComplete(EnsembleState state)
    {
        throw new IllegalStateException("FindSpotStateMachine");
    }
    
    @Override
    public void ensembleInitialiseComplete(EnsembleState state)
    {
        throw new IllegalStateException("FindSpotStateMachine");
    }
    
    @Override
    public void ensembleGetStateComplete(EnsembleState state)
    {
        if (!state.isInitialised()) {
            stateMachineFailed("Ensemble not initialised");
        } else if (!cameraPanel.isAcquiring()) {
            stateMachineFailed("Camera not acquiring images");
        } else {
            // step is reset here rather than in begin, so every run starts its direction sequence
            // from index 0.
            step = 0;
            nextPosition(state);
        }
    }
    
    @Override
    public void ensembleMoveComplete(EnsembleState state)
    {
        nextPosition(state);
    }
    
    private void nextPosition(EnsembleState state)
    {
        if (state.error() != null) {
            stateMachineFailed("Ensemble error: " + state.error());
        } else {
            CameraImage image = cameraPanel.cameraImage();
            CameraImageProperties properties = image.pixelProperties();
            // Updated on every call, so after the budget runs out found reflects only the last
            // position checked.
            found = properties.spotInImage(5.0);
            if (found || step >= maxSteps) {
                stateMachineFinished();
            } else {
                EnsemblePosition position = state.position();
                double x = position.x();
                double y = position.y();
                double z = position.z();
                // Post-increment picks the direction for the current index, then advances the
                // count used against maxSteps.
                switch (SearchStep.of(step++)) {
                    case RIGHT:
                        x += stepSize;
                        break;
                    case UP:
                        z += stepSize;
                        break;
                    case LEFT:
                        x -= stepSize;
                        break;
                    case DOWN:
                        z -= stepSize;
                        break;
                }
                
                position = EnsemblePosition.of(x, y, z);
                
                // The next image check happens in ensembleMoveComplete once this move finishes.
                ensemble.moveAndWait(this, 0.5, position, 500);
            }
        }
    }
}
