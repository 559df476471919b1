/*
 * Sets up app-wide services once, when the process starts: Crashlytics crash reporting through
 * Fabric, and a default EventBus configured before any activity can post to it.
 */
package com.obronex.ameconnect;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import org.greenrobot.eventbus.EventBus;

/**
 * Class to extend application behaviour
 */
public class ObronexApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        // Installs this configuration as the default bus used by EventBus.getDefault(). Subscriber
        // exceptions are logged but neither rethrown nor reposted as events, and events with no
        // subscriber pass silently.
        EventBus.builder()
                .eventInheritance(true)
                .logNoSubscriberMessages(false)
                .sendNoSubscriberEvent(false)
                .throwSubscriberException(false)
                .logSubscriberExceptions(true)
                .sendSubscriberExceptionEvent(false)
                .installDefaultEventBus();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
