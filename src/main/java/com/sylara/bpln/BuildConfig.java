package com.sylara.bpln;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
