/*
 * Runs small ComplexImage experiments. Each entry point builds an image from a function, an array
 * or a TIFF file, prints its minimum, maximum and power, and writes it as a TIFF with a fixed
 * display range. Only main is the program entry point; main1 to main3 are alternative experiments
 * that run only when called from elsewhere.
 */
package jhg.uc;

public class ComplexImageTest
{
	public static void main(String[] args)
	{
		DoubleFunction gaus = (x) -> Math.exp(-x*x/0.1);
		ComplexImage image = ComplexImage.of(1024, gaus);
		displayRange(image);
		image.write("gaus.tif", 0., 1.414214);
		System.out.println("Done");
	}
	public static void main3(String[] args)
	{
		DoubleBiFunction gaus = (x,y) -> Math.exp(-(x*x+y*y)/0.3);
		ComplexImage image = ComplexImage.of(1024, gaus, gaus);
		displayRange(image);
		image.write("gaus.tif", 0., 1.414214);
		System.out.println("Done");
	}
	public static void main2(String[] args)
	{
		String directory = "U:\\Data\\Test3\\";
		ComplexImage input = ComplexImage.read(directory + "b6075_1395_green.tif");
		ComplexImage small = input.extract(1024, 1024, 512);
		displayRange(small);
		small.write("small.tif", 0., 65535.);
		ComplexImage last = small
			.fourierTransform(true)
			.scaledBy(2.828427)
			.pad(2048)
			.fourierTransform(false);
		displayRange(last);
		last.write("last1024.tif", 0., 65535.);
		System.out.println("Done");
	}
	public static void main1(String[] args)
	{
		int size = 512;
		int row = 100;
		int column = 200;
		int width = 50;
		int height = 100;
		double[][] image = new double[size][size];
		// Fills a 100-row by 50-column block starting at row 100, column 200 with 1/sqrt(5000), so
		// the squares of its 5000 pixels sum to 1.
		for(int r = row; r < row + height; ++r)
			for(int c = column; c < column + width; ++c)
				image[r][c] = 1./Math.sqrt(width*height);
		ComplexImage ci = ComplexImage.of(image);
		displayRange(ci);
		ci.write("in.tif", 0., 0.02);
		
		ComplexImage ft = ci.fourierTransform(true);
		displayRange(ft);
		ft.centred().write("ft.tif", 0., 0.14);
		
		ComplexImage fti = ft.fourierTransform(false);
		displayRange(fti);
		fti.write("out.tif", 0., 0.02);
	}
	
	/**
	 * Prints min, max and power on one tab-separated line, six decimals each.
	 */
	public static void displayRange(ComplexImage image)
	{
		double min = image.min();
		double max = image.max();
		double power = image.power();
		System.out.print(String.format("%.6f\t%.6f\t%.6f%n", min, max, power));
	}
}
