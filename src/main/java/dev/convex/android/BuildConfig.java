package dev.convex.android;

public final class BuildConfig {
	public static final String LIBRARY_VERSION = "0.8.0";
	public static final String LIBRARY_PACKAGE_NAME = "dev.convex.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
