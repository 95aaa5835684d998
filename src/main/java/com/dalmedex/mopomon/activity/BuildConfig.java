package com.dalmedex.mopomon.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
