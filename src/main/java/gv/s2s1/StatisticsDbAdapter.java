package gv.s2s1;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.Arrays;
import java.util.List;

/**
 * Manages statistics.db. The test table has one row per finished test, and the answer table has
 * one row per answer, linked by test_id.
 */
public class StatisticsDbAdapter {
	// Tables, rows and column names
	private static final String TBL_TEST = "test";
	private static final String TBL_ANSWER = "answer";
	protected static final String COL_ID = "_id";
	protected static final String COL_TEST_ID = "test_id";
	protected static final String COL_FINISHED_TS = "finished_ts";
	protected static final String COL_DURATION = "duration";
	protected static final String COL_NR_FAILURES = "nr_failures";
	protected static final String COL_STEPS = "steps";
	protected static final String COL_LESSON_ID = "lesson_id";
	protected static final String COL_TENSE = "tense";
	protected static final String COL_QUESTION = "question";
	protected static final String COL_ANSWER = "answer";
	protected static final String COL_FAILED = "failed";
	protected static final String COL_MILLIS = "millis";

	/**
	 * These index the getQuestionsForFixingMode cursor in order: question, lesson_id and tense,
	 * then isfailed and, when present, testmatch.
	 */
	protected static final int CIDX_QUESTION = 0; // Used cause the query here uses a different set of columns
	protected static final int CIDX_LESSON_ID = 1;
	protected static final int CIDX_TENSE = 2;

	// Database file and schema version
	private static final String DATABASE_NAME = "statistics.db";
	/**
	 * Raising this runs onUpgrade, which needs a matching entry in mDbUpdates.
	 */
	private static final int DATABASE_VERSION = 2;
	
	// Cursor columns to read
	private static final String[] cols_list_test = { COL_ID, COL_LESSON_ID, COL_FINISHED_TS, COL_DURATION, COL_STEPS, COL_NR_FAILURES, COL_TENSE };
	private static final String[] cols_list_answer = { COL_ID, COL_TEST_ID, COL_QUESTION, COL_ANSWER, COL_FAILED, COL_MILLIS };
	
	// Database definition and helper methods
	private SQLiteOpenHelper mOpenHelper;
	static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			final String sql_tbl_test = 
					"CREATE TABLE " + TBL_TEST + " (" +
					COL_ID + " INTEGER NOT NULL PRIMARY KEY," +
					COL_LESSON_ID + " INTEGER NOT NULL," +
					COL_FINISHED_TS + " INTEGER NOT NULL," +
					COL_DURATION + " INTEGER NOT NULL," +
					COL_STEPS + " INTEGER NOT NULL," +
					COL_NR_FAILURES + " INTEGER NOT NULL," +
					COL_TENSE + " INTEGER NOT NULL" +
					");";
			final String sql_idx_test = "CREATE INDEX " + COL_LESSON_ID + " ON "+ TBL_TEST + "(" + COL_LESSON_ID + ");";
			
			final String sql_tbl_answer = 
					"CREATE TABLE " + TBL_ANSWER + " (" +
					COL_ID + " INTEGER NOT NULL PRIMARY KEY," +
					COL_TEST_ID + " INTEGER NOT NULL," + 
					COL_QUESTION + " TEXT NOT NULL," +
					COL_ANSWER + " TEXT NOT NULL," +
					COL_FAILED + " INTEGER NOT NULL," +
					COL_MILLIS + " INTEGER NOT NULL" +
					");";
			final String sql_idx_answer = "CREATE INDEX " + COL_TEST_ID + " ON "+ TBL_ANSWER + "(" + COL_TEST_ID + ");";
			
