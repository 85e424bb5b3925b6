/*
 * Parses an XML file with SAX into a tree of SimpleElement nodes, each holding a local name,
 * attributes sorted by local name, child elements in document order, and trimmed text chunks.
 * SimpleElementReader keeps a stack of ReaderState builders. Each element start saves the current
 * builder and opens a new one, and each element end turns the builder into a SimpleElement and
 * appends it to the parent's child list. A sentinel builder with a null name collects the
 * top-level elements, and load accepts the result only when there is exactly one. dump prints the
 * finished tree with indentation.
 */
package jhg.xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

//###################################################################################################
//###################################################################################################
//###################################################################################################
//###################################################################################################
//###################################################################################################
public class SimpleElement
{
    public static void main(String[] args)
    {
    	// Fixed input path; main loads it and prints the tree, or prints the exception if loading
    	// fails.
    	String fileName = "C:/Data/Test100/Test100.xml";

    	try
    	{
        	SimpleElement se = SimpleElement.load(fileName);

        	dump(se);
    	}
    	catch (SimpleElementException see)
    	{
    		System.out.println(see);
    	}

    	System.out.println("Done");
    }
    
    public static void dump(SimpleElement se)
    {
    	dump(se, 0);
    }
    
    /**
     * Indents two spaces per level, so level 2 gives four spaces. All children are printed before
     * this element's content strings, so text that sat between children shows up after them.
     */
    public static void dump(SimpleElement se, int level)
    {
    	StringBuilder sb = new StringBuilder();
    	
    	for (int i = 0; i < level; i++) sb.append("  ");

    	String ws = sb.toString();
    	
    	System.out.println(ws + se.name());
    	
    	for (String name : se.attributeNames())
    	{
    		System.out.println(ws + "  - " + name + "=" + se.attributeValue(name));
    	}
    	
    	for (int i = 0; i < se.childCount(); i++)
    	{
    		dump(se.child(i), level+1);
    	}
    
    	for (int i = 0; i < se.contentCount(); i++)
    	{
    		System.out.println(ws + "  [" + se.content(i) + "]");
    	}
    }


//===========================================================================================================================================================
//===========================================================================================================================================================
//=====    inner class to use the SAX magic to load the XML file into SimpleElements
//===========================================================================================================================================================
//===========================================================================================================================================================
//===========================================================================================================================================================

    private static class SimpleElementReader extends DefaultHandler
    {
        private String url;
        
        /**
         * Turns the file name into an absolute path with forward slashes and a leading slash, and
         * this string is later passed to XMLReader.parse as the system id. For example,
         * C:\data\a.xml on Windows becomes /C:/data/a.xml.
         */
        public SimpleElementReader(String fileName)
        {
        	super();
        	
        	url = new File(fileName).getAbsolutePath();
        	
        	if (File.separatorChar != '/') url = url.replace(File.separatorChar, '/');
        	
        	if (!url.startsWith("/")) url = "/" + url;
        }
        
        /**
         * Namespace awareness is what makes SAX fill in the localName passed to startElement and
         * the attribute local names used by ReaderState. Parser, IO and configuration failures are
         * all rethrown as SimpleElementException carrying only the original message.
         */
        public List<SimpleElement> load() throws SimpleElementException
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            
            spf.setNamespaceAware(true);
            
            try
            {
                // do not resolve external entities
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                SAXParser saxParser = spf.newSAXParser();

                XMLReader xmlReader = saxParser.getXMLReader();

                xmlReader.setContentHandler(this);

                xmlReader.parse(url);
            }
            catch (SAXException se)
            {
            	throw new SimpleElementException("SimpleElementException: " + se.getMessage());
            }
            catch (IOException ioe)
            {
            	throw new SimpleElementException("SimpleElementException: " + ioe.getMessage());
            }
            catch (ParserConfigurationException pce)
            {
            	throw new SimpleElementException("SimpleElementException: " + pce.getMessage());
            }

