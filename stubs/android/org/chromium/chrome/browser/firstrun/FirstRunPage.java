package org.chromium.chrome.browser.firstrun;

import android.support.v4.app.Fragment;

/** Stand-in for the host browser's first-run page factory (the browser is not here). */
public interface FirstRunPage<T extends Fragment> {
    T instantiateFragment();
}
