/*
 * Lets the user opt in to or out of sharing browsing data, records the choice, and then moves on.
 * Each button stores the current username with two matching flags through DBHelper and sets the
 * browsing-data flag in DataStore. Opting in then asks for location permission, while opting out
 * opens the Chrome activity at once. A permission result with request code 100 opens the Chrome
 * activity when it is granted, and otherwise shows a toast so the user stays on this screen.
 */
package cocoon.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cocoon.data.DBHelper;
import cocoon.data.DataStore;
import cocoon.utils.CocoonUtils;

import com.sollaza.mdr.R;

public class MonetizationActivity extends AppCompatActivity {
    private Button btnEnableMonetization;
    private Button btnCancelMonetization;
    private void init(){
        btnEnableMonetization = findViewById(R.id.btnEnableMonetization);
        btnCancelMonetization = findViewById(R.id.btnCancelMonetization);

        btnEnableMonetization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataStore dataStore = new DataStore(view.getContext());
                DBHelper dbHelper = new DBHelper(view.getContext());
                // Both flags go in as true here, and the cancel button stores them as false, so
                // the two buttons differ only in these values and in what comes next.
                dbHelper.insertUser(dataStore.getUsername(), true, true);
                dataStore.setBrowsingData(true);
                CocoonUtils.checkForLocationPermission(view.getContext());
            }
        });

        btnCancelMonetization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataStore dataStore = new DataStore(view.getContext());
                DBHelper dbHelper = new DBHelper(view.getContext());
                dbHelper.insertUser(dataStore.getUsername(), false, false);
                dataStore.setBrowsingData(false);
                CocoonUtils.openChromeActivity(view.getContext());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monetization);
        init();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                // An empty result array, which Android delivers when the request is interrupted,
                // counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CocoonUtils.openChromeActivity(this);
                } else {
                    Toast.makeText(MonetizationActivity.this,
                            "You'll need to allow permissions to make money",
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // Other request codes skip the switch and reach only the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
