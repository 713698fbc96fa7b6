/*
 * Covers the PIN lock from both ends. It sets and clears the PIN from SettingsActivity through
 * PinResetActivity, toggles hidden files on the same screen, unlocks in PinSubmitActivity, and
 * checks AuthUtils' rules for the lock-out time and for when the app counts as locked. Tests press
 * the on-screen keypad through enter(), then read results from AuthUtils, toasts, the shown text
 * and whether the activity is finishing. StandIn.settle() runs before each test.
 */
package com.quaberio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.quaberio.android.activity.PinResetActivity;
import com.quaberio.android.activity.PinSubmitActivity;
import com.quaberio.android.activity.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    @Before
    public void setUp() {
        StandIn.settle();
    }

    /**
     * Indexed by digit value, so the order must run from key0 to key9; KEYS[3] is the id of key3.
     */
    private static final int[] KEYS = {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
            R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9};

    // Types the digits on the activity's keypad and presses submit
    private static void enter(Activity activity, String digits) {
        for (char c : digits.toCharArray()) {
            // c - '0' turns the character '7' into index 7; only the digits 0 to 9 map into the
            // array.
            activity.findViewById(KEYS[c - '0']).performClick();
        }
        activity.findViewById(R.id.submit).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void setPinFromSettings() {
        AuthUtils.clearPin();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals("Off", text(settings.get(), R.id.pin_lock_state));
        settings.get().findViewById(R.id.pin_lock).performClick();
        Intent started = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(PinResetActivity.class.getName(), started.getComponent().getClassName());
        PinResetActivity reset = Robolectric.buildActivity(PinResetActivity.class, started).setup().get();

        // An empty submit is expected to change nothing. Then 1, 9 and delete leave a single
        // digit, shown as one bullet, which "234" completes to a first entry of "1234".
        enter(reset, "");
        reset.findViewById(R.id.key1).performClick();
        reset.findViewById(R.id.key9).performClick();
        reset.findViewById(R.id.delete).performClick();
        assertEquals("\u2022", text(reset, R.id.pin));
        enter(reset, "234");
        // A confirmation that differs ("1235") is expected to give the mismatch toast, store no
        // PIN and keep the screen open for another try.
        enter(reset, "1235");
        assertEquals("The PINs do not match. Try again", ShadowToast.getTextOfLatestToast());
        assertNull(AuthUtils.getPin());
        assertFalse(reset.isFinishing());

        // Two matching entries store the PIN and finish the screen. Resuming settings makes it
        // re-read the state, which then shows "On".
        enter(reset, "1234");
        enter(reset, "1234");
        assertEquals("1234", AuthUtils.getPin());
        assertTrue(reset.isFinishing());
        settings.pause().resume();
        assertEquals("On", text(settings.get(), R.id.pin_lock_state));
    }

    @Test
    public void turnPinOff() {
        AuthUtils.setPin("1234");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("On", text(settings, R.id.pin_lock_state));
        shadowOf(settings).clearNextStartedActivities();
        // With a PIN set, the same row clears it at once and launches no activity, unlike the case
        // where no PIN exists.
        settings.findViewById(R.id.pin_lock).performClick();
        assertNull(AuthUtils.getPin());
        assertEquals("Off", text(settings, R.id.pin_lock_state));
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void showHiddenFiles() {
        DisplayUtils.setShowHidden(false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Off", text(settings, R.id.show_hidden_state));
        settings.findViewById(R.id.show_hidden).performClick();
        assertTrue(DisplayUtils.getShowHidden());
        assertEquals("On", text(settings, R.id.show_hidden_state));
    }

    @Test
    public void unlock() throws Exception {
        AuthUtils.setPin("1234");
        AuthUtils.updateLastActiveTime();
        long before = AuthUtils.getLastActiveTime();
        Thread.sleep(5);
        PinSubmitActivity lock = Robolectric.buildActivity(PinSubmitActivity.class).setup().get();

        // A wrong PIN is expected to give the toast and empty the field. Back does not close the
        // lock screen, and the last active time stays unchanged.
        enter(lock, "9999");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(lock, R.id.pin));
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        assertEquals(before, AuthUtils.getLastActiveTime());

        // The right PIN finishes the lock screen and stamps a newer last active time, which the 5
        // ms sleep makes strictly greater.
        enter(lock, "1234");
        assertTrue(lock.isFinishing());
        assertTrue(AuthUtils.getLastActiveTime() > before);
    }

    @Test
    public void lockRules() throws Exception {
        // The default lock-out applies when none is stored
        AuthUtils.updateLockOutTime(0);
        // With the stored value removed, the default of 300000 ms, five minutes, is expected.
        App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE).edit().remove("lockOutTime").commit();
        assertEquals(300000L, AuthUtils.getLockOutTime());

        // Locked only once the idle time passes the lock-out
        AuthUtils.updateLastActiveTime();
        assertFalse(AuthUtils.isLocked());
        Thread.sleep(5);
        // After 5 ms idle, a lock-out of 1 ms is already exceeded, so the app counts as locked.
        AuthUtils.updateLockOutTime(1);
        assertTrue(AuthUtils.isLocked());

        // An empty PIN removes the PIN
        AuthUtils.setPin("1234");
        AuthUtils.setPin("");
        assertNull(AuthUtils.getPin());
    }
}
