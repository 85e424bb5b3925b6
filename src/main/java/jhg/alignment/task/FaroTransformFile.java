/*
 * A TransformFile whose transformName override identifies it as the Faro-to-reference transform.
 */
package jhg.alignment.task;

public class FaroTransformFile extends TransformFile
{
	@Override protected String transformName()
	{
		return "Faro to reference transform";
	}
}
