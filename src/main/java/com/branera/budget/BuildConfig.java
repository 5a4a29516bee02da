package com.branera.budget;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.branera.budget";
  public static final String BUILD_TYPE = "release";
  public static final String SUPABASE_URL = "https://your-project-ref.supabase.example";
  public static final String SUPABASE_PROJECT_REF = "your-project-ref";
  public static final String EXPECTED_SUPABASE_PROJECT_REF = "your-project-ref";
  public static final String SUPABASE_PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
  public static final int RUNTIME_HOST_VERSION = 7;
  public static final int RUNTIME_SCHEMA_VERSION = 2;
  public static final String PERMANENT_SIGNER_SHA256 = "8376c23f31ce0ba2b33f192c0a2ece0307bbb8870b13ef7ad48f9a9d0a6c1ade";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "0.2.8";
}
