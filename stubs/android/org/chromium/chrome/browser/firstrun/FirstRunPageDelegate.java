package org.chromium.chrome.browser.firstrun;

/** Stand-in for the host browser's first-run screen as its pages see it (the browser is not here). */
public interface FirstRunPageDelegate {
    /**
     * This stub declares only advanceToNextPage, unlike Chromium's delegate, which has more
     * methods.
     */
    void advanceToNextPage();
}
