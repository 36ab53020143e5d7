package org.chromium.chrome.browser;

import android.app.Application;

/**
 * Stand-in for the host browser's application (the browser is not here): it keeps the Cocoon login
 * and token that the login screen hands it.
 */
public class ChromeApplication extends Application {
    private String cocoonLogin;
    private String cocoonToken;

    public void setCocoonLogin(String cocoonLogin) {
        this.cocoonLogin = cocoonLogin;
    }

    public void setCocoonToken(String cocoonToken) {
        this.cocoonToken = cocoonToken;
    }

    public String getCocoonToken() {
        return cocoonToken;
    }
}
