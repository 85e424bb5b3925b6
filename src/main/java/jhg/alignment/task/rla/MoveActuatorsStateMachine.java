/*
 * Moves both stages to a stored target in sequence. It checks the ensemble state, moves the
 * ensemble, then checks the hexapod state and moves the hexapod, with each step started from the
 * previous step's completion callback. A failure at any step reports an error and ends the chain,
 * so the hexapod is not moved if the ensemble step fails. The machine finishes only after the
 * hexapod move succeeds.
 */
package jhg.alignment.task.rla;

import jhg.alignment.ensemble.EnsembleInterface;
import jhg.alignment.ensemble.EnsembleState;
import jhg.alignment.ensemble.IEnsemble;
import jhg.alignment.hexapod.HexapodInterface;
import jhg.alignment.hexapod.HexapodState;
import jhg.alignment.hexapod.IHexapod;
import jhg.alignment.task.ActuatorsPosition;

public class MoveActuatorsStateMachine extends StateMachine implements IEnsemble,IHexapod
{
	private ActuatorsPosition actuatorsPosition;
	private EnsembleInterface ensemble;
	private HexapodInterface hexapod;
	
	public MoveActuatorsStateMachine(IStateMachineReceiver task,ActuatorsPosition actuatorsPosition,EnsembleInterface ensemble,HexapodInterface hexapod)
	{
		super(task);
		this.actuatorsPosition = actuatorsPosition;
		this.ensemble = ensemble;
		this.hexapod = hexapod;
	}
	
	public void begin()
	{
		ensemble.getState(this);
	}
	
	public void ensembleGetStateComplete(EnsembleState state)
	{
		if (!state.isInitialised())
			stateMachineFailed("Ensemble not initialised");
		else
			ensemble.move(this,0.2,actuatorsPosition.ensemblePosition());
	}
	
	public void ensembleMoveComplete(EnsembleState state)
	{
		if (state.error() != null)
			stateMachineFailed("Ensemble error: "+state.error());
		else
			hexapod.getState(this);
	}

	public void hexapodGetStateComplete(HexapodState state)
	{
		if (!state.isInitialised())
			stateMachineFailed("Hexapod not initialised");
		else
			hexapod.move(this,actuatorsPosition.hexapodPosition());
	}

	public void hexapodMoveComplete(HexapodState state)
	{
		if (state.error() != null)
			stateMachineFailed("Hexapod error: "+state.error());
		else
			stateMachineFinished();
	}
}
