package com.selneria;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

import com.selneria.activity.MainApplication;
import com.selneria.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResSmokeTest {
    @Test
    public void resourcesAndManifest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app.getClass().getName(), app instanceof MainApplication);
        assertEquals("LiveDesk", app.getResources().getString(R.string.app_name));
        assertEquals("记住密码", app.getResources().getString(R.string.auto_save_password));
        assertEquals("com.selneria:drawable/emot_64_39", app.getResources().getResourceName(R.drawable.emot_64_39));
        Drawable d = app.getResources().getDrawable(R.drawable.emot_64_0);
        assertNotNull(d);
        assertEquals(0xffffffff, app.getResources().getColor(R.color.white));
        assertNotNull(app.getResources().openRawResource(R.raw.msg));
        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals("1.0", pi.versionName);
        assertEquals(19, app.getApplicationInfo().targetSdkVersion);
        System.out.println("SMOKE theme=" + app.getResources().getResourceName(app.getApplicationInfo().theme)
            + " label=" + app.getApplicationInfo().loadLabel(app.getPackageManager()));
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("SMOKE splash content=" + a.getWindow().getDecorView().findViewById(android.R.id.content));
    }
}
