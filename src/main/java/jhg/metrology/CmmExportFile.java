/*
 * Parses text exports of measured features in three ways. load and loadPoints look for lines
 * starting with a run of underscores, and after each one read either a named point table or a
 * single X/Y/Z point. loadFeatures dispatches on keyword lines such as SPHERE or PLANE. It reads a
 * fixed sequence of X, Y, Z lines, then I, J, K or D lines where the feature has them, then an
 * optional point table. All helpers advance one shared BufferedReader, so they must be called in
 * the order the file lays out its lines. Any failure that escapes the helpers makes the public
 * method return an empty result.
 */
package jhg.metrology;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jhg.math.Point3;
import jhg.math.Vector3;

public class CmmExportFile {

	private CmmExportFile() {
	}

	/**
	 * Reads the name line that follows a separator, then skips to the PtNo header. Each row with
	 * exactly eight tokens gives x, y and z from tokens 1 to 3. The first row with a different
	 * count ends the table and is consumed. Returns null at end of input or when no rows were
	 * read.
	 */
	private static MeasuredFeature readFeature( BufferedReader br ) throws IOException {
		String line = br.readLine();
		if( line == null ) {
			return null;
		}
		String name = line.trim();
		while( ( line = br.readLine() ) != null && !line.startsWith( "PtNo" ) ) {
			;
		}
		if( line == null ) {
			return null;
		}
		List<Point3> points = new ArrayList<>();
		while( ( line = br.readLine() ) != null ) {
			String[] field = line.split( "\\s+" );
			List<String> token = new ArrayList<>();
			for( int i = 0; i < field.length; ++i ) {
				String s = field[i].trim();
				if( s.length() > 0 ) {
					token.add( s );
				}
			}
			if( token.size() != 8 ) {
				break;
			}
			double x = Double.parseDouble( token.get( 1 ) );
			double y = Double.parseDouble( token.get( 2 ) );
			double z = Double.parseDouble( token.get( 3 ) );
			points.add( Point3.of( x, y, z ) );
		}
		if( points.size() == 0 ) {
			return null;
		}
		return new MeasuredFeature( name, points );
	}

	/**
	 * Collects one feature after every separator line; features whose table is empty or missing
	 * are left out.
	 */
	public static final MeasurementSet load( String path ) {
		List<MeasuredFeature> features = new ArrayList<>();
		try {
			BufferedReader br = null;
			try {
				br = new BufferedReader( new FileReader( path ) );
				String line;
				while( ( line = br.readLine() ) != null ) {
					if( line.startsWith( "________" ) ) {
						MeasuredFeature f = readFeature( br );
						if( f != null ) {
							features.add( f );
						}
					}
				}
			} finally {
				if( br != null ) {
					br.close();
				}
			}
		} catch( Exception e ) {
			System.out.println( e );
			features.clear();
		}
		return new MeasurementSet( features );
	}

	/**
	 * Returns one point per separator that is followed by a Z line, or an empty list if any read
	 * or parse fails.
	 */
	public static final List<Point3> loadPoints( String path ) {
		List<Point3> points = new ArrayList<>();
		try {
			BufferedReader br = null;
			try {
				br = new BufferedReader( new FileReader( path ) );
				String line;
				while( ( line = br.readLine() ) != null ) {
					if( line.startsWith( "________" ) ) {
						Point3 p = loadPoint( br );
						if( p != null ) {
							points.add( p );
						}
					}
				}
			} finally {
				if( br != null ) {
					br.close();
				}
			}
		} catch( Exception e ) {
			System.out.println( e );
			points.clear();
		}
		return points;
	}

	/**
	 * Scans lines whose first token starts with X, Y or Z and takes the second token as that
	 * coordinate. The Z line completes the point, so a missing X or Y stays NaN. Returns null if
	 * input ends before a Z line.
	 */
	private static final Point3 loadPoint( BufferedReader br ) throws NumberFormatException, IOException {
		String line;
		double x = Double.NaN;
		double y = Double.NaN;
		double z = Double.NaN;
		while( ( line = br.readLine() ) != null ) {
			String[] field = line.split( "\\s+" );
			List<String> token = new ArrayList<>();
			for( int i = 0; i < field.length; ++i ) {
				String s = field[i].trim();
				if( s.length() > 0 ) {
					token.add( s );
				}
			}
			if( token.size() >= 2 ) {
				String t0 = token.get( 0 );
				String t1 = token.get( 1 );
				if( t0.startsWith( "X" ) ) {
					x = Double.parseDouble( t1 );
				} else if( t0.startsWith( "Y" ) ) {
					y = Double.parseDouble( t1 );
				} else if( t0.startsWith( "Z" ) ) {
					z = Double.parseDouble( t1 );
					return Point3.of( x, y, z );
				}
			}
		}
		return null;
	}

	public static final List<CmmFeature> loadFeatures( String path ) {
		return loadFeatures( 0, path );
	}

