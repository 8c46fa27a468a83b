package yyc.app.web;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
