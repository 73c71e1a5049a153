package com.teltavio.jarvis.home.common;

public class BuildConfig {
    public static boolean licensed = false;

    public static final boolean DEBUG = false;

}
