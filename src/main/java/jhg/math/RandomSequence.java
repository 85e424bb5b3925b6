package jhg.math;

/** Pseudorandom sequence combining linear congruential, xorshift and multiply-with-carry generators, initialised from a seed. */
public final class RandomSequence
{
	/**
	 * u is filled in from the seed; v, w1 and w2 start at fixed nonzero values that every sequence
	 * shares.
	 */
	private long u, v = 2244614371L, w1 = 521288629L, w2 = 362436069L;
	
	/** Constructs a mutable random sequence with the given seed
	 * @param seed Input seed */
	public RandomSequence(long seed)
	{
		// Only the low 32 bits of the seed are used, so seeds differing only above bit 31 give the
		// same sequence.
		u = (seed & 0xFFFFFFFFL ^ v) & 0xFFFFFFFFL;
		// The first two steps mix the seed into v as well as u before any value is returned.
		Next();
		v = u;
		Next();
	}
	
	/** Steps the RNG and returns an unsigned, 32-bit result
	 * @return 32-bit unsigned result */
	public long Next()
	{
		//Subcomponents: linear congruential and xorshift
		u = (u * 2891336453L & 0xFFFFFFFFL) + 1640531513L & 0xFFFFFFFFL;
		v = (v ^ (v >>> 13) & 0xFFFFFFFFL) & 0xFFFFFFFFL;
		v = (v ^ (v << 17) & 0xFFFFFFFFL) & 0xFFFFFFFFL;
		v = (v ^ (v >>> 5) & 0xFFFFFFFFL) & 0xFFFFFFFFL;
		
		//Subcomponent: short multiply-with-carries
		w1 = (33378L * (w1 & 0xFFFF) & 0xFFFFFFFFL) + (w1 >>> 16) & 0xFFFFFFFFL;
		w2 = (57225L * (w2 & 0xFFFF) & 0xFFFFFFFFL) + (w2 >>> 16) & 0xFFFFFFFFL;
		
		//Combination
		long x = (u ^ (u << 9) & 0xFFFFFFFFL) & 0xFFFFFFFFL;
		x = (x ^ (x >>> 17) & 0xFFFFFFFFL) & 0xFFFFFFFFL;
		// This shift is masked with all ones, which keeps no bit range; the final mask on return
		// removes the upper bits.
		x = (x ^ (x << 6) & 0xFFFFFFFFFFFFFFFFL) & 0xFFFFFFFFFFFFFFFFL;
		x += v;
		
		long y = (w1 ^ (w1 << 17) & 0xFFFFFFFFL) & 0xFFFFFFFFL;
		y = (y ^ (y >>> 15) & 0xFFFFFFFFL) & 0xFFFFFFFFL;
		y = (y ^ (y << 5) & 0xFFFFFFFFL) & 0xFFFFFFFFL;
		y += w2;
		
		// The result always lies in 0 to 2^32 - 1.
		return (x & 0xFFFFFFFFL) ^ (y & 0xFFFFFFFFL);
	}
}
