/*
 * Moves the stage a few times to bring a camera spot toward a fixed pixel position. begin asks the
 * ensemble for its state; the callback checks that the ensemble is initialised and the camera
 * acquiring, then nextPosition turns the spot's pixel offset from centrePoint into an x and z
 * move. Each finished move calls back into nextPosition, so the loop runs through ensemble
 * callbacks. It ends on the step limit, a growing offset or a failure, reported through the
 * StateMachine finish and fail methods.
 */
package jhg.alignment.task.rla;

import jhg.alignment.camera.CameraImage;
import jhg.alignment.camera.CameraImageProperties;
import jhg.alignment.camera.CameraPanel;
import jhg.alignment.ensemble.EnsembleInterface;
import jhg.alignment.ensemble.EnsemblePosition;
import jhg.alignment.ensemble.EnsembleState;
import jhg.alignment.ensemble.IEnsemble;
import jhg.math.Point2;
import jhg.math.Vector2;

public class CentreSpotStateMachine extends StateMachine implements IEnsemble
{
    /**
     * Stage distance per image pixel; 100 pixels of displacement gives a move of 0.02325.
     */
    private static final double scale = 0.0002325;
    
    /**
     * Counts nextPosition calls including the first, so at most two moves are made: 3 to 2 moves,
     * 2 to 1 moves, 1 to 0 finishes.
     */
    private static final int maxSteps = 3;
    
    private static final Point2 centrePoint = Point2.of(516.0, 389.0);
    
    private EnsembleInterface ensemble;
    
    private CameraPanel cameraPanel;
    
    private int steps = maxSteps;
    
    /**
     * Smallest displacement length seen so far; starting at Double.MAX_VALUE ensures the first
     * measurement is accepted.
     */
    private double offset;
    
    public CentreSpotStateMachine(IStateMachineReceiver task, EnsembleInterface ensemble, CameraPanel cameraPanel)
    {
        super(task);
        
        this.ensemble = ensemble;
        this.cameraPanel = cameraPanel;
        steps = maxSteps;
    }
    
    public void begin()
    {
        ensemble.getState(this);
    }
    
    @Override
    public void ensembleGetStateComplete(EnsembleState state)
    {
        if (!state.isInitialised()) {
            stateMachineFailed("Ensemble not initialised");
        } else if (!cameraPanel.isAcquiring()) {
            stateMachineFailed("Camera not acquiring images");
        } else {
            offset = Double.MAX_VALUE;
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
            // The spot must be in the image on every step, not only the first.
            if (!properties.spotInImage(5.0)) {
                stateMachineFailed("failed fo find spot in image");
            } else {
                EnsemblePosition position = state.position();
                double x = position.x();
                double y = position.y();
                double z = position.z();
                steps--;
                if (steps <= 0) {
                    stateMachineFinished();
                } else {
                    Vector2 displacement = image.centre().minus(centrePoint);
                    double o = displacement.length();
                    // A displacement larger than the last one ends the run without moving again.
                    if (o > offset) {
                        stateMachineFinished();
                        return;
                    } else {
                        offset = o;
                    }
                    
                    // Image x displacement adds to stage x and image y displacement subtracts from
                    // stage z, with y unchanged; displacement (100, -40) moves x by +0.02325 and z
                    // by +0.0093.
                    x += scale * displacement.x();
                    z -= scale * displacement.y();
                    
                    position = EnsemblePosition.of(x, y, z);
                    
                    System.out.printf("%.3f,%.3f%n", x, z);
                    
                    // Completion arrives through ensembleMoveComplete, which runs the next step.
                    ensemble.moveAndWait(this, 0.1, position, 1000);
                }
            }
        }
    }
}
