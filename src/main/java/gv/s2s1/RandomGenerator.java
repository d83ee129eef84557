/*
 * Lazily creates one shared java.util.Random behind a static accessor, so callers draw random
 * integers from a single generator instance.
 */
package gv.s2s1;

import java.util.Random;

public class RandomGenerator {
	private static RandomGenerator _instance=null;
	private Random mGenerator = null;
	
	private RandomGenerator()
	{
		mGenerator = new Random();
	}

	public static RandomGenerator getInstance()
	{
		if (_instance==null)
			_instance = new RandomGenerator();
		return _instance;
	}
	
	public int nextInt(int range)
	{
		// Returns a value from 0 to range-1; Random.nextInt throws IllegalArgumentException when
		// range is zero or negative.
		return mGenerator.nextInt(range);
	}

}
