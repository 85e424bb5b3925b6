package jhg.simulation;

public class GeoPosition {
  // Accepts decimal degrees (string ending in a digit), or degrees, minutes
  // and seconds followed by N or S.
  // Throws NumberFormatException if String isn't in one of these formats.
  public static double parseLatitude(String s) {
    // The length check runs after trimming, so any entry shorter than 6 characters is rejected,
    // even a plain decimal like "45.5".
    s = s.trim().toUpperCase();
    int i = s.length();
    if (i < 6) throw new NumberFormatException();
    try {
      // A failed decimal parse is swallowed on purpose, so the string falls through to the
      // hemisphere test, which then throws because its last character is a digit.
      if (Character.isDigit(s.charAt(i - 1))) return Double.parseDouble(s);
    } catch (NumberFormatException e) {}
    int sign = 0;
    char last = s.charAt(i - 1);
    if (last == 'N') sign = 1;
    else if (last == 'S') sign = -1;
    else throw new NumberFormatException();
    // Only a trailing N or S picks the sign; a minus sign in the text is skipped with the other
    // non-digits by the parser below.
    return sign * parseDegreesMinutesSeconds(s);
  }
  
  // Accepts decimal degrees (string ending in a digit), or degrees, minutes
  // and seconds followed by E or W.
  // Throws NumberFormatException if String isn't in one of these formats.
  public static double parseLongitude(String s) {
    s = s.trim().toUpperCase();
    int i = s.length();
    if (i < 6) throw new NumberFormatException();
    try {
      if (Character.isDigit(s.charAt(i - 1))) return Double.parseDouble(s);
    } catch (NumberFormatException e) {}
    int sign = 0;
    char last = s.charAt(i - 1);
    if (last == 'E') sign = 1;
    else if (last == 'W') sign = -1;
    else throw new NumberFormatException();
    return sign * parseDegreesMinutesSeconds(s);
  }
  
  /**
   * Reads leading digits as degrees, skips any separators, reads minutes, skips again, then parses
   * everything up to the last digit as decimal seconds. For example "45 30 36.5N" gives 45 + 0.5 +
   * 36.5/3600 = about 45.5101.
   */
  private static double parseDegreesMinutesSeconds(String s) {
    int index = 0;
    int degrees = 0;
    while (index < s.length() && Character.isDigit(s.charAt(index))) {
      degrees = 10 * degrees + Character.digit(s.charAt(index++),10);
    }
    // This bound is 180 for latitude as well, so a latitude of 100 degrees is accepted.
    if (degrees >= 180) throw new NumberFormatException();
    while (index < s.length() && !Character.isDigit(s.charAt(index))) ++index;
    int minutes = 0;
    while (index < s.length() && Character.isDigit(s.charAt(index))) {
      minutes = 10 * minutes + Character.digit(s.charAt(index++),10);
    }
    if (minutes >= 60) throw new NumberFormatException();
    while (index < s.length() && !Character.isDigit(s.charAt(index))) ++index;
    int end = s.length() - 1;
    while (end > index && !Character.isDigit(s.charAt(end))) --end;
    // end is the index of the last digit of the seconds.
    double seconds = Double.parseDouble(s.substring(index,end + 1));
    // When minutes or seconds are absent, the substring is empty and parseDouble throws
    // NumberFormatException.
    return degrees + minutes/60.0 + seconds/3600.0;
  }
}
