package com.quaberio.android;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.quaberio.android.activity.LoginActivity;
import com.quaberio.android.activity.PreloginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void introPagesLeadToSignIn() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quaberio.android");
        PreloginActivity activity = Robolectric.buildActivity(PreloginActivity.class, launch).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());

        pager.findViewById(R.id.next).performClick();
        assertEquals(1, pager.getCurrentItem());
    }
}
