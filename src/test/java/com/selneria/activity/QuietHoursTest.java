package com.selneria.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.selneria.bean.AppPrefs;
import com.selneria.bean.UserProfile;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The quiet hours that silence sound and vibration (molestIf, molestStart, molestEnd). */
@RunWith(RobolectricTestRunner.class)
public class QuietHoursTest {

    private MainApplication app;
    private UserProfile settings;

    @Before
    public void setUp() {
        // The same settings object is changed after it is handed to the app, so each check must
        // read the app's current settings.
        app = (MainApplication) RuntimeEnvironment.getApplication();
        settings = new UserProfile();
        // Quiet hours are switched on here. Only switchedOffIsNeverQuiet turns them off.
        settings.setMolestIf(1);
        app.setSettings(settings);
    }

    /** Moves the app's server clock so that its hour of day is the one given. */
    private void atHour(int hour) {
        Calendar now = Calendar.getInstance(Locale.CHINA);
        Calendar then = (Calendar) now.clone();
        then.set(Calendar.HOUR_OF_DAY, hour);
        // Half past the hour keeps the moment clear of hour boundaries.
        then.set(Calendar.MINUTE, 30);
        // The offset can be negative. If it is now 08:10, atHour(12) gives 12:30 and stores +4 h
        // 20 min (15,600,000 ms), while atHour(3) stores -5 h 10 min.
        new AppPrefs(app).setDeviationTime(then.getTimeInMillis() - now.getTimeInMillis());
    }

    private void quiet(int start, int end) {
        settings.setMolestStart(start);
        settings.setMolestEnd(end);
    }

    @Test
    public void rangeWithinOneDay() {
        quiet(9, 17);
        atHour(12);
        assertTrue(app.isInQuietHours());
        atHour(17);
        // The end hour is still quiet: 17:30 falls inside 9–17.
        assertTrue(app.isInQuietHours());
        atHour(18);
        assertFalse(app.isInQuietHours());
    }

    @Test
    public void rangeAcrossMidnight() {
        // A start after the end means the range wraps past midnight.
        quiet(22, 7);
        atHour(23);
        assertTrue(app.isInQuietHours());
        atHour(3);
        assertTrue(app.isInQuietHours());
        atHour(12);
        assertFalse(app.isInQuietHours());
    }

    @Test
    public void switchedOffIsNeverQuiet() {
        // Even a range covering nearly the whole day gives no quiet when the switch is off.
        quiet(0, 23);
        settings.setMolestIf(0);
        atHour(12);
        assertFalse(app.isInQuietHours());
    }
}
