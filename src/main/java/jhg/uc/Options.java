/*
 * Keeps options as strings under string names, filled by the set methods or by reading the first
 * options element of an XML file. Typed getters parse the stored text when called and throw
 * IllegalArgumentException when a name is missing or its text does not parse. A name set again, by
 * either route, replaces the earlier value.
 */
package jhg.uc;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class Options
{
	/**
	 * Hashtable accepts no null keys or values, so passing a null String to set throws
	 * NullPointerException.
	 */
	private Hashtable<String,String> options;

	/**
	 * Names come back in the table's enumeration order, not the order they were set or read.
	 */
	public ArrayList<String> optionNames()
	{
		ArrayList<String> optionList = new ArrayList<String>();
		Enumeration<String> e = options.keys();
		while (e.hasMoreElements())
			optionList.add(e.nextElement());
		return optionList;
	}

	public void set(String optionName, String value) { options.put(optionName, value); }

	/**
	 * Stored as decimal text so that getInt can parse it back.
	 */
	public void set(String optionName, int value) { options.put(optionName, new Integer(value).toString()); }

	public void set(String optionName, double value) { options.put(optionName, new Double(value).toString()); }

	public void set(String optionName, boolean value) { options.put(optionName, value ? "true" : "false"); }

	public String getString(String optionName)
	{
		String value = options.get(optionName);
		if (value == null)
			throw new IllegalArgumentException("Failed to get option \"" + optionName + "\"");
		return value;
	}

	public int getInt(String optionName)
	{
		try
		{
			// A missing name reaches the parser as null, which fails like badly formed text, so
			// both cases surface as the same IllegalArgumentException.
			return Integer.parseInt(options.get(optionName));
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Failed to get option \"" + optionName + "\"");
		}
	}

	public double getDouble(String optionName)
	{
		try
		{
			return Double.parseDouble(options.get(optionName));
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Failed to get option \"" + optionName + "\"");
		}
	}

	/**
	 * Matching ignores case, so TRUE is accepted, but any other word, such as yes, throws.
	 */
	public boolean getBoolean(String optionName)
	{
		String value = options.get(optionName);
		if (value != null)
		{
			value = value.toLowerCase();
			if (value.equals("true"))
				return true;
			else if (value.equals("false"))
				return false;
		}
		throw new IllegalArgumentException("Failed to get option \"" + optionName + "\"");
	}

	/**
	 * Returns false on a read or XML error, and true even when the file has no options element.
	 * Values read before an error stay in the table, and loading merges into whatever is already
	 * stored.
	 */
	public boolean load(String fileName)
	{
		try (FileInputStream fis = new FileInputStream(fileName))
		{
			XMLInputFactory xmlif = XMLInputFactory.newInstance();
			// Stops the parser from resolving external entities named in the file.
			xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader reader = xmlif.createXMLStreamReader(fileName, fis);
			while (reader.hasNext())
			{
				int eventType = reader.next();
				if (eventType == XMLStreamConstants.START_ELEMENT)
				{
					String elementName = reader.getLocalName();
					if (elementName.equals("options"))
					{
						readOptions(reader);
						// Only the first options element is read; any later ones are ignored.
						break;
					}
				}
			}
		}
		catch (IOException|XMLStreamException e){ return false; }
		return true;
	}

	private void readOptions(XMLStreamReader reader) throws XMLStreamException
	{
		String elementName = null;
		while (reader.hasNext())
		{
			int eventType = reader.next();
			switch (eventType)
			{
				case XMLStreamConstants.START_ELEMENT:
					elementName = reader.getLocalName();
					// Each attribute of an option element becomes its own entry, so option
					// diameter="0.5" stores diameter as "0.5"; other elements are passed over.
					if (elementName.equals("option"))
					{
						int count = reader.getAttributeCount();
						for (int i = 0; i < count; i++)
						{
							String key = reader.getAttributeLocalName(i);
							String value = reader.getAttributeValue(i);
							options.put(key,value);
						}
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					elementName = reader.getLocalName();
					// Only the closing options tag ends the read, so closing option tags are
					// skipped.
					if (elementName.equals("options"))
						return;
					break;
			}
		}
	}

	public Options()
	{
		options = new Hashtable<String,String>();
	}
}
