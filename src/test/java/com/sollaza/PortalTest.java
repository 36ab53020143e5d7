/*
 * Tests the browser toolbar's user and rewards menus and the portal web screen, against the
 * backend after a real login. The toolbar buttons open popup windows, which the tests inspect
 * through the most recent popup. The portal is reached by tapping the portal button and building
 * WebActivity from the intent that tap started. Every page the portal loads is checked for two
 * headers built from the stored token: the token itself and its SHA-256 in hex. The PayPal test
 * answers the web view's JavaScript callback by hand to drive the save form through a failed post
 * and then a successful one.
 */
package com.sollaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cocoon.BackendTest;
import cocoon.activities.ui.account.AccountActivity;
import cocoon.data.DBHelper;
import cocoon.data.DataStore;
import cocoon.utils.CocoonUtils;

import com.sollaza.mdr.R;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.chromium.chrome.browser.ChromeActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class PortalTest extends BackendTest {
    private static final String EMAIL = "ann@example.com";
    /**
     * The base where portal pages are expected; each page name is appended to it.
     */
    private static final String PORTAL = "https://portal-ui.example/";

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static ChromeActivity browser() {
        return Robolectric.buildActivity(ChromeActivity.class).setup().get();
    }

    private static View popupView(int id) {
        PopupWindow popup = app().getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Fails unless the latest popup is showing, so a lookup never reads a menu that is already
        // closed.
        return popup.getContentView().findViewById(id);
    }

    private static int icon(ImageView button) {
        // Icons are compared by the drawable resource they were created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static void assertLoaded(ShadowWebView web, String url) throws Exception {
        assertEquals(url, web.getLastLoadedUrl());
        Map<String, String> headers = web.getLastAdditionalHttpHeaders();
        String token = new DataStore(RuntimeEnvironment.getApplication()).getCocoonToken();
        // Computes the expected header separately. BigInteger with signum 1 reads the digest as
        // unsigned, and %064x pads it to 64 hex digits, so leading zero bytes are kept, the same
        // as CocoonUtils' per-byte format.
        byte[] sha = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
        assertEquals(token, headers.get("Cocoon-Token"));
        assertEquals(String.format("%064x", new BigInteger(1, sha)), headers.get("Cocoon-Security"));
    }

    private static WebResourceRequest request(final String url) {
        // A minimal main-frame GET for the given URL, enough for the client's interception code.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** Opens the portal from the browser's toolbar, with the dashboard's page finished. */
    private static WebActivity openPortal() {
        ChromeActivity chrome = browser();
        chrome.portalButton.performClick();
        Intent intent = shadowOf(chrome).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webViewCocoon);
        // The page-finished callback is called by hand, so the activity acts as if the dashboard
        // had loaded.
        shadowOf(web).getWebViewClient().onPageFinished(web, PORTAL + "dashboard");
        return activity;
    }

    @Test
    public void toolbarMenusNeedLogin() {
        ChromeActivity chrome = browser();
        // Without a login, opening the browser starts the login form at once.
        assertEquals("LOGIN", shadowOf(chrome).getNextStartedActivity().getStringExtra("fragment"));
        chrome.userButton.performClick();
        chrome.rewardsButton.performClick();
        // Neither menu opens a popup while the user is logged out.
        assertNull(app().getLatestPopupWindow());
    }

    @Test
    public void userMenuShowsUserResetsAndLogsOut() {
        logIn(EMAIL, "pw1");
        ChromeActivity chrome = browser();
        chrome.userButton.performClick();
        assertEquals(EMAIL, ((TextView) popupView(R.id.txtUserName)).getText().toString());
        popupView(R.id.resetLayout).performClick();
        // Choosing reset closes the menu before it opens the forgot-password form.
        assertFalse(app().getLatestPopupWindow().isShowing());
        Intent reset = shadowOf(chrome).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals("FP", reset.getStringExtra("fragment"));

        chrome.userButton.performClick();
        popupView(R.id.logoutLayout).performClick();
        assertFalse(CocoonUtils.isLoggedIn(chrome));
        assertEquals("LOGIN", shadowOf(chrome).getNextStartedActivity().getStringExtra("fragment"));
    }

    @Test
    public void rewardsMenuSavesSwitchAndSendsLocation() {
        logIn(EMAIL, "pw1");
        DBHelper dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
        // A row with both flags off, so the browsing switch starts unchecked.
        dbHelper.insertUser(EMAIL, false, false);
        dbHelper.close();
        ChromeActivity chrome = browser();
        DataStore dataStore = new DataStore(chrome);

        chrome.rewardsButton.performClick();
        android.widget.Switch browsing = (android.widget.Switch) popupView(R.id.switch_browsing_data);
        assertFalse(browsing.isChecked());
        browsing.performClick();
        assertTrue(dataStore.isBrowsingDataOn());
        List<Intent> broadcasts = app().getBroadcastIntents();
        // The latest broadcast carries the start action, and turning the switch on also changes
        // the toolbar icon.
        assertEquals(CocoonUtils.ACTION_LOCATION_START, broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(R.drawable.cocoon_mdr_browsing_enabled, icon(chrome.rewardsButton));

        chrome.rewardsButton.performClick();
        assertTrue(((android.widget.Switch) popupView(R.id.switch_browsing_data)).isChecked());
        // Tapping the menu row, not only the switch itself, turns browsing off again.
        popupView(R.id.ll_menu2).performClick();
        assertFalse(dataStore.isBrowsingDataOn());
        assertEquals(CocoonUtils.ACTION_LOCATION_STOP, broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(R.drawable.cocoon_mdr_browsing_disabled, icon(chrome.rewardsButton));
    }

    @Test
    public void portalLoadsPagesWithSecurityHeaders() throws Exception {
        logIn(EMAIL, "pw1");
        DBHelper dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
        // With both flags on, the portal's rewards icon starts in the enabled state.
        dbHelper.insertUser(EMAIL, true, true);
        dbHelper.close();
        WebActivity activity = openPortal();
        WebView web = activity.findViewById(R.id.webViewCocoon);
        assertLoaded(shadowOf(web), PORTAL + "dashboard");

        // Each nav item loads its page with fresh security headers. Payments maps to
        // "redemption_history" and cash out to "cash_out".
        int[] items = {R.id.nav_item_payments, R.id.nav_item_cashOut, R.id.nav_item_dashboard};
        String[] pages = {"redemption_history", "cash_out", "dashboard"};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            assertLoaded(shadowOf(web), PORTAL + pages[i]);
        }

        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, PORTAL + "dashboard");
        // The client returns null for the referrals request and loads the page again itself with
        // the headers; the idle lets that load finish.
        assertNull(client.shouldInterceptRequest(web, request(PORTAL + "referrals")));
        idle();
        assertLoaded(shadowOf(web), PORTAL + "referrals");

        ImageView rewards = activity.findViewById(R.id.rewards_cocoon_toolbar);
        assertEquals(R.drawable.cocoon_mdr_browsing_enabled, icon(rewards));
        // A denied location answer turns browsing off and switches the icon, even though the
        // permissions array is empty.
        activity.onRequestPermissionsResult(100, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(new DataStore(activity).isBrowsingDataOn());
        assertEquals(R.drawable.cocoon_mdr_browsing_disabled, icon(rewards));

        activity.findViewById(R.id.home_button_cocoon).performClick();
        // The home button closes the portal.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paypalFormIsSavedOnBackend() throws Exception {
        logIn(EMAIL, "pw1");
        WebActivity activity = openPortal();
        WebView web = activity.findViewById(R.id.webViewCocoon);
        CookieManager.getInstance().setCookie(PORTAL + "cash_out", "_portal=1");

        // Intercepting save_paypal makes the activity run JavaScript on the page; the test then
        // answers that call by hand through the last callback.
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(PORTAL + "save_paypal"));
        idle();
        int requests = backend.server.getRequestCount();
        // A value with only an email and a flag, and no third part, sends nothing to the backend.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"pp@example.com true\"");
        idle();
        assertEquals(requests, backend.server.getRequestCount());

        failOn("POST", "/save_paypal");
        // With a third part present the post goes out. When it fails, the user sees a toast and
        // the web view goes back to the dashboard.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"pp@example.com true formtoken\"");
        idle();
        assertEquals("Your PayPal account could not be saved. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(PORTAL + "dashboard", shadowOf(web).getLastLoadedUrl());
        // Puts the backend back as dispatcher so the retry succeeds.
        backend.server.setDispatcher(backend);

        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"pp@example.com true formtoken\"");
        idle();
        // The backend keeps the PayPal email and the auto-deposit flag for the logged-in user.
        assertEquals("pp@example.com", backend.paypalEmails.get(EMAIL));
        assertTrue(backend.autoDeposits.get(EMAIL));
        // After saving, the cash-out page loads from the backend base URL instead of the portal,
        // still with the security headers.
        assertLoaded(shadowOf(web), "https://ui.backend.example/cash_out");
    }
}
