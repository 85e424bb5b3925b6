package jhg.metrology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The features of one measurement export, held in their natural (name) order, so an index
 * always picks the same feature whatever order the file or loader gave them in.
 */
public class MeasurementSet implements Iterable<MeasuredFeature> {

	private final List<MeasuredFeature> features;

	public MeasurementSet( List<MeasuredFeature> features ) {
		// A copy, so sorting leaves the caller's list as it was.
		this.features = new ArrayList<>( features );
		// Collections.sort is stable, so features with equal names keep their input order.
		Collections.sort( this.features );
	}

	public final int size() {
		return features.size();
	}

	public final MeasuredFeature get( int index ) {
		return features.get( index );
	}

	/**
	 * Returns the feature with exactly this name, or null if there is none.
	 */
	public final MeasuredFeature get( String name ) {
		// A linear, case-sensitive search. Of equal names, it returns the first in sorted order.
		for( MeasuredFeature f : features ) {
			if( f.name().equals( name ) ) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Returns a new list, which the caller may sort or change, of the features whose names start
	 * with prefix.
	 */
	public final List<MeasuredFeature> featuresWithPrefix( String prefix ) {
		List<MeasuredFeature> result = new ArrayList<>();
		for( MeasuredFeature f : features ) {
			// Case-sensitive. An empty prefix matches every feature.
			if( f.name().startsWith( prefix ) ) {
				result.add( f );
			}
		}
		return result;
	}

	@Override
	public Iterator<MeasuredFeature> iterator() {
		// The list's own iterator. Its remove changes this set.
		return features.iterator();
	}

}
