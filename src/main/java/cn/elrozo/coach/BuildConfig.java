package cn.elrozo.coach;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "coach.elrozo.cn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 16160;
  public static final String VERSION_NAME = "1.6.160";
  public static final String COACH_API_V1_BASE_URL = "https://api.drivecoach.example";
  public static final String COACH_API_V2_BASE_URL = "https://k2api.drivecoach.example";
  public static final String COACH_API_BACKUP_BASE_URL = "https://api.drivecoach.example";
  public static final String COACH_API_BASE_URL = "https://api.drivecoach.example/v2";
  public static final String COACH_H5_BASE_URL = "https://m.drivecoach.example/";
  public static final String COACH_PAY_BASE_URL = "https://h5pay.drivecoach.example/";
  public static final String COACH_WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
  public static final String COACH_TEST_USERNAME = "";
  public static final String COACH_TEST_PASSWORD = "";
}
