package org.chromium.chrome.browser.preferences.datareduction;

/**
 * Stand-in for the host browser's branding provider (the browser is not here): it brands no
 * layout, so the first-run layout it is handed is the one shown.
 */
public class DataReductionBrandingResourceProvider {
    public static int getFirstRunLayout(int layout) {
        return layout;
    }
}
