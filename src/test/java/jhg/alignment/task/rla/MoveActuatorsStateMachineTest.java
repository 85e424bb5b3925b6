package jhg.alignment.task.rla;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import jhg.alignment.ensemble.EnsembleState;
import jhg.alignment.hexapod.HexapodState;

/**
 * Repeat step's state machine: a move that ends in an error ends the machine in failure, and nothing moves after it.
 */
public class MoveActuatorsStateMachineTest
{
	@Test public void aFailedMoveFailsTheMachine()
	{
		final List<String> ends = new ArrayList<>();
		final IStateMachineReceiver task = new IStateMachineReceiver()
		{
			public void stateMachineFinished(StateMachine stateMachine) {ends.add("finished");}
			public void stateMachineFailed(StateMachine stateMachine, String errorMessage) {ends.add(errorMessage);}
		};
		// No hexapod: the machine must not go on to it after the ensemble's error
		final MoveActuatorsStateMachine sm = new MoveActuatorsStateMachine(task, null, null, null);
		sm.ensembleMoveComplete(EnsembleState.makeBad("Axis fault"));
		sm.hexapodMoveComplete(HexapodState.makeBad("Out of range"));
		assertEquals(List.of("Ensemble error: Axis fault", "Hexapod error: Out of range"), ends);
	}
}
