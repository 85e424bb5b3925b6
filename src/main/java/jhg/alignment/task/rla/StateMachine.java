/*
 * Base for the task state machines: holds the receiver and forwards finish or failure reports to
 * it, passing itself.
 */
package jhg.alignment.task.rla;

public class StateMachine
{
	private IStateMachineReceiver receiver;
	
	protected StateMachine(IStateMachineReceiver receiver)
	{
		this.receiver = receiver;
	}
	
	protected void stateMachineFinished()
	{
		receiver.stateMachineFinished(this);
	}
	
	protected void stateMachineFailed(String errorMessage)
	{
		receiver.stateMachineFailed(this,errorMessage);
	}

	protected void delay(int duration)
	{
		try
		{
			// An interrupt ends the sleep early and is not reported.
			Thread.sleep(duration);
		}
		catch (InterruptedException e)
		{
		}
	}
}
