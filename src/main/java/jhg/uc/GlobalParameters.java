package jhg.uc;

import java.util.ArrayList;
import java.util.List;

public class GlobalParameters
{
	private final	String			inputFileName;
	private final	double			sceneScale;
	private final	int				subSample;
	private final	double			yaw;
	/**
	 * Stored by reference, so changes to the list passed in are still seen here.
	 */
	private final	List<Double>	inverseFilter;
	
	/**
	 * Returns the name of the input file
	 */
	public String inputFileName()
	{
		return inputFileName;
	}
	
	/**
	 * Returns the scene scale
	 */
	public double sceneScale()
	{
		return sceneScale;
	}
	
	/**
	 * Returns the number of detector exposures per scene
	 */
	public int subSample()
	{
		return subSample;
	}
	
	/**
	 * Returns the yaw angle in radians, the stored yaw being in turns
	 */
	public double yaw()
	{
		// Converts turns to radians: 0.25 turns gives pi/2.
		return yaw*2*Math.PI;
	}
	
	/**
	 * Returns a list of inverse filter coefficients. Changes to this list do
	 * not change the inverse filter in this object because a new list is
	 * returned.
	 */
	public List<Double> inverseFilter()
	{
		// Returns a copy so callers cannot change the stored list through it.
		return new ArrayList<>(inverseFilter);
	}
	
	/**
	 * Constructs the global parameters
	 */
	public GlobalParameters(
		String inputFileName,
		double sceneScale,
		int subSample,
		double yaw,
		List<Double> inverseFilter)
	{
		this.inputFileName = inputFileName;
		this.sceneScale = sceneScale;
		this.subSample = subSample;
		this.yaw = yaw;
		this.inverseFilter = inverseFilter;
	}
}
