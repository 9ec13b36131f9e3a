package com.dorrolor.os;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorrolor.os.staging";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 792;
  public static final String VERSION_NAME = "0.7.92";
  public static final boolean DORROLOR_STANDALONE_APK = true;
  public static final boolean DORROLOR_SBN_ENABLED = true;
  public static final boolean DORROLOR_GOOGLE_PLAY = false;
  public static final String REACT_NATIVE_RELEASE_LEVEL = "stable";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
  public static final String DORROLOR_API_BASE_URL = "https://dev-api.example";
}
