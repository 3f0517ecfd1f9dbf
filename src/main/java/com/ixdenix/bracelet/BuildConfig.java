package com.ixdenix.bracelet;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