            // After every start has been matched by an end, state is the sentinel again, and its
            // children are the top-level elements.
            return state.children;
        }

        
        /**
         * Mutable builder for one element while its content is still arriving. The sentinel passes
         * null attributes and gets an empty map.
         */
        private static class ReaderState
        {
            String name;
            Map<String,String> attributes;
            List<SimpleElement> children;
            List<String> strings;
            
            public ReaderState(String name, Attributes amap)
            {
                this.name = name;
                attributes = new TreeMap<String,String>();
                // Attributes are keyed by local name, so two attributes with the same local name
                // in different namespaces collide and the later one wins.
                if (amap != null) for (int i = 0; i < amap.getLength(); i++) attributes.put(amap.getLocalName(i), amap.getValue(i));
                children = new ArrayList<SimpleElement>();
                strings = new ArrayList<String>();
            }
        }

        /**
         * Builders of the enclosing elements; its depth equals the current nesting depth.
         */
        private Deque<ReaderState> stack = new ArrayDeque<ReaderState>();
        
        private ReaderState state = new ReaderState(null, null);

        
        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
        {
            // The parent builder must be saved before being replaced, because endElement pops it
            // to attach the finished child.
            stack.push(state);
            
            state = new ReaderState(localName, atts);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            String[] s = new String[state.strings.size()];
            
            s = state.strings.toArray(s);
            
            // The element takes the builder's map and list by reference. The builder is dropped
            // right after the pop, so nothing else changes them.
            SimpleElement se = new SimpleElement(state.name, state.attributes, state.children, s);
            
            state = stack.pop();
            
            state.children.add(se);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            // SAX may deliver one run of text in several calls, so each chunk is trimmed and
            // stored on its own. A run split as "hel" and "lo" is stored as two strings, and
            // whitespace-only chunks such as indentation are dropped.
            StringBuilder sb = new StringBuilder();
            
            sb.append(ch, start, length);
            
            String s = sb.toString().trim();
            
            if (s.length() > 0) state.strings.add(s);
        }
    }
    
   
//===========================================================================================================================================================
//===========================================================================================================================================================
//=====    SimpleElement class implementation
//===========================================================================================================================================================
//===========================================================================================================================================================
//===========================================================================================================================================================

    // element name
    private String name;
    
    // attribute names and values
    private Map<String,String> attributes;

    // child elements
    private List<SimpleElement> children;
    
    // element content strings
    private String[] strings = null;
    
    
    // element name
    public String name()
    {
        return name;
    }
    
    // set of element attribute names
    public Set<String> attributeNames()
    {
        // Names come back in sorted order because the map is a TreeMap, and the set is a view of
        // this element's own map.
        return attributes.keySet();
    }
    
    // the value of a named attribute
    public String attributeValue(String name)
    {
        // Returns null for a name the element does not have.
        return attributes.get(name);
    }
    
    // number of child elements
    public int childCount()
    {
        return children.size();
    }
    
    // i-th child element
    public SimpleElement child(int index)
    {
        // Valid indexes run from 0 to childCount()-1; anything else throws
        // IndexOutOfBoundsException.
        return children.get(index);
    }
    
    // number of content strings
    public int contentCount()
    {
        return strings.length;
    }
    
    // i-th content string
    public String content(int index)
    {
        return strings[index];
    }
    
    
    // constructed only by the reader while loading
    private SimpleElement(String name, Map<String,String> attributes, List<SimpleElement> children, String[] strings)
    {
        this.name = name;
        this. attributes = attributes;
        this.children = children;
        this.strings = strings;
    }

    
    // read an XML file and return the root
    public static SimpleElement load(String fileName) throws SimpleElementException
    {
        // Each call builds a fresh reader, so no parse state carries over between loads.
        SimpleElementReader ser = new SimpleElementReader(fileName);
        
        List<SimpleElement> sel = ser.load();
        
        // Any count of top-level elements other than one is rejected.
        if (sel.size() != 1) throw new SimpleElementException("Muliple root elements.");
        
        return sel.get(0);
    }
}


//###################################################################################################
//###################################################################################################
//###################################################################################################
//###################################################################################################
//###################################################################################################
