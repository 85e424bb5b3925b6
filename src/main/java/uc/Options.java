/*
 * Stores options as strings in a Hashtable. The typed setters turn values into text, and the typed
 * getters parse it back, throwing IllegalArgumentException when the key is absent or the text does
 * not parse. load reads an XML file with StAX and skips ahead to the first element named options.
 * readOptions then copies every attribute of each option element into the table, keyed by
 * attribute local name, until it reaches an end element named ucoptions or the end of the stream.
 * Options read before an error stay in the table.
 */
package uc;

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
	private Hashtable<String,String> options = new Hashtable<String,String>();
	
	/**
	 * Returns a new list, so changing it does not change the options; the key order is whatever
	 * the Hashtable yields.
	 */
	public ArrayList<String> optionNames()
	{
		ArrayList<String> keys = new ArrayList<String>();
		
		Enumeration<String> e = options.keys();
		
		while (e.hasMoreElements()) keys.add(e.nextElement());
		
		return keys;
	}
	
	public void set(String optionName, String value)
	{
		options.put(optionName, value);
	}
	
	public void set(String optionName, int value)
	{
		options.put(optionName, Integer.valueOf(value).toString());
	}
	
	public void set(String optionName, double value)
	{
		options.put(optionName, Double.valueOf(value).toString());
	}
	
	public void set(String optionName, boolean value)
	{
		options.put(optionName, value ? "true" : "false");
	}
	
	public String getString(String optionName)
	{
		String value = options.get(optionName);
		
		if (value == null) throw new IllegalArgumentException("Failed to get option \"" + optionName + "\"");
		
		return value;
	}
	
	public int getInt(String optionName)
	{
		try
		{
			// A missing key passes null to parseInt, which throws, so absent and unparsable values
			// end in the same exception.
			return Integer.parseInt(options.get(optionName));
		}
		catch(Exception e)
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
		catch(Exception e)
		{
			throw new IllegalArgumentException("Failed to get option \"" + optionName + "\"");
		}
	}
	
	public boolean getBoolean(String optionName)
	{
		String value = options.get(optionName);
		
		if (value != null)
		{
			// Matching ignores case, so "TRUE" and "False" are accepted, while anything else such
			// as "1" throws.
			value = value.toLowerCase();
			if (value.equals("true")) return true;
			if (value.equals("false")) return false;
		}
		
		throw new IllegalArgumentException("Failed to get option \"" + optionName + "\"");
	}
	
	public boolean load(String fileName)
	{
		try (FileInputStream fis = new FileInputStream(fileName))
		{
			XMLInputFactory xmlif = XMLInputFactory.newInstance();
			// do not resolve external entities
			xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader reader = xmlif.createXMLStreamReader(fileName, fis);
			
			do
			{
				int eventType = reader.next();
				if (eventType == XMLStreamConstants.START_ELEMENT)
				{
					String elementName = reader.getLocalName();
					// Elements before the first options element are skipped, and the break stops
					// scanning after readOptions returns, so later content is ignored.
					if (elementName.equals("options"))
					{
						readOptions(reader);
						break;
					}
				}
			}
			while (reader.hasNext());
		}
		catch(XMLStreamException | IOException xse)
		{
			return false;
		}
		// Returns false only for XML or IO errors; a file with no options element still returns
		// true and adds nothing.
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
    				if (elementName.equals("option"))
    				{
    					int count = reader.getAttributeCount();
    					for(int i = 0; i < count; i++)
    					{
    						String key = reader.getAttributeLocalName(i);
    						String value = reader.getAttributeValue(i);
    						// One option element can define several options, for example
    						// width="512" mode="fast". A repeated key overwrites the earlier
    						// value.
    						options.put(key,value);
    					}
    				}
    				break;
    				
    			case XMLStreamConstants.END_ELEMENT:
    				elementName = reader.getLocalName();
    				if (elementName.equals("ucoptions")) return;
    				break;
    			default:
    				break;
			}

		}
	}
}
