/*
 * Stores login session values such as tokens, the username and remembered credentials as strings
 * in one private SharedPreferences file. It also reaches into DBHelper for the per-user
 * browsing-data flag. Most values come as set, get and delete triples: set and delete commit and
 * return commit's result, and get returns a default when the key is absent. The preferences handle
 * is static and reassigned by each constructor, so every instance uses the same file. The username
 * stored here is the email key used to find the user's database row.
 */
package cocoon.data;

import android.content.Context;
import android.content.SharedPreferences;

public class DataStore {
    /**
     * These are key names inside the preferences file; COCOON_PREF is the file name itself.
     */
    private static String COCOON_FIRST_DASH = "COCOON_FIRST_DASH";
    private static String COCOON_TOKEN = "COCOON_TOKEN";
    private static String COCOON_LOGIN = "COCOON_LOGIN";
    private static String REMEMBER_ME_COOKIE = "REMEMBER_ME_COOKIE";
    private static String COCOON_PREF = "COCOON_PREF";
    private static String API_VWC_TOKEN = "VWC_API_TOKEN";
    private static String SECURITY_SHA = "SECURITY_SHA";
    private static String USERNAME = "USERNAME";
    private static String REMEMBER_USERNAME = "REMEMBER_USERNAME";
    private static String REMEMBER_PASSWORD = "REMEMBER_PASSWORD";
    private Context context;
    private static SharedPreferences pref;
    /**
     * Process-wide fields shared by all code that uses this class. They are independent of any
     * instance and are not persisted.
     */
    public static String preLoadUrl = "";
    public static boolean isDashboardActive = false;

    public void killLoginSession() {
        // Session keys are overwritten with empty strings rather than removed, so getUsername then
        // returns that empty value and the lookups in setBrowsingData and isBrowsingDataOn find no
        // user. The remembered username, password and cookie and the first-dash marker are left
        // untouched.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(USERNAME, "");
        editor.putString(COCOON_LOGIN, "");
        editor.putString(COCOON_TOKEN, "");
        editor.putString(SECURITY_SHA, "");
        editor.putString(API_VWC_TOKEN, "");
        editor.commit();
    }

    public DataStore(Context c) {
        this.context = c;
        // MODE_PRIVATE keeps the file readable only by this app.
        pref = context.getSharedPreferences(COCOON_PREF, Context.MODE_PRIVATE);
    }

    public boolean setCocoonFirstDash() {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(COCOON_FIRST_DASH, "first");
        // commit writes synchronously and returns false if the write fails.
        return editor.commit();
    }

    public boolean deleteCocoonFirstDash() {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(COCOON_FIRST_DASH);
        return editor.commit();
    }

    public String getCocoonFirstDash() {
        // Returns null until setCocoonFirstDash has run, then the marker it wrote until
        // deleteCocoonFirstDash removes it.
        return pref.getString(COCOON_FIRST_DASH, null);
    }

    public boolean setCocoonLogin(String login) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(COCOON_LOGIN, login);
        return editor.commit();
    }

    public boolean deleteCocoonLogin() {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(COCOON_LOGIN);
        return editor.commit();
    }

    public String getCocoonToken() {
        return pref.getString(COCOON_TOKEN, null);
    }

    public boolean setCocoonToken(String token) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(COCOON_TOKEN, token);
        return editor.commit();
    }

    public boolean deleteCocoonToken() {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(COCOON_TOKEN);
        return editor.commit();
    }

    public String getRememberMeCookie() {
        return pref.getString(REMEMBER_ME_COOKIE, null);
    }

    public boolean setRememberMeCookie(String data) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(REMEMBER_ME_COOKIE, data);
        return editor.commit();
    }

    public boolean deleteRememberMeCookie() {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(REMEMBER_ME_COOKIE);
        return editor.commit();
    }

    public String getCocoonLogin() {
        return pref.getString(COCOON_LOGIN, null);
    }

    public boolean setApiToken(String data) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(API_VWC_TOKEN, data);
        return editor.commit();
    }

    public boolean deleteApiToken() {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(API_VWC_TOKEN);
        return editor.commit();
    }

    public String getApiToken() {
        return pref.getString(API_VWC_TOKEN, null);
    }

    public void setBrowsingData(boolean browsingData) {
        DBHelper dbHelper = new DBHelper(this.context);
        // The stored username is used as the email key. With none stored, getUser receives an
        // empty string and returns null, so nothing is written.
        CocoonUser user = dbHelper.getUser(this.getUsername());
        if(user != null) {
            user.setBrowsingData(browsingData);
            dbHelper.updateUser(user);
        }
    }

    public String getSecuritySha() {
        return pref.getString(SECURITY_SHA, null);
    }

    public boolean setSecuritySha(String data) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(SECURITY_SHA, data);
        return editor.commit();
    }

    public boolean deleteSecuritySha() {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(SECURITY_SHA);
        return editor.commit();
    }

    public String getUsername() {
        // Defaults to an empty string rather than null, unlike the token getters; the remember
        // getters below follow the same rule.
        return pref.getString(USERNAME, "");
    }

    public boolean setUsername(String username) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(USERNAME, username);
        return editor.commit();
    }

    public boolean deleteUsername() {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(USERNAME);
        return editor.commit();
    }

    public String getRememberUsername() {
        return pref.getString(REMEMBER_USERNAME, "");
    }

    public boolean setRememberUsername(String username) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(REMEMBER_USERNAME, username);
        return editor.commit();
    }

    public boolean deleteRememberUsername() {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(REMEMBER_USERNAME);
        return editor.commit();
    }

    public String getRememberPassword() {
        return pref.getString(REMEMBER_PASSWORD, "");
    }

    public boolean setRememberPassword(String password) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(REMEMBER_PASSWORD, password);
        return editor.commit();
    }

    public boolean deleteRememberPassword() {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(REMEMBER_PASSWORD);
        return editor.commit();
    }

    public String getUserAgent() {
        // A fixed string regardless of device; nothing here reads it from the system.
        return "Mozilla/5.0 (Linux; Android 7.0; SM-G930V Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36";
    }

    public Boolean isBrowsingDataOn() {
        DBHelper dbHelper = new DBHelper(this.context);
        CocoonUser user = dbHelper.getUser(this.getUsername());
        if(user != null) {
            // Example: a stored username whose row has 1 in the contacts column gives true, while
            // no stored username or no matching row gives false.
            return user.isBrowsingData();
        } else {
            return false;
        }
    }
}
