/*
 * Holds one row of the test table as read back by the statistics adapter, plus the stored tense
 * codes.
 */
package gv.s2s1;

public class Test {
	public static final int TENSE_SIMPLE = 0;
	public static final int TENSE_PAST = 1;
	public static final int TENSE_PARTICIPLE = 2;
	
	long test_id;
	int lesson_id;
	long finished_ts;
	int duration;
	int nr_failures;
	int steps;
	int tense;
}
