/*
 * Runs the account screen's forms from start to finish against the backend: login, sign-up,
 * password reset, and moving between forms. Each test types into fields and clicks as a user
 * would, then idles the main looper so background results arrive. It then checks the toast, the
 * backend's records and request counts, the DataStore, and which activity the screen starts next.
 * Request counts add up over a whole test, so later totals include the requests made by earlier
 * steps. One test queues background tasks instead of running them, to show that a second tap on
 * join starts nothing new.
 */
package cocoon.activities.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import cocoon.BackendTest;
import cocoon.activities.VideoActivity;
import cocoon.activities.ui.account.fragments.CreateAccountFragment;
import cocoon.activities.ui.account.fragments.ForgotPassFragment;
import cocoon.activities.ui.account.fragments.LoginFragment;
import cocoon.activities.ui.account.fragments.PrivacyPolicyFragment;
import cocoon.activities.ui.account.fragments.ShareDeviceInfoFragment;
import cocoon.activities.ui.account.fragments.TermsFragment;
import cocoon.data.DBHelper;
import cocoon.data.DataStore;
import cocoon.utils.CocoonUtils;

import com.sollaza.mdr.R;

import org.chromium.chrome.browser.ChromeActivity;
import org.chromium.chrome.browser.ChromeApplication;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends BackendTest {
    private static final String EMAIL = "ann@example.com";

    private static Class<?> shown(AccountActivity activity) {
        // Returns the class of the form currently in the account container; it throws
        // NullPointerException if no fragment is attached.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_account_container).getClass();
    }

    private static Intent started(AccountActivity activity) {
        // Takes the next started intent off the queue; it returns null when nothing has started
        // since the last call.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpensAccount(String fragment, Intent intent) {
        assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(fragment, intent.getStringExtra("fragment"));
    }

    @Test
    public void logInStoresTokenRemembersAndRoutesByLocalRow() {
        backend.accounts.put(EMAIL, "pw1");
        AccountActivity activity = openAccount("LOGIN");
        type(activity, R.id.txtUsername, EMAIL);
        type(activity, R.id.txtPassword, "pw1");
        ((CheckBox) activity.findViewById(R.id.chkRememberMe)).setChecked(true);
        activity.findViewById(R.id.btnLogin).performClick();
        idle();

        DataStore dataStore = new DataStore(activity);
        assertTrue(CocoonUtils.isLoggedIn(activity));
        // After login the token is expected in three places: the DataStore, the application
        // object, and the DataStore's API token.
        assertEquals(dataStore.getCocoonToken(), ((ChromeApplication) RuntimeEnvironment.getApplication()).getCocoonToken());
        assertEquals(EMAIL, dataStore.getUsername());
        assertEquals(dataStore.getCocoonToken(), dataStore.getApiToken());
        // With no local user row yet, a successful login leads to the intro tour.
        assertEquals(VideoActivity.class.getName(), started(activity).getComponent().getClassName());

        AccountActivity again = openAccount("LOGIN");
        assertEquals(EMAIL, ((TextView) again.findViewById(R.id.txtUsername)).getText().toString());
        // Because remember me was ticked, both fields are filled back in on the next visit, the
        // password included.
        assertEquals("pw1", ((TextView) again.findViewById(R.id.txtPassword)).getText().toString());

        DBHelper dbHelper = new DBHelper(activity);
        // A local row for this user changes where login leads: the second login goes straight to
        // the browser and skips the tour.
        dbHelper.insertUser(EMAIL, true, true);
        dbHelper.close();
        ((CheckBox) again.findViewById(R.id.chkRememberMe)).setChecked(false);
        again.findViewById(R.id.btnLogin).performClick();
        idle();
        assertEquals(ChromeActivity.class.getName(), started(again).getComponent().getClassName());
        // Unticking remember me clears the saved values to empty strings, not to null.
        assertEquals("", dataStore.getRememberUsername());
        assertEquals("", dataStore.getRememberPassword());
    }

    @Test
    public void logInRefusesWrongPasswordAndSendsNothingWhenEmpty() {
        backend.accounts.put(EMAIL, "pw1");
        AccountActivity activity = openAccount("LOGIN");
        type(activity, R.id.txtUsername, EMAIL);
        type(activity, R.id.txtPassword, "wrong");
        activity.findViewById(R.id.btnLogin).performClick();
        idle();
        assertEquals("Invalid username or password.", ShadowToast.getTextOfLatestToast());
        assertNull(new DataStore(activity).getCocoonToken());
        // A refused login stores no token and starts nothing.
        assertNull(started(activity));

        // Counting from here separates the empty-password attempt from the requests already made.
        int requests = backend.server.getRequestCount();
        type(activity, R.id.txtPassword, "");
        activity.findViewById(R.id.btnLogin).performClick();
        idle();
        // An empty password is turned down before any request is sent, so the count does not
        // change.
        assertEquals(requests, backend.server.getRequestCount());
    }

    @Test
    public void createAccountChecksFormThenSignsUp() {
        AccountActivity activity = openAccount("CA");
        type(activity, R.id.txtCreateAccountEmail, "new@example.com");
        type(activity, R.id.txtCreateAccountConfirmEmail, "other@example.com");
        type(activity, R.id.txtCreateAccountPassword, "pw2");
        type(activity, R.id.txtCreateAccountConfirmPassword, "pw2");
        activity.findViewById(R.id.btnJoin).performClick();
        // The checks run in a fixed order: terms box, then device-info box, then matching fields.
        // Each failed check shows its toast and stops before the next one.
        assertEquals("You need to have checked the terms", ShadowToast.getTextOfLatestToast());
        ((CheckBox) activity.findViewById(R.id.chkCreateAccountIAgree)).setChecked(true);
        activity.findViewById(R.id.btnJoin).performClick();
        assertEquals("You must agree to Share Device Information", ShadowToast.getTextOfLatestToast());
        ((CheckBox) activity.findViewById(R.id.chkCreateAccountDeviceInfo)).setChecked(true);
        activity.findViewById(R.id.btnJoin).performClick();
        assertEquals(activity.getString(R.string.errorUserPassNotMatch), ShadowToast.getTextOfLatestToast());
        // All three refusals are decided locally, so the backend has seen no request at all.
        assertEquals(0, backend.server.getRequestCount());

        type(activity, R.id.txtCreateAccountConfirmEmail, "new@example.com");
        activity.findViewById(R.id.btnJoin).performClick();
        idle();
        assertEquals("pw2", backend.accounts.get("new@example.com"));
        // The first TenjinSDK log entry is expected to be the sign-up event name.
        assertEquals("signUpComplete", ShadowLog.getLogsForTag("TenjinSDK").get(0).msg);
        // A successful sign-up sends the user to the login form instead of logging them in.
        assertOpensAccount("LOGIN", started(activity));
    }

    /**
     * Fills every field with matching values and ticks both boxes, so a tap on join passes all the
     * local checks.
     */
    private static AccountActivity fillSignUp(String email) {
        AccountActivity activity = openAccount("CA");
        for (int id : new int[] {R.id.txtCreateAccountEmail, R.id.txtCreateAccountConfirmEmail}) {
            type(activity, id, email);
        }
        for (int id : new int[] {R.id.txtCreateAccountPassword, R.id.txtCreateAccountConfirmPassword}) {
            type(activity, id, "pw2");
        }
        ((CheckBox) activity.findViewById(R.id.chkCreateAccountIAgree)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.chkCreateAccountDeviceInfo)).setChecked(true);
        return activity;
    }

    @Test
    public void createAccountStopsOnSecondTapRefusalOrFailedFetch() {
        final List<Runnable> tasks = new ArrayList<>();
        // Background tasks are queued so that both taps happen before any network work. Running
        // the queue one task at a time, with an idle after each, then delivers the results in
        // order.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        AccountActivity activity = fillSignUp("new@example.com");
        activity.findViewById(R.id.btnJoin).performClick();
        activity.findViewById(R.id.btnJoin).performClick();
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
            idle();
        }
        // With no toast, the request count and a single login form opened, the second tap did not
        // start a failing or duplicate sign-up.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(3, backend.server.getRequestCount());
        assertOpensAccount("LOGIN", started(activity));

        // Inline execution is restored for the rest of this test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        backend.accounts.put(EMAIL, "pw1");
        activity = fillSignUp(EMAIL);
        activity.findViewById(R.id.btnJoin).performClick();
        idle();
        // An email already on the backend is refused, and the password stored for it stays
        // unchanged.
        assertEquals("The account could not be created. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("pw1", backend.accounts.get(EMAIL));
        // Still one TenjinSDK entry, because the refused sign-up fires no event.
        assertEquals(1, ShadowLog.getLogsForTag("TenjinSDK").size());
        assertNull(started(activity));

        // Makes the GET on /join fail, so this sign-up stops with the server-unreachable toast.
        failOn("GET", "/join");
        activity = fillSignUp("other@example.com");
        activity.findViewById(R.id.btnJoin).performClick();
        idle();
        assertEquals("Could not reach the server. Please try again.", ShadowToast.getTextOfLatestToast());
        // The total covers all three sign-up attempts in this test.
        assertEquals(6, backend.server.getRequestCount());
        assertNull(started(activity));
    }

    @Test
    public void forgotPasswordSendsResetThenOpensLogin() {
        backend.accounts.put(EMAIL, "pw1");
        AccountActivity activity = openAccount("FP");
        type(activity, R.id.txtFPEmailAddress, EMAIL);
        activity.findViewById(R.id.btnSubmit).performClick();
        idle();
        // The backend records which email the reset was requested for.
        assertEquals(EMAIL, backend.resetRequests.get(0));
        assertOpensAccount("LOGIN", started(activity));
    }

    @Test
    public void forgotPasswordStaysWhenFetchOrResetFails() {
        backend.accounts.put(EMAIL, "pw1");
        // Each pass fails one step, first GET /login and then POST /password_reset. Each failOn
        // replaces the previous dispatcher, so only one step fails per pass.
        for (String[] failing : new String[][] {{"GET", "/login"}, {"POST", "/password_reset"}}) {
            failOn(failing[0], failing[1]);
            AccountActivity activity = openAccount("FP");
            type(activity, R.id.txtFPEmailAddress, EMAIL);
            activity.findViewById(R.id.btnSubmit).performClick();
            idle();
            // Both failures show a message ending in "Please try again." and keep the user on the
            // form.
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Please try again."));
            assertNull(started(activity));
        }
        // Three requests over both passes: the failed GET alone, then a GET that succeeds followed
        // by the failed POST.
        assertEquals(3, backend.server.getRequestCount());
    }

    @Test
    public void accountScreensAndTheirLinks() {
        // "anything" is not a known key and is expected to fall back to the login form.
        String[] keys = {"FP", "CA", "SDI", "TERMS", "PP", "LOGIN", "anything"};
        Class<?>[] fragments = {ForgotPassFragment.class, CreateAccountFragment.class, ShareDeviceInfoFragment.class,
                TermsFragment.class, PrivacyPolicyFragment.class, LoginFragment.class, LoginFragment.class};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(fragments[i], shown(openAccount(keys[i])));
        }

        AccountActivity activity = openAccount("LOGIN");
        // Each click starts from the form the previous one left: login, create account, forgot
        // password, login, forgot password, create account, login.
        int[] links = {R.id.txtCreateAccount, R.id.txtCreateAccountForgotPass, R.id.txtFPSignIn,
                R.id.txtForgotPass, R.id.txtFPCreateAccount, R.id.txtCreateAccountSignIn};
        Class<?>[] targets = {CreateAccountFragment.class, ForgotPassFragment.class, LoginFragment.class,
                ForgotPassFragment.class, CreateAccountFragment.class, LoginFragment.class};
        for (int i = 0; i < links.length; i++) {
            activity.findViewById(links[i]).performClick();
            idle();
            assertEquals(targets[i], shown(activity));
        }

        // Terms and privacy start a new AccountActivity through an intent instead of swapping the
        // form in place.
        activity.findViewById(R.id.txtLoginTerms).performClick();
        assertOpensAccount("TERMS", started(activity));
        activity.findViewById(R.id.txtLoginPrivacy).performClick();
        assertOpensAccount("PP", started(activity));
        // setFragment switches the form directly, which brings the create-account links into view.
        activity.setFragment("CA");
        idle();
        activity.findViewById(R.id.txtCreateAccountTerms).performClick();
        assertOpensAccount("TERMS", started(activity));
        activity.findViewById(R.id.txtCreateAccountDeviceInfo).performClick();
        assertOpensAccount("SDI", started(activity));
        // Opening those screens leaves this activity running.
        assertFalse(activity.isFinishing());

        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class,
                new Intent().putExtra("fragment", "LOGIN")).setup();
        controller.get().findViewById(R.id.txtCreateAccount).performClick();
        idle();
        // After recreate, the form chosen by the link is shown again, not the LOGIN form named in
        // the original intent.
        assertEquals(CreateAccountFragment.class, shown(controller.recreate().get()));
    }
}
