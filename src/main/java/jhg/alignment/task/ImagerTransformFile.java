/*
 * A TransformFile whose transformName override identifies it as the reference-to-imager transform.
 */
package jhg.alignment.task;

public class ImagerTransformFile extends TransformFile
{
	@Override protected String transformName()
	{
		return "Reference to imager transform";
	}
}
