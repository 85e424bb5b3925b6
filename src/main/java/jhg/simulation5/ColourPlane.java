/*
 * Four plane constants with a parser, of, that accepts exactly "B", "G", "R" or "N". Any other
 * text, including lowercase "b", throws IllegalArgumentException.
 */
package jhg.simulation5;

public enum ColourPlane {
    B,
    G,
    R,
    N;

    public static ColourPlane of(final String planeId) {
        switch (planeId) {
            case "B": return ColourPlane.B;
            case "G": return ColourPlane.G;
            case "R": return ColourPlane.R;
            case "N": return ColourPlane.N;
        }
        throw new IllegalArgumentException("");
    }
}
