package com.solmevo.bgcntv;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
