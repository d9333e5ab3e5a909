package kr.co.velveza.broadcast;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.co.velveza.broadcast";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.4.79";
  public static final int VERSION_CODE = 219;
  public static final String MOBILE_BASE = "https://m.sample-shop.example";
  public static final String API_BASE = "https://www.sample-shop.example";
}
