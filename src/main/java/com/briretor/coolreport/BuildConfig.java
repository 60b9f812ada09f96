package com.briretor.coolreport;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
