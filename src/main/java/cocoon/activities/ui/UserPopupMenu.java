/*
 * Shows a popup under an anchor view with the stored username and two actions, password reset and
 * logout. show inflates the layout, lets init find the views and wire both rows, then fills in the
 * name from DataStore before showing the popup. Each action runs first and then dismisses the
 * popup.
 */
package cocoon.activities.ui;

import android.app.Activity;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cocoon.data.DataStore;
import cocoon.utils.CocoonUtils;

import com.sollaza.mdr.R;

public class UserPopupMenu {

    private Activity activity;
    private ConstraintLayout resetLayout;
    private ConstraintLayout logoutLayout;
    private TextView txtUserName;
    private View view;
    public UserPopupMenu(Activity activity, View view){
        this.activity = activity;
        this.view = view;
    }

    /**
     * This is the only place that assigns txtUserName, so it must run before show sets the name.
     */
    private void init(View inflatedView, final PopupWindow popupWindow){
        txtUserName = inflatedView.findViewById(R.id.txtUserName);
        resetLayout = inflatedView.findViewById(R.id.resetLayout);
        logoutLayout = inflatedView.findViewById(R.id.logoutLayout);
        resetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CocoonUtils.openForgotPasswordActivity(view.getContext());
                popupWindow.dismiss();
            }
        });
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CocoonUtils.logout(view.getContext());
                popupWindow.dismiss();
            }
        });

    }
    public void show(){
        View popupView = activity.getLayoutInflater().inflate(R.layout.menu_popup_user,null);
        final PopupWindow popupWindow = new PopupWindow(popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT );
        init(popupView, popupWindow);
        DataStore dataStore = new DataStore(popupView.getContext());
        txtUserName.setText(dataStore.getUsername());
        // Lets a tap outside close the popup without choosing either action.
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(view);
    }
}
