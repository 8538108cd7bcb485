/*
 * Drives the app from the consent step through the splash screen into the main activity, then
 * clicks every bottom tab and checks that exactly one tab is highlighted and only its fragment is
 * showing. NAV, SEL and NOR are parallel arrays indexed by tab position, and assertSelected
 * expects the fragment manager to list fragments in that same order. Back is sent as raw key down
 * and up events, so the activity's own key handling decides whether to toast or finish.
 */
package com.ralvinia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralvinia.calculator.activity.MainActivity;
import com.ralvinia.calculator.activity.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Tab position here is the index used by SEL, NOR and the fragment list, so reordering one
     * array without the others breaks every assertion.
     */
    private static final int[] NAV = {ViewIds.tv_standard, ViewIds.tv_house, ViewIds.tv_rate, ViewIds.tv_more, ViewIds.tv_me};
    private static final int[] SEL = {R.drawable.nav_standard_sel_img, R.drawable.nav_house_sel_img, R.drawable.nav_rate_sel_img,
            R.drawable.nav_more_sel_img, R.drawable.nav_me_sel_img};
    private static final int[] NOR = {R.drawable.nav_standard_nor_img, R.drawable.nav_house_nor_img, R.drawable.nav_rate_nor_img,
            R.drawable.nav_more_nor_img, R.drawable.nav_me_nor_img};

    @After
    public void tearDown() {
        Support.closeDatabases();
    }

    /** Tabs switch fragments and highlight; the first back toasts, a second one within the throttle leaves. */
    @Test
    public void tabsSwitchAndBackTwiceExits() {
        Support.giveConsent();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs the queued main-thread work so that whatever the splash screen scheduled has run
        // before its next started activity is read.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertSelected(main, 0);
        // Ends on tab 0 so the test checks a switch back to the first tab as well as the switches
        // away from it.
        for (int i : new int[]{1, 2, 3, 4, 0}) {
            main.findViewById(NAV[i]).performClick();
            ShadowLooper.idleMainLooper();
            assertSelected(main, i);
        }
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.main_exit_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    private static void assertSelected(MainActivity main, int index) {
        int orange = main.getColor(R.color.orange);
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        for (int i = 0; i < NAV.length; i++) {
            TextView nav = main.findViewById(NAV[i]);
            assertEquals("tab " + i, i == index, nav.getCurrentTextColor() == orange);
            // Index 1 of getCompoundDrawables is the top drawable, and the shadow reports the
            // resource it was created from, which tells the selected icon from the normal one.
            assertEquals("icon " + i, i == index ? SEL[i] : NOR[i], shadowOf(nav.getCompoundDrawables()[1]).getCreatedFromResId());
            // Unselected fragments are hidden, not removed, so all five stay in the list and
            // get(i) is valid for every tab.
            assertEquals("fragment " + i, i != index, fragments.get(i).isHidden());
        }
    }
}
