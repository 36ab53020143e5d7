/*
 * Static helpers that other screens use to move the user around the app and to signal the host
 * browser. Every account form opens in one AccountActivity, which picks the form from a "fragment"
 * extra. Logout clears the stored session first and then reopens the login form. Location sharing
 * is switched on and off by app-wide broadcasts, and the answer to the location permission request
 * comes back later to the calling activity. calculateSecurityHeader builds a header value from the
 * stored Cocoon token and also writes that value back to the DataStore.
 */
package cocoon.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;

import cocoon.activities.MonetizationActivity;
import cocoon.activities.VideoActivity;
import cocoon.activities.ui.account.AccountActivity;
import cocoon.data.DataStore;

import com.tenjin.android.TenjinSDK;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.chromium.chrome.browser.ChromeActivity;

public class CocoonUtils {
    public static final String ACTION_LOCATION_START = "cocoon.action.LOCATION_START";
    public static final String ACTION_LOCATION_STOP = "cocoon.action.LOCATION_STOP";

    /**
     * Reads the DataStore on every call and caches nothing here, so the result changes as soon as
     * killLoginSession runs.
     */
    public static boolean isLoggedIn(Context context) {
        return LoginUtils.validateLoginHeader(context);
    }

    public static void logout(Context context) {
        // The session is cleared before the login screen starts, so that screen already sees the
        // user as logged out.
        new DataStore(context).killLoginSession();
        openLogin(context);
    }

    public static void openLogin(Context context) {
        openAccount(context, "LOGIN");
    }

    public static void openForgotPasswordActivity(Context context) {
        openAccount(context, "FP");
    }

    public static void openTermsActivity(Context context) {
        openAccount(context, "TERMS");
    }

    public static void openPrivacyPolicyActivity(Context context) {
        openAccount(context, "PP");
    }

    public static void openShareDeviceInfoActivity(Context context) {
        openAccount(context, "SDI");
    }

    private static void openAccount(Context context, String fragment) {
        // AccountActivity switches on this extra, so it is never left out.
        context.startActivity(new Intent(context, AccountActivity.class).putExtra("fragment", fragment));
    }

    public static void openVideo(Context context) {
        context.startActivity(new Intent(context, VideoActivity.class));
    }

    public static void openMonetization(Context context) {
        context.startActivity(new Intent(context, MonetizationActivity.class));
    }

    public static void openChromeActivity(Context context) {
        context.startActivity(new Intent(context, ChromeActivity.class));
    }

    /**
     * Asks the activity for the location permission; the answer comes to its
     * onRequestPermissionsResult with request code 100.
     */
    public static void checkForLocationPermission(Context context) {
        // The cast means the context must be an Activity; any other Context throws
        // ClassCastException here.
        ActivityCompat.requestPermissions((Activity) context,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
    }

    /** Tells the host browser to start sharing location. */
    public static void sendLocationStart(Context context) {
        // The broadcast carries only an action, with no component or extras, so a receiver must
        // match on ACTION_LOCATION_START or ACTION_LOCATION_STOP.
        context.sendBroadcast(new Intent(ACTION_LOCATION_START));
    }

    /** Tells the host browser to stop sharing location. */
    public static void sendLocationStop(Context context) {
        context.sendBroadcast(new Intent(ACTION_LOCATION_STOP));
    }

    public static void fireTenjinEvent(Context context, String name) {
        // Only the event name is sent; no parameters are attached.
        TenjinSDK.getInstance(context).eventWithName(name);
    }

    /** The SHA-256, in hex, of the stored Cocoon token; it is stored too. */
    public static String calculateSecurityHeader(Context context) {
        DataStore dataStore = new DataStore(context);
        try {
            // The digest covers the token's UTF-8 bytes, and a null token (the state after a
            // failed login) makes getBytes throw NullPointerException, so a stored login is needed
            // first.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(dataStore.getCocoonToken().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // %02x on a Byte formats a negative value as unsigned, so -1 becomes "ff" and 10
                // becomes "0a"; the 32 digest bytes always give 64 lowercase hex characters.
                hex.append(String.format("%02x", b));
            }
            // The value is stored before it is returned, so a later getSecuritySha reads the value
            // for the current token.
            dataStore.setSecuritySha(hex.toString());
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run; the
            // unchecked wrapper keeps checked exceptions out of the signature.
            throw new IllegalStateException(e);
        }
    }
}
