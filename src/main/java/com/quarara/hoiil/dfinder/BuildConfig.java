package com.quarara.hoiil.dfinder;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
