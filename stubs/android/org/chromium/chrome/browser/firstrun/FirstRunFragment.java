package org.chromium.chrome.browser.firstrun;

import android.support.v4.app.Fragment;

/**
 * Stand-in for the host browser's first-run page (the browser is not here): a page reaches the
 * first-run screen that hosts it through getPageDelegate().
 */
public interface FirstRunFragment {
    default FirstRunPageDelegate getPageDelegate() {
        return (FirstRunPageDelegate) ((Fragment) this).getActivity();
    }
}
