package cocoon.activities.actions;

import android.content.Context;

/**
 * Keeps the context it is built with for toolbar actions.
 */
public class ToolbarActions {
    private Context context;

    public ToolbarActions(Context context){
        this.context = context;
    }

    public void rewardsOpen(){
    }
}
