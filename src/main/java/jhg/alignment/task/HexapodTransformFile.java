/*
 * A TransformFile whose transformName override identifies it as the hexapod-to-imager transform.
 */
package jhg.alignment.task;

public class HexapodTransformFile extends TransformFile
{
	@Override protected String transformName()
	{
		return "Hexapod to imager transform";
	}
}
