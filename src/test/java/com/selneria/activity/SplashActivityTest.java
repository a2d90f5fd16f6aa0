package com.selneria.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selneria.bean.AppPrefs;
import com.selneria.bean.UserProfile;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The welcome screen leads to the login screen, or back to the recorded screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void freshStartShowsWelcomeThenLogin() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // setup() runs the splash through onResume. Nothing is started yet, so the move to the
        // login screen waits on the main looper.
        assertEquals(null, shadowOf(splash.get()).getNextStartedActivity());

        // One second of idling is enough for the splash's delayed step to run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void recordedLoginReopensTheRecordedScreen() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // A profile, the login flag and the recorded class name together make the splash skip the
        // welcome delay.
        app.setSettings(new UserProfile());
        new AppPrefs(app).setLoginIf(true);
        new AppPrefs(app).setPreActivity(MainTabActivity.class.getName());

        // Only create(), with no looper idling: the recorded screen must already be started during
        // onCreate.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
