package gv.s2s1;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "gv.s2sh1";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "lessons50Random_repetitionPlaystore";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Field from flavor: random_repetition
  public static final String FLAVOR_feature = "random_repetition";
  public static final int LISTEN_DELAY = 2;
  public static final int LISTEN_REPETITION = 5;
  public static final int SPEAK_REPETITION = 1;
  // Field from flavor: lessons50
  public static final String FLAVOR_lesson = "lessons50";
  public static final int FREE_LESSONS = 7;
  // Field from flavor: playstore
  public static final String FLAVOR_unlock = "playstore";
  public static final String GET_ACTIVATION_ID_URL = "https://activation.example/";
}
