package org.chromium.chrome.browser.firstrun;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cocoon.activities.ui.onboarding.OnboardFragment;
import cocoon.activities.ui.onboarding.OnboardFragment2;
import cocoon.activities.ui.onboarding.OnboardFragment3;
import cocoon.utils.CocoonUtils;

/**
 * Stand-in for the host browser's first-run screen, the launcher (the browser is not here): it
 * shows the onboarding pages in turn, then opens the browser.
 */
public class FirstRunActivity extends AppCompatActivity implements FirstRunPageDelegate {
    private final FirstRunPage<?>[] pages = {
            new OnboardFragment.Page(), new OnboardFragment2.Page(), new OnboardFragment3.Page()};
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage();
    }

    private void showPage() {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, pages[page].instantiateFragment()).commit();
    }

    @Override
    public void advanceToNextPage() {
        if (++page < pages.length) {
            showPage();
        } else {
            CocoonUtils.openChromeActivity(this);
            finish();
        }
    }
}
