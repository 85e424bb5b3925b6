/*
 * Checked exception that carries a message describing an XML load failure.
 */
package jhg.xml;

public class SimpleElementException extends Exception
{
    public SimpleElementException(String message)
    {
    	super(message);
    }
}
