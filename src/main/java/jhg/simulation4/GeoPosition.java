package jhg.simulation4;

/**
 * 
 * GeoPosition is a static class for parsing latitude and longitude.
 * 
 */
public class GeoPosition
	{
	/**
	 * Accepts either a plain decimal number or degrees, minutes and seconds ending in N or S, for
	 * example "51 30 15.5N" gives 51 + 30/60 + 15.5/3600 = 51.50431. Inputs shorter than six
	 * characters are rejected.
	 */
	public static double parseLatitude(String s)
		{
		s = s.trim().toUpperCase();
		
		int i = s.length();
		if (i < 6)
			{
			throw new NumberFormatException();
			}
		
		// no suffix, see if it is a number
		
		try
			{
			// If the text ends in a digit but does not parse, the suffix check below throws
			// NumberFormatException.
			if (Character.isDigit(s.charAt(i - 1)))
				{
				return Double.parseDouble(s);
				}
			}
		catch (NumberFormatException e)
			{
			}
		
		// degrees-minutes-seconds N or S
		
		int sign = 0;
		
		char ch = s.charAt(i - 1);
		if (ch == 'N')
			{
			sign = 1;
			}
		else if (ch == 'S')
			{
			sign = -1;
			}
		else
			{
			throw new NumberFormatException();
			}
		
		return sign * parseDegreesMinutesSeconds(s);
		}
	
	/**
	 * Same rules as parseLatitude, but the suffix is E or W.
	 */
	public static double parseLongitude(String s)
		{
		s = s.trim().toUpperCase();
		
		int i = s.length();
		if (i < 6)
			{
			throw new NumberFormatException();
			}

		// no suffix, see if it is a number

		try
			{
			if (Character.isDigit(s.charAt(i - 1)))
				{
				return Double.parseDouble(s);
				}
			}
		catch (NumberFormatException e)
			{
			}
		
		// degrees-minutes-seconds E or W
		
		int sign = 0;
		
		char ch = s.charAt(i - 1);
		if (ch == 'E')
			{
			sign = 1;
			}
		else if (ch == 'W')
			{
			sign = -1;
			}
		else
			{
			throw new NumberFormatException();
			}

		return sign * parseDegreesMinutesSeconds(s);
		}
	
	/**
	 * The suffix is not inspected here. Degrees must be under 180, which also applies to
	 * latitudes, and minutes must be under 60.
	 */
	private static double parseDegreesMinutesSeconds(String s)
		{
		// parse degrees, skip non-digit chars, minutes, skip non-digit chars, seconds, suffix
		
		int i = 0;
		
		// degrees
		
		int degrees = 0;
		while (i < s.length() && Character.isDigit(s.charAt(i)))
			{
			degrees = 10 * degrees + Character.digit(s.charAt(i++), 10);
			}
		
		if (degrees >= 180)
			{
			throw new NumberFormatException();
			}

		// skip non-digit chars
		
		while (i < s.length() && !Character.isDigit(s.charAt(i)))
			{
			i++;
			}

		// minutes
		
		int minutes = 0;
		while (i < s.length() && Character.isDigit(s.charAt(i)))
			{
			minutes = 10 * minutes + Character.digit(s.charAt(i++), 10);
			}
		
		if (minutes >= 60)
			{
			throw new NumberFormatException();
			}

		// skip non-digit chars

		while (i < s.length() && !Character.isDigit(s.charAt(i)))
			{
			i++;
			}
		
		// seconds
		
		int j = s.length() - 1;
		
		// Walks back past the suffix so that only the seconds digits are parsed.
		while (j > i && !Character.isDigit(s.charAt(j)))
			{
			j--;
			}
		
		double seconds = Double.parseDouble(s.substring(i, j + 1));
		
		// we won't check the seconds to see if it's greater than 60.0
		
		return degrees + minutes / 60.0 + seconds / 3600.0;
		}
	}
