/*
 * Receives a state machine's finish or failure report, along with the machine itself.
 */
package jhg.alignment.task.rla;

public interface IStateMachineReceiver
{
	void stateMachineFinished(StateMachine stateMachine);
	void stateMachineFailed(StateMachine stateMachine,String errorMessage);
}
