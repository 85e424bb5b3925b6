/*
 * Reads exactly eight 3D points from a text file into a fixed array, which callers read by index
 * through sphere and size. Load skips lines starting with ! or /, accepts comma- or tab-separated
 * triples, and gives null unless eight points were parsed.
 */
package jhg.asm;

import java.io.BufferedReader;
import java.io.FileReader;

import jhg.math.Point3;

public class SplitPrism
{
	private Point3[] spheres=new Point3[8];

	public int size() { return 8; }
	public Point3 sphere(int i) { return spheres[i]; }
	private SplitPrism() { }

	public static SplitPrism Load(String filename)
	{
		SplitPrism p=new SplitPrism();
		int n=0;

		try
		{
			BufferedReader br=null;

			try
			{
				br=new BufferedReader(new FileReader(filename));
				for (String line; (line=br.readLine())!=null;)
				{
					line=line.trim();
					if (line.startsWith("!")) continue;
					if (line.startsWith("/")) continue;

					String[] field=line.split(",");
					// With fewer than three comma fields, as in "1\t2\t3", the line is split on
					// tabs instead; a blank line gives one field either way and is skipped.
					boolean tabSeparated=field.length<3;

					if (tabSeparated) field=line.split("\t");
					if (field.length!=3) continue;
					{
						// A malformed number throws here, and the catch below makes the whole load
						// return null rather than skipping the line.
						double x=Double.parseDouble(field[0].trim());
						double y=Double.parseDouble(field[1].trim());
						double z=Double.parseDouble(field[2].trim());

						p.spheres[n++]=Point3.of(x,y,z);
					}

					if (n==8) break;
				}
			}
			finally { if (br!=null) br.close(); }
		}
		catch (Exception e) { System.out.println(e); return null; }
		return n==8 ? p: null;
	}
}
