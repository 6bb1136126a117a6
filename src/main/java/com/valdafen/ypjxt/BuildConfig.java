package com.valdafen.ypjxt;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
