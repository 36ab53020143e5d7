/*
 * Opens the rewards popup menu below the tapped view, but only when the user is logged in, so a
 * tap while logged out does nothing.
 */
package cocoon.activities.actions;

import android.view.View;

import cocoon.activities.ui.RewardsPopupMenu;
import cocoon.utils.CocoonUtils;

import org.chromium.chrome.browser.ChromeActivity;

public class RewardsClickListener implements View.OnClickListener{

    private ChromeActivity activity;

    public RewardsClickListener(ChromeActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if(CocoonUtils.isLoggedIn(activity.getBaseContext())) {
            RewardsPopupMenu menu = new RewardsPopupMenu(activity, view);
            menu.show();
        }
    }
}
