package nl.peldevel.servicetoolapp_android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "nl.peldevel.servicetoolapp_android_peldevel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Peldevel";
  public static final int VERSION_CODE = 40109;
  public static final String VERSION_NAME = "4.1.9";
  public static final String CONTENT_SERVER_CERTIFICATE = "cacertificate.crt";
  public static final String CONTENT_SERVER_CLIENT_IDENTITY_PASSWORD = "<client-identity-password>";
  public static final Boolean DOWNLOAD_LANGUAGE_FILES = true;
  public static final String REVISION_NUMBER = "421cd267020c188d387fba6c29e63ca5833cd80f";
}
