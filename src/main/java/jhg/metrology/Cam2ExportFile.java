/*
 * Reads and writes point exports in which each row holds one probed point tagged with a feature
 * name, with fields separated by commas or tabs. load finds the Feature, x, y and z columns from
 * the header row. It then groups the rows that follow into one MeasuredFeature per name. Create
 * writes simulated rows in that same tab-separated layout, and load trims the padded header names,
 * so load can read Create's output.
 */
package jhg.metrology;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jhg.math.Point3;
import jhg.math.Vector3;

public class Cam2ExportFile {

	private Cam2ExportFile() {
	}

	/**
	 * Returns null for an empty file. Returns an empty set when the header lacks any of the four
	 * columns, or when reading or parsing fails; in that case points already read are dropped.
	 */
	public static final MeasurementSet load( String path ) {
		List<MeasuredFeature> features = new ArrayList<>();
		Map<String, List<Point3>> map = new HashMap<>();
		try {
			BufferedReader br = null;
			try {
				br = new BufferedReader( new FileReader( path ) );
				String line = br.readLine();
				if( line == null ) {
					return null;
				}
				String[] field = line.split( "," );
				// A header with fewer than four comma-separated fields is taken as tab-separated,
				// and every data row is then split the same way.
				boolean tabSeparated = field.length < 4;
				if( tabSeparated ) {
					field = line.split( "\t" );
				}
				int iFeature = -1;
				int ix = -1;
				int iy = -1;
				int iz = -1;
				for( int i = 0; i < field.length; ++i ) {
					String f = field[i].trim();
					if( f.equals( "Feature" ) ) {
						iFeature = i;
					}
					if( f.equals( "x" ) ) {
						ix = i;
					} else if( f.equals( "y" ) ) {
						iy = i;
					} else if( f.equals( "z" ) ) {
						iz = i;
					}
				}
				if( iFeature < 0 || ix < 0 || iy < 0 || iz < 0 ) {
					return new MeasurementSet( features );
				}
				while( ( line = br.readLine() ) != null ) {
					// Blank rows and rows starting with '!' are skipped.
					if( line.isEmpty() || line.charAt( 0 ) == '!' ) {
						continue;
					}
					field = line.split( tabSeparated ? "\t" : "," );
					String name = field[iFeature].trim();
					double x = Double.parseDouble( field[ix] );
					double y = Double.parseDouble( field[iy] );
					double z = Double.parseDouble( field[iz] );
					Point3 p = Point3.of( x, y, z );
					List<Point3> list = map.get( name );
					if( list == null ) {
						list = new ArrayList<>();
						map.put( name, list );
					}
					list.add( p );
				}
			} finally {
				if( br != null ) {
					br.close();
				}
			}
		} catch( Exception e ) {
			System.out.println( e );
			return new MeasurementSet( features );
		}
		// Features come out in HashMap iteration order rather than file order, while each feature
		// keeps its points in file order.
		for( String name : map.keySet() ) {
			features.add( new MeasuredFeature( name, map.get( name ) ) );
		}
		return new MeasurementSet( features );
	}

	/**
	 * Each sphere gets measurementCount rows, with Id counting down to 1. Each point is the
	 * centre, plus a random direction scaled to the radius, plus Gaussian noise with the given
	 * standard deviation on each axis. Returns false if writing or closing the file fails.
	 */
	public static final boolean Create( String path, List<ToolingBall> spheres, double standardDeviation, int measurementCount ) {
		final Random random = new Random();
		FileWriter fw = null;
		try {
			fw = new FileWriter( path );
			fw.write( "Enabled\tFeature          \tId\tx       \ty       \tz       \ti\tj\tk\tDev From Fit\tDevice Position  \tProbe\tDevice Name    \r\n" );
			for( ToolingBall tb : spheres ) {
				for( int i = measurementCount; i > 0; --i ) {
					Vector3 v0 = Vector3.of( random.nextGaussian(), random.nextGaussian(), random.nextGaussian() );
					Vector3 v1 = Vector3.of( random.nextGaussian(), random.nextGaussian(), random.nextGaussian() );
					// Normalising three independent Gaussians gives a direction spread evenly over
					// the sphere, so the unnoised point lies exactly on the ball's surface.
					v0 = v0.normalised().multipliedBy( tb.radius() );
					v1 = v1.multipliedBy( standardDeviation );
					Point3 p = tb.centre().plus( v0.plus( v1 ) );
					fw.write( String.format( "Checked\t%s           \t%d \t%8.3f \t%8.3f\t%8.3f \t \t \t \t0.000       \tDevice Position 1\t5.986\tE09-05-11-08800\r\n", tb.name(), i, p.x(), p.y(), p.z() ) );
				}
			}
		} catch( Exception e ) {
			return false;
		} finally {
			if( fw != null ) {
				try {
					fw.close();
				} catch( IOException e ) {
					return false;
				}
			}
		}
		return true;
	}
}
