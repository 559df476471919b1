package com.obronex.ameconnect;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new Application, and a new main looper, for every test in one JVM, while
 * the app's libraries keep process-wide singletons: ObronexApplication installs the default
 * EventBus once per process, and the snackbar queue would wait for a snackbar of the previous
 * test forever. Both are dropped before the app starts.
 */
public class TestObronexApplication extends ObronexApplication {

    @Override
    public void onCreate() {
        clearStatic(EventBus.class, "defaultInstance");
        clearStatic(android.support.design.widget.Snackbar.class.getPackage().getName() + ".SnackbarManager", "snackbarManager");
        super.onCreate();
    }

    private static void clearStatic(Object type, String fieldName) {
        try {
            Class<?> owner = type instanceof Class ? (Class<?>) type : Class.forName((String) type);
            Field field = owner.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
