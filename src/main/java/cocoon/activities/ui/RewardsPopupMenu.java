/*
 * Shows a popup under an anchor image with a switch for sharing browsing data, and applies the
 * choice when the popup closes. show inflates the layout, wires the listeners in init and sets the
 * switch from DataStore. Toggling the switch or tapping its row dismisses the popup. The dismiss
 * listener saves the switch state, sends location start or stop, and swaps the anchor's icon, so
 * even an outside tap that closes the popup sends the current state again.
 */
package cocoon.activities.ui;

import android.app.Activity;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;

import cocoon.data.DataStore;
import cocoon.utils.CocoonUtils;

import com.sollaza.mdr.R;

public class RewardsPopupMenu {

    private Activity activity;
    private ConstraintLayout browsingLayout;
    private Switch browsingData;
    /**
     * Anchor for the popup. It must be an ImageView, because the dismiss listener casts it to set
     * the icon.
     */
    private View view;
    public RewardsPopupMenu(Activity activity, View view){
        this.activity = activity;
        this.view = view;
    }
    private void init(View inflatedView, final PopupWindow popupWindow){
        browsingData = inflatedView.findViewById(R.id.switch_browsing_data);
        browsingLayout = inflatedView.findViewById(R.id.ll_menu2);
        browsingData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click has already toggled the switch, so this only dismisses the popup and
                // leaves the saving to the dismiss listener.
                popupWindow.dismiss();
            }
        });
        browsingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row is not the switch, so it flips the switch itself before closing.
                browsingData.setChecked(!browsingData.isChecked());
                popupWindow.dismiss();
            }
        });
    }
    public void show(){
        View popupView = activity.getLayoutInflater().inflate(R.layout.menu_popup_rewards,null);
        final PopupWindow popupWindow = new PopupWindow(popupView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT );
        // init has to run first because it assigns browsingData, which the next lines read.
        init(popupView, popupWindow);
        final DataStore dataStore = new DataStore(popupView.getContext());
        browsingData.setChecked(dataStore.isBrowsingDataOn());
        // Outside taps close the popup, and they still trigger the dismiss listener.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(
                new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        dataStore.setBrowsingData(browsingData.isChecked());
                        if(browsingData.isChecked()){
                            CocoonUtils.sendLocationStart(activity.getApplicationContext());
                        }
                        else{
                            CocoonUtils.sendLocationStop(activity.getApplicationContext());
                        }
                        // Reads back the stored value, not the switch, so the icon shows what
                        // DataStore holds.
                        if(dataStore.isBrowsingDataOn()){
                            ((ImageView) view).setImageResource(R.drawable.cocoon_mdr_browsing_enabled);
                        }
                        else{
                            ((ImageView) view).setImageResource(R.drawable.cocoon_mdr_browsing_disabled);
                        }
                    }
                });
        popupWindow.showAsDropDown(view);
    }
}
