/*
 * Contract for images that expose a size and a double value for each (x, y).
 */
package jhg.tiff;

public interface ComplexImageBase
{
    int size();
    double rangeValue(int x, int y);
}