	/**
	 * column picks which number on each X/Y/Z, I/J/K and D line is used, counting from 0 after the
	 * letter. Lines are trimmed only for the keyword test, and features whose loader returns null
	 * are skipped.
	 */
	public static final List<CmmFeature> loadFeatures( int column, String path ) {
		List<CmmFeature> features = new ArrayList<>();
		try {
			BufferedReader br = null;
			try {
				br = new BufferedReader( new FileReader( path ) );
				String line;
				while( ( line = br.readLine() ) != null ) {
					line = line.trim();
					if( line.startsWith( "SPHERE" ) ) {
						CmmSphere s = loadSphere( column, line, br );
						if( s != null ) {
							features.add( s );
						}
					} else if( line.startsWith( "LINE" ) ) {
						CmmLine s = loadLine( column, line, br );
						if( s != null ) {
							features.add( s );
						}
					} else if( line.startsWith( "PLANE" ) ) {
						CmmPlane s = loadPlane( column, line, br );
						if( s != null ) {
							features.add( s );
						}
					} else if( line.startsWith( "POINT" ) ) {
						CmmPoint s = loadPoint( column, line, br );
						if( s != null ) {
							features.add( s );
						}
					} else if( line.startsWith( "CYLNDR" ) ) {
						CmmCylinder c = loadCylinder( column, line, br );
						if( c != null ) {
							features.add( c );
						}
					}
				}
			} finally {
				if( br != null ) {
					br.close();
				}
			}
		} catch( Exception e ) {
			System.out.println( e );
			features.clear();
		}
		return features;
	}

	private static CmmSphere loadSphere( int column, String firstLine, BufferedReader br ) {
		try {
			Point3 centre = readPosition( column, br );
			if( centre == null ) {
				return null;
			}
			String line = br.readLine();
			if( line == null || !line.startsWith( "D " ) ) {
				return null;
			}
			String[] field = line.split( "\\s+" );
			if( field.length < 3 ) {
				return null;
			}
			// field[0] is the D itself, so column 0 reads field[1]. The value is a diameter, so a
			// D line of 25.4 gives radius 12.7.
			double radius = 0.5 * Double.parseDouble( field[column + 1] );
			// A missing point table gives null points rather than a failed sphere.
			List<Point3> points = readPoints( br );
			return CmmSphere.of( extractName( firstLine ), centre, radius, points );
		} catch( IOException ex ) {
			return null;
		} catch( NumberFormatException ex ) {
			return null;
		}
	}

	/**
	 * Needs X, Y, Z lines and then I, J, K lines straight after the keyword line; the point table
	 * may be absent.
	 */
	private static CmmLine loadLine( int column, String firstLine, BufferedReader br ) {
		Point3 p = readPosition( column, br );
		if( p == null ) {
			return null;
		}
		Vector3 d = readDirection( column, br );
		if( d == null ) {
			return null;
		}
		List<Point3> points = readPoints( br );
		return CmmLine.of( extractName( firstLine ), p, d, points );
	}

	private static CmmPlane loadPlane( int column, String firstLine, BufferedReader br ) {
		Point3 p = readPosition( column, br );
		if( p == null ) {
			return null;
		}
		Vector3 d = readDirection( column, br );
		if( d == null ) {
			return null;
		}
		List<Point3> points = readPoints( br );
		return CmmPlane.of( extractName( firstLine ), p, d, points );
	}

	/**
	 * Reads only the position and direction, leaving any later lines to the main loop in
	 * loadFeatures.
	 */
	private static CmmPoint loadPoint( int column, String firstLine, BufferedReader br ) {
		Point3 p = readPosition( column, br );
		if( p == null ) {
			return null;
		}
		Vector3 d = readDirection( column, br );
		if( d == null ) {
			return null;
		}
		return CmmPoint.of( extractName( firstLine ), p, d );
	}

	/**
	 * Reads the position, the axis direction and a D line in that order, halving the diameter just
	 * as loadSphere does.
	 */
	private static CmmCylinder loadCylinder( int column, String firstLine, BufferedReader br ) {
		try {
			Point3 p = readPosition( column, br );
			if( p == null ) {
				return null;
			}
			Vector3 d = readDirection( column, br );
			if( d == null ) {
				return null;
			}
			String line = br.readLine();
			if( line == null || !line.startsWith( "D " ) ) {
				return null;
			}
			String[] field = line.split( "\\s+" );
			if( field.length < 3 ) {
				return null;
			}
			double radius = 0.5 * Double.parseDouble( field[column + 1] );
			List<Point3> points = readPoints( br );
			return CmmCylinder.of( extractName( firstLine ), p, d, radius, points );
		} catch( IOException ex ) {
			return null;
		} catch( NumberFormatException ex ) {
			return null;
		}
	}

