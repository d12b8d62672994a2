package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.aistudio.aprstracker.hdjnwy";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.2.4";
  public static final String GEMINI_API_KEY = "YOUR_GEMINI_API_KEY";
  public static final String MAPS_API_KEY = "AIzaSyA_placeholder_maps_key_change_me_if_needed";
  public static final String NODE_ENV = "production";
}
