/*
 * Shows one account screen at a time inside a single container of the activity layout. onCreate
 * inflates that layout and, only on a fresh start, picks the first screen from the launching
 * intent's "fragment" extra. setFragment(String) turns a short code into a new fragment and hands
 * it to setFragment(Fragment), which swaps it into the container.
 */
package cocoon.activities.ui.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import cocoon.activities.ui.account.fragments.CreateAccountFragment;
import cocoon.activities.ui.account.fragments.ForgotPassFragment;
import cocoon.activities.ui.account.fragments.LoginFragment;
import cocoon.activities.ui.account.fragments.PrivacyPolicyFragment;
import cocoon.activities.ui.account.fragments.ShareDeviceInfoFragment;
import cocoon.activities.ui.account.fragments.TermsFragment;

import com.sollaza.mdr.R;

public class AccountActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // The "fragment" extra picks the starting screen; any value not listed in
        // setFragment(String) shows the login screen. After a rotation the restored screen stays.
        if (savedInstanceState == null)
            setFragment(getIntent().getStringExtra("fragment"));
    }

    public void setFragment(String s) {
        // Codes match exactly and case-sensitively, so "pp" is not "PP" and falls through to the
        // login screen.
        switch (s) {
            case "FP":
                setFragment(new ForgotPassFragment());
                break;
            case "CA":
                setFragment(new CreateAccountFragment());
                break;
            case "SDI":
                setFragment(new ShareDeviceInfoFragment());
                break;
            case "TERMS":
                setFragment(new TermsFragment());
                break;
            case "PP":
                setFragment(new PrivacyPolicyFragment());
                break;
            default:
                setFragment(new LoginFragment());
        }

    }

    public void setFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes whatever fragment the container holds. No back-stack entry is added, so
        // Back leaves the activity rather than returning to the previous screen.
        fragmentTransaction.replace(R.id.fragment_account_container, fragment);
        fragmentTransaction.commit();
    }
}
