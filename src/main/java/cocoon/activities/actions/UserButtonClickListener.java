/*
 * Shows the user popup menu below the tapped view when the login check on the application context
 * passes, so a tap while logged out is ignored.
 */
package cocoon.activities.actions;

import android.view.View;

import cocoon.activities.ui.UserPopupMenu;
import cocoon.utils.CocoonUtils;

import org.chromium.chrome.browser.ChromeActivity;

public class UserButtonClickListener implements View.OnClickListener {

    private ChromeActivity activity;
    public UserButtonClickListener(ChromeActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if(CocoonUtils.isLoggedIn(activity.getApplicationContext())){
            UserPopupMenu popupMenu = new UserPopupMenu(activity,view);
            popupMenu.show();
        }
    }
}
