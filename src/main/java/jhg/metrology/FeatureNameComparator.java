package jhg.metrology;

import java.util.Comparator;

/**
 * Orders names by their prefix and then by the numeric value of their trailing digits, so "B2"
 * comes before "B10". Null sorts first.
 */
public class FeatureNameComparator implements Comparator<String> {

	// Splits a name into its prefix and its trailing digits.
	private String[] split( String s ) {
		int n = s.length();
		while( n > 0 ) {
			if( !Character.isDigit( s.charAt( n - 1 ) ) ) {
				break;
			}
			--n;
		}
		String[] ss = new String[2];
		ss[0] = s.substring( 0, n );
		ss[1] = s.substring( n );
		return ss;
	}

	@Override
	public int compare( String s0, String s1 ) {
		if( s0 == null ) {
			return s1 == null ? 0 : -1;
		}
		if( s1 == null ) {
			return 1;
		}
		String[] ss0 = split( s0 );
		String[] ss1 = split( s1 );
		int result = ss0[0].compareTo( ss1[0] );
		// The digits are compared numerically only when both names have them; otherwise a name
		// without digits, such as "B", comes before "B1".
		if( result == 0 && ss0[1].length() > 0 && ss1[1].length() > 0 ) {
			result = Double.compare( Double.parseDouble( ss0[1] ), Double.parseDouble( ss1[1] ) );
		} else if( result == 0 ) {
			result = Integer.compare( ss0[1].length(), ss1[1].length() );
		}
		return result;
	}

}
