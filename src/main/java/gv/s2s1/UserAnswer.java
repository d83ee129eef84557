/*
 * Holds one answered question; result starts at zero, which equals RESULT_OK, so isCorrect returns
 * true until result is changed.
 */
package gv.s2s1;

public class UserAnswer {
    public static final int RESULT_OK     = 0;
    public static final int RESULT_FAILED = 1;

    String question;
    String answer;
    int    time;
    int    result;

    public UserAnswer(final String question, final String answer, final int time) {
        this.question = question;
        this.answer = answer;
        this.time = time;
    }

    public boolean isCorrect() {
        return result == RESULT_OK;
    }
}
