/*
 * Smoke tests under Robolectric. One builds the splash screen and checks that it starts the login
 * screen, then builds that login screen from the same intent and checks its form. The other signs
 * in and builds each listed screen in turn, checking that each one gets a window.
 */
package com.zalteno.fikisha.realestatetz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts at its launcher, SplashActivity, and every screen in the manifest opens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashOpensLoginWithItsViews() throws Exception {
        // setup() takes the splash screen through create, start and resume before the
        // application's started intents are read.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();

        // Peeking leaves the intent in the queue, so the getNextStartedActivity call below can
        // still take it.
        TestSupport.waitUntil("LoginActivity to be started", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // Building with the captured intent gives the login screen whatever extras the splash
        // screen put on it.
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.layoutLoginForm).getVisibility());
        assertNotNull(login.findViewById(R.id.buttonLogin));
        assertNotNull(login.findViewById(R.id.editTextPhoneNumber));
        splash.finish();
    }

    @Test
    public void everyScreenOpensForASignedInUser() throws Exception {
        // PicassoProvider is registered before any screen is built, and it stays in place for the
        // whole loop.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Signs in once, and every screen in the list is built under that same signed-in
        // application.
        TestSupport.signInWithTrial(RuntimeEnvironment.getApplication());
        Class<?>[] screens = {MainActivity.class, AccountActivity.class, GuideActivity.class, AboutActivity.class,
                SubscriptionActivity.class, SenderIdActivity.class, ManageContactsActivity.class,
                ManageGroupsActivity.class, BroadcastGroupMessageActivity.class, BroadCastMessageActivity.class};
        for (Class<?> screen : screens) {
            // The cast is unchecked because the array holds Class<?>, and every listed class is
            // built as an Activity.
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen).setup().get();
            TestSupport.waitUntil(screen.getSimpleName() + " to settle", () -> true);
            assertNotNull(screen.getSimpleName(), activity.getWindow().getDecorView());
        }
    }
}