			db.execSQL(sql_tbl_test);
			db.execSQL(sql_idx_test);
			db.execSQL(sql_tbl_answer);
			db.execSQL(sql_idx_answer);
		}
		
		// Update statements indexed by the target database version
		private static String[] mDbUpdates = {"",
											"",
											// update to version 2
											"ALTER TABLE " + TBL_TEST + " ADD COLUMN " + COL_TENSE + " INTEGER NOT NULL DEFAULT 0",
											};

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(newVersion > oldVersion) {
				// Runs every step after the old version up to the new one. For example, going from
				// 1 to 2 runs only mDbUpdates[2], so entries 0 and 1 are never reached from an
				// existing database.
				for (int i = oldVersion+1; i <= newVersion; i++) {
					db.execSQL(mDbUpdates[i]);
				}
			}
		}
	}

	public StatisticsDbAdapter(Context context) {
		mOpenHelper = new DatabaseHelper(context);
	}

	public boolean haveFailedAnswers() {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// Counts tests, not answers, that had at least one failure.
		SQLiteStatement stmt = db.compileStatement("SELECT COUNT(*) FROM " + TBL_TEST + " WHERE " + COL_NR_FAILURES + " > 0");
		boolean result = stmt.simpleQueryForLong() > 0;
		stmt.close();
		db.close();

		return result;
	}

	public boolean haveSomeTestResults() {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		boolean result = DatabaseUtils.queryNumEntries(db, TBL_TEST) > 0; 
		db.close();
		
		return result;
	}
	
	public long storeTestResults(List<UserAnswer> answers, int lesson_id, int nr_failures, int total_time, boolean use_past) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// The test row and its answers commit together. Nothing is kept unless
		// setTransactionSuccessful is reached.
		db.beginTransaction();

		// Insert test info record
		ContentValues test = new ContentValues();
		test.put(COL_LESSON_ID, lesson_id);
		// Stored in seconds, so readers multiply by 1000.
		test.put(COL_FINISHED_TS, System.currentTimeMillis()/1000);
		test.put(COL_DURATION, total_time);
		test.put(COL_NR_FAILURES, nr_failures);
		// steps is the number of answers recorded.
		test.put(COL_STEPS, answers.size());
		test.put(COL_TENSE, use_past ? Test.TENSE_PAST : Test.TENSE_SIMPLE);
		long test_id = db.insert(TBL_TEST, null, test);

		// Insert individual answers
		test = new ContentValues();
		// The same ContentValues is reused, and each put overwrites the previous answer's value
		// for that key.
		for (UserAnswer ans : answers) {
			test.put(COL_TEST_ID, test_id);
			test.put(COL_QUESTION, ans.question);
			test.put(COL_ANSWER, ans.answer);
			test.put(COL_FAILED, ans.result);
			test.put(COL_MILLIS, ans.time);
			db.insert(TBL_ANSWER, null, test);
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();

		return test_id;
	}

	public Cursor getTests(int available_lesson_ids[]) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		// Only return tests that belong to a currently available lesson
		String where = COL_LESSON_ID + " IN (" + Arrays.toString(available_lesson_ids).replaceAll("[\\[\\]]", "") + ")"; 
		// The brackets from Arrays.toString are stripped, e.g. {3, 7} gives "lesson_id IN (3, 7)".
		Cursor c = db.query(TBL_TEST, cols_list_test, where, null, null, null, COL_ID + " DESC");
		return c;
	}

	public Test getTest(long test_id) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db.query(TBL_TEST, cols_list_test, COL_ID + " = " + test_id, null, null, null, null);
		if (c.moveToFirst()) {
			Test test = new Test();
			test.test_id = test_id;
			test.lesson_id = c.getInt(c.getColumnIndex(COL_LESSON_ID));
			test.finished_ts = c.getLong(c.getColumnIndex(COL_FINISHED_TS));
			test.nr_failures = c.getInt(c.getColumnIndex(COL_NR_FAILURES));
			test.steps = c.getInt(c.getColumnIndex(COL_STEPS));
			test.duration = c.getInt(c.getColumnIndex(COL_DURATION));
			test.tense = c.getInt(c.getColumnIndex(COL_TENSE));
			c.close();
			db.close();
			return test;
		}
		// Returns null when no row has this id.
		c.close();
		db.close();
		return null;
	}
	
	public Cursor getAnswers(long test_id) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		return db.query(TBL_ANSWER, cols_list_answer, COL_TEST_ID + " = " + test_id, null, null, null, COL_ID + " ASC");
	}
	
	/**
	 * @param count		Number of unique questions to return
	 * @param test_id	Optional (zero if not needed). When given together with lesson_id, only
	 * 					questions of that lesson are returned and those from this test come first.
	 * @param lesson_id	Optional (zero if not needed), the lesson to fetch questions for.
	 */
	public Cursor getQuestionsForFixingMode(int count, long test_id, int lesson_id) {
		// If we're fetching questions for a specific lesson (i.e. test_id and lesson_id given), we want to make sure
		// that, after getting all the failed questions, the questions from that test are fetched first.
		// Otherwise, fetch the last x questions (test is already ordered by DESC _id)
		boolean fetch_globally = (test_id == 0 || lesson_id == 0);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// With lesson 3 and test 42, failed answers come first, then answers from test 42, then
		// the newest. Globally it is failed answers first, then the newest. Each question comes
		// once: failed if any of its answers failed, from the test if any answer is from it.
		String sql = "SELECT a." + COL_QUESTION + ", " + COL_LESSON_ID + ", t." + COL_TENSE + ", MAX(" + COL_FAILED + " > 0) AS isfailed"
				+ (fetch_globally ? "" : ", MAX(" + COL_TEST_ID + " == " + test_id + ") AS testmatch")
				+ " FROM " + TBL_ANSWER + " a LEFT JOIN " + TBL_TEST + " t ON (t." + COL_ID + " = a." + COL_TEST_ID + ") "
				+ (fetch_globally ? "" : "WHERE " +  COL_LESSON_ID + " = " + lesson_id)
				+ " GROUP BY a." + COL_QUESTION + ", " + COL_LESSON_ID + ", t." + COL_TENSE
				+ " ORDER BY isfailed DESC, " + (fetch_globally ? "" : "testmatch DESC,") + " MAX(a." + COL_ID + ") DESC LIMIT " + count;

		return db.rawQuery(sql, null);
	}

	public void close() {
     	mOpenHelper.close();		
	}

}
