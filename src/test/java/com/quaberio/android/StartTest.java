/*
 * Walks the launch screen's intro pages when no session exists. Next moves forward one page, and
 * Skip from the first page jumps to index 3 without starting any screen. Next on that page opens
 * sign-in.
 */
package com.quaberio.android;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quaberio.android.activity.LoginActivity;
import com.quaberio.android.activity.PreloginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Pauses screens left by an earlier test and stops its job queues, so they can't start
        // activities or touch stored state during this test.
        StandIn.settle();
    }

    @Test
    public void introPagesLeadToSignIn() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.quaberio.android");
        PreloginActivity activity = Robolectric.buildActivity(PreloginActivity.class, launch).setup().get();
        // App.onCreate, finding no session, already asked for the start screen.
        shadowOf(activity).clearNextStartedActivities();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());

        page(pager).findViewById(R.id.next).performClick();
        assertEquals(1, pager.getCurrentItem());

        // Returning to page 0 makes Skip's jump measurable from the start.
        pager.setCurrentItem(0);
        page(pager).findViewById(R.id.skip).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertNull(shadowOf(activity).getNextStartedActivity());

        page(pager).findViewById(R.id.next).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The view of the pager's current page. */
    private static View page(ViewPager pager) {
        PreloginActivity activity = (PreloginActivity) pager.getContext();
        // The tag matches how the support FragmentPagerAdapter names the fragment at each
        // position. If no fragment has that tag, the lookup gives null and getView throws.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem()).getView();
    }
}