	/**
	 * Each of the three lines must start with its letter and a space. The letter is cut off and
	 * the rest is split into numbers. An IO or number error gives null, while a column past the
	 * last number throws out to loadFeatures, which then clears its whole list.
	 */
	private static Point3 readPosition( int column, BufferedReader br ) {
		try {
			String line = br.readLine();
			if( line == null || !line.startsWith( "X " ) ) {
				return null;
			}
			List<String> s = splitExportLine( line.substring( 1 ).trim() );
			double x = Double.parseDouble( s.get( column ) );
			line = br.readLine();
			if( line == null || !line.startsWith( "Y " ) ) {
				return null;
			}
			s = splitExportLine( line.substring( 1 ).trim() );
			double y = Double.parseDouble( s.get( column ) );
			line = br.readLine();
			if( line == null || !line.startsWith( "Z " ) ) {
				return null;
			}
			s = splitExportLine( line.substring( 1 ).trim() );
			double z = Double.parseDouble( s.get( column ) );
			return Point3.of( x, y, z );
		} catch( IOException ex ) {
			return null;
		} catch( NumberFormatException ex ) {
			return null;
		}
	}

	/**
	 * Uses the same scheme as readPosition for the I, J and K lines, and returns the components as
	 * read, without normalising them.
	 */
	private static Vector3 readDirection( int column, BufferedReader br ) {
		try {
			String line = br.readLine();
			if( line == null || !line.startsWith( "I " ) ) {
				return null;
			}
			List<String> s = splitExportLine( line.substring( 1 ).trim() );
			double x = Double.parseDouble( s.get( column ) );
			line = br.readLine();
			if( line == null || !line.startsWith( "J " ) ) {
				return null;
			}
			s = splitExportLine( line.substring( 1 ).trim() );
			double y = Double.parseDouble( s.get( column ) );
			line = br.readLine();
			if( line == null || !line.startsWith( "K " ) ) {
				return null;
			}
			s = splitExportLine( line.substring( 1 ).trim() );
			double z = Double.parseDouble( s.get( column ) );
			return Vector3.of( x, y, z );
		} catch( IOException ex ) {
			return null;
		} catch( NumberFormatException ex ) {
			return null;
		}
	}

	/**
	 * Skips lines up to a PtNo header. It returns null if a line starting with a space or an
	 * underscore comes first, which means the feature has no table. After the header, each row
	 * that starts with a space gives x, y and z from fields 1 to 3. The first row without a
	 * leading space ends the table and is consumed.
	 */
	private static List<Point3> readPoints( BufferedReader br ) {
		try {
			String line;
			while( ( line = br.readLine() ) != null ) {
				if( line.startsWith( " " ) || line.startsWith( "_" ) ) {
					return null;
				}
				if( line.startsWith( "PtNo " ) ) {
					break;
				}
			}
			List<Point3> points = new ArrayList<>();
			while( ( line = br.readLine() ) != null && line.startsWith( " " ) ) {
				List<String> fields = splitExportLine( line.trim() );
				if( fields.size() < 4 ) {
					return null;
				}
				double x = Double.parseDouble( fields.get( 1 ) );
				double y = Double.parseDouble( fields.get( 2 ) );
				double z = Double.parseDouble( fields.get( 3 ) );
				points.add( Point3.of( x, y, z ) );
			}
			// An empty table is reported as null, the same as a missing one.
			return points.size() > 0 ? points : null;
		} catch( IOException ex ) {
			return null;
		} catch( NumberFormatException ex ) {
			return null;
		}
	}

	// Splits a line into numbers, also separating numbers written without whitespace between them.
	private static List<String> splitExportLine( String line ) {
		String[] pieces = line.split( "\\s+" );
		List<String> result = new ArrayList<>( 10 );
		for( int i = 0; i < pieces.length; ++i ) {
			int start = 0;
			int end;
			// The loop ends when endIndex returns -1 or an end that is not past start.
			while( ( end = endIndex( start, pieces[i] ) ) > start ) {
				String s = pieces[i].substring( start, end );
				result.add( s );
				start = end;
			}
		}
		return result;
	}

	/**
	 * Finds the next match at or after startIndex and returns where it ends. If at least two
	 * characters follow and the next one is '.', the end moves back one, so that the last digit
	 * starts the next number. For example, "1.234.567" first matches "1.234" with end 5; a '.'
	 * follows, so the end becomes 4, and the string splits into "1.23" and "4.567".
	 */
	private static int endIndex( int startIndex, String line ) {
		String regex = "-?\\d*.\\d*";
		Pattern p = Pattern.compile( regex );
		Matcher matcher = p.matcher( line );
		if( !matcher.find( startIndex ) ) {
			return -1;
		}
		int endIndex = matcher.end();
		if( endIndex < line.length() - 1 ) {
			if( line.charAt( endIndex ) == '.' ) {
				--endIndex;
			}
		}
		return endIndex;
	}

	/**
	 * Takes the second whitespace token of the keyword line, so "SPHERE SPH1" gives "SPH1". A line
	 * with a single token gives an empty string.
	 */
	private static String extractName( String firstLine ) {
		String[] fields = firstLine.split( "\\s+" );
		if( fields.length < 2 ) {
			return "";
		}
		return fields[1];
	}

}
