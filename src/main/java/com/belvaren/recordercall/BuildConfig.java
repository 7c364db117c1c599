package com.belvaren.recordercall;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
