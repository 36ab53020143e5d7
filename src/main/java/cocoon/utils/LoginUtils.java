/*
 * Holds the backend form addresses, all built from one base when the class loads, and the check
 * that decides whether the stored login can be used.
 */
package cocoon.utils;

import android.content.Context;

import cocoon.data.DataStore;

/**
 * Addresses of the backend's account forms, all on one base URL: the setting cocoon.backend (a
 * system property).
 */
public class LoginUtils {
    /**
     * Read only once, when the class is initialised, so setting the property after that does not
     * change any of these addresses.
     */
    private static final String BACKEND = System.getProperty("cocoon.backend", "https://ui.backend.example");

    public static final String MAIN_PAGE_COCOON = BACKEND + "/login";
    /**
     * MAIN and LOGIN share "/login", and SIGN_UP and CREATE_ACCOUNT share "/join", so one request
     * path serves both names.
     */
    public static final String LOGIN_PAGE_COCOON = BACKEND + "/login";
    public static final String SIGN_UP_PAGE_COCOON = BACKEND + "/join";
    public static final String CREATE_ACCOUNT_PAGE_COCOON = BACKEND + "/join";
    public static final String RESET_PASSWORD_PAGE_COCOON = BACKEND + "/password_reset";
    public static final String SAVE_PAYPAL_PAGE_COCOON = BACKEND + "/save_paypal";

    /**
     * True when the stored login, as taken from the cocoon-login header, is a success and a token
     * came with it.
     */
    public static boolean validateLoginHeader(Context context) {
        DataStore dataStore = new DataStore(context);
        String login = dataStore.getCocoonLogin();
        String token = dataStore.getCocoonToken();
        // Both parts must hold: a login of "success" with a token of "" or null returns false, and
        // so does a token with no login.
        return login != null && login.startsWith("success") && token != null && token.length() > 0;
    }
}
