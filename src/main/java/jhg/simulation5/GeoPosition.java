package jhg.simulation5;

//*****************************************************************************
//**
//**   GeoPosition
//**
//*****************************************************************************

public class GeoPosition {

/**
 * Accepts either a plain decimal such as "51.5" or a degrees-minutes-seconds form ending in N or
 * S; anything shorter than 6 characters is rejected, so "1.5" throws.
 */
public static double parseLatitude(String s) {
	
	// remove any whitespace and convert to upper case
	s = s.trim().toUpperCase();
	
	// get the string length, which must be at least 6
	int i = s.length();
	if (i < 6) throw new NumberFormatException();
	
	// handle the decimal case (just a double in the string)
	try {
		// A trailing digit marks the decimal form; its parse failure is rethrown without a message
		// so every rejection looks alike.
		if (Character.isDigit(s.charAt(i - 1))) return Double.parseDouble(s);
	} catch (NumberFormatException x) { 
		// make this exception identical to the one thrown below
		throw new NumberFormatException();
	}		
	
	// the string must be in the form "dd mm ss.ds...S" or "dd mm ss.ds...N"
	int sign = 0;
	switch (s.charAt(i - 1)) {
		case 'N': sign = 1; break;
		case 'S': sign = -1; break;
		default: throw new NumberFormatException();
	}
	
	// parse the rest of the string
	return sign * parseDegreesMinutesSeconds(s);
	
}

/**
 * Same rules as parseLatitude, with E as positive and W as negative.
 */
public static double parseLongitude(String s) {
	
	// remove any whitespace and convert to upper case
	s = s.trim().toUpperCase();
	
	// get the string length, which must be at least 6
	int i = s.length();
	if (i < 6) throw new NumberFormatException();
	
	// handle the decimal case (just a double in the string)
	try {
		if (Character.isDigit(s.charAt(i - 1))) return Double.parseDouble(s);
	} catch (NumberFormatException x) {
		// make this exception identical to the one thrown below		
		throw new NumberFormatException();
	}
	
	// the string must be in the form "dd mm ss.ds...E" or "dd mm ss.ds...W"
	int sign = 0;
	switch (s.charAt(i - 1)) {
		case 'E': sign = 1; break;
		case 'W': sign = -1; break;
		default: throw new NumberFormatException();
	}
	
	// parse the rest of the string
	return sign * parseDegreesMinutesSeconds(s);
	
}

/**
 * Degrees must be below 180 and minutes below 60; seconds are not range-checked. For "51 30 36N":
 * 51 + 30/60 + 36/3600 = 51.51.
 */
private static double parseDegreesMinutesSeconds(String s) {
	
	int i = 0, deg = 0, min = 0;
	
	// get the degrees, which must all be digits followed by a non-digit
	while (i < s.length() && Character.isDigit(s.charAt(i))) {
		deg = 10 * deg + Character.digit(s.charAt(i++), 10);
	}
	if (deg >= 180) throw new NumberFormatException();
	
	// ignore non-digit delimiters
	while (i < s.length() && !Character.isDigit(s.charAt(i))) i++;
	
	// get the minutes, which must all be digits followed by a non-digit
	while (i < s.length() && Character.isDigit(s.charAt(i))) {
		min = 10 * min + Character.digit(s.charAt(i++), 10);
	}
	if (min >= 60) throw new NumberFormatException();
	
	// ignore non-digit delimiters
	while (i < s.length() && !Character.isDigit(s.charAt(i))) i++;
	
	// get the seconds, up to and including the last digit
	int j = s.length() - 1;
	while (j > i && !Character.isDigit(s.charAt(j))) j--;
	// If no seconds digits follow, this substring is empty and parseDouble throws
	// NumberFormatException.
	double sec1 = Double.parseDouble(s.substring(i, j + 1));
	
	// convert to decimal representation
	return deg + min / 60.0 + sec1 / 3600.0;
	
}

}
