package it.velnerel.velnerel;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "it.velnerel.velnerel";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "gms";

  public static final int VERSION_CODE = 233;

  public static final String VERSION_NAME = "4.1.1";
}
