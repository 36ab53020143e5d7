/*
 * Builds a bare horizontal toolbar of three image buttons: user, rewards (its icon picked from the
 * stored browsing-data setting at creation) and portal. It then sends anyone not logged in to the
 * login screen.
 */
package org.chromium.chrome.browser;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cocoon.activities.actions.RewardsClickListener;
import cocoon.activities.actions.ToolbarActions;
import cocoon.activities.actions.UserButtonClickListener;
import cocoon.data.DataStore;
import cocoon.utils.CocoonUtils;

import com.sollaza.mdr.R;

/**
 * Stand-in for the host browser's main screen (the browser is not here): just its toolbar, with
 * the user, rewards and rewards-portal buttons wired to this app's actions. With nobody logged in
 * it opens the login screen.
 */
public class ChromeActivity extends AppCompatActivity {
    public ImageButton userButton;
    public ImageButton rewardsButton;
    public ImageButton portalButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout toolbar = new LinearLayout(this);
        userButton = addButton(toolbar, R.drawable.cocoon_user_icon, new UserButtonClickListener(this));
        rewardsButton = addButton(toolbar, new DataStore(this).isBrowsingDataOn()
                ? R.drawable.cocoon_mdr_browsing_enabled : R.drawable.cocoon_mdr_browsing_disabled,
                new RewardsClickListener(this));
        portalButton = addButton(toolbar, android.R.drawable.ic_menu_view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ToolbarActions(ChromeActivity.this).rewardsOpen();
            }
        });
        setContentView(toolbar);
        if (!CocoonUtils.isLoggedIn(this)) {
            CocoonUtils.openLogin(this);
        }
    }

    private ImageButton addButton(LinearLayout toolbar, int image, View.OnClickListener listener) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(image);
        button.setOnClickListener(listener);
        toolbar.addView(button);
        return button;
    }
}
