package jhg.math;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Pairs the points of two sets measured in different frames by their mutual distances, and finds the rigid-body transform
 * from the first set to the second. The sets need not have the same size or order, and need not share all their points.
 */

public final class PointMatcher
{
	/**
	 * An absolute difference, in the same units as the point coordinates.
	 */
	private final double tolerance;
	/**
	 * p and q are parallel lists: pair i is (p[i], q[i]). Each match clears and refills them.
	 */
	private final List<Point3> p = new ArrayList<>();
	private final List<Point3> q = new ArrayList<>();

	/**
	 * Returns a matcher for which two distances agree if they differ by no more than {@code tolerance}
	 */

	public PointMatcher (double tolerance) {this.tolerance = tolerance;}

	/**
	 * Returns the number of matched pairs, and the matched points of the first and the second set, pair i at index i
	 */

	public final int matches() {return p.size();}
	/**
	 * These are the live lists, so the next match replaces their contents.
	 */
	public final List<Point3> p() {return p;}
	public final List<Point3> q() {return q;}

	/**
	 * Finds the largest set of pairs (p[i], q[k]) whose mutual distances agree in both sets, and returns the least-squares
	 * transform ({@link GeometricFit#align}) that takes the matched points of {@code ps} onto those of {@code qs}
	 */

	public final Transform3 match (List<Point3> ps, List<Point3> qs)
	{
		final int np = ps.size(), nq = qs.size();
		// Full n-by-n tables: symmetric, with a zero diagonal.
		final double[][] dp = distances (ps), dq = distances (qs);

		// A candidate pair (i, k) is supported by every other point j of ps that has some partner l in qs at the same
		// distance. A set grown from a candidate holds at most its support + 1 pairs.
		final List<int[]> candidates = new ArrayList<>();
		for (int i=0; i<np; ++i)
			for (int k=0; k<nq; ++k)
			{
				int support = 0;
				for (int j=0; j<np; ++j)
					for (int l=0; l<nq; ++l)
						if (agree (dp, dq, i, k, j, l)) {++support; break;}
				candidates.add (new int[] {i, k, support});
			}
		// Highest support first. This lets the loop below stop early.
		candidates.sort (Comparator.comparingInt ((int[] c) -> -c[2]));

		// Grows a set from each candidate in turn, adding every candidate that agrees with all pairs already in it, and
		// keeps the largest set; of sets of equal size, the one whose distances agree best.
		List<int[]> best = new ArrayList<>();
		double bestMismatch = 0;
		for (int[] seed : candidates)
		{
			// Since candidates are sorted, no later seed can beat the best size. The test is
			// strict, so seeds that could still tie go on and may win on mismatch.
			if (seed[2] + 1 < best.size()) break;
			final List<int[]> set = new ArrayList<>();
			set.add (seed);
			// The seed, or any candidate that shares a point with a member, fails agree (i == j or
			// k == l). So each point is used at most once.
			for (int[] c : candidates)
			{
				boolean fits = true;
				for (int[] s : set) if (!agree (dp, dq, c[0], c[1], s[0], s[1])) {fits = false; break;}
				if (fits) set.add (c);
			}
			double mismatch = 0;
			// Runs over ordered pairs, so each pair counts twice. The a == b terms are zero.
			for (int[] a : set) for (int[] b : set) mismatch += Math.abs (dp[a[0]][b[0]] - dq[a[1]][b[1]]);
			if ((set.size() > best.size()) || ((set.size() == best.size()) && (mismatch < bestMismatch)))
			{
				best = set;
				bestMismatch = mismatch;
			}
		}

		// Pairs follow the order of ps, whatever order they were found in.
		best.sort (Comparator.comparingInt ((int[] c) -> c[0]));
		p.clear();
		q.clear();
		for (int[] c : best)
		{
			p.add (ps.get (c[0]));
			q.add (qs.get (c[1]));
		}
		return GeometricFit.align (p, q);
	}

	/**
	 * Pairs (i, k) and (j, l) agree if they are distinct pairs of distinct points at the same distance within tolerance
	 */

	private boolean agree (double[][] dp, double[][] dq, int i, int k, int j, int l)
	{
		// Pairs that share a point of either set never agree.
		return (i != j) && (k != l) && (Math.abs (dp[i][j] - dq[k][l]) <= tolerance);
	}

	private static double[][] distances (List<Point3> points)
	{
		final int n = points.size();
		final double[][] d = new double [n][n];
		for (int i=0; i<n; ++i) for (int j=0; j<n; ++j) d[i][j] = points.get (i).distanceFrom (points.get (j));
		return d;
	}
}
