package lv.inbox.mailapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "la.inbox.mailapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "la";
  public static final int VERSION_CODE = 210068011;
  public static final String VERSION_NAME = "6.8.11";
}
