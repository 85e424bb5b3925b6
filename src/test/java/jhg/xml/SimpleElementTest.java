package jhg.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import jhg.TestRun;

public class SimpleElementTest
{
	@Test
	public void printsTheTree() throws Exception
	{
		TestRun.write ("C:/Data/Test100/Test100.xml", "<?xml version=\"1.0\"?>\n<set name=\"A\" id=\"7\">\n  <image file=\"x.tif\">first</image>\n  <image/>\n  tail\n</set>\n");
		// Attributes sorted by name, children, then the element's own text
		assertEquals (String.format ("set%n  - id=7%n  - name=A%n  image%n    - file=x.tif%n    [first]%n  image%n  [tail]%nDone%n"), TestRun.stdout (() -> SimpleElement.main (new String[0])));
	}

	@Test
	public void opensNamesWithBackslashes() throws Exception
	{
		// The build runs the tests with the SAX parser the README names, which opens such a name
		TestRun.write ("C:\\USGS\\USGS.xml", "<usgs><band n=\"1\"/></usgs>");
		assertEquals ("1", SimpleElement.load ("C:\\USGS\\USGS.xml").child (0).attributeValue ("n"));
	}

	@Test (expected = SimpleElementException.class)
	public void missingFileFails() throws Exception
	{
		// A file that cannot be opened throws SimpleElementException rather than giving null.
		SimpleElement.load ("no such file.xml");
	}
}
