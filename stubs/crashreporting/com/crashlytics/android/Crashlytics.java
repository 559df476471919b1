package com.crashlytics.android;

/**
 * Stand-in for the crash-reporting kit, which no package registry serves: it reports nothing.
 */
public class Crashlytics {
}
