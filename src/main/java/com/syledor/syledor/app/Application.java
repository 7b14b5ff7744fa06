package com.syledor.syledor.app;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's Application class. It keeps the running instance in syledorApp and remembers which
 * users are being rated right now, so one user is not rated twice at once.
 */
public class Application extends android.app.Application {

    public static Application syledorApp;

    private final Set<String> ratingUsers = new HashSet<String>();

    @Override
    public void onCreate() {
        super.onCreate();
        syledorApp = this;
    }

    public boolean alreadyRatingUser(String nickname) {
        return ratingUsers.contains(nickname);
    }

    public void addRatingUser(String nickname) {
        ratingUsers.add(nickname);
    }

    public void removeRatedUser(String nickname) {
        ratingUsers.remove(nickname);
    }
}
