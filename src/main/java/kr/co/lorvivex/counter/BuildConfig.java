package kr.co.lorvivex.counter;

public final class BuildConfig {

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.co.lorvivex.counter";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.0";
  public static final int VERSION_CODE = 3;

  // Default server URL (HTTPS).
  public static final String DEFAULT_SERVER = "https://shop.example";
}
