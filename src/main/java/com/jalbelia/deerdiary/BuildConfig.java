package com.jalbelia.deerdiary;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
