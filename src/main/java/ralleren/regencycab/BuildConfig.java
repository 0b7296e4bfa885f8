package ralleren.regencycab;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ralleren.driver.goldenlimo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "goldenSdk19";
  public static final String FLAVOR_sdk = "sdk19";
  public static final String FLAVOR_releaseName = "golden";
  public static final int VERSION_CODE = 177;
  public static final String VERSION_NAME = "8.79";
  public static final int FONT_SIZE = 4;
  public static final String SDHS_API_URL = "https://api.dispatch-server.example/api";
  public static final Boolean IS_DCTC_FLAVOR = true;
  public static final Boolean IS_SIP_SUPPORTED = false;
  public static final String SERVER_URL = "dispatch-server.example";
  public static final Integer SERVER_PORT = 2015;
  public static final String FAMILY_ID = "6";
}
