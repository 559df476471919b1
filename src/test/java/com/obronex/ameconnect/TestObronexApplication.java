package com.obronex.ameconnect;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new Application for every test in one JVM, while ObronexApplication installs
 * the default EventBus once per process: the previous test's instance is dropped first.
 */
public class TestObronexApplication extends ObronexApplication {

    @Override
    public void onCreate() {
        try {
            Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
            defaultInstance.setAccessible(true);
            defaultInstance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
