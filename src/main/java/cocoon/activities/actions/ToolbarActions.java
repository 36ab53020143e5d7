/*
 * Starts WebActivity from the stored context each time rewardsOpen is called.
 */
package cocoon.activities.actions;

import android.content.Context;
import android.content.Intent;

import com.sollaza.WebActivity;

public class ToolbarActions {
    private Context context;

    public ToolbarActions(Context context){
        this.context = context;
    }

    public void rewardsOpen(){
        context.startActivity(new Intent(context, WebActivity.class));
    }
}
