package fr.talrira.apps;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "fr.talrira.apps.id95";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "parisopentour";
    public static final int VERSION_CODE = 201708033;
    public static final String VERSION_NAME = "7.2-201708033";
}
