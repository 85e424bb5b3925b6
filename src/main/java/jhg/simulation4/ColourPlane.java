/*
 * Lists four colour planes; of maps the exact one-letter names to them and throws
 * IllegalArgumentException for any other name.
 */
package jhg.simulation4;

public enum ColourPlane {
	B, G, R, N;

	public static ColourPlane of(final String name) {
		switch(name) {
		case "B":
			return B;
		case "G":
			return G;
		case "R":
			return R;
		case "N":
			return N;
		}

		throw new IllegalArgumentException("");
	};
}
