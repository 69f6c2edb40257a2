package com.dordeza.ateam.icamera;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
