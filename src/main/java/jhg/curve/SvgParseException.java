/*
 * Checked exception that carries a path-parsing error message for callers.
 */
package jhg.curve;

public class SvgParseException
    extends Exception
{
    public SvgParseException(String message)
    {
        super(message);
    }
}
