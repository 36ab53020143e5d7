/*
 * Drives the app's launch flow under Robolectric. It resolves the package's launcher intent,
 * builds the first-run activity from it, and clicks the main layout of each of the three
 * onboarding pages in order. After the last page, the first-run screen must have started the
 * browser activity and be finishing. The test then builds the browser activity from that intent
 * and follows the intent the browser activity starts to the account screen, whose container must
 * hold the login page.
 */
package org.chromium.chrome.browser.firstrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import cocoon.activities.ui.account.AccountActivity;
import cocoon.activities.ui.account.fragments.LoginFragment;
import cocoon.activities.ui.onboarding.OnboardFragment;
import cocoon.activities.ui.onboarding.OnboardFragment2;
import cocoon.activities.ui.onboarding.OnboardFragment3;

import com.sollaza.mdr.R;

import org.chromium.chrome.browser.ChromeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** README's start command: launches the app from its launcher, as Android does. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    @Test
    public void launcherShowsThreePagesThenBrowserThenLogin() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(FirstRunActivity.class.getName(), launch.getComponent().getClassName());
        FirstRunActivity activity = Robolectric.buildActivity(FirstRunActivity.class, launch).setup().get();

        for (Class<?> page : new Class<?>[] {OnboardFragment.class, OnboardFragment2.class, OnboardFragment3.class}) {
            // Pages are swapped into android.R.id.content, so the fragment found there is the page
            // now shown.
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
            assertEquals(page, shown.getClass());
            shown.getView().findViewById(R.id.fre_main_layout).performClick();
            // Runs the work the click posted to the main looper, such as the next page's
            // transaction, so the next lookup sees it.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // getNextStartedActivity removes the recorded intent as it returns it, so each started
        // activity can be read only once.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChromeActivity.class.getName(), browser.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        ChromeActivity chrome = Robolectric.buildActivity(ChromeActivity.class, browser).setup().get();
        Intent login = shadowOf(chrome).getNextStartedActivity();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, login).setup().get();
        assertTrue(account.getSupportFragmentManager().findFragmentById(R.id.fragment_account_container)
                instanceof LoginFragment);
    }
}
