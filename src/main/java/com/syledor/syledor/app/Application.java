package com.syledor.syledor.app;

/**
 * Adds nothing beyond the default application startup.
 */
public class ChatApplication extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
