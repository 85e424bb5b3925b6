/*
 * Pairs a row value with a column value; the constructor alone sets both.
 */
package jhg.fisba;

public class RowColumn<T>
{
    private T r;
    public T r() { return r; }
    
    private T c;
    public T c() { return c; }
    
    public RowColumn(T r, T c)
    {
        this.r = r;
        this.c = c;
    }
}
