/*
 * Prints ρ and (2/π)(acos ρ − ρ√(1−ρ²)) for ρ from 0 to 1 in 0.01 steps.
 */
package uc;

public class OtfCheck
{

	public static void main(String[] args)
	{
		for (int iRho = 0; iRho <= 100; iRho++)
		{
			double rho = ((double)(iRho))/100.0;
			
			double otf = (Math.acos(rho)-rho*Math.sqrt(1-rho*rho))*2/Math.PI;
			System.out.println(String.format("%.6f\t%.6f",rho,otf));
		}
		
	}

}
