/*
 * Covers the first-run screens: the intro tour in VideoActivity, which moves forward by itself,
 * and the monetization choice that follows it. The tour test advances the main looper in
 * three-second steps to follow the pager round its slides, then checks that both close and back
 * open MonetizationActivity. The monetization tests store a username, tap a choice and read the
 * user's row back through DBHelper to see which flags were saved. Enabling also asks for location
 * with request code 100, and only a granted answer moves on to the browser.
 */
package cocoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import cocoon.data.CocoonUser;
import cocoon.data.DBHelper;
import cocoon.data.DataStore;

import com.sollaza.mdr.R;

import java.time.Duration;

import org.chromium.chrome.browser.ChromeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntroTourTest {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    private static String nextStarted(android.app.Activity activity) {
        // Takes the next started intent off the queue, so each call checks a newer start.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void tourAdvancesByItselfAndLeadsToMonetization() {
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tabDots)).getTabCount());
        // Expected slides are 0, 1, 2, 0: each three-second idle moves the pager one slide and
        // wraps from the last back to the first, so four checks cover one full cycle.
        for (int slide : new int[] {0, 1, 2, 0}) {
            assertEquals(slide, pager.getCurrentItem());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }

        activity.findViewById(R.id.btnClose).performClick();
        assertEquals(MonetizationActivity.class.getName(), nextStarted(activity));
        // Back is expected to lead to the same screen as close, not simply to leave the tour.
        activity.onBackPressed();
        assertEquals(MonetizationActivity.class.getName(), nextStarted(activity));
    }

    private static MonetizationActivity choose(String username, int button) {
        // The username must be stored first, because the activity saves the choice against it in
        // the local user table.
        new DataStore(RuntimeEnvironment.getApplication()).setUsername(username);
        MonetizationActivity activity = Robolectric.buildActivity(MonetizationActivity.class).setup().get();
        activity.findViewById(button).performClick();
        return activity;
    }

    private static CocoonUser row(String username) {
        // A new helper for each read, closed afterwards, reads the row as the activity wrote it.
        DBHelper dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
        CocoonUser user = dbHelper.getUser(username);
        dbHelper.close();
        return user;
    }

    @Test
    public void enableStoresChoiceAndAsksForLocation() {
        MonetizationActivity activity = choose("ann@example.com", R.id.btnEnableMonetization);
        assertTrue(row("ann@example.com").isLocation());
        assertTrue(row("ann@example.com").isBrowsingData());
        assertTrue(new DataStore(activity).isBrowsingDataOn());
        // The request comes from CocoonUtils.checkForLocationPermission with code 100, the same
        // code the result calls below pass back.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(100, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(ChromeActivity.class.getName(), nextStarted(activity));
        // Cleared so the denied case below can show that nothing new was started.
        shadowOf(activity).clearNextStartedActivities();
        // A denial keeps the user on this screen with a toast instead of opening the browser.
        activity.onRequestPermissionsResult(100, LOCATION, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("You'll need to allow permissions to make money", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelStoresRefusalAndOpensBrowser() {
        // Refusing saves both flags as false and opens the browser directly, without asking for a
        // permission.
        MonetizationActivity activity = choose("bob@example.com", R.id.btnCancelMonetization);
        assertFalse(row("bob@example.com").isLocation());
        assertFalse(row("bob@example.com").isBrowsingData());
        assertEquals(ChromeActivity.class.getName(), nextStarted(activity));
    }
}
